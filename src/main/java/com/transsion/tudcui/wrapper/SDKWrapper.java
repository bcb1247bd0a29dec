package com.transsion.tudcui.wrapper;

import com.telnovel.tudcsdk.internal.MidCoreWrapper;
import com.telnovel.tudcsdk.midcore.listener.TUDCHttpResultListener;
import com.transsion.tudcui.listeners.RetrieveTokenListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls into the account SDK that the screens share.
 */
public class SDKWrapper {

    /**
     * Trades a service ticket from a sign-in or registration for the account's open id and access
     * token.
     */
    public static void ticketToToken(String st, final RetrieveTokenListener listener) {
        int handle = MidCoreWrapper.getTUDCInstance().TUDCTicketToToken(st, null, new TUDCHttpResultListener() {
            @Override
            public void TUDCOnResult(int httpHandle, int flag, int resultCode, String msg, int command, Object result, Object userData) {
                if (resultCode != 0) {
                    listener.onFail(resultCode, msg);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result.toString());
                    listener.onSuccess(json.getLong("openid"), json.getString("token"));
                } catch (JSONException e) {
                    listener.onFail(-1, e.getMessage());
                }
            }
        });
        if (handle == 0) {
            listener.onFail(4100, "");
        }
    }
}
