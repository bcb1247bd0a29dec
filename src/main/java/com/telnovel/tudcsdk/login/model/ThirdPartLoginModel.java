/*
 * Issues third-party account requests to the shared TUDCCenter and routes their asynchronous
 * results back to the caller's listeners. Each request method makes a random UUID key and passes
 * it to the center as userData, with this object as the result listener. If the center returns 0,
 * the listener gets error 4100 at once; otherwise the listener is parked in the map for that
 * request type. TUDCOnResult later recovers the key from userData, picks the map by flag, calls
 * success or error and removes the entry. The four single-listener fields are reassigned by
 * requests and by result lookups, so they hold only the most recently touched listener.
 */
package com.telnovel.tudcsdk.login.model;

import android.text.TextUtils;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.internal.MidCoreWrapper;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.TUDCCenter;
import com.telnovel.tudcsdk.midcore.listener.TUDCHttpResultListener;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;
import com.transsion.core.log.Logger;
import com.transsion.tudc.core.R;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与sdk交互数据类
 */
public class ThirdPartLoginModel implements IThirdPartLoginModel, TUDCHttpResultListener {
    /**
     * Pending requests live in one map per request type, keyed by a random UUID that is passed as
     * userData and handed back in TUDCOnResult. Each entry is removed once it is handled, so each
     * listener fires at most once per request.
     */
    private final String TAG = ThirdPartLoginModel.class.getSimpleName();

    /**
     * Obtained once in the constructor from MidCoreWrapper; the bind, phone-check and st-by-token
     * requests all go through it.
     */
    private TUDCCenter tudcCenter;
    private HashMap<String, TudcInnerListener.ThirdPartyRelatedPhoneNumberListener> mThirdPartyRelatedPhoneNumberListenerMap
            = new HashMap<>();
    private HashMap<String, TudcInnerListener.ThirdPartyRelatedTudcListener>mThirdPartyRelatedTudcListenerMap
            = new HashMap<>();
    private HashMap<String, TudcInnerListener.ThirdPartyAuthTudcListener>mThirdPartyAuthTudcListenerMap
            = new HashMap<>();
    private HashMap<String, TudcInnerListener.ThirdpartyGetStByTokenTudcListener>mThirdpartyGetStByTokenTudcListenerMap
            = new HashMap<>();

    /**
     * Scratch references shared by the request methods and TUDCOnResult; each call overwrites the
     * matching one, so none is tied to a particular pending request.
     */
    TudcInnerListener.ThirdPartyRelatedTudcListener thirdPartyRelatedTudcListener;
    TudcInnerListener.ThirdPartyRelatedPhoneNumberListener thirdPartyRelatedPhoneNumberListener;
    TudcInnerListener.ThirdPartyAuthTudcListener thirdPartyAuthTudcListener;
    TudcInnerListener.ThirdpartyGetStByTokenTudcListener thirdpartyGetStByTokenTudcListener;

    public ThirdPartLoginModel(){
        tudcCenter = MidCoreWrapper.getTUDCInstance();
    }

    @Override
    public void TUDCAuthByPhone(String phone, String cc, String vcode,Object userData,
                    TudcInnerListener.ThirdPartyAuthTudcListener listener) {
        String key = UUID.randomUUID().toString();
        thirdPartyAuthTudcListener = listener;
        mThirdPartyAuthTudcListenerMap.put(key,thirdPartyAuthTudcListener);
    }

    @Override
    public void TUDCBind(TUDCLoginParam tudcLoginParam,Object userData,
                    TudcInnerListener.ThirdPartyRelatedTudcListener listener) {
        String key = UUID.randomUUID().toString();
        thirdPartyRelatedTudcListener = listener;
        // A return of 0 is treated as failure: the listener gets error 4100 synchronously and
        // nothing is stored. Any other return stores the listener after the call, awaiting flag
        // 17, 19, 20 or 21 in TUDCOnResult.
        if (tudcCenter.TUDCBind(tudcLoginParam,key,this)==0){
            if (listener != null){
                listener.onThirdPartyRelatedTudcdError(4100,"");
            }
        }else {
            mThirdPartyRelatedTudcListenerMap.put(key,thirdPartyRelatedTudcListener);
        }
    }

    @Override
    public void TUDCCheckIsBindPhone(TudcInnerListener.ThirdPartyRelatedPhoneNumberListener listener) {
        String key = UUID.randomUUID().toString();
        thirdPartyRelatedPhoneNumberListener = listener;
        // Same pattern as TUDCBind; the result arrives under flag 16 and is matched through the
        // phone-number map.
        if (tudcCenter.TUDCCheckIsBindPhone(key,this)==0){
            if (listener != null){
                listener.onThirdPartyRelatedPhoneNumberError(4100,"");
            }
        }else {
            mThirdPartyRelatedPhoneNumberListenerMap.put(key,thirdPartyRelatedPhoneNumberListener);
        }
    }

    @Override
    public void TUDCGetStByToken(String token,Object userData,TudcInnerListener.ThirdpartyGetStByTokenTudcListener listener) {
        String key = UUID.randomUUID().toString();
        thirdpartyGetStByTokenTudcListener = listener;
        // The literal "hiaccount" is always the first argument. The caller's userData is not
        // forwarded, only the generated key. The result arrives under flag 14.
        if (tudcCenter.TUDCGetStByToken("hiaccount",token,key,this)==0){
            if (listener != null){
                listener.onTudcGetStByTokenError(4100,"");
            }
        } else {
            mThirdpartyGetStByTokenTudcListenerMap.put(key,thirdpartyGetStByTokenTudcListener);
        }
    }

    /**
     * Routes by flag to the map that stored the listener. If userData is not a String, is empty,
     * or matches no entry, no listener is called.
     */
    @Override
    public void TUDCOnResult(int httpHandle, int flag, int resultCode, String msg, int command, Object result, Object userData) {
        Logger.debug(TAG,"TUDCOnResult httpHandle =" + httpHandle + " flag=" + flag + " code=" + resultCode + " msg=" + msg+" result:"+result+" user_data:"+userData);
        String key=null;
        // The instanceof test also rejects null, so key stays null for null or non-String
        // userData, and every branch below then skips.
        if (userData != null && userData instanceof String) {
            key = (String) userData;
        }
        // resultCode 0 selects the success callbacks and any other code the error callbacks for
        // the same flag. Flags outside 14, 16, 17, 19, 20 and 21 are only logged.
        if (resultCode == 0){
            switch (flag) {
                case 14:
                     //事后验证登录成功 返回st
                    if (!TextUtils.isEmpty(key)) {
                        thirdpartyGetStByTokenTudcListener = mThirdpartyGetStByTokenTudcListenerMap.get(key);
                        if (thirdpartyGetStByTokenTudcListener != null) {
                            String st = "";
                            try {
                                // On a JSONException st stays "" and the success callback still
                                // fires: {"st":"abc"} gives "abc", while {} gives "".
                                JSONObject object = new JSONObject(result.toString());
                                st = object.getString("st");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            thirdpartyGetStByTokenTudcListener.onTudcGetStByTokenSuccess(st);
                        }
                        // Removal runs even when no listener was found; for an unknown key it
                        // leaves the map unchanged.
                        mThirdpartyGetStByTokenTudcListenerMap.remove(key);
                    }
                    break;
                case 16:
                     //判断第三方TUDC是否与手机号关联
                    if (!TextUtils.isEmpty(key)){
                        thirdPartyRelatedPhoneNumberListener = mThirdPartyRelatedPhoneNumberListenerMap.get(key);
                        if (thirdPartyRelatedPhoneNumberListener != null){
                            int isBindPhone = -1;
                            String phone="";
                            String cc="";
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                // Fields are read in order, and each assignment survives an
                                // exception thrown later.
                                // {"isBindPhone":"1","isBindEmail":"0","phone":"123","cc":"86"}
                                // gives (true,"123","86"). A missing "isBindEmail" keeps
                                // isBindPhone 1 but leaves phone and cc "", so isBindEmail must be
                                // present for phone and cc to be read.
                                isBindPhone = Integer.parseInt(jsonObject.getString("isBindPhone"));
                                Integer.parseInt(jsonObject.getString("isBindEmail"));
                                phone = jsonObject.getString("phone");
                                cc = jsonObject.getString("cc");
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            // Only the value 1 counts as bound; 0, the default -1 left by a failed
                            // parse, or any other number gives false.
                            boolean isBind = isBindPhone==1;
                            thirdPartyRelatedPhoneNumberListener.onThirdPartyRelatedPhoneNumberCompleled(isBind,phone,cc);
                        }
                        mThirdPartyRelatedPhoneNumberListenerMap.remove(key);
                    }
                    break;
                // Four flags share the bind map, so any of them completes a pending TUDCBind with
                // true.
                case 17:
                case 19:
                case 20:
                case 21:
                    //绑定成功回调
                    if (!TextUtils.isEmpty(key)){
                        thirdPartyRelatedTudcListener = mThirdPartyRelatedTudcListenerMap.get(key);
                        if (thirdPartyRelatedTudcListener != null)thirdPartyRelatedTudcListener.onThirdPartyRelatedTudcCompleled(true);
                        mThirdPartyRelatedTudcListenerMap.remove(key);
                    }
                    break;
            }
        }else {

            // For 4098 the server message is replaced with the localized tudc_network_error
            // string, but only when the SDK application context is available; otherwise msg passes
            // through unchanged.
            if (4098 == resultCode && Tudcsdk.getApplicationContext() != null){
                msg  = Tudcsdk.getApplicationContext().getResources().getString(R.string.tudc_network_error);
            }

            switch (flag){
                case 14:
                    //事后验证登录失败
                    if (!TextUtils.isEmpty(key)) {
                        thirdpartyGetStByTokenTudcListener = mThirdpartyGetStByTokenTudcListenerMap.get(key);
                        if (thirdpartyGetStByTokenTudcListener != null) {
                            thirdpartyGetStByTokenTudcListener.onTudcGetStByTokenError(resultCode, msg);
                        }
                        mThirdpartyGetStByTokenTudcListenerMap.remove(key);
                    }
                    break;
                case 16:
                    //3rd判断是否绑定手机号 error
                    if (!TextUtils.isEmpty(key)){
                        thirdPartyRelatedPhoneNumberListener = mThirdPartyRelatedPhoneNumberListenerMap.get(key);
                        if (thirdPartyRelatedPhoneNumberListener != null){
                            thirdPartyRelatedPhoneNumberListener.onThirdPartyRelatedPhoneNumberError(resultCode,msg);
                        }
                        mThirdPartyRelatedPhoneNumberListenerMap.remove(key);
                    }
                    break;
                // Error counterpart of the bind case: the listener gets resultCode and the
                // possibly replaced msg, and its entry is removed.
                case 17:
                case 19:
                case 20:
                case 21:
                    //3rd绑定TUDC error
                    if (!TextUtils.isEmpty(key)){
                        thirdPartyRelatedTudcListener = mThirdPartyRelatedTudcListenerMap.get(key);
                        if (thirdPartyRelatedTudcListener != null)thirdPartyRelatedTudcListener.onThirdPartyRelatedTudcdError(resultCode,msg);
                        mThirdPartyRelatedTudcListenerMap.remove(key);
                    }
                    break;
            }
        }
    }
}
