/*
 * Resolves the app's distribution channel name from one shared instance that holds the application
 * context and the package's manifest meta-data. getInstance builds that instance once, under a
 * class lock, and the constructor reads the ApplicationInfo with meta-data right away. getChannel
 * first tries a name stored in shared preferences, then the meta-data entry, then a fixed
 * fallback.
 */
package com.transsion.fantasyfont.fonts.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.util.Locale;

public class AppChannelInfo {
    /**
     * The first caller's context builds this; contexts passed to later getInstance calls are
     * ignored.
     */
    private static AppChannelInfo instance;
    private Context context;
    /**
     * Stays null if the package lookup fails, and getChannel then skips the meta-data step.
     */
    private ApplicationInfo appInfo;

    public static AppChannelInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (AppChannelInfo.class) {
                if (instance == null) {
                    instance = new AppChannelInfo(context);
                }
            }
        }
        return instance;
    }

    /**
     * 构造器私有化
     *
     * @param context context
     */
    private AppChannelInfo(Context context) {
        // 获得context
        initContext(context);
        // 获得ApplicationInfo
        loadAppInfo();
    }

    /**
     * 获得Context
     *
     * @param context context
     */
    private void initContext(Context context) {
        // Holding the application context rather than the caller's keeps the singleton from
        // pinning an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 获得AndroidManifest.xml中MetaData节点下的ApplicationInfo
     */
    private void loadAppInfo() {
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得当前系统语言
     *
     * @return 语言代码
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获得渠道名
     *
     * @return channel
     */
    public String getChannel() {
        // A stored value wins, but it is rejected when null, empty or containing the text "null"
        // anywhere, so "null_gp" also falls through.
        String channel = SharedPrefsUtil.getString(context, "CHANNEL");
        if(null != channel && channel.length()>0 && !channel.contains("null"))
           return channel;
        if (appInfo != null && appInfo.metaData!=null) {
            String channelName = appInfo.metaData.getString("UMENG_CHANNEL");
            // The same check applies here, and only this source is lowercased: a meta-data "GP"
            // returns "gp", while a stored value is returned as saved.
            if(null != channelName && channelName.length()>0 && !channelName.contains("null"))
               return channelName.toLowerCase();
        }
        // A non-empty fallback when neither source gives a usable name, so this method never
        // returns null or empty.
        return "transsion";
    }
}
