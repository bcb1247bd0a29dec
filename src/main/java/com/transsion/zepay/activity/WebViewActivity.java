/*
 * Shows a payment page in a WebView and sends the user on to LoadingActivity or ResultActivity
 * depending on how the page ends. The page is loaded either from a URL or from an HTML string
 * taken from the launching intent. A PayWebViewClient and the Chrome client report load progress
 * and the load outcome back through handleLoadSuccess and handleLoadError. A JavaScript object
 * named CloseObj lets the page close the screen itself. A listener registered with PayManager
 * opens the result screen on a pay result and shows a timeout dialog on a failure. The order id,
 * the timeout dialog and its shown flag are static, so they are shared across instances. The
 * dialog flags are saved in the instance state, and onResume rebuilds open dialogs when night mode
 * changes.
 */
package com.transsion.zepay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.mirabex.utils.LogUtils;
import com.transsion.mirabex.utils.NetworkUtils;
import com.transsion.mirabex.utils.PayContext;
import com.transsion.mirabex.utils.PayManager;
import com.transsion.mirabex.utils.PayUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 支付webView页，传递给webView表单数据或支付地址url
 */
@SuppressWarnings("ALL")
public class WebViewActivity extends Activity {
    /**
     * Created in initViews and set to null by releaseWebView during onDestroy.
     */
    WebView webView;
    private ZePay.IPayListener payListener;
    private PayWebViewClient webClient;
    private RelativeLayout loadingLayout;
    /**
     * Lets onResume rebuild the exit dialog after a night-mode change; it is saved and restored
     * through the instance state.
     */
    private boolean exitDialogShown = false;
    /**
     * Baseline for onResume's night-mode comparison; it is restored from saved state on
     * recreation.
     */
    private boolean lastNightMode = false;
    /**
     * Static, so the static showTimeOutDialog and its click handler can read it. Each onCreate
     * overwrites it from the intent or from the saved state.
     */
    private static String orderId;
    /**
     * Set when the timeout dialog's OK is pressed; after that, onPayFail ignores further failures
     * for this activity.
     */
    boolean finished = false;
    /**
     * Latch shared by handleLoadSuccess and handleLoadError, so only the first of them reports an
     * outcome or shows the error dialog.
     */
    boolean loadFinished = false;
    private CommonDialog.DialogBuilder exitDialog;
    /**
     * Static like its flag, so showTimeOutDialog can replace the previous timeout dialog;
     * onDestroy dismisses it and sets it to null.
     */
    private static CommonDialog.DialogBuilder timeOutDialog;
    private static boolean timeOverDialogShown = false;
    public WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * webView页加载进度
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Every progress step forwards the WebView's current URL to the web client's
            // handleFinished.
            Log.i("ZePay", "webLoadProcess:" + newProgress + ",url:" + webView.getUrl());
            webClient.handleFinished(view, webView.getUrl());
        }

        /**
         * Activity拦截html中的alert弹窗
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView the alert was handled, so no dialog is shown while
            // the activity finishes.
            if (isFinishing()) {
                return true;
            }
            // OK resolves the script's alert with confirm() and cancel resolves it with cancel();
            // releasing the back key also calls cancel().
            try {
                CommonDialog.DialogBuilder dialog = new CommonDialog.DialogBuilder(WebViewActivity.this);
                dialog.setCancelColor(getResources().getColor(R.color.pay_cancel_text))
                        .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(message)
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (result != null) {
                                    result.confirm();
                                }
                            }
                        }, getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (result != null) {
                                    result.cancel();
                                }
                            }
                        }, getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Only the release of the back key is handled; returning false
                                // leaves the dialog's default back handling, which closes it.
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (result != null) {
                                            result.cancel();
                                        }
                                    }
                                }
                                return false;
                            }

                        })
                        .build().show();
            } catch (Exception e) {

            }
            // Always true, so the WebView never shows its own alert UI, even if building the
            // dialog threw.
            return true;
        }

        /**
         * 拦截html中的confirm弹窗
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (isFinishing()) {
                return true;
            }
            // Same flow as onJsAlert; for a confirm, OK makes the script's confirm() return true
            // and cancel makes it return false.
            try {
                CommonDialog.DialogBuilder dialog = new CommonDialog.DialogBuilder(WebViewActivity.this);
                dialog.setCancelColor(getResources().getColor(R.color.pay_cancel_text))
                        .setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(message)
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (result != null) {
                                    result.confirm();
                                }
                            }
                        }, getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (result != null) {
                                    result.cancel();
                                }
                            }
                        }, getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (result != null) {
                                            result.cancel();
                                        }
                                    }
                                }
                                return false;
                            }

                        })
                        .build().show();
            } catch (Exception e) {

            }
            return true;
        }
    };

    /**
     * Styles the status bar and sets the content view, then looks up the WebView and loading
     * overlay that the load handlers use later.
     */
    private void initViews() {
        // 设置状态栏颜色（全局）
        PayUtils.setLightStatusBar(getWindow(), true);
        PayUtils.setStatusBarColor(this , R.color.pay_white);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webview);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    /**
     * 判断是否是夜间模式
     */
    private boolean isNightMode(Context context) {
        // Masks uiMode down to its night bits; both "night no" and "undefined" count as not night.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // On a fresh start the current mode becomes the baseline. On recreation the saved value
        // restored below is used instead, so a mode change across the restart is still detected.
        if (savedInstanceState == null) {
            lastNightMode = isNightMode(this);
        }
        // The listener holds this activity only weakly and is removed from PayManager in
        // onDestroy.
        payListener = new PayResultListener(this);
        PayManager.getInstance().addListener(payListener);
        // Placeholder content shown until the real page replaces it below.
        webView.loadData("<HTML>Waiting...</HTML>", "text/html", "utf-8");
        String payWebUrl = getIntent().getStringExtra("pay_web_url");
        String payWebData = getIntent().getStringExtra("pay_web_data");
        try {
            orderId = getIntent().getStringExtra("orderid");
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Saved state takes precedence over the intent, including the static timeOverDialogShown
        // flag.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("orderid");
            finished = savedInstanceState.getBoolean("finish");
            exitDialogShown = savedInstanceState.getBoolean("exitDialogShow");
            lastNightMode = savedInstanceState.getBoolean("lastModeIsBlack");
            timeOverDialogShown = savedInstanceState.getBoolean("timeOverDialogShow");
        }
        WebSettings webSetting = webView.getSettings();
        // 保存表单数据
        webSetting.setSaveFormData(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setAllowFileAccess(true);
        // The mixed-content setting only exists from API 21, so on older devices the WebView keeps
        // its own default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSetting.setTextZoom(100);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setAppCachePath(getFilesDir().getPath());
        webSetting.setAppCacheEnabled(true);
        // Pages loaded from file URLs may not read other files or other origins, even though file
        // access itself is enabled above.
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setGeolocationDatabasePath(getFilesDir().getPath());// 地理位置API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);//允许第三方cookie
        }
        // Page scripts reach JsBridge as the global CloseObj; close() is its only
        // @JavascriptInterface method.
        webView.addJavascriptInterface(new JsBridge(), "CloseObj");
        webView.setWebChromeClient(chromeClient);
        // The web client gets the URL when one was passed and otherwise the HTML data, matching
        // the load choice below.
        webClient = new PayWebViewClient(this, TextUtils.isEmpty(payWebUrl) ? payWebData : payWebUrl);
        webView.setWebViewClient(webClient);
        LogUtils.logger.log("webUrl:" + payWebUrl);
        // A non-empty URL takes precedence; otherwise the HTML string is loaded with a null
        // encoding.
        if (!TextUtils.isEmpty(payWebUrl)) {
            webView.loadUrl(payWebUrl);
        } else {
            webView.loadData(payWebData, "text/html", null);
        }
        // Reports entry to the page; each exit path sends the same event with false and an exit
        // code: 0 from a normal end, 1 from the exit dialog, 2 from the timeout dialog.
        try {
            // 支付 - 页面
            PayContext.newBuilder().withPageName("zp_payweb").addInt("exit", 0)
                    .reportSuccess(true, "zp_payweb_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开支付结果页
     */
    public void openLoadingActivity() {
        // Does nothing once the activity is finishing; unlike JsBridge.close, it opens
        // LoadingActivity without finishing this activity.
        if (isFinishing()) return;
        reportLoadingStats();
        LogUtils.logger.log("openLoadingAct-ShowPayResult-orderid2:" + orderId);
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra("orderid", orderId);
        startActivity(intent);
        try {
            // 支付 - 页面
            PayContext.newBuilder().withPageName("zp_payweb").addInt("exit", 0)
                    .reportSuccess(false, "zp_payweb_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The overlay is hidden on every call, but only the first call to either load handler gets
     * past the latch.
     */
    public void handleLoadError(boolean isTimeOut) {
        loadingLayout.setVisibility(View.GONE);
        if (loadFinished) return;
        loadFinished = true;
        LogUtils.logger.log("onPageFinished:onLoadError");
        // 支付 - result - 加载结果 - 引导页
        try {
            PayContext.newBuilder().withEventName("zp_payweb_sp_result_ep")
                    .withOrder(orderId).
                            addInt("sp_load_res", 1)
                    .trackEventWithPage(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Lack of a connection outranks a timeout: a timed-out load while offline gives 1, a
        // timed-out load online gives 0, and any other failure online gives 2.
        int errReason;
        if (!NetworkUtils.isConnected(this)) {
            errReason = 1;//本地网络没连接
        } else if (isTimeOut) {
            errReason = 0;//加载超时了
        } else {
            errReason = 2;//加载出错
        }
        try {
            //错误页
            PayContext.newBuilder().withPageName("zp_payerror").addInt("exit", 0)
                    .addString("page_name", "zp_payweb").addInt("error_re",errReason).reportFailure(true, "zp_payerror_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog's only ways out, OK or the back key, open LoadingActivity and finish this
        // activity.
        showNetworkErrorDialog(errReason);
    }

    /**
     * Success only hides the overlay and reports the outcome; it sets the same latch that
     * handleLoadError checks.
     */
    public void handleLoadSuccess() {
        loadingLayout.setVisibility(View.GONE);
        if (loadFinished) return;
        loadFinished = true;
        LogUtils.logger.log("onPageFinished:loadSuccess");
        // 支付 - result - 加载结果 - 引导页
        try {
            PayContext.newBuilder().withEventName("zp_payweb_sp_result_ep")
                    .withOrder(orderId).
                            addInt("sp_load_res", 0)
                    .trackEventWithPage(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page script calls into this object on a WebView background thread rather than the UI thread.
     */
    public class JsBridge {

        @JavascriptInterface
        public void close(String webCloseData) {
            LogUtils.logger.log("webCloseData:" + webCloseData);
            LogUtils.logger.log("openLoadingAct-ShowPayResult-orderid3:" + orderId);
            // Does the same reporting and navigation as openLoadingActivity but skips its
            // finishing check, then finishes this activity.
            reportLoadingStats();
            Intent intent = new Intent(WebViewActivity.this, LoadingActivity.class);
            intent.putExtra("orderid", orderId);
            startActivity(intent);
            try {
                // 支付 - 页面
                PayContext.newBuilder().withPageName("zp_payweb").addInt("exit", 0)
                        .reportSuccess(false, "zp_payweb_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Goes through the overridden finish(), which cancels the web client's pending
            // timeout.
            finish();
        }
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderid", orderId);
        outState.putBoolean("finish", finished);
        outState.putBoolean("exitDialogShow", exitDialogShown);
        outState.putBoolean("lastModeIsBlack", lastNightMode);
        outState.putBoolean("timeOverDialogShow", timeOverDialogShown);
    }

    @Override
    protected void onDestroy() {
        // The pay listener is unregistered first, then the web client is detached and the WebView
        // released before the dialogs are dismissed.
        PayManager.getInstance().removeListener(payListener);
        webClient.detach();
        releaseWebView();
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (timeOutDialog != null) {
            timeOutDialog.dismiss();
            timeOutDialog = null;
        }
        super.onDestroy();
    }

    /**
     * 释放webView资源
     */
    private void releaseWebView() {
        if (webView != null) {
            // Blanks the page and clears its history before detaching and destroying the view;
            // this relies on the WebView still having a parent here.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * keyCode=4   返回键Back
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never leaves the page directly; it opens the exit dialog and consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 弹出退出支付的弹窗（取消支付）
     * 返回键Back退回时弹出弹窗
     * 取消支付时上报
     */
    private void showExitDialog() {
        // The flag is set before building so a night-mode change can rebuild the dialog, and any
        // earlier exit dialog is dismissed first so at most one is open.
        exitDialogShown = true;
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        CommonDialog.DialogBuilder dialog = new CommonDialog.DialogBuilder(this);
        exitDialog = dialog.setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_cancel_pay))
                .setSureButton(new View.OnClickListener() {
                    // Confirming the exit opens LoadingActivity for the order, marks the order
                    // with PayManager, reports exit code 1 and the loading stats, then finishes.
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(WebViewActivity.this, LoadingActivity.class);
                        intent.putExtra("orderid", orderId);
                        startActivity(intent);
                        PayManager.getInstance().markEager(orderId);
                        try {
                            // 支付 - 页面
                            PayContext.newBuilder().withPageName("zp_payweb").addInt("exit", 1)
                                    .reportSuccess(false, "zp_payweb_pv");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        reportLoadingStats();
                        // The flag is cleared before finishing so onResume will not rebuild the
                        // dialog.
                        exitDialogShown = false;
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setCancelButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel only closes the dialog and clears the flag; the payment page
                        // stays open.
                        exitDialogShown = false;
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                    }
                }, getString(R.string.pay_cancel))
                .build();
        exitDialog.show();
    }

    /**
     * 上报结果页
     */
    private void reportLoadingStats() {
        // A missing or unparsable order field throws, for example a null spid in Long.parseLong,
        // and then the whole report is skipped.
        try {
            // 支付 - result - 结果页
            ConcurrentHashMap<String, String> orderParams = PayManager.getInstance().getOrderParams(orderId);
            PayContext.newBuilder().withEventName("zp_null_res_ld_ep")
                    .withSpId(Long.parseLong(orderParams.get("spid")))
                    .withCountry(orderParams.get("cc"))
                    .withCurrency(orderParams.get("cur"))
                    .withAmountValue(Double.parseDouble(orderParams.get("amt")))
                    .withOrder(orderParams.get("order"))
                    .addInt("loading_res", 0)
                    .withPageName("zp_payloading").trackEventWithPage(10437006);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出支付超时弹窗
     */
    private static void showTimeOutDialog(final WebViewActivity activity) {
        timeOverDialogShown = true;
        if (timeOutDialog != null) {
            timeOutDialog.dismiss();
            timeOutDialog = null;
        }
        CommonDialog.DialogBuilder dialog = new CommonDialog.DialogBuilder(activity);
        timeOutDialog = dialog.setSureColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(activity.getString(R.string.pay_time_out))
                .setCancelOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marked first so onPayFail ignores any failure that arrives after the
                        // user confirms.
                        activity.finished = true;
                        //上报失败结果给渠道
                        try {
                            ConcurrentHashMap<String, String> orderParams = PayManager.getInstance().getOrderParams(orderId);
                            PayManager.getInstance().notifyPayFail(-1, Long.parseLong(orderParams.get("spid")), activity.getResources().getString(R.string.mirabex_pay_timeout), activity.getOrderId());
                        } catch (Exception e) {
                            e.printStackTrace();
                            PayManager.getInstance().notifyPayFail(-1, -1L, activity.getResources().getString(R.string.mirabex_pay_timeout), activity.getOrderId());
                        }
                        try {
                            // 支付 - 页面
                            PayContext.newBuilder().withPageName("zp_payweb").addInt("exit", 2)
                                    .reportSuccess(false, "zp_payweb_pv");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Cleared before finishing so a recreated activity does not show the
                        // dialog again.
                        timeOverDialogShown = false;
                        if (timeOutDialog != null) {
                            timeOutDialog.dismiss();
                            timeOutDialog = null;
                        }
                        if (activity != null)
                            activity.finish();
                    }
                }, activity.getString(R.string.pay_ok))
                .build();
        timeOutDialog.show();
    }

    /**
     * Static with a weak reference, so PayManager's hold on the listener does not keep the
     * activity alive; each callback checks the activity is still usable.
     */
    private static class PayResultListener implements ZePay.IPayListener {
        WeakReference<WebViewActivity> activityRef;

        PayResultListener(WebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStart(int resultCode, String spId, String extras) {
        }

        @Override
        public void onPayResult(int resultCode, String spId, String payOrderId, double amount, String payResult) {
            final WebViewActivity activity = activityRef.get();

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    // payResult must be JSON with status, amount, cpOrderId, orderId and message.
                    // If a key is missing, no result screen opens, but the activity still finishes
                    // below.
                    JSONObject jsonObject = new JSONObject(payResult);
                    int status = jsonObject.getInt("status");
                    double amountId = jsonObject.getDouble("amount");
                    String cpOrderId = jsonObject.getString("cpOrderId");
                    String orderId = jsonObject.getString("orderId");
                    String message = jsonObject.getString("message");
                    Intent intent = new Intent(activity, ResultActivity.class);
                    // The message is passed only for a non-zero status; with status 0,
                    // ResultActivity gets no "result" extra.
                    if (status != 0) {
                        intent.putExtra("result", message);
                    }
                    intent.putExtra("amount_id", amountId);
                    intent.putExtra("cp_order_id", cpOrderId);
                    intent.putExtra("order_id", orderId);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // 支付 - 页面
                    PayContext.newBuilder().withPageName("zp_payweb").addInt("exit", 0)
                            .reportSuccess(false, "zp_payweb_pv");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.finish();
            }
        }

        @Override
        public void onPayProcess(int resultCode, String spId, String orderId, double amount) {

        }

        @Override
        public void onPayFail(int resultCode, String spId, String extras) {
            // resultCode and extras are not used; any failure before the timeout dialog is
            // confirmed shows that dialog.
            final WebViewActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (activity.finished) return;
                WebViewActivity.showTimeOutDialog(activity);
            }
        }
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * 显示网络连接问题弹窗
     */
    private void showNetworkErrorDialog(final int errReason) {
        CommonDialog.DialogBuilder dialog = new CommonDialog.DialogBuilder(this);
        dialog.setSureColor(getResources().getColor(R.color.pay_sure_blue_text))
                .setTitle(getString(R.string.pay_check_network))
                .setCancelOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(WebViewActivity.this, LoadingActivity.class);
                        intent.putExtra("orderid", orderId);
                        startActivity(intent);
                        PayContext.newBuilder().withPageName("zp_payerror").addInt("exit", 1)
                                .addString("page_name", "zp_payweb").addInt("error_re",errReason).reportFailure(false , "zp_payerror_pv");
                        PayManager.getInstance().setRetryTxnId(orderId);
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning false lets the dialog's default back handling also run after
                        // the activity is told to finish.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            Intent intent = new Intent(WebViewActivity.this, LoadingActivity.class);
                            intent.putExtra("orderid", orderId);
                            startActivity(intent);
                            // 支付 - 错误页
                            PayContext.newBuilder().withPageName("zp_payerror").addInt("exit", 1)
                                    .addString("page_name", "zp_payweb").addInt("error_re",errReason).reportFailure(false , "zp_payerror_pv");
                            PayManager.getInstance().setRetryTxnId(orderId);
                            finish();
                        }
                        return false;
                    }
                })
                .build().show();
    }

    @Override
    public void finish() {
        // Every way out of the activity cancels the web client's pending timeout first.
        webClient.cancelTimeout();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean nightMode = isNightMode(this);
        // Only a change from the last seen night mode acts; it rebuilds whichever of the exit and
        // timeout dialogs is flagged as shown.
        if (lastNightMode != nightMode) {
            lastNightMode = nightMode;
            if (exitDialogShown) {
                showExitDialog();
            }
            if (timeOverDialogShown) {
                showTimeOutDialog(this);
            }
            LogUtils.logger.log("onConfigurationChanged:currentNightMode:" + nightMode + ",dialogStatus:" + "Changed:" + exitDialogShown);
        }
    }

}
