/*
 * Callback for a logout: success, or an error code and message.
 */
package com.transsion.tudcui.listeners;

public interface LogoutListener {
    void onSuccess();

    void onFail(int errCode, String errMsg);
}
