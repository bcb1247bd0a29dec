/*
 * Callback for a profile sync: success, or an error code and message.
 */
package com.transsion.tudcui.listeners;

public interface ProfileSyncListener {
    void onSuccess();

    void onFail(int errCode, String errMsg);
}
