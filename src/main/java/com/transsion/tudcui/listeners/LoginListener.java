/*
 * Callback for a login: the user id and token, or an error code and message.
 */
package com.transsion.tudcui.listeners;

public interface LoginListener {
    void onSuccess(long userId, String token);

    void onFail(int errCode, String errMsg);
}
