/*
 * Shows one cloud font's detail page and runs its life cycle. The font comes from the launching
 * intent, or is fetched by id on a worker thread. The page renders a preview typeface, size and
 * version, and switches between download, purchase and use controls. Background work reports back
 * through the main-thread handler, whose message codes drive the loading, offline and payment
 * views: the detail fetch, the order serial update, the payment status poll and the sub-font
 * download. Storage permission gates previewing, binding and applying, and its request codes 0, 1
 * and 2 return through onActivityResult. Applying uses the system typeface service on Android 10
 * and later, and otherwise the font manager client or a launcher deep link. When an interstitial
 * is shown on back press, its close event finishes the back navigation.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.cloudfont.DownloadListener;
import com.transsion.fantasyfont.cloudfont.FontDetailRequest;
import com.transsion.fantasyfont.cloudfont.OrderSerialUpdater;
import com.transsion.fantasyfont.cloudfont.PaymentStatusClient;
import com.transsion.fantasyfont.cloudfont.PaymentStatusUpdater;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.callback.LoadListener;
import com.transsion.fantasyfont.fonts.util.AppExecutors;
import com.transsion.fantasyfont.fonts.util.FontAnalytics;
import com.transsion.fantasyfont.fonts.service.FontManagerClient;
import com.transsion.fantasyfont.fonts.download.DownloadInfo;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.network.NetworkUtils;
import com.transsion.fantasyfont.fonts.permission.PermissionCallback;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.FontNameReader;
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.StorageChecker;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.fantasyfont.fonts.ui.NavBarUtils;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;
import com.transsion.fantasyfont.fonts.ui.TranphoneDownloadLayout;
import com.transsion.fantasyfont.fonts.ui.WordTextView;
import com.transsion.fantasyfont.fonts.ui.MaterialDialog;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.util.MeteorServiceGuard;
import com.transsion.zepay.ZePay;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.xutils.x;

/**
 * Acts as its own click listener, download-start callback (LoadListener), permission callback and
 * payment listener. The payment listener is added in onCreate and removed in onDestroy, so payment
 * callbacks only reach a live page.
 */
public class FontActivity extends BaseActivity implements View.OnClickListener, LoadListener, PermissionCallback, ZePay.IPayListener {

    private View noNetworkView, progressView;
    private TextView clickRefreshText;
    private Button useButton, deleteButton;
    private LinearLayout buttonLayout;
    /**
     * Set from the "fontId" extra. -1 means no id was passed: back navigation then uses the
     * default behaviour, and permission results take their fontId == -1 branches.
     */
    private int fontId;
    /**
     * The passed font's own id when a font object was passed, otherwise fontId as text, so a
     * missing id gives "-1".
     */
    private String fontIdString = null;
    /**
     * Font being shown. It comes from the "tag" extra, is replaced when a detail fetch returns
     * (handler message 7) and is cleared in onDestroy, so most methods null-check it.
     */
    private CloudFontFile fontFile;
    private WordTextView wordTextView;
    private ScrollView detailScrollView, scrollAll;
    private FontAppiedReceiver appliedReceiver;
    private TranphoneDownloadLayout downloadLayout;
    /**
     * Read from "view_position", with 4 when the extra is absent.
     */
    private int viewPosition;
    private TranphoneDownloadLayout.DownloadViewHolder downloadViewHolder;

    private String locale;
    private int localType;
    /**
     * Price last put on the purchase button by updatePurchaseButton. Handler messages 5 and 10
     * reuse it to rebuild that label after a failed payment.
     */
    private String price;
    private String payStatus;
    /**
     * Package from the "frompack" extra. When it is not empty, the launcher deep link in
     * applyFontViaLauncher is addressed to it before any other choice.
     */
    private String fromPackage;
    private int colorId;

    /**
     * Font name extracted from the file name by the shared FontFileFinder in initViews.
     */
    private String resolvedPath;

    /**
     * Attempt counter for handler message 0. It is reset to 0 on resume, on pause and whenever
     * that poll ends.
     */
    private int resumeCount = 0;
    /**
     * Set by onDownloadStarted so that applyFont can log a separate event for a font applied after
     * a download on this page.
     */
    private boolean downloadApplyPending;

    private AlertDialog permissionDialog;
    private MaterialDialog launcherDialog;
    private String launcherPackage;

    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver systemReceiver;
    private FontFileFinder fontPathResolver;

    private DownloadManager downloadManager;
    private File localFile;
    private DownloadInfo downloadInfo;
    private String fontPath;

    /**
     * Home-key state kept by systemReceiver. It is set true in onCreate and cleared by a
     * recent-apps reason; a home key while it is true posts a delayed finish.
     */
    private boolean isBackgrounded = false;
    /**
     * Message code and delay in milliseconds for that delayed finish. The code also serves as a
     * case label in the handler, so it must stay a constant.
     */
    private final int homeKeyWhat = 1;
    private final int homeKeyDelay = 500;

    private ToastHelper toast;

    /**
     * Single-thread scheduler for the payment status poll. onStart creates it, and stopScheduler
     * shuts it down and cancels the task.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;

    private InterstitialAd interstitialAd;

    private UnifiedNativeAdView nativeAdView;

    /**
     * Ad unit ids for the native detail ad and the back-press interstitial, filled by
     * loadAdUnitIds before either ad is loaded.
     */
    private String nativeAdUnitId;
    private String backAdUnitId;

    /**
     * Both receivers are built here, so they exist before initViews registers them. They run on
     * the main thread and read and change views and fields directly.
     */
    public FontActivity() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A finished download is checked before it counts as installed: the file must
                // parse as a font and be close to the declared size.
                if ("com.transsion.fantasyfont.downloadsuccess".equals(intent.getAction())) {
                    Log.i("FontActivity", "downloadsuccess");
                    if (fontFile != null && fontFile.getFile() != null) {
                        FontNameReader reader = new FontNameReader();
                        Log.i("FontActivity", "file exit ? " + fontFile.exists());
                        FontAnalytics.getInstance(MagicFontApp.getInstance()).logFontDownload(fontFile.getId());
                        String path = fontFile.getFile().getPath();
                        // Only paths DefaultFontHelper accepts as font files are checked; any
                        // other path leaves the page unchanged.
                        if (DefaultFontHelper.isFontFile(path)) {
                            File inputFile = new File(path);
                            try {
                                reader.load(inputFile.getAbsolutePath());
                                long actualSize = inputFile.length();
                                // The declared size is the server's size string parsed as a long.
                                // A non-numeric value lands in the NumberFormatException catch
                                // below, with no UI change.
                                long normalSize = Long.parseLong(fontFile.getSize());
                                Log.d("FontActivity", "getFontName:" + reader.getFullName());
                                Log.d("FontActivity", "getVersion:" + reader.getVersion());
                                Log.d("FontActivity", "actualSize:" + actualSize);
                                Log.d("FontActivity", "normalSize:" + normalSize);
                                // The file is accepted when its name table gives both a full name
                                // and a version, and it is at most 100 bytes short of the declared
                                // size. With a declared 500000, a 499950-byte file passes and a
                                // 499899-byte file fails.
                                if (reader.getFullName() != null && reader.getVersion() != null && actualSize >= (normalSize - 100)) {
                                    updateButtonState();
                                } else {
                                    // A rejected file is deleted and its download record removed,
                                    // so the next attempt starts from zero. The download view
                                    // returns to its initial waiting state and a toast reports the
                                    // missing file. A failed record removal is only printed.
                                    inputFile.delete();
                                    DownloadInfo info = downloadManager.getDownloadInfo(downloadInfo.getFontPath());
                                    if (info != null) {
                                        try {
                                            downloadManager.removeDownload(info);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    updateButtonState();
                                    if (downloadViewHolder != null) {
                                        downloadViewHolder.showInitialState();
                                        downloadViewHolder.markWaiting();
                                    }
                                    if (toast != null)
                                        toast.setMessage(getString(R.string.file_isnot_exsits)).show();
                                }
                            } catch (IOException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("com.transsion.fantasyfont.downloadchange".equals(intent.getAction())) {
                    // Progress broadcasts only redraw the download view; the state lives in the
                    // download record it shows.
                    Log.i("FontActivity", "downloadchange");
                    if (downloadViewHolder != null) {
                        downloadViewHolder.updateProgressView();
                    }
                }
            }
        };

        systemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "reason" extra of a close-system-dialogs broadcast tells a home-key press
                // apart from opening the recent apps list.
                if (intent.getAction() != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        Log.i("FontActivity", "reason:" + reason);
                        // After onCreate isBackgrounded is true, so the first home key posts a
                        // finish 500 ms later. After a recent-apps reason it is false, so one home
                        // key only sets it and a second home key posts the finish.
                        if (reason.equals("recentapps")) {
                            isBackgrounded = false;
                        }
                        if (reason.equals("homekey")) {
                            if (!isBackgrounded) {
                                isBackgrounded = true;
                            } else {
                                handler.sendEmptyMessageDelayed(homeKeyWhat, homeKeyDelay);
                            }
                        }
                    }
                }

                // A locale change closes the page rather than rebinding its texts in the new
                // language.
                if (intent.getAction() != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                    Log.i("FontActivity", "android.intent.action.LOCALE_CHANGED");
                    finish();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page starts in the backgrounded state, so a home key right after opening already
        // schedules the finish.
        isBackgrounded = true;
        MagicFontApp.killBackgroundProcesses();
        Log.i("FontActivity", "FontActivity onCreate");
        // Initialises the xUtils library with the application before anything else in the page
        // uses it.
        x.Ext.init(getApplication());
        // Extras are read first because initViews depends on fontFile and fontId.
        readIntentExtras(getIntent());
        initViews();

        toast = new ToastHelper(getApplicationContext());

        // Paired with removeListener in onDestroy.
        ZePay.addListener(this);

        // downloadLayout is only assigned once initViews has run bindViews, hence the null check
        // and this position after it.
        if (downloadLayout != null) {
            downloadLayout.setActivity(this);
            downloadLayout.setActivityResume(true);
            downloadLayout.setStartDownloadCallback(this);
        }

        // Both run after bindViews, so the holder and the buttons exist. updatePurchaseButton
        // returns early while fontFile is null, and updateButtonState then shows only the download
        // layout.
        updatePurchaseButton();
        updateButtonState();

        // The unit ids must be read before either ad load uses them.
        loadAdUnitIds();
        loadNativeAd();
        loadInterstitialAd();
    }

    /**
     * Reads the ad unit ids from the preferences, falling back to the built-in defaults.
     */
    private void loadAdUnitIds() {
        nativeAdUnitId = SharedPrefsUtil.getStringOrDefault(this, "fontNativeSoltId", "NATIVE_AD_UNIT_ID");
        backAdUnitId = SharedPrefsUtil.getStringOrDefault(this, "fontBackSoltId", "BACK_AD_UNIT_ID");
    }

    /**
     * Loads the back-press interstitial with backAdUnitId. Its listener holds the activity weakly
     * and calls exitPage when the ad is closed.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(MagicFontApp.getInstance());
        interstitialAd.setAdUnitId(backAdUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new InterstitialAdListener(this));
    }

    /**
     * Inflates a new ad view on each load, binds the ad to it and replaces whatever the
     * font_detail_ad container held. The view is kept so onDestroy can destroy it.
     */
    private void showNativeAd(UnifiedNativeAd nativeAd) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.font_detail_ad);
        nativeAdView = (UnifiedNativeAdView) getLayoutInflater()
                .inflate(R.layout.font_detail_ad_layout, null);
        bindNativeAdView(nativeAd, nativeAdView);
        frameLayout.removeAllViews();
        frameLayout.addView(nativeAdView);
    }

    /**
     * The headline, body, media and call-to-action views are registered with the ad view before
     * setNativeAd, so the ad view knows which child shows which asset.
     */
    private void bindNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        Log.d("FontActivity", "UnifiedNativeAd: " + nativeAd.toString());
        MediaView mediaView = (MediaView) adView.findViewById(R.id.coverview);
        TextView headlineView = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView bodyView = (TextView) adView.findViewById(R.id.native_ad_body);
        Button callToActionView = (Button) adView.findViewById(R.id.call_to_action);

        headlineView.setText(nativeAd.getHeadline());
        bodyView.setText(nativeAd.getBody());
        callToActionView.setText(nativeAd.getCallToAction());

        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setMediaView(mediaView);
        adView.setCallToActionView(callToActionView);

        adView.setNativeAd(nativeAd);
    }

    /**
     * Requests one unified native ad. The loaded listener shows it unless the activity is already
     * destroyed, and NativeAdListener only logs failures, clicks and impressions.
     */
    private void loadNativeAd() {
        AdLoader adLoader = new AdLoader.Builder(MagicFontApp.getInstance(), nativeAdUnitId)
                .forUnifiedNativeAd(new NativeAdLoadedListener(this))
                .withAdListener(new NativeAdListener())
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        if(adLoader != null)
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FontActivity", "FontActivity onResume");
        // Each resume logs a detail view.
        FontAnalytics.getInstance(this).logItemClick("FontDetailView");
        // A font with both isFree and paid at "0" is the case where updatePurchaseButton offers a
        // purchase, so the paid-font detail view is logged as well.
        if (fontFile != null && "0".equals(fontFile.getIsFree()) && "0".equals(fontFile.getPaid()))
            FontAnalytics.getInstance(this).logItemClick("FontPayfontdetailView");
        // Clears the counter for handler message 0, so a poll started after this resume begins at
        // its first attempt.
        resumeCount = 0;
    }

    @Override
    public void onBackPressed() {
        // When an interstitial has loaded it is shown, and exitPage only runs later from
        // InterstitialAdListener.onAdClosed. Otherwise the page exits at once.
        FontAnalytics.getInstance(MagicFontApp.getInstance()).logItemClick("FontDetailBackView");
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            exitPage();
        }
    }

    /**
     * With no id extra (fontId -1) the default back behaviour runs. With an id, the online font
     * list is started and this page is finished. Any exception is swallowed, so a failed start
     * leaves the user on this page.
     */
    private void exitPage() {
        try {
            if (fontId == -1) {
                super.onBackPressed();
            } else {
                Intent intent = new Intent(FontActivity.this,
                        OnlineViewActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current font. It is null before a detail fetch completes and after onDestroy.
     */
    public CloudFontFile getFontFile() {
        return fontFile;
    }

    /**
     * A null intent leaves every field at its default. fontId is read even when the intent carries
     * no extras bundle.
     */
    private void readIntentExtras(Intent intent) {
        if (null == intent) {
            return;
        }
        fontId = intent.getIntExtra("fontId", -1);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The whole font object arrives serialized under "tag"; colorId and localType default
            // to -1 and 0 when absent.
            fontFile = (CloudFontFile) bundle.getSerializable("tag");
            viewPosition = bundle.getInt("view_position", 4);
            colorId = bundle.getInt("ColorId", -1);
            localType = bundle.getInt("local_type", 0);
            fromPackage = bundle.getString("frompack");
            Log.i("detailads", "mLocalType:" + localType);
        }
    }

    /**
     * Order matters here. The content view must be set before any findViewById, the download
     * record must be prepared before bindViews hands it to the layout, and the download receiver
     * must be registered before a fetch can start a download.
     */
    private void initViews() {
        PermissionManager.getInstance().setContext(getApplicationContext());
        if (fontFile != null) {
            locale = fontFile.getLocale();
        }
        setContentView(R.layout.activity_font);
        registerLocaleReceiver();
        registerAppliedReceiver();
        // Scans the font files through the shared FontFileFinder, which is used again below for
        // name extraction.
        FontFileFinder.getInstance().listFontFiles();
        if (fontFile != null) {
            fontIdString = fontFile.getId();
        } else {
            fontIdString = String.valueOf(fontId);
        }
        initFontManager();
        initDownloadInfo();
        bindViews();

        IntentFilter filter = new IntentFilter("com.transsion.fantasyfont.downloadsuccess");
        filter.addAction("com.transsion.fantasyfont.downloadchange");
        registerReceiver(downloadReceiver, filter);

        // The resolved name is only computed for a font that has a non-blank file name.
        if (fontFile != null && !RegionUtil.isBlank(fontFile.getFileName())) {
            resolvedPath = fontPathResolver.extractFontName(fontFile.getFileName());
        }
        // A passed font whose file already exists is shown straight away. A passed font without
        // its file is refetched by its id. With no font at all, the numeric extra is used, so "-1"
        // is requested when neither was supplied.
        if (fontFile != null) {
            if (!fontFile.exists()) {
                fetchFont(fontFile.getId());
            } else {
                showContent();
            }
        } else {
            fetchFont(String.valueOf(fontId));
        }
    }

    /**
     * Shows the offline view only when there is no connection (message 6), then runs the request
     * on a new thread pool so the network call stays off the main thread.
     */
    private void fetchFont(final String id) {
        initNoNetworkView();
        showNoNetwork();
        Executors.newCachedThreadPool().execute(() -> requestFontInfo(id));
    }

    /**
     * Runs on a worker thread. Results reach the UI either as message 7 carrying the new font, or
     * as a back press on the main thread.
     */
    private void requestFontInfo(String fontId) {
        FontDetailRequest request = new FontDetailRequest();
        try {
            CloudFontFile newFontFile = request.fetchFontDetail(this, fontId);
            // A reply without a file name counts as an unusable font and leaves the page through
            // onBackPressed, which can still show the interstitial first.
            if (RegionUtil.isBlank(newFontFile.getFileName())) {
                AppExecutors.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            } else {
                // handler is null after onDestroy, so a reply that arrives late is dropped.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = newFontFile;
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            AppExecutors.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null)
                        toast.setMessage(getString(R.string.check_network)).show();
                    onBackPressed();
                }
            });
        }
    }

    private void initFontManager() {
        fontPathResolver = FontFileFinder.getInstance();
    }

    /**
     * Lifts the use-button row above the navigation bar by padding its bottom with the bar height.
     * Nothing changes on devices without a navigation bar.
     */
    private void applyBottomPadding() {
        if (NavBarUtils.hasNavigationBar(getApplicationContext())) {
            LinearLayout useButtonLayout = (LinearLayout) findViewById(R.id.use_button_layout);
            if (useButtonLayout != null) {
                useButtonLayout.setPadding(0, 0, 0, NavBarUtils.getNavigationBarHeight(getApplicationContext()));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the in-use poll (message 0) so it does not run while the page is hidden; the
        // counter is cleared as well.
        resumeCount = 0;
        if (handler != null)
            handler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("FontActivity", "onDestroy mReceiver:" + downloadReceiver);
        // Everything registered in onCreate and initViews is released here, starting with the
        // download receiver.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (launcherDialog != null && launcherDialog.isShowing()) {
            launcherDialog.dismiss();
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }

        unregisterLocaleReceiver();
        unregisterAppliedReceiver();
        // Dropping pending messages and nulling handler makes every background path that checks
        // handler != null skip its UI update after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Stops any payment poll, so no status query runs for a destroyed page.
        stopScheduler();
        ZePay.removeListener(this);
        if (downloadLayout != null) {
            // The download layout may hold a login listener and a login dialog. Both are released
            // before the layout reference is cleared.
            if (downloadLayout.loginListener != null) {
                TUDCInternal.unregisterListener(downloadLayout.loginListener);
            }
            if (downloadLayout.loginDialog != null && downloadLayout.loginDialog.isShowing()) {
                downloadLayout.loginDialog.dismiss();
            }
        }
        if (downloadLayout != null) {
            downloadLayout = null;
        }
        if (wordTextView != null) {
            wordTextView = null;
        }
        if (fontFile != null) {
            fontFile = null;
        }
        if (toast != null) {
            toast.dismiss();
            toast = null;
        }

        // Releases the native ad that the ad view is showing.
        if (nativeAdView != null) {
            nativeAdView.destroy();
        }
    }

    private void showNoNetwork() {
        // Posts message 6 only when there is no connection; while online the loading view stays as
        // it is.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            if (handler != null) {
                handler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * The refresh text retries the fetch through onClick.
     */
    private void initNoNetworkView() {
        noNetworkView = findViewById(R.id.no_network_view);
        clickRefreshText = (TextView) findViewById(R.id.click_refresh);
        clickRefreshText.setOnClickListener(this);
    }

    /**
     * Can run several times: on a first bind, after a detail fetch and after a permission grant.
     * It looks the views up again each time and refills every text from the current fontFile.
     */
    private void bindViews() {

        wordTextView = (WordTextView) findViewById(R.id.word_text_layout);
        TextView fontNameText = null;
        if (wordTextView != null) {
            fontNameText = wordTextView.getFontNameView();
        }
        TextView sizeText = (TextView) findViewById(R.id.size);
        TextView versionText = (TextView) findViewById(R.id.version);
        progressView = findViewById(R.id.progressbar_view);
        useButton = (Button) findViewById(R.id.use);
        deleteButton = (Button) findViewById(R.id.delete);
        scrollAll = (ScrollView) findViewById(R.id.scroll_all);
        buttonLayout = (LinearLayout) findViewById(R.id.ll_button);
        downloadLayout = (TranphoneDownloadLayout) findViewById(R.id.download_layout);
        if (fontFile != null && downloadLayout != null) {
            downloadLayout.setFileSize(fontFile.getSize());
        }
        // The download view holder is stored as the layout's tag.
        downloadViewHolder = (TranphoneDownloadLayout.DownloadViewHolder) downloadLayout.getTag();

        if (wordTextView != null) {
            wordTextView.setOnClickListener(this);
        }
        if (useButton != null) {
            useButton.setOnClickListener(this);
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
        if (fontFile != null) {
            String fontName = fontFile.getName();
            if (fontName != null) {
                if (fontNameText != null) {
                    fontNameText.setText(fontName);
                }
            }
        }
        DecimalFormat fnum = new DecimalFormat("##0.00");
        if (fontFile != null) {
            String fontSize = null;
            if (!RegionUtil.isBlank(fontFile.getSize())) {
                String size = fontFile.getSize();
                // The size is in bytes. "2621440" gives 2.5 and shows as "2.50". "1000" gives
                // about 0.00095, which formats as "0.00" and is raised to "0.01", so a tiny font
                // never shows a zero size.
                double fontSizeDouble = (Integer.valueOf(size)) / 1024.0 / 1024.0;
                fontSize = String.valueOf(fnum.format(fontSizeDouble));
                if ("0.00".equals(fontSize)) {
                    fontSize = "0.01";
                }
                fontSize = getString(R.string.font_size) + fontSize;
                // For Spanish, every point in the whole label becomes a comma, so "2.50" reads
                // "2,50".
                if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals("es")) {
                    if (fontSize != null && fontSize.contains(".")) {
                        fontSize = fontSize.replace(".", ",");
                    }
                }
                if (sizeText != null) {
                    sizeText.setText(fontSize + getString(R.string.size_unit));
                }
            }
            if (!RegionUtil.isBlank(fontFile.getVersion())) {
                String versionName = fontFile.getVersion();
                // A version without a lowercase v anywhere gets one in front: "1.2" becomes
                // "v1.2", while "v1.2" stays as it is.
                if (!versionName.contains("v")) {
                    versionName = "v" + versionName;
                }
                if (versionText != null) {
                    versionText.setText(getString(R.string.font_version) + versionName);
                }
            }

            // Without a record, one is built or looked up from scratch. Otherwise the existing
            // record is refreshed from the current font and reset to WAITING, with auto-resume on
            // and auto-rename off.
            if (downloadInfo == null) {
                initDownloadInfo();
            } else {
                downloadInfo.setLocale(fontFile.getLocale());
                downloadInfo.setFontName(fontFile.getName());
                downloadInfo.setFileName(fontFile.getFileName());
                downloadInfo.setFontUrl(fontFile.getURL());
                downloadInfo.setFontPath(fontPath);
                downloadInfo.setFontId(fontFile.getId());
                downloadInfo.setState(DownloadState.WAITING);
                downloadInfo.setAutoRename(false);
                downloadInfo.setAutoResume(true);
            }
        }
        if (downloadLayout != null && downloadInfo != null) {
            downloadLayout.setDownloadInfo(downloadInfo);
        }
        applyBottomPadding();
        TextView title = (TextView) findViewById(R.id.chuanyin_font_title);
        if (title != null && fontFile != null) {
            if (!RegionUtil.isBlank(fontFile.getName())) {
                title.setText(fontFile.getName());
            }
        }
        // The font-name label inside the preview is kept invisible; the name appears in the title
        // bar instead.
        if (fontNameText != null)
            fontNameText.setVisibility(View.INVISIBLE);
        detailScrollView = (ScrollView) findViewById(R.id.scroll_layout);
        TextView detailTitle = (TextView) findViewById(R.id.font_detail);
        if (detailTitle != null) {
            String detailString = getResources().getString(R.string.details);
            detailTitle.setText(detailString + ": ");
        }

        // Runs last, so the preview view is already bound when a typeface is set on it.
        loadPreview();
    }

    /**
     * The target path is the locale's font directory plus the file name. The same path is the key
     * used to look up an existing download record.
     */
    private void initDownloadInfo() {
        downloadManager = DownloadManager.getInstance();
        if (fontFile != null) {
            fontPath = StorageUtil.getFontDirectory(fontFile.getLocale()) + File.separator + fontFile.getFileName();
            downloadInfo = downloadManager.getDownloadInfo(fontPath);
            if (downloadInfo != null && downloadInfo.getFileName() != null) {
                // A record marked FINISHED whose file has disappeared is removed and replaced with
                // a new WAITING one, so the font can be downloaded again. If the removal throws,
                // the old record is kept.
                if (!fontFile.exists() && (downloadInfo.getState() == DownloadState.FINISHED)) {
                    try {
                        downloadManager.removeDownload(downloadInfo);
                        createDownloadInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // No record, or a record without a file name, gets a new one.
                createDownloadInfo();
            }
        }
    }

    /**
     * Builds a WAITING record from the current font and fontPath. With no font, the record stays
     * empty.
     */
    private void createDownloadInfo() {
        downloadInfo = new DownloadInfo();
        if (fontFile != null) {
            downloadInfo.setLocale(fontFile.getLocale());
            downloadInfo.setFontName(fontFile.getName());
            downloadInfo.setFileName(fontFile.getFileName());
            downloadInfo.setFontUrl(fontFile.getURL());
            downloadInfo.setFontPath(fontPath);
            downloadInfo.setFontId(fontFile.getId());
            downloadInfo.setState(DownloadState.WAITING);
            downloadInfo.setAutoRename(false);
            downloadInfo.setAutoResume(true);
        }
    }

    /**
     * Shows the full font when its file exists; otherwise it shows the smaller preview sub-font.
     * Exceptions only print, leaving the default typeface.
     */
    private void loadPreview() {
        try {
            if (fontFile != null && fontFile.exists()) {
                if (wordTextView != null) {
                    wordTextView.setTypeface(Typeface
                            .createFromFile(fontFile.getFile()));
                }
            } else {
                // Loading the sub-font needs write permission. The request reports to
                // onPermissionResult with this activity as the callback.
                if (PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    loadSubFont();
                } else {
                    PermissionManager.getInstance().requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the purchase button appears and what price it shows, based on the font's
     * isFree, promotion price and paid fields.
     */
    private void updatePurchaseButton() {
        if (downloadViewHolder == null) {
            return;
        }
        // The holder is refreshed before the early returns for a missing button or font.
        downloadViewHolder.refreshState();
        if (downloadViewHolder.purchaseButton == null) {
            return;
        }
        if (fontFile == null) {
            return;
        }
        String isFree = fontFile.getIsFree();
        // isFree "1" hides the button. For isFree "0", a promotion price of "0.0" hides it, paid
        // "1" hides it, any other non-empty paid shows the price, and an empty paid hides it.
        // Other isFree values leave the button as it was.
        if ("1".equals(isFree)) {
            downloadViewHolder.purchaseButton.setVisibility(View.GONE);
        } else if ("0".equals(isFree)) {
            if ("0.0".equals(fontFile.getPromotionPrice())) {
                downloadViewHolder.purchaseButton.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(fontFile.getPaid())) {
                if ("1".equals(fontFile.getPaid())) {
                    downloadViewHolder.purchaseButton.setVisibility(View.GONE);
                } else {
                    // A non-blank promotion price takes priority: price "2.99", promotion "1.99"
                    // and currency "USD" give the purchase text followed by "(1.99USD)".
                    price = RegionUtil.isBlank(fontFile.getPromotionPrice()) ? fontFile.getPrice() : fontFile
                            .getPromotionPrice();
                    downloadViewHolder.purchaseButton.setText(getString(R.string.purchase) + "(" + price + fontFile.getCurrency() + ")");
                    downloadViewHolder.purchaseButton.setVisibility(View.VISIBLE);
                    downloadViewHolder.purchaseButton.setClickable(true);
                    downloadViewHolder.purchaseButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                    // While a purchase is offered the download button is hidden. A paid status
                    // later swaps the two buttons back.
                    downloadViewHolder.downloadButton.setVisibility(View.GONE);
                }
            } else {
                downloadViewHolder.purchaseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.click_refresh:
                // Retrying needs a connection. It hides the offline view, shows loading and
                // refetches.
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(View.GONE);
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    // With no id extra the passed font's id is refetched; otherwise the numeric id
                    // is used.
                    if (fontId == -1) {
                        if (fontFile != null) {
                            fetchFont(fontFile.getId());
                        }
                    } else {
                        fetchFont(String.valueOf(fontId));
                    }
                } else {
                    if (toast != null) {
                        toast.setMessage(getString(R.string.no_network_massage));
                        toast.show();
                    }
                }

                break;
            case R.id.use:
                // Applying is refused while storage is low, before any permission prompt.
                if (StorageChecker.getInstance().isStorageLow()) {
                    if (toast != null) {
                        toast.setMessage(getString(R.string.data_is_full)).show();
                    }
                    return;
                }

                checkStoragePermissionForUse();
                break;
            default:
                break;
        }
    }

    /**
     * Only read permission is checked, but both storage permissions are requested. A grant opens
     * the apply dialog when no id extra was given; with an id it rebinds the page instead.
     */
    private void checkStoragePermissionForUse() {
        if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showUseFontDialog();
        } else {
            PermissionManager.getInstance().requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void onPermissionResult(int success, String[] permissions, int[] grantResults) {
                    if (success == 1) {
                        if(fontId == -1) {
                            showUseFontDialog();
                        } else {
                            bindViews();
                            updatePurchaseButton();
                            updateButtonState();
                        }
                    } else {
                        // A refusal leads to the settings dialog with request code 1, which
                        // onActivityResult handles when the user returns.
                        requestStoragePermission(permissions[0], 1);
                    }
                }
            });
        }
    }

    /**
     * When the system would not show a rationale, a custom dialog offers the app details settings
     * page, whose result returns with requestCode, or closes the page. Otherwise a toast asks for
     * storage access and the page closes.
     */
    private void requestStoragePermission(String permission, final int requestCode) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(FontActivity.this, permission)) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View view = inflater.inflate(R.layout.layout_material_dialog, null);

            TextView messageView = (TextView) view.findViewById(R.id.message);
            messageView.setText(getString(R.string.permissions));

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setVisibility(View.GONE);
            Button negativeButton = (Button) view.findViewById(R.id.btn_n);
            negativeButton.setText(getString(R.string.permissions_cancel));
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            Button positiveButton = (Button) view.findViewById(R.id.btn_p);
            positiveButton.setText(getString(R.string.permissions_ok));
            positiveButton.setAllCaps(false);
            positiveButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            // The custom layout is set on the dialog window after show(), and the buttons are then
            // looked up in that window.
            permissionDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
            if (permissionDialog != null) {
                // Not cancelable, so the user must choose either settings or leaving the page.
                permissionDialog.setCancelable(false);
                permissionDialog.show();
                permissionDialog.getWindow().setContentView(view);
                permissionDialog.getWindow().findViewById(R.id.btn_p).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, requestCode);
                        permissionDialog.dismiss();
                    }
                });
                permissionDialog.getWindow().findViewById(R.id.btn_n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.dismiss();
                        FontActivity.this.finish();
                    }
                });
            }
        } else {
            if (toast != null) {
                toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
            }
            finish();
        }
    }

    /**
     * Each request code checks both storage permissions again after the user returns from
     * settings. Without both, codes 0 and 1 close the page and code 2 goes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0: // preview permission
                if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    if (fontId == -1) {
                        loadSubFont();
                    } else {
                        bindViews();
                        updatePurchaseButton();
                        updateButtonState();
                    }
                } else {
                    if (toast != null) {
                        toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                    }
                    finish();
                }
                break;
            case 1: // permission for using the font
                if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    if (fontId == -1) {
                        showUseFontDialog();
                    } else {
                        bindViews();
                        updatePurchaseButton();
                        updateButtonState();
                    }
                } else {
                    if (toast != null) {
                        toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                    }
                    finish();
                }
                break;
            case 2: // permission after the font details were fetched
                if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    bindViews();
                    updatePurchaseButton();
                    updateButtonState();
                } else {
                    // Code 2 goes back through onBackPressed, which can still show the
                    // interstitial first.
                    AppExecutors.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (toast != null) {
                                toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                            }
                            onBackPressed();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Only OK reaches applyFont; Cancel just closes the dialog.
     */
    private void showUseFontDialog() {
        new MaterialDialog(this)
                .setTitle(getResources().getString(R.string.use_font_title))
                .setMessage(getResources().getString(R.string.use_font_massage))
                .setPositiveButton(getResources().getString(android.R.string
                        .ok), new MaterialDialog.PositiveListener() {
                    @Override
                    public void onClick(View v) {
                        applyFont();
                    }
                }).setNegativeButton(getResources().getString(android
                .R.string.cancel), new MaterialDialog.NegativeListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    private void applyFont() {
        // Logged only when a download started on this page before the apply.
        if (downloadApplyPending) {
            FontAnalytics.getInstance(getApplicationContext()).logItemClick("FontDownloadApply");
        }
        // Cleared before applying; the launcher route sets it true again once its deep link
        // starts.
        UserFontPrefs.userFontEnabled = false;
        if (null == fontFile)
            return;
        String filePath = fontFile.getFile().getAbsolutePath();
        // From Android 10 the system typeface service is used. Older versions call the font
        // manager client, and fall back to the launcher when the client is not bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setSystemFont(filePath);
        } else {
            if (fontFile != null && fontFile.getFile() != null && fontFile.exists()) {
                FontManagerClient.getInstance(getApplicationContext()).useFont(filePath);
                if (!FontManagerClient.bound) {
                    applyFontViaLauncher(filePath);
                }
            }
        }
        // Logged for every route once fontFile is set, including the case where the launcher route
        // only shows the install dialog.
        FontAnalytics.getInstance(MagicFontApp.getInstance()).logFontApply(fontFile.getId());
    }

    public void setSystemFont(final String path) {
        // The file's SHA-256 is passed to the typeface service together with the path.
        final String sha256 = Sha256Util.computeFileSha256(path);
        // Without the typeface service, the launcher deep link is used instead.
        if (MagicFontApp.typefaceManager == null) {
            applyFontViaLauncher(path);
        } else {
            MagicFontApp.typefaceManager.setSystemTypeface(path, sha256,
                    new MeteorServiceGuard.PostCallListener() {
                        @Override
                        public void onSuccess(Object result) {
                            applySuccess((Integer) result);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.w("FontActivity", "set font " + path + " failed.", throwable);
                        }

                        // On success the path is stored as the user's font and AppiedFontSuccess
                        // is broadcast; FontAppiedReceiver turns that into the in-use button state
                        // and a toast. Failures are only logged.
                        public void applySuccess(Integer result) {
                            Log.d("FontActivity", "set font " + path + " success.");
                            UserFontPrefs.getInstance(FontActivity.this).setUserFontPath(path);
                            Intent intent = new Intent();
                            intent.setAction("com.transsion.magicfont.AppiedFontSuccess");
                            sendBroadcast(intent);
                        }
                    });
        }
    }

    /**
     * Maps Build.BRAND, compared without case, to one of two launcher packages, with a third
     * package as the default for every other brand.
     */
    private String getLauncherPackage() {
        if ("tecno".equalsIgnoreCase(Build.BRAND)) {
            return "com.transsion.hilauncher";
        } else if ("itel".equalsIgnoreCase(Build.BRAND)) {
            return "com.transsion.itel.launcher";
        } else {
            return "com.transsion.XOSLauncher";
        }
    }
    /**
     * Passes the font path as a query on the font protocol deep link. The target package is the
     * frompack extra if set, else the current home package if it is one of the two launchers
     * listed, else the brand default.
     */
    private void applyFontViaLauncher(String filePath) {
        String protocol = "fontprotocol://font_apply_activity?fontPath=" + filePath;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(protocol));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (!TextUtils.isEmpty(fromPackage)) {
            intent.setPackage(fromPackage);
        } else {
            String home = getHomePackageName();
            launcherPackage = getLauncherPackage();
            if (TextUtils.isEmpty(home)) {
                intent.setPackage(launcherPackage);
            } else {
                if ("com.transsion.hilauncher".equals(home) || "com.transsion.XOSLauncher".equals(home)) {
                    intent.setPackage(home);
                } else {
                    intent.setPackage(launcherPackage);
                }
            }
        }

        // Only when some activity resolves the intent is it started, the path saved,
        // userFontEnabled set and the applied broadcast sent locally. Otherwise a dialog offers to
        // open the brand launcher in the market app.
        if (intent.resolveActivity(getApplication().getPackageManager()) != null) {
            startActivity(intent);
            UserFontPrefs.peekInstance().setUserFontPath(filePath);
            UserFontPrefs.userFontEnabled = true;
            Intent appliedIntent = new Intent("com.transsion.fantasyfont.ACTION_FONT_APPLIED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(appliedIntent);
        } else {
            launcherDialog = new MaterialDialog(this)
                    .setTitle(getResources().getString(R.string.use_font_title))
                    .setMessage(getResources().getString(R.string.jump_launcher_gp))
                    .setPositiveButton(getResources().getString(android.R.string
                            .ok), new MaterialDialog.PositiveListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(FontActivity.this, launcherPackage);
                        }
                    }).setNegativeButton(getResources().getString(android
                            .R.string.cancel), null);
            launcherDialog.show();
        }
    }

    /**
     * Opens the package's page in the Play Store app. An empty name does nothing, and any failure,
     * such as no store being installed, is ignored.
     */
    public void openMarket(Context context, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * shutdown stops further runs and cancel(true) interrupts a run in progress. Both do nothing
     * when no payment poll was started.
     */
    private void stopScheduler() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }

    /**
     * Main-looper handler that brings every UI update from receivers and worker threads onto the
     * main thread. The message codes below are its whole protocol.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case homeKeyWhat: // Home pressed again while in the background
                    finish();
                    break;
                case 0: // re-check whether the font is in use
                    // Up to 8 checks 200 ms apart, about 1.6 seconds, until the font's file name
                    // contains the default font name; then the buttons are refreshed. The counter
                    // is reset both on a match and after the last try.
                    resumeCount++;
                    handler.removeMessages(0);
                    if (fontFile != null && !RegionUtil.isBlank(fontFile.getFileName())) {
                        if (fontFile.getFileName().contains(DefaultFontHelper.getDefaultFontName())) {
                            updateButtonState();
                            resumeCount = 0;
                        } else if (resumeCount < 8) {
                            handler.sendEmptyMessageDelayed(0, 200);
                        } else {
                            resumeCount = 0;
                        }
                    }
                    break;
                case 6: // no network
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 7: // font details fetched
                    // The fetched font replaces fontFile before binding. Without both storage
                    // permissions, the page is bound only after a grant, and a refusal goes
                    // through the settings dialog with request code 2.
                    fontFile = (CloudFontFile) msg.obj;
                    if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        bindViews();
                        updatePurchaseButton();
                        updateButtonState();
                        showContent();
                    } else {
                        PermissionManager.getInstance().requestPermissions(FontActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                            @Override
                            public void onPermissionResult(int success, String[] permissions, int[] grantResults) {
                                if (success == 1) {
                                    bindViews();
                                    updatePurchaseButton();
                                    updateButtonState();
                                } else {
                                    requestStoragePermission(permissions[0], 2);
                                }
                            }
                        });
                    }
                    // Loading and offline views are hidden whatever the permission outcome;
                    // showContent runs only in the granted branch.
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);
                    if (noNetworkView != null)
                        noNetworkView.setVisibility(View.GONE);
                    break;
                case 9: // hide the loading and no network views
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);
                    if (noNetworkView != null)
                        noNetworkView.setVisibility(View.GONE);
                    break;
                case 3: // pay status from the running payment
                    // arg1 holds the numeric status parsed by queryPayStatus.
                    String payCode = String.valueOf(msg.arg1);
                    if ("0".equals(payCode)) {// pay success
                        // Success marks the font paid, swaps the purchase button for the download
                        // button, shows a toast and stops polling.
                        if (fontFile != null)
                            fontFile.setPaid("1");
                        FontAnalytics.getInstance(FontActivity.this).logItemClick("FontDetailPaySuccess");
                        downloadViewHolder.purchaseButton.setVisibility(View.GONE);
                        downloadViewHolder.downloadButton.setVisibility(View.VISIBLE);
                        if (toast != null)
                            toast.setMessage(getResources().getString(R.string.pay_success)).show();
                        stopScheduler();
                    } else if ("10001".equals(payCode)) {// Paing
                        downloadViewHolder.purchaseButton.setText(getString(R.string.paying));
                        downloadViewHolder.purchaseButton.setClickable(false);
                        downloadViewHolder.purchaseButton.setBackgroundResource(R.drawable.used_btn_bg);
                    } else if ("10000".equals(payCode)) {// pay fail
                        // Failure goes through resetPaymentState, which marks the font unpaid and
                        // posts message 5, and then polling stops.
                        resetPaymentState();
                        stopScheduler();
                    }
                    break;
                case 10: // pay status without a running payment
                    // Uses the same status codes as message 3, but without toasts, analytics or
                    // scheduler changes. Failure rebuilds the purchase label here directly.
                    payCode = String.valueOf(msg.arg1);
                    if ("0".equals(payCode)) {// pay success
                        if (fontFile != null)
                            fontFile.setPaid("1");
                        downloadViewHolder.purchaseButton.setVisibility(View.GONE);
                        downloadViewHolder.downloadButton.setVisibility(View.VISIBLE);
                    } else if ("10001".equals(payCode)) {// Paing
                        downloadViewHolder.purchaseButton.setText(getString(R.string.paying));
                        downloadViewHolder.purchaseButton.setClickable(false);
                        downloadViewHolder.purchaseButton.setBackgroundResource(R.drawable.used_btn_bg);
                    } else if ("10000".equals(payCode)) {// pay fail
                        if (fontFile != null)
                            fontFile.setPaid("0");
                        downloadViewHolder.purchaseButton.setText(getString(R.string.purchase) + "(" + price + fontFile.getCurrency() + ")");
                        downloadViewHolder.purchaseButton.setVisibility(View.VISIBLE);
                        downloadViewHolder.purchaseButton.setClickable(true);
                        downloadViewHolder.purchaseButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                    }
                    break;
                case 4: // paying
                    // Posted by onStart when a payment begins, to block a second purchase tap.
                    downloadViewHolder.purchaseButton.setText(getString(R.string.paying));
                    downloadViewHolder.purchaseButton.setClickable(false);
                    downloadViewHolder.purchaseButton.setBackgroundResource(R.drawable.used_btn_bg);
                    break;
                case 5: // payment failed
                    // Rebuilds the label from the cached price, so updatePurchaseButton must have
                    // run with a payable font before this message.
                    downloadViewHolder.purchaseButton.setText(getString(R.string.purchase) + "(" + price + fontFile.getCurrency() + ")");
                    downloadViewHolder.purchaseButton.setVisibility(View.VISIBLE);
                    downloadViewHolder.purchaseButton.setClickable(true);
                    downloadViewHolder.purchaseButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                    stopScheduler();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reveals the content and button rows and hides the loading view; it is used once the font is
     * known.
     */
    private void showContent() {
        if (scrollAll != null) {
            scrollAll.setVisibility(View.VISIBLE);
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the font in use when its file name contains the default font name, or when localFile's
     * font name does. The delete button is hidden at the end in every branch, so any visibility
     * set above does not last.
     */
    private void updateUseButton() {
        if (fontFile != null && !RegionUtil.isBlank(fontFile.getFileName())
                && fontFile.getFileName().contains(DefaultFontHelper.getDefaultFontName())) {
            if (useButton != null) {
                useButton.setClickable(false);
                useButton.setText(R.string.useing);
                useButton.setBackgroundResource(R.drawable.used_btn_bg);
            }
            if (deleteButton != null)
                deleteButton.setVisibility(View.GONE);
        } else if (localFile != null && localFile.exists()) {
            String fontName = DefaultFontHelper.getFontNameFromFile(localFile);
            if (fontName.contains(DefaultFontHelper.getDefaultFontName())) {
                if (useButton != null) {
                    useButton.setClickable(false);
                    useButton.setText(R.string.useing);
                    useButton.setBackgroundResource(R.drawable.used_btn_bg);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            } else {
                if (useButton != null) {
                    useButton.setClickable(true);
                    useButton.setText(R.string.use);
                    useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
                }
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (useButton != null) {
                useButton.setClickable(true);
                useButton.setText(R.string.use);
                useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
            }
            if (deleteButton != null) {
                // The delete button is considered only for files under the app's font download
                // directory.
                if (fontFile != null && fontFile.getFile() != null && fontFile.getFile().getPath() != null && fontFile.getFile().getPath().contains("MagicFonts/download/fonts/")) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }

        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Three states: the font's file exists, localFile exists, or neither. The first two show the
     * use button and hide the download layout; the last shows only the download layout.
     */
    private void updateButtonState() {

        if (fontFile != null && fontFile.exists()) {
            if (useButton != null) {
                useButton.setVisibility(View.VISIBLE);
            }

            if (downloadLayout != null)
                downloadLayout.setVisibility(View.GONE);
            updateUseButton();
        } else if (localFile != null && localFile.exists()) {
            if (useButton != null) {
                useButton.setVisibility(View.VISIBLE);
            }

            if (deleteButton != null)
                deleteButton.setVisibility(View.GONE);
            if (downloadLayout != null)
                downloadLayout.setVisibility(View.GONE);
            updateUseButton();
        } else {
            if (useButton != null) {
                useButton.setVisibility(View.GONE);
            }

            if (deleteButton != null)
                deleteButton.setVisibility(View.GONE);

            if (downloadLayout != null)
                downloadLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadSubFont() {
        // Without a font or a file name, no preview sub-font can be located.
        if (fontFile == null || RegionUtil.isBlank(fontFile.getFileName())) {
            return;
        }
        File subFile = fontFile.getSubFile();
        // A cached sub-font is used directly. If it cannot be made into a typeface, the code falls
        // through and downloads it again.
        if (subFile.exists()) {
            try {
                if (wordTextView != null) {
                    wordTextView.setTypeface(Typeface.createFromFile(subFile));
                }
                return;
            } catch (Exception e) {
                Log.e("FontActivity", e.toString());
            }
        }
        if (NetworkUtils.isNetworkConnected(this)) {
            // A temporary font object carries only the sub file, its URL and the size into the
            // download.
            final CloudFontFile subFontFile = new CloudFontFile();
            subFontFile.setSubFile(subFile);
            if (fontFile.getSubURL() != null) {
                subFontFile.setSubURL(fontFile.getSubURL());
            }
            if (fontFile.getSize() != null) {
                subFontFile.setSize(fontFile.getSize());
            }
            // On completion the preview typeface is set from the downloaded sub file. Errors and
            // progress are ignored, so a failed download leaves the default preview.
            CloudFontConfig.downloadFont(subFontFile,
                    new DownloadListener() {
                        @Override
                        public void onComplete(int totalSize) {
                            try {
                                if (wordTextView != null) {
                                    wordTextView.setTypeface(Typeface
                                            .createFromFile(subFontFile
                                                    .getSubFile()));
                                }
                            } catch (Exception e) {
                                Log.e("FontActivity", e.toString());
                            }
                        }

                        @Override
                        public void onError(int errorno, int responseCode,
                                            String errorMsg) {

                        }

                        @Override
                        public void onProgress(int progress, long totalSize, long workSpeed, int timeRemaining) {
                        }
                    });
        } else {
            // Offline with no cached sub-font only shows a toast.
            if (toast != null) {
                toast.setMessage(getResources().getString(R.string.check_network)).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionManager, which calls the PermissionCallback given when the
        // request was made.
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * No work is needed here; completed downloads are handled by downloadReceiver.
     */
    @Override
    public void onDownloadFinished() {

    }

    @Override
    public void onDownloadStarted() {
        // Remembered so applyFont can log the download-then-apply event.
        downloadApplyPending = true;
    }

    private void registerLocaleReceiver() {
        // One receiver handles both the home-key and recent-apps reasons and locale changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(systemReceiver, filter);
    }

    private void registerAppliedReceiver() {
        // Listens for the broadcast sent by setSystemFont on success.
        appliedReceiver = new FontAppiedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.transsion.magicfont.AppiedFontSuccess");
        registerReceiver(appliedReceiver, filter);
    }

    private void unregisterAppliedReceiver() {
        if (appliedReceiver != null) {
            unregisterReceiver(appliedReceiver);
        }
    }

    private void unregisterLocaleReceiver() {
        if (systemReceiver != null) {
            unregisterReceiver(systemReceiver);
        }
    }

    @Override
    public void onStart(final int status, final String spId, final String orderId) {
        Log.d("FontActivity", "onStart," + "status: " + status + "," + "spId: " + spId + "," + "orderId: " + orderId);
        sendHandlerMessage(4);
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                OrderSerialUpdater mOrderSerialUpdater = new OrderSerialUpdater();
                try {
                    // The order id may be JSON: its "orderid" field is sent, or the raw string
                    // when that field is missing. A non-JSON id throws here and is caught, and the
                    // poll below still starts.
                    mOrderSerialUpdater.updateOrderSerial(FontActivity.this, new org.json.JSONObject(orderId).optString("orderid", orderId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The status poll starts once the font server has the serial.
                scheduler = Executors.newScheduledThreadPool(1);
                // The first query runs at once, then every 30 seconds until stopScheduler, using
                // the stored login user id.
                scheduledTask = scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        queryPayStatus(true, SharedPrefsUtil.getString(getApplicationContext(), "sp_login_userid_key"));
                    }
                }, 0, 30, TimeUnit.SECONDS);
            }
        });

    }

    /**
     * Asks the server for this font's payment status and posts it to the handler; it runs on the
     * scheduler thread.
     */
    public void queryPayStatus(boolean isCheckPay, String userId) {
        PaymentStatusClient mPaymentStatusClient = new PaymentStatusClient();
        try {
            payStatus = mPaymentStatusClient.checkPaymentStatus(FontActivity.this,
                    fontFile, userId);
            if (handler != null) {
                Message msg = Message.obtain();
                // The status string is parsed into arg1. isCheckPay picks message 3 for an active
                // payment, or message 10 otherwise.
                msg.arg1 = Integer.parseInt(payStatus);
                if (isCheckPay)
                    msg.what = 3;
                else
                    msg.what = 10;
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendHandlerMessage(int paying) {
        // Skips the post after onDestroy has nulled the handler.
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = paying;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPayProcess(int process, String spId, String orderId, double amount) {
        Log.d("FontActivity", "onPayProcess," + "status: " + process + "," + "spId: " + spId + "," + "orderId: " + orderId + "," + "amount: " + amount);
    }

    @Override
    public void onPayResult(int resultCode, String spId, String orderId, double amount, String extraInfo) {
        Log.d("FontActivity", "onPayResult," + "status: " + resultCode + "," + "spId: " + spId + "," + "orderId: " + orderId + "," + "amount: " + amount);
    }

    @Override
    public void onPayFail(int responseCode, String spId, String orderId) {
        Log.d("FontActivity", "onPayFail," + "status: " + responseCode + "," + "spId: " + spId + "," + "orderId: " + orderId);
        // responseCode -1 is logged as a failure and any other code as a cancel; both reset the
        // payment state.
        if (responseCode != -1) {
            FontAnalytics.getInstance(this).logItemClick("FontDetailPayCancel");
        } else {
            FontAnalytics.getInstance(this).logItemClick("FontDetailPayFail");
        }
        resetPaymentState();
    }

    /**
     * Shows the failure toast, marks the font unpaid and posts message 5 to restore the purchase
     * button and stop polling.
     */
    public void resetPaymentState() {
        if (toast != null) {
            toast.setMessage(getResources().getString(R.string.pay_failed)).show();
        }
        if (fontFile != null) {
            fontFile.setPaid("0");
        }
        sendHandlerMessage(5);
        // The server-side payment status is refreshed on a worker thread; its errors are only
        // printed.
        Executors.newCachedThreadPool().execute(() -> refreshPayStatus());

    }

    private void refreshPayStatus() {
        PaymentStatusUpdater mPaymentStatusUpdater = new PaymentStatusUpdater();
        try {
            mPaymentStatusUpdater.updatePaymentStatus(FontActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionResult(int success, String[] permissions, int[] grantResults) {
        if (success == 1) {
            if (fontId == -1) {
                loadSubFont();
            } else {
                bindViews();
                updatePurchaseButton();
                updateButtonState();
            }
        } else {
            requestStoragePermission(permissions[0], 0);
        }
    }

    /**
     * Inner receiver, so it can change this page's use button; it turns a successful system apply
     * into the in-use state and a success toast.
     */
    public class FontAppiedReceiver extends BroadcastReceiver {
        public FontAppiedReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && "com.transsion.magicfont.AppiedFontSuccess".equals(intent.getAction())) {
                if (useButton != null) {
                    useButton.setClickable(false);
                    useButton.setText(R.string.useing);
                    useButton.setBackgroundResource(R.drawable.used_btn_bg);
                }
                if (toast != null) {
                    toast.setMessage(getResources().getString(R.string.used_success)).show();
                }
            }
        }
    }

    /**
     * Holds the activity weakly, so a pending ad load does not keep a finished page reachable.
     */
    private static class NativeAdLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        private WeakReference<Context> activityRef;

        public NativeAdLoadedListener(Context context) {
            activityRef = new WeakReference<Context>(context);
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            // Returns quietly when the ad is null, the reference is unset or the activity has been
            // collected.
            if (unifiedNativeAd == null) {
                return;
            }
            if (activityRef == null) {
                return;
            }
            Context context = activityRef.get();
            if (context == null) {
                return;
            }
            FontActivity activity = (FontActivity) context;
            // An ad that arrives after destruction is destroyed at once instead of being shown.
            if (activity.isDestroyed()) {
                unifiedNativeAd.destroy();
            } else {
                Log.d("FontActivity", "ad load success");
                activity.showNativeAd(unifiedNativeAd);
            }
        }
    }

    /**
     * Logs a load failure and reports ad clicks and impressions to analytics; the ad itself is
     * handled by NativeAdLoadedListener.
     */
    public static class NativeAdListener extends AdListener {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d("FontActivity", "Native onAdFailedToLoad");
        }

        @Override
        public void onAdClicked() {
            FontAnalytics.getInstance(MagicFontApp.getInstance()).logItemClick("FontDetailADClick");
            super.onAdClicked();
        }

        @Override
        public void onAdImpression() {
            FontAnalytics.getInstance(MagicFontApp.getInstance()).logItemClick("FontDetailADShow");
            super.onAdImpression();
        }
    }

    /**
     * Ends the back navigation once the interstitial closes; load results are only logged.
     */
    public static class InterstitialAdListener extends AdListener {
        private WeakReference<Context> activityRef;

        public InterstitialAdListener(Context context) {
            activityRef = new WeakReference<Context>(context);
        }


        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            Log.d("FontActivity", "onAdFailedToLoad Interstitial fail");
        }

        @Override
        public void onAdLoaded() {
            Log.d("FontActivity", "loadInterstitialAd success");
        }

        /**
         * Closing the ad completes the back press that showed it by calling exitPage on the
         * still-referenced activity.
         */
        @Override
        public void onAdClosed() {
            if (activityRef != null) {
                Context context = activityRef.get();
                if (context != null) {
                    FontActivity activity = (FontActivity) context;
                    activity.exitPage();
                }
            }
        }

        @Override
        public void onAdClicked() {
            FontAnalytics.getInstance(MagicFontApp.getInstance())
                    .logItemClick("FontDetailBackADClick");
            super.onAdClicked();
        }

        /**
         * Logs when the back-press interstitial opens.
         */
        @Override
        public void onAdOpened() {
            FontAnalytics.getInstance(MagicFontApp.getInstance())
                    .logItemClick("FontDetailBackADShow");
            super.onAdOpened();
        }
    }

}
