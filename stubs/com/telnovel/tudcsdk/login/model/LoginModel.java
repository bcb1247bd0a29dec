/*
 * Stand-in for the sign-in SDK's LoginModel: a third-party sign-in handed to the account server.
 * No third-party provider is available here, so it is refused.
 */
package com.telnovel.tudcsdk.login.model;

import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;

public class LoginModel {
    public static final int NORMAL_LOGIN = 0;

    public void login(TUDCLoginParam param, int mode, Object userData, TudcInnerListener.TudcLoginListener listener) {
        TUDCSdkInnerManager.getManager().ThirdPardloginVerifyPhoneBySmscode(param, listener);
    }
}
