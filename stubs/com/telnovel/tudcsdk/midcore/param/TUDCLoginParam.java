/*
 * Stand-in for com.telnovel.tudcsdk.midcore.param.TUDCLoginParam (the sign-in SDK): a
 * third-party sign-in (type 5 with a phone and SMS code, type 8 for Twitter).
 */
package com.telnovel.tudcsdk.midcore.param;

public class TUDCLoginParam {
    public int loginType;
    public int third_loginType;
    public String phone;
    public String email;
    public String smsCode;
    public String token;
    public String token_secret;
    public String open_id;
    public String api_key;
    public String api_secret;
    public String cc;

    public TUDCLoginParam(int loginType, String phone, String token, String token_secret, String open_id,
                          String api_key, String api_secret, String cc) {
        this.loginType = loginType;
        this.phone = phone;
        this.token = token;
        this.token_secret = token_secret;
        this.open_id = open_id;
        this.api_key = api_key;
        this.api_secret = api_secret;
        this.cc = cc;
    }

    public TUDCLoginParam(int loginType, String phone, String email, String smsCode, String token, String token_secret,
                          String open_id, String api_key, String api_secret, String cc) {
        this(loginType, phone, token, token_secret, open_id, api_key, api_secret, cc);
        this.email = email;
        this.smsCode = smsCode;
    }
}
