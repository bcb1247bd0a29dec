/*
 * Stand-in for com.telnovel.tudcsdk.internal.bean.TudcBindParam (the sign-in SDK): a phone to
 * bind to a third-party account, with its SMS code.
 */
package com.telnovel.tudcsdk.internal.bean;

public class TudcBindParam {
    public final String phone;
    public final String smsCode;
    public final String cc;
    public final int type;

    public TudcBindParam(String phone, String smsCode, String cc, int type) {
        this.phone = phone;
        this.smsCode = smsCode;
        this.cc = cc;
        this.type = type;
    }
}
