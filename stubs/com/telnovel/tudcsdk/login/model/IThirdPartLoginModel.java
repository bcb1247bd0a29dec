/*
 * Stand-in for the sign-in SDK's IThirdPartLoginModel, which the app's ThirdPartLoginModel
 * implements.
 */
package com.telnovel.tudcsdk.login.model;

import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;

public interface IThirdPartLoginModel {
    void TUDCAuthByPhone(String phone, String cc, String vcode, Object userData,
                         TudcInnerListener.ThirdPartyAuthTudcListener listener);

    void TUDCBind(TUDCLoginParam param, Object userData, TudcInnerListener.ThirdPartyRelatedTudcListener listener);

    void TUDCCheckIsBindPhone(TudcInnerListener.ThirdPartyRelatedPhoneNumberListener listener);

    void TUDCGetStByToken(String token, Object userData, TudcInnerListener.ThirdpartyGetStByTokenTudcListener listener);
}
