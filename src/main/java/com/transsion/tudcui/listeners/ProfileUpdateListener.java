/*
 * Callback for a profile update: success, or an error code and message.
 */
package com.transsion.tudcui.listeners;

public interface ProfileUpdateListener {
    void onSuccess();

    void onFail(int errCode, String errMsg);
}
