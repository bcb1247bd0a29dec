/*
 * Watches a WebView payment page and drives the WebViewActivity it is given, casting the activity
 * to that type. When a URL containing "payment/callback" shows up, either in the override hooks or
 * in onPageStarted, the activity opens its loading screen and finishes. The first start of a URL
 * containing targetUrl arms a 60-second timeout. handleFinished cancels that timeout once progress
 * reaches 100 and reports success or error, based on whether onReceivedError saw a failure. On SSL
 * errors a dialog is shown, and every way out of it cancels the load, reports a payment failure
 * and closes the activity.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.transsion.zepay.R;
import com.transsion.mirabex.utils.LogUtils;
import com.transsion.mirabex.utils.PayManager;

class PayWebViewClient extends WebViewClient {
    private Activity activity;
    /**
     * Main-thread handler that runs the load timeout; detach sets it to null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String targetUrl;
    private boolean errorOccurred = false;
    /**
     * Runs 60 seconds after the first target load starts. If handleFinished has not yet seen full
     * progress, it reports a load error to the activity, passing true.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!pageFinished) {
                ((WebViewActivity) activity).handleLoadError(true);
                LogUtils.LOG.error("loadUrlTimeOut");
            }

        }
    };
    /**
     * Makes sure the timeout is armed once per client, even when the target page reloads or is
     * reached again.
     */
    private boolean firstLoad = true;
    private boolean pageFinished = false;

    PayWebViewClient(Activity activity, String targetUrl) {
        this.activity = activity;
        this.targetUrl = targetUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        LogUtils.LOG.debug("shouldOverrideUrlLoading " + request.getUrl());
        String path = request.getUrl().getPath();

        // Only the request's URL path is checked here; the String overload below checks the whole
        // URL.
        if (!TextUtils.isEmpty(path) && path.contains("payment/callback")) {
            if (activity == null) {
                return false;
            }
            ((WebViewActivity) activity).openLoadingActivity();
            activity.finish();

        }

        // Returning false lets the WebView load every URL itself, including the callback URL.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.LOG.debug("shouldOverrideUrlLoading " + url);
        if (url.contains("payment/callback")) {
            if (activity == null) {
                return false;
            }
            ((WebViewActivity) activity).openLoadingActivity();
            activity.finish();
        }

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i("MiraBex", "onPageStarted:" + url + ",Process:" + view.getProgress());
        super.onPageStarted(view, url, favicon);
        // This is a substring match, so a URL that contains the target plus a query also arms the
        // timeout.
        if (url.contains(targetUrl)) {
            if (firstLoad) {
                firstLoad = false;
                handler.postDelayed(timeoutTask, 60000);
            }
        }
        // The callback is also checked here, so a callback page that starts without passing
        // through shouldOverrideUrlLoading still closes the screen.
        if (url.contains("payment/callback")) {
            if (activity != null) {
                ((WebViewActivity) activity).openLoadingActivity();
                activity.finish();
            }
        }

    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

        // OK, Cancel and the back key all lead to cancelAndFinish, so no choice in this dialog
        // lets the load continue.
        try {
            if (activity != null) {
                new CommonDialog.DialogBuilder(activity).setCancelColor(activity.getResources().getColor(R.color.pay_cancel_text))
                        .setSureColor(activity.getResources().getColor(R.color.pay_sure_red_text))
                        .setTitle(activity.getString(R.string.pay_ssl_tips))
                        .setSureButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelAndFinish(handler);
                            }
                        }, activity.getString(R.string.pay_ok))
                        .setCancelButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelAndFinish(handler);
                            }
                        }, activity.getString(R.string.pay_cancel))
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    cancelAndFinish(handler);
                                }
                                return false;
                            }
                        })
                        .build().show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Cancels the pending load, reports the payment as failed through PayManager with the
     * activity's order id, then finishes the activity.
     */
    private void cancelAndFinish(SslErrorHandler handler) {
        if (handler != null) {
            handler.cancel();
        }
        if (activity != null) {
            PayManager.getInstance().notifyPayFail(0, 0L, "SSL certificate validation failed.", ((WebViewActivity) activity).getOrderId());
            activity.finish();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);
        // This is an exact match, unlike the substring check in onPageStarted. The injected script
        // relies on a JavaScript object named CloseObj being present on the page.
        if (targetUrl.equals(url)) {
            // Route the page's history.back() to the native close bridge
            view.evaluateJavascript(" window.history.back = function(){console.log('back'); CloseObj.close('');}", null);
        }
    }

    /**
     * Once progress reaches 100, it cancels the timeout and sets pageFinished so a late timeout
     * does nothing. It then calls the error or success handler depending on errorOccurred. Below
     * 100 the timeout stays armed.
     */
    public void handleFinished(WebView view, String url) {
        Log.i("MiraBex", "onPageFinished:" + view.getProgress());
        if (view.getProgress() >= 100) {
            handler.removeCallbacks(timeoutTask);
            pageFinished = true;
            if (errorOccurred) {
                ((WebViewActivity) activity).handleLoadError(false);
            } else {
                ((WebViewActivity) activity).handleLoadSuccess();
            }

        }

        // Repeats the history.back override when the exact target URL finishes.
        if (targetUrl.equals(url)) {
            view.evaluateJavascript(" window.history.back = function(){console.log('back'); CloseObj.close('');}", null);
        }
    }

    /**
     * Drops the activity and handler references, so later callbacks no longer reach a closed
     * screen.
     */
    public void detach() {
        this.activity = null;
        this.handler = null;
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.i("MiraBex", "onReceivedError:" + view.getUrl());
        // The test uses the WebView's current URL, not the failing request's. Any error reported
        // while the target page is shown, or before any URL is set, counts.
        if (TextUtils.isEmpty(view.getUrl()) || view.getUrl().contains(targetUrl)) {
            errorOccurred = true;
        }

        super.onReceivedError(view, request, error);
    }
}
