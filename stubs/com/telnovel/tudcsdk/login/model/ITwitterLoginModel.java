/*
 * Stand-in for the sign-in SDK's ITwitterLoginModel, which the app's TwitterLoginModel implements.
 */
package com.telnovel.tudcsdk.login.model;

import android.app.Activity;
import android.content.Intent;

import com.telnovel.tudcsdk.login.model.listener.Tudc3rdInnerListener;

public interface ITwitterLoginModel {
    interface TwitterAuthListner {
    }

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void twitterLoginForSdk(TwitterAuthListner listener);

    void twitterLogin(Activity activity, Tudc3rdInnerListener.TwitterLoginListner listener);
}
