/*
 * Base Application that publishes a static context, initializes xUtils, and then, on a background
 * thread, loads the channel, configures the cloud font SDK, saves the channel and starts watching
 * two font folders on external storage. When either folder observer reports a deleted file or the
 * folder itself deleted, the shared listener kills this package's background processes. The static
 * context and the lazily cached ActivityManager are what killBackgroundProcesses depends on, so it
 * needs onCreate to have run first. onTerminate stops both observers.
 */
package com.transsion.fantasyfont.fonts.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.fonts.observer.FileEventListener;
import com.transsion.fantasyfont.fonts.observer.FontFileObserver;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;

import org.xutils.x;

public class FontsApplication extends Application {

    /**
     * Computed once at class load, so the two watched folders are the storage root plus
     * "MagicFonts/" and "CloudFont/".
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    private static final String magicFontsDir = storageRoot + "MagicFonts/";
    private static final String cloudFontDir = storageRoot + "CloudFont/";

    /**
     * Both observers are built with the DELETE mask and share fontChangeListener once the startup
     * thread attaches it.
     */
    private final FontFileObserver magicFontObserver = new FontFileObserver(magicFontsDir, FontFileObserver.DELETE, false);
    private final FontFileObserver cloudFontObserver = new FontFileObserver(cloudFontDir, FontFileObserver.DELETE, false);
    private static ActivityManager activityManager;
    private AppChannelInfo channelInfo = null;
    private final FileEventListener fontChangeListener = new FileEventListener() {
        @Override
        public void onFileEvent(int event, String path) {
            // Only deletion events trigger the kill; DELETE_SELF covers the watched folder itself
            // being removed.
            if (event == FontFileObserver.DELETE || event == FontFileObserver.DELETE_SELF) {
                killBackgroundProcesses();
            }
        }
    };
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getAppContext() returns this object to later startup code,
        // including MagicFontApp.initMiraBex.
        FontsApplication.sContext = this;
        // 初始化 xUtils
        x.Ext.init(this);
        // 后台初始化渠道信息、云字体配置，并监听字体目录
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because the constructor does a package manager lookup.
                channelInfo = AppChannelInfo.getInstance(FontsApplication.this);

                CloudFontConfig.initialize(getApplicationContext(),"YOUR_CLOUD_FONT_APP_KEY");
                // The channel name doubles as the cloud font user id; each getChannel call reads
                // preferences again.
                CloudFontConfig.setUserId(channelInfo.getChannel());
                // getChannel always returns a non-empty name, so this write happens on every
                // launch and later calls take the stored-value branch.
                if(channelInfo.getChannel()!=null && channelInfo.getChannel().length()>0){
                    SharedPrefsUtil.putString(getApplicationContext(), "CHANNEL",channelInfo.getChannel());
                }

                // The listener is set before startWatching so no event arrives without it.
                magicFontObserver.setListener(fontChangeListener);
                magicFontObserver.startWatching();
                cloudFontObserver.setListener(fontChangeListener);
                cloudFontObserver.startWatching();
            }
        }.start();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        magicFontObserver.stopWatching();
        cloudFontObserver.stopWatching();
    }

    /**
     * 杀死本应用包名下的后台进程
     */
    public static void killBackgroundProcesses() {
        // Fetched on the first kill and kept in a static; it depends on sContext, which onCreate
        // sets.
        if (null == activityManager) {
            activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        }
        activityManager.killBackgroundProcesses(sContext.getPackageName());
    }
    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext(){
        return sContext;
    }
}
