/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterSession: a user's id and auth
 * token ("token=...,secret=...").
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final Object authToken;
    private final long userId;

    public TwitterSession(Object authToken, long userId) {
        this.authToken = authToken;
        this.userId = userId;
    }

    public Object getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }
}
