/*
 * Stand-in for com.telnovel.tudcsdk.login.TUDCSdk3rdInnerManager (the sign-in SDK's Google,
 * Facebook and Twitter sign-in): none of them is available here. Google answers that its
 * authorization failed, Facebook that it was cancelled; Twitter goes through the app's
 * TwitterLoginModel, whose Twitter Kit stand-in refuses.
 */
package com.telnovel.tudcsdk.login;

import android.app.Activity;
import android.content.Intent;

import com.telnovel.tudcsdk.login.model.TwitterLoginModel;
import com.telnovel.tudcsdk.login.model.listener.Tudc3rdInnerListener;

public final class TUDCSdk3rdInnerManager {
    private static final TUDCSdk3rdInnerManager MANAGER = new TUDCSdk3rdInnerManager();
    private TwitterLoginModel twitterLoginModel;

    private TUDCSdk3rdInnerManager() {
    }

    public static TUDCSdk3rdInnerManager getManager() {
        return MANAGER;
    }

    public void loginByGoogle(Activity activity, Tudc3rdInnerListener.GoogleLoginListener listener) {
        if (listener != null) {
            listener.googleAuthFail();
        }
    }

    public void loginByFaceBook(Activity activity, Tudc3rdInnerListener.FaceBookLoginListener listener) {
        if (listener != null) {
            listener.facebookLoginCancel();
        }
    }

    public void loginByTwitter(Activity activity, Tudc3rdInnerListener.TwitterLoginListner listener) {
        twitterLoginModel = new TwitterLoginModel(activity, listener);
        twitterLoginModel.twitterLogin(activity, listener);
    }

    public void cancelLoginByGoogleListener() {
    }

    public void cancelLoginByFacebookListener() {
    }

    public void cancelLoginByTwitterListener() {
        twitterLoginModel = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (twitterLoginModel != null) {
            twitterLoginModel.onActivityResult(requestCode, resultCode, data);
        }
    }
}
