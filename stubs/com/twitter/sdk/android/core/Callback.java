/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (Twitter Kit is not on any
 * registry): the result of an authorization.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
