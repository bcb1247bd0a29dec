/*
 * Signs a user in with Twitter through TwitterAuthClient, then trades the Twitter credentials for
 * a TUDC login through LoginModel. twitterLogin starts authorization on the given activity, and
 * the host must pass its activity results to onActivityResult so the client can finish and call
 * back. On success the token and secret are parsed out and reported through twitterAuthSuccess.
 * They are then sent to LoginModel.login, whose outcome is relayed as TwitterLoginSuccess or
 * TwitterLoginFail. An authorization failure is relayed as TwitterLoginFail with code -1.
 */
package com.telnovel.tudcsdk.login.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.login.model.listener.Tudc3rdInnerListener;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;
import com.transsion.core.log.Logger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * twitter登录类
 */
public class TwitterLoginModel implements ITwitterLoginModel {
    /**
     * The callbacks read this field when they run rather than capturing it, so a later
     * twitterLogin call redirects the results of an earlier one still in flight.
     */
    private Tudc3rdInnerListener.TwitterLoginListner mTwitterLoginListner;
    private LoginModel mLoginModel;
    private TwitterAuthClient twitterAuthClient;

    /**
     * The listener given here is replaced by the one passed to twitterLogin.
     */
    public TwitterLoginModel(Context context, Tudc3rdInnerListener.TwitterLoginListner listener){
        this.mTwitterLoginListner = listener;
        mLoginModel = new LoginModel();
        twitterAuthClient = new TwitterAuthClient();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // TwitterAuthClient completes authorize through this call, so the host activity's
        // onActivityResult must reach it for the callback below to run.
        twitterAuthClient.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void twitterLoginForSdk(final ITwitterLoginModel.TwitterAuthListner listener){

    }

    @Override
    public void twitterLogin(Activity activity,Tudc3rdInnerListener.TwitterLoginListner listener){
        this.mTwitterLoginListner = listener;


        twitterAuthClient.authorize(activity, new Callback<TwitterSession>(){
            @Override
            public void success(Result<TwitterSession> result) {
                Logger.info("twitter authorize success");
                // the auth token's string form is "token=...,secret=..."
                String authToken = String.valueOf(result.data.getAuthToken());
                String userId = result.data.getUserId() + "";
                Logger.info("userId:" + userId);
                if (authToken != null && userId != null) {
                    Log.e("res", "res:" + userId);

                    // Example: "token=abc,secret=xyz" gives token "abc" (skipping 6 chars of
                    // "token=") and secret "xyz" (skipping 8 chars of ",secret="). If ",secret="
                    // is absent, substring throws StringIndexOutOfBoundsException.
                    String token = authToken.substring(authToken.indexOf("token=") + 6, authToken.indexOf(",secret="));
                    String secret = authToken.substring(authToken.indexOf(",secret=") + 8);
                    if(TwitterLoginModel.this.mTwitterLoginListner!=null){
                        // The argument order is secret first, then token, then userId.
                        TwitterLoginModel.this.mTwitterLoginListner.twitterAuthSuccess(secret,token,userId);
                    }

                    // The Twitter consumer key and secret come from Tudcsdk, and the parsed token
                    // and secret go in the third and fourth positions.
                    TUDCLoginParam tudcLoginParam = new TUDCLoginParam(8,null,token,secret,userId, Tudcsdk.getTwitterKey(),Tudcsdk.getTwitterSecret(),null);
                    mLoginModel.login(tudcLoginParam, LoginModel.NORMAL_LOGIN, null, new TudcInnerListener.TudcLoginListener() {
                        @Override
                        public void onTudcLoginError(int code, String msg) {
                            Logger.error("twitter tudclogin error, result_code:" + code + ", msg:" + msg);
                            if (TwitterLoginModel.this.mTwitterLoginListner != null) {
                                TwitterLoginModel.this.mTwitterLoginListner.TwitterLoginFail(code, msg);
                            }
                        }

                        @Override
                        public void onTudcLoginSuccess(String st, String accountId, String accountSign) {
                            Logger.info("twitter tudclogin success, name is "+ accountId);
                            if (TwitterLoginModel.this.mTwitterLoginListner != null) {
                                TwitterLoginModel.this.mTwitterLoginListner.TwitterLoginSuccess(st, accountId, accountSign);
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(TwitterException exception) {

                Logger.error("twitter authorize failure");
                if (TwitterLoginModel.this.mTwitterLoginListner != null) {
                    // -1 marks an authorization failure here, separate from the codes LoginModel
                    // reports through onTudcLoginError.
                    TwitterLoginModel.this.mTwitterLoginListner.TwitterLoginFail(-1, exception.getMessage());
                }
            }
        });
    }

}
