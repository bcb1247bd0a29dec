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
     * Callbacks read this field when they fire, so calling twitterLogin again sends any pending
     * callbacks to the newer listener.
     */
    private Tudc3rdInnerListener.TwitterLoginListner mTwitterLoginListner;
    private LoginModel mLoginModel;
    private TwitterAuthClient twitterAuthClient;

    public TwitterLoginModel(Context context, Tudc3rdInnerListener.TwitterLoginListner mTwitterLoginListner){
        this.mTwitterLoginListner = mTwitterLoginListner;
        mLoginModel = new LoginModel();
        twitterAuthClient = new TwitterAuthClient();
    }

    /**
     * The host Activity must forward its result here, or authorize never calls back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        twitterAuthClient.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void twitterLoginForSdk(final ITwitterLoginModel.TwitterAuthListner listener){

    }

    @Override
    public void twitterLogin(Activity activity,Tudc3rdInnerListener.TwitterLoginListner mTwitterLoginListner){
        this.mTwitterLoginListner = mTwitterLoginListner;


        // On success, twitterAuthSuccess fires first, then the TUDC login runs and ends in
        // TwitterLoginSuccess or TwitterLoginFail.
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>(){
            @Override
            public void success(Result<TwitterSession> result) {
                Logger.info((Object) "twitter authorize success");
                // the auth token's string form is "token=...,secret=..."
                String token = String.valueOf(result.data.getAuthToken());
                String userId = result.data.getUserId() + "";
                Logger.info((Object) ("userId:" + userId));
                if (token != null && userId != null) {
                    Log.e("res", "res:" + userId);

                    // Example: "token=abc,secret=xyz" gives key "abc" (skipping 6 chars of
                    // "token=") and token1 "xyz" (skipping 8 chars of ",secret="). If ",secret="
                    // is absent, substring throws StringIndexOutOfBoundsException.
                    String key = token.substring(token.indexOf("token=") + 6, token.indexOf(",secret="));
                    String token1 = token.substring(token.indexOf(",secret=") + 8);
                    if(TwitterLoginModel.this.mTwitterLoginListner!=null){
                        // The secret part is passed first and the token part second.
                        TwitterLoginModel.this.mTwitterLoginListner.twitterAuthSuccess(token1,key,userId);
                    }

                    // The app's own Twitter key and secret from Tudcsdk go into the login
                    // parameter next to the user's token pair.
                    TUDCLoginParam tudcLoginParam = new TUDCLoginParam(8,null,key,token1,userId, Tudcsdk.getTwitterKey(),Tudcsdk.getTwitterSecret(),null);
                    mLoginModel.login(tudcLoginParam, LoginModel.NORMAL_LOGIN, null, new TudcInnerListener.TudcLoginListener() {
                        @Override
                        public void onTudcLoginError(int error_result, String error) {
                            Logger.error("twitter tudclogin error, result_code:" + error_result + ", msg:" + error);
                            if (TwitterLoginModel.this.mTwitterLoginListner != null) {
                                TwitterLoginModel.this.mTwitterLoginListner.TwitterLoginFail(error_result, error);
                            }
                        }

                        @Override
                        public void onTudcLoginSuccess(String result_code, String msg, String command) {
                            Logger.info((Object) ("twitter tudclogin success, name is "+ msg));
                            if (TwitterLoginModel.this.mTwitterLoginListner != null) {
                                TwitterLoginModel.this.mTwitterLoginListner.TwitterLoginSuccess(result_code, msg, command);
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(TwitterException exception) {

                Logger.error("twitter authorize failure");
                // Authorization failures use code -1 with the Twitter exception message.
                if (TwitterLoginModel.this.mTwitterLoginListner != null) {
                    TwitterLoginModel.this.mTwitterLoginListner.TwitterLoginFail(-1, exception.getMessage());
                }
            }
        });
    }

}
