/*
 * Requests the user's st, nickname and avatar from the TUDC center and delivers them to listeners.
 * getUserSt and getUserStWithAppid file the listener under a fresh UUID key in mListenerMap before
 * calling TUDCGetUserSt, passing the key as userData and this object as the result listener.
 * TUDCOnResult recovers the key, handles flag 13 only, calls success or error and removes the
 * entry.
 */
package com.telnovel.tudcsdk.login.model;

import android.text.TextUtils;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.internal.MidCoreWrapper;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.listener.TUDCHttpResultListener;
import com.transsion.core.log.Logger;
import com.transsion.tudc.core.R;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSt implements IUserSt,TUDCHttpResultListener{

    /**
     * Each request sets this to the latest listener, but results are delivered through
     * mListenerMap, not through this field.
     */
    TudcInnerListener.TudcGetUserStListener mTudcGetUserStListener;
    /**
     * Values are stored as Object and cast back to TudcGetUserStListener on lookup. Keys are the
     * UUIDs passed as userData.
     */
    private HashMap<String,Object> mListenerMap = new HashMap<String, Object>();

    @Override
    public void TUDCOnResult(int httpHandle, int flag, int resultCode, String msg, int command, Object result, Object userData) {
        Logger.debug("UserSt"," TUDCOnResult httpHandle =" + httpHandle + " flag=" + flag + " code=" + resultCode + " msg=" + msg+" result:"+result+" user_data:"+userData);
        String key=null;
        if (userData != null && userData instanceof String){
            key= (String)userData;
        }
        // Only flag 13 is handled. Other flags, and userData that is empty or not a String, call
        // no listener.
        if (resultCode == 0){
            switch (flag){
                case 13:
                    if (!TextUtils.isEmpty(key)){
                        String st = "",nickName="",avatar="";
                        try {
                            // Fields are read in order, so a missing "nickname" keeps the parsed
                            // st but leaves nickName and avatar "". The success callback fires
                            // even if all three stay empty.
                            JSONObject json = new JSONObject(result.toString());
                            st  = json.getString("st");
                            nickName = json.getString("nickname");
                            avatar = json.getString("avatar");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        TudcInnerListener.TudcGetUserStListener listener = (TudcInnerListener.TudcGetUserStListener)mListenerMap.get(key);
                        if (listener != null){
                            listener.onTudcGetUserStSuccess(st,nickName,avatar);
                        }
                        mListenerMap.remove(key);
                    }
                    break;
            }
        }else {

            // For 4098 msg becomes the localized tudc_network_error text, but only when the SDK
            // application context exists.
            if (4098 == resultCode && Tudcsdk.getApplicationContext() != null){
                msg  = Tudcsdk.getApplicationContext().getResources().getString(R.string.tudc_network_error);
            }

            switch (flag){
                case 13:
                    if (!TextUtils.isEmpty(key)){
                        TudcInnerListener.TudcGetUserStListener listener = (TudcInnerListener.TudcGetUserStListener)mListenerMap.get(key);
                        if (listener != null){
                            listener.onTudcGetUserStError(resultCode,msg);
                        }
                        mListenerMap.remove(key);
                    }
                    break;
            }
        }
    }


    @Override
    public void getUserSt(Object userData ,TudcInnerListener.TudcGetUserStListener listener) {
        String key = UUID.randomUUID().toString();
        this.mTudcGetUserStListener = listener;
        // The listener is stored before the call, so the entry already exists if the result is
        // delivered before TUDCGetUserSt returns.
        mListenerMap.put(key,listener);
        int result = MidCoreWrapper.getTUDCInstance().TUDCGetUserSt(key,this);
        // -2 is reported as error -2, and 0 is reported as error 4100, and the entry is dropped.
        // Any other value waits for TUDCOnResult.
        if (result == -2 || result == 0) {
            mListenerMap.remove(key);
        }
        if (result == -2 && listener != null){
            listener.onTudcGetUserStError(-2,"");
        }
        if (result == 0 && listener != null){
            listener.onTudcGetUserStError(4100,"");
        }

    }

    /**
     * Only -2 from TUDCGetUserSt is handled here. Any other return, 0 included, leaves the entry
     * in the map for TUDCOnResult and calls no listener now.
     */
    public void getUserStWithAppid(String appid, Object userData, TudcInnerListener.TudcGetUserStListener listener) {
        String key = UUID.randomUUID().toString();
        this.mTudcGetUserStListener = listener;
        mListenerMap.put(key,listener);
        int result = MidCoreWrapper.getTUDCInstance().TUDCGetUserSt(key,this);
        if (result == -2) {
            mListenerMap.remove(key);
        }
        if (result == -2 && listener != null){
            listener.onTudcGetUserStError(-2,"");
        }
    }
}
