/*
 * Stand-in for com.telnovel.tudcsdk.midcore.listener.TUDCHttpResultListener (the sign-in SDK):
 * the answer to a TUDCCenter request; result_code 0 is success and result holds JSON.
 */
package com.telnovel.tudcsdk.midcore.listener;

public interface TUDCHttpResultListener {
    void TUDCOnResult(int httpHandle, int flag, int resultCode, String msg, int command, Object result, Object userData);
}
