/*
 * Application that extends the base startup: after it, analytics user properties and ads setup run
 * on a pool thread, while the main thread creates a notification channel, initializes the account
 * and payment SDKs, fetches Remote Config and connects to the font service. Below Android Q the
 * font service is bound directly; from Q on a TypefaceManager with a reconnecting service guard is
 * built instead, and onTerminate closes it. Fetched Remote Config is parsed on a background thread
 * and two slot ids from it are stored in shared preferences. The payment init flag is static so
 * repeated initMiraBex calls can return early.
 */
package com.transsion.fantasyfont.fonts.application;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.telnovel.tudcsdk.constant.BuildApkConfig;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.transsion.core.AppContext;
import com.transsion.fantasyfont.fonts.util.AppExecutors;
import com.transsion.fantasyfont.fonts.service.FontManagerClient;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DeviceInfo;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.typeface.TypefaceManager;
import com.transsion.zepay.PayCallback;
import com.transsion.zepay.ZePay;

import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MagicFontApp extends FontsApplication {
    /**
     * Set only by initServiceGuard, so it stays null below Android Q.
     */
    public static TypefaceManager typefaceManager;
    private boolean initDone = false;
    /**
     * Holds the string from the payment SDK's success callback; empty until that callback fires.
     */
    public static String payResult = "";
    /**
     * Set only from the callbacks, so a call made before either callback fires starts the init
     * again.
     */
    private static boolean miraBexInitialized = false;

    public static MagicFontApp getInstance() {
        // The cast holds only when this class is the running Application; before onCreate the
        // context is null.
        return (MagicFontApp) getAppContext();
    }

    @Override
    public void onCreate() {
        // Must run first so the static context exists before initMiraBex calls getAppContext().
        super.onCreate();
        // These steps run on a new pool thread so they do not delay the main-thread startup below.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UserFontPrefs.getInstance(MagicFontApp.this);
                setUserProperties();
                MobileAds.initialize(MagicFontApp.this, DefaultFontHelper.getDefaultFont(MagicFontApp.this));
            }
        });
        createAutoChannelIfNeeded();
        initTudc();
        initMiraBex();
        fetchRemoteConfig();
        // Errors while building the guard are only logged, so startup continues without a
        // TypefaceManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FontManagerClient.getInstance(this).bindFontService();
        } else {
            try {
                initServiceGuard();
            } catch (Exception e) {
                Log.e("MagicFontApp", e.getLocalizedMessage());
            }
        }
    }

    private void initServiceGuard() {
        // Retries start with a 1000 ms backoff, a connection counts after 1000 ms, and it is
        // treated as stable after 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes; callbacks
        // arrive on the main looper.
        TypefaceManager.ServiceGuardBuilder serviceGuardBuilder =  new TypefaceManager.ServiceGuardBuilder(getApplicationContext())
            .setInitialBackoffMillis(1000)
            .setLooper(Looper.getMainLooper())
            .setMinConnectedTime(1000)        
            .setStableConnectedTime(30 * 60 * 1000);
        typefaceManager = new TypefaceManager(serviceGuardBuilder);
    }

    private void unInitServiceGuard() {
        Log.d("MagicFontApp", "enter unInitServiceGuard");
        try {
            // Any error from close is dropped so onTerminate still reaches super.onTerminate.
            if (typefaceManager != null) {
                typefaceManager.close();
            }
        } catch(Exception e) {
            
        }
        Log.d("MagicFontApp", "leave unInitServiceGuard");
    }

    @Override
    public void onTerminate() {
        Log.d("MagicFontApp", "onTerminate");
        unInitServiceGuard();
        super.onTerminate();
    }
    /**
     * 初始化 ZePay，只初始化一次
     */
    public static void initMiraBex() {
        // Once a callback has set the flag, repeat calls return without touching the SDK.
        if(miraBexInitialized){
            return;
        }
        ZePay.init(getAppContext(), "YOUR_MIRABEX_APP_ID", "4", false, new PayCallback() {
            @Override
            public void onSuccess(String result) {
                payResult = result;
                miraBexInitialized = true;
            }

            @Override
            public void onFailure(int code) {
                // Only these two failure codes mark init as done; any other code leaves the flag
                // false so a later call tries again.
                if(code==-3 || code==-5)
                  miraBexInitialized = true;
            }
        });
        ZePay.setTest(false);
    }
    private void initTudc() {
        TUDCInternal.init(this.getApplicationContext(), "GP");
        AppContext.setDebug(false);
        BuildApkConfig.setNewServer(true);
    }

    /**
     * 设置用户属性
     */
    private void setUserProperties() {
        // Called from the pool thread started in onCreate.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //model
        firebaseAnalytics.setUserProperty("TRModel", DeviceInfo.getDeviceModel());

        //Channel
        firebaseAnalytics.setUserProperty("TRChannel", "GP");

        //NetWork
        firebaseAnalytics.setUserProperty("TRNetwork", DeviceInfo.getNetworkType(this));

        // Every branch saves the current time, so the next launch measures from this one.
        // The one-day limit is checked first, as every one-day return is also within seven days.
        if (System.currentTimeMillis() - DeviceInfo.getSavedTime() <= 86400 * 1000L) { // 1 day
            // Example: a save 30 hours ago gives 108,000,000 ms, over 86,400,000 but under
            // 604,800,000, so only TRReturn7 is set.
            DeviceInfo.saveCurrentTime();
            firebaseAnalytics.setUserProperty("TRReturn1", "one day return");
        }else if (System.currentTimeMillis() - DeviceInfo.getSavedTime() <= 604800 * 1000L) { // 7 day
            DeviceInfo.saveCurrentTime();
            firebaseAnalytics.setUserProperty("TRReturn7", "seven days return");
        }else {
            DeviceInfo.saveCurrentTime();
        }
    }
    private void createAutoChannelIfNeeded(){
        // Notification channels exist from API 26; the channel id is "auto_use" and its visible
        // name is the distribution channel name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = AppChannelInfo.getInstance(this).getChannel();
            createNotificationChannel("auto_use",channel, NotificationManager.IMPORTANCE_DEFAULT);
        }
    }
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // Creating a channel with an id that already exists keeps the user's settings for it, so
        // this can run on each launch.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // A cache expiration of 0 seconds makes each launch ask the server rather than reuse
        // cached values.
        remoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // After config data is successfully fetched, it must be activated before newly fetched values
                    // are returned.
                    remoteConfig.activateFetched();
                    // The callback runs on the main thread, so the JSON parsing and preference
                    // writes are moved to a background thread.
                    AppExecutors.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            applyRemoteConfig(remoteConfig);
                        }
                    });
                    Log.d("MagicFontApp", "getRemoteConfig+RemoteConfig get success.");
                } else {
                    Log.d("MagicFontApp", "getRemoteConfig+RemoteConfig get fail.");
                }
            }
        });
    }

    private void applyRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        try {
            // Expects a JSON string such as {"fontBackSoltId":"a","fontNativeSoltId":"b"}; if
            // either key is missing, getString throws before any write, so neither id is saved.
            String config = remoteConfig.getString("fontSoltId");
            if (TextUtils.isEmpty(config)) {
                Log.d("MagicFontApp", "FirebaseRemoteConfig is empty!!!");
                return;
            }
            Log.d("MagicFontApp", "FirebaseRemoteConfig : " + config);
            JSONObject jsonObject = new JSONObject(config);
            String fontBackSoltId = jsonObject.getString("fontBackSoltId");
            String fontNativeSoltId = jsonObject.getString("fontNativeSoltId");
            if (!TextUtils.isEmpty(fontBackSoltId)) {
                SharedPrefsUtil.putString(this, "fontBackSoltId", fontBackSoltId);
            }
            if (!TextUtils.isEmpty(fontNativeSoltId)) {
                SharedPrefsUtil.putString(this, "fontNativeSoltId", fontNativeSoltId);
            }
        } catch (Exception e) {
            // The log prints the config object, not the exception.
            Log.e("MagicFontApp", "FirebaseRemoteConfig: " + remoteConfig);
        }
    }

}
