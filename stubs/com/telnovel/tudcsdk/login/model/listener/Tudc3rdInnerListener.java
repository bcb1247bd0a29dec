/*
 * Stand-in for com.telnovel.tudcsdk.login.model.listener.Tudc3rdInnerListener (the sign-in SDK):
 * the answers of Google, Facebook and Twitter sign-in.
 */
package com.telnovel.tudcsdk.login.model.listener;

import com.google.android.gms.common.ConnectionResult;

public interface Tudc3rdInnerListener {
    interface GoogleLoginListener {
        void googleLoginTudcSuccess(String st, String accountId, String accountSign);

        void googleLoginTudcError(int code, String msg);

        void googleAuthSuccess(String gmail, String playToken, String playSign);

        void onConnectionFailed(ConnectionResult result);

        void googleAuthFail();
    }

    interface FaceBookLoginListener {
        void facebookLoginTudcSuccess(String st, String accountId, String accountSign);

        void facebookLoginTudcError(int code, String msg);

        void facebookAuthSuccess(String id, String token);

        void facebookLoginFail(int code, String msg);

        void facebookLoginCancel();
    }

    interface TwitterLoginListner {
        void TwitterLoginSuccess(String st, String accountId, String accountSign);

        void TwitterLoginFail(int code, String msg);

        void twitterAuthSuccess(String tokenSecret, String token, String id);
    }
}
