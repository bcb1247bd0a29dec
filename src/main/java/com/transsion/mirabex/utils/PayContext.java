/*
 * Holds process-wide payment and device state in static fields and builds analytics events from
 * it. init fills the private fields from app info, manifest meta-data, the payment manager, the
 * operator code and the locale. It must run before any builder method that reads those fields, or
 * they go out null. newBuilder returns a MirabexEventBuilder that collects values into two
 * Bundles, extras and eventParams. Each track or report method then decides which Bundle reaches
 * the AthenaEvent and submits it, mostly behind an EventGate check on the event id. Public static
 * fields such as email, phone, amount and orderNo are read at build time, and withEmail and
 * withPhone rewrite empty ones to "-1".
 */
package com.transsion.mirabex.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.athena.AthenaEvent;
import com.transsion.tracking.EventGate;
import com.transsion.core.AppContext;
import com.transsion.core.utils.AppInfo;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.zepay.activity.PayActivity;

public class PayContext {
    /**
     * Empty means not known. withEmail turns it into the literal "-1", which withWalletEmail then
     * checks for.
     */
    public static String email = "";
    public static String phone = "";
    public static double amount;
    public static String orderNo = "";
    public static String invalidInputLabel;
    public static long spId;
    static int pageType;

    static int counter;
    static int sdkLevel;
    static int keyCount;
    static long startTime;
    static String mccPrefix = "";

    private static String language;
    private static String countryCode;
    private static String currency;
    private static String packageName;
    private static int versionCode;
    private static String sdkVersion;
    private static String apiKey;
    private static String channel;
    private static String clientPackage;
    private static String mnc = "";
    private static String extra = "";

    public static void init() {
        packageName = AppInfo.getPackageName();
        versionCode = AppInfo.getVersionCode();
        sdkVersion = readVersionMeta();
        apiKey = PayManager.getInstance().getApiKey();
        channel = PayManager.getInstance().getChannel();
        clientPackage = PayManager.getInstance().getClientPackage();

        String mcc = DeviceInfo.getOperator();
        // The operator code is split after three characters: "62130" gives mccPrefix "621" and mnc
        // "30". A three-character code sets only mccPrefix, and shorter or empty codes leave both
        // at their previous values.
        if (!TextUtils.isEmpty(mcc) && mcc.length() >= 3) {
            PayContext.mccPrefix = mcc.substring(0, 3);
        }

        if (!TextUtils.isEmpty(mcc) && mcc.length() > 3) {
            PayContext.mnc = mcc.substring(3);
        }

        // Country is taken from the app context's configuration locale, while language is taken
        // from the JVM default locale, so the two come from different sources.
        countryCode = AppContext.getContext().getResources().getConfiguration().locale.getCountry();
        language = java.util.Locale.getDefault().getLanguage();
    }

    /**
     * Reads the "tran_mirabex_version" entry of the app's manifest meta-data. Returns "" when the
     * package lookup fails or there is no meta-data, and null when the meta-data lacks that key.
     */
    private static String readVersionMeta() {
        try {
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(AppContext.getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                return (String) applicationInfo.metaData.get("tran_mirabex_version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static MirabexEventBuilder newBuilder() {
        return new MirabexEventBuilder();
    }

    /**
     * Fluent builder in which every with or add method returns this. Package-level fields go into
     * eventParams and per-event values into extras, and the final track or report call decides
     * which of the two is sent.
     */
    public static class MirabexEventBuilder {
        private String eventName;
        private String pageClass;
        private String pageId;
        private Bundle extras = new Bundle();
        private Bundle eventParams = new Bundle();

        private MirabexEventBuilder() {

        }

        public MirabexEventBuilder withPackage() {
            eventParams.putString("pkg", packageName);
            return this;
        }

        public MirabexEventBuilder withVersion() {
            eventParams.putString("ver", "" + versionCode);
            return this;
        }

        public MirabexEventBuilder withSdkVersion() {
            eventParams.putString("sdk", sdkVersion);
            return this;
        }

        private MirabexEventBuilder withApiKey() {
            eventParams.putString("apikey", apiKey);
            return this;
        }

        private MirabexEventBuilder withChannel() {
            eventParams.putString("cn", channel);
            return this;
        }

        private MirabexEventBuilder withClientPackage() {
            eventParams.putString("cp", clientPackage);
            return this;
        }

        private MirabexEventBuilder withMcc() {
            eventParams.putString("mcc", mccPrefix);
            return this;
        }

        private MirabexEventBuilder withMnc() {
            eventParams.putString("mnc", mnc);
            return this;
        }

        private MirabexEventBuilder withAmount() {
            // Reads the static amount at call time, so PayContext.amount must be set before
            // building.
            eventParams.putString("amount", "" + amount);
            return this;
        }

        public MirabexEventBuilder withResult(int code) {
            extras.putInt("result", code);
            return this;
        }

        public MirabexEventBuilder withSecurityLevel(int securityLevel) {
            // -1 means no level, so the key is left out instead of sent.
            if (securityLevel == -1) {
                return this;
            }
            extras.putInt("sec", securityLevel);
            return this;
        }

        public MirabexEventBuilder withPayLoad(int payLoad) {
            extras.putInt("p_load", payLoad);
            return this;
        }

        public MirabexEventBuilder withCheck(int check) {
            extras.putInt("check", check);
            return this;
        }

        public MirabexEventBuilder withWalletEmail(int exist) {
            // == compares references, so exist becomes -1 only when email holds the very "-1"
            // literal that withEmail stores. An equal string built some other way does not match.
            if ("-1" == PayContext.email) {
                exist = -1;
            }
            extras.putInt("wn_email", exist);
            return this;
        }

        public MirabexEventBuilder withWalletPhone(int exist) {
            if ("-1" == PayContext.phone) {
                exist = -1;
            }
            extras.putInt("wn_phone", exist);
            return this;
        }

        public MirabexEventBuilder withWalletBin(int bin) {
            extras.putInt("wn_bin", bin);
            return this;
        }

        public MirabexEventBuilder withSpn(int spn) {
            extras.putInt("spn", spn);
            return this;
        }

        public MirabexEventBuilder withCurrentCurrency() {
            // Stores the manager's currency in the static field before putting it under "cur".
            PayContext.currency = PayManager.getInstance().getCurrency();
            extras.putString("cur", currency);
            return this;
        }

        public MirabexEventBuilder withCurrency(String currency) {
            PayContext.currency = currency;
            extras.putString("cur", currency);
            return this;
        }

        public MirabexEventBuilder withAmountValue(double amount) {
            extras.putDouble("amt", amount);
            return this;
        }

        public MirabexEventBuilder withCountry(String countryCode) {
            extras.putString("cc", countryCode);
            return this;
        }

        public MirabexEventBuilder withEmail() {
            // Side effect: an empty static email is replaced by "-1" for the rest of the process,
            // which withWalletEmail then detects.
            if (TextUtils.isEmpty(PayContext.email)) {
                PayContext.email = "-1";
            }
            extras.putString("email", PayContext.email);
            return this;
        }

        public MirabexEventBuilder withPageId(int pageId) {
            extras.putInt("page_id", pageId);
            return this;
        }

        public MirabexEventBuilder withBack(int isBack) {
            extras.putInt("back", isBack);
            return this;
        }

        public MirabexEventBuilder withPhone() {
            if (TextUtils.isEmpty(PayContext.phone)) {
                PayContext.phone = "-1";
            }
            extras.putString("phone", PayContext.phone);
            return this;
        }

        public MirabexEventBuilder withCardBin(String bin) {
            // An empty or null bin is sent as "-1".
            if (TextUtils.isEmpty(bin)) {
                bin = "-1";
            }
            extras.putString("cardbin", bin);
            return this;
        }

        public MirabexEventBuilder withOrder(String order) {
            extras.putString("order", order);
            return this;
        }

        public MirabexEventBuilder withShotName(String shotName) {
            extras.putString("shot_n", shotName);
            return this;
        }

        public MirabexEventBuilder withAd(String ad) {
            extras.putString("ad", ad);
            return this;
        }

        public MirabexEventBuilder withAdUrl(String adUrl) {
            extras.putString("ad_url", adUrl);
            return this;
        }

        public MirabexEventBuilder withSpId(long spId) {
            extras.putLong("sp_id", spId);
            return this;
        }

        public MirabexEventBuilder withEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public MirabexEventBuilder withPageName(String page) {
            this.pageId = page;
            return this;
        }

        public MirabexEventBuilder addString(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        public MirabexEventBuilder addInt(String key, int value) {
            extras.putInt(key, value);
            return this;
        }

        public MirabexEventBuilder addLong(String key, long value) {
            extras.putLong(key, value);
            return this;
        }

        /**
         * Puts package, version, SDK version, api key and client package into eventParams.
         * trackEvent clears these before submit, while the page track methods merge them into
         * extras only when no page name is set.
         */
        public MirabexEventBuilder withDefaultParams() {
            withPackage()
                    .withVersion()
                    .withSdkVersion()
                    .withApiKey()
                    .withClientPackage();
            return this;
        }

        public MirabexEventBuilder withPayParams() {
            // Sets pageClass and adds the full pay parameter set to eventParams. Because it also
            // sets pageId to "zp_paymethod", the page track methods keep eventParams out of the
            // submitted extras.
            pageClass = PayActivity.class.getName();
            withPackage()
                    .withVersion()
                    .withSdkVersion()
                    .withApiKey()
                    .withChannel()
                    .withClientPackage()
                    .withMcc()
                    .withMnc()
                    .withAmount()
                    .withPageName("zp_paymethod");
            return this;
        }

        public void trackEvent(int tid) {
            // Returns without logging when the event id is disabled.
            if (!EventGate.isEnabled(tid)) {
                return;
            }
            LogUtils.logger.log("athena-post-tid:" + tid + ",event:" + eventName + ",pageId:" + pageId);
            // Clears eventParams, so only extras, plus end_time and network type, reach the event.
            eventParams.clear();
            extras.putLong("end_time", System.currentTimeMillis());
            extras.putInt("net", NetworkUtils.getNetworkType(AppContext.getContext()));
            new AthenaEvent(eventName, tid)
                    .withData(extras, null)
                    .submit();
        }

        public void reportSuccess(boolean useNewTime, String eventName) {
            if (!EventGate.isEnabled(10439002)) {
                return;
            }
            // Moves everything from extras into eventParams and empties extras. The extras Bundle
            // handed to withTimes below is therefore empty, and the values travel through
            // withExtras along with net and the global orderNo.
            eventParams.clear();
            eventParams.putAll(extras);
            extras.clear();
            eventParams.putInt("net", NetworkUtils.getNetworkType(AppContext.getContext()));
            eventParams.putString("order", PayContext.orderNo);
            // With useNewTime true, the current time goes in the first time argument and 0 in the
            // second; false swaps them.
            new AthenaEvent(eventName, 10439002)
                    .withTimes(useNewTime ? System.currentTimeMillis() : 0, !useNewTime ? System.currentTimeMillis() : 0, 0, extras)
                    .withExtras(eventParams)
                    .submit();
        }

        /**
         * Same flow as reportSuccess, under its own event id.
         */
        public void reportFailure(boolean useNewTime, String eventName) {
            if (!EventGate.isEnabled(10439003)) {
                return;
            }
            eventParams.clear();
            eventParams.putAll(extras);
            extras.clear();
            eventParams.putInt("net", NetworkUtils.getNetworkType(AppContext.getContext()));
            eventParams.putString("order", PayContext.orderNo);
            new AthenaEvent(eventName, 10439003)
                    .withTimes(useNewTime ? System.currentTimeMillis() : 0, !useNewTime ? System.currentTimeMillis() : 0, 0, extras)
                    .withExtras(eventParams)
                    .submit();
        }

        public void trackEventWithPage(int tid) {
            // Logs before the gate check, so disabled ids are still logged.
            LogUtils.logger.log("athena-post-tid:" + tid + ",event:" + eventName + ",pageId:" + pageId);
            if (!EventGate.isEnabled(tid)) {
                return;
            }
            // Without a page name, eventParams is folded into extras and emptied. With one,
            // eventParams stays behind and is not part of the submitted data.
            if (TextUtils.isEmpty(pageId)) {
                extras.putAll(eventParams);
                eventParams.clear();
            }
            extras.putInt("net", NetworkUtils.getNetworkType(AppContext.getContext()));
            extras.putLong("end_time", System.currentTimeMillis());
            LogUtils.logger.log("athena-post-tid2:" + tid + ",event:" + eventName + ",pageId:" + pageId);
            new AthenaEvent(eventName, tid)
                    .withPageData(extras, null)
                    .submit();
        }

        /**
         * Same as trackEventWithPage but with no EventGate check, so it always submits.
         */
        public void trackPageEvent(int tid) {
            LogUtils.logger.log("athena-post-tid:" + tid + ",event:" + eventName + ",pageId:" + pageId);
            if (TextUtils.isEmpty(pageId)) {
                extras.putAll(eventParams);
                eventParams.clear();
            }
            extras.putInt("net", NetworkUtils.getNetworkType(AppContext.getContext()));
            extras.putLong("end_time", System.currentTimeMillis());
            LogUtils.logger.log("athena-post-tid2:" + tid + ",event:" + eventName + ",pageId:" + pageId);
            new AthenaEvent(eventName, tid)
                    .withPageData(extras, null)
                    .submit();
        }

        /**
         * Like trackEventWithPage but logs only once, before the gate check.
         */
        public void trackSimpleEvent(int tid) {
            LogUtils.logger.log("athena-post-tid:" + tid + ",event:" + eventName + ",pageId:" + pageId);
            if (!EventGate.isEnabled(tid)) {
                return;
            }
            if (TextUtils.isEmpty(pageId)) {
                extras.putAll(eventParams);
                eventParams.clear();
            }
            extras.putInt("net", NetworkUtils.getNetworkType(AppContext.getContext()));
            extras.putLong("end_time", System.currentTimeMillis());
            new AthenaEvent(eventName, tid)
                    .withPageData(extras, null)
                    .submit();
        }
    }
}
