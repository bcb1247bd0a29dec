/*
 * End-to-end Robolectric tests that follow an order from the pay screen through the web page or
 * straight to the waiting screen, and on to the result screen. pay() starts an order with a chosen
 * provider and input and returns the intent of the next screen; await() drives a waiting screen by
 * advancing the main looper until it starts the result. The web page's WebViewClient is called
 * directly to stand for page events, a callback URL, a certificate error and a load that never
 * finishes. The tests also cover how ads on the result screen survive a recreate while the shared
 * thread pool is busy, and quitting the waiting screen.
 */
package com.transsion.zepay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.transsion.core.pool.ThreadPoolManager;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.ZePayTest;

import gateway.PaymentGateway;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en-rNG")
public class PayFlowTest {
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        // Each test needs the gateway running and init done before pay() starts an order.
        PaymentGateway.start();
        ZePayTest.init("YOUR_MIRABEX_APP_ID");
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Pays on the pay screen with the provider at index, and returns the screen it opens. */
    private Intent pay(int provider, int field, String input) throws Exception {
        Thread.sleep(1600); // PayActivity takes one Pay tap per 1.5 s, across screens
        // All orders here are 500 NGN in NG with the fixed order id "cp-flow", which the result
        // screen later reports back.
        ZePay.startPay(caller, 500, "cp-flow", "NG", "NGN");
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ListView providers = screen.findViewById(R.id.list_sp);
        // Selecting by index: 0 is the web provider, whose next screen is WebViewActivity, and 1
        // the phone provider, whose next screen is LoadingActivity.
        providers.performItemClick(providers.getAdapter().getView(provider, null, providers), provider, provider);
        ((EditText) screen.findViewById(field)).setText(input);
        screen.findViewById(R.id.button_pay).performClick();
        // A one-element array, because the lambda can only capture an effectively final variable
        // and still has to store the intent it found.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first one seen is kept
        // rather than read a second time.
        ZePayTest.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Lets the waiting screen poll the gateway (advancing the clock) until it opens the result. */
    private static Intent await(Activity loading) throws Exception {
        final Intent[] next = new Intent[1];
        // Up to 400 rounds, each moving simulated time on by 500 ms, so the screen gets up to 200
        // s of simulated time to finish polling; null is returned if nothing was started in that
        // time.
        for (int i = 0; i < 400 && next[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The short real sleep lets work on background threads finish and post back before the
            // next round reads the started activities.
            Thread.sleep(20);
            next[0] = shadowOf(loading).getNextStartedActivity();
        }
        return next[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidWebPaymentGoesFromTheCallbackUrlOnceToWaitingAndEndsOnTheFailureResult() throws Exception {
        Intent webIntent = pay(0, R.id.editText_account, "ada@mail.example");
        String orderId = webIntent.getStringExtra("orderid");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, webIntent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(webIntent.getStringExtra("pay_web_url"), shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A URL under the gateway callback path that carries the order id makes the web screen
        // stop and move to waiting.
        String callback = "https://api.payments.example/gateway/payment/callback?order=" + orderId;
        // The callback is sent both as a URL override and as a page start, and assertNull after it
        // shows that only one LoadingActivity is started.
        client.shouldOverrideUrlLoading(view, callback);
        client.onPageStarted(view, callback, null);
        Intent loadingIntent = shadowOf(web).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loadingIntent.getComponent().getClassName());
        assertNull(shadowOf(web).getNextStartedActivity());

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        Intent resultIntent = await(loading);
        // The result intent uses the key "order_id", unlike the earlier screens' "orderid", and
        // also carries the caller's own order id.
        assertEquals(orderId, resultIntent.getStringExtra("order_id"));
        assertEquals("cp-flow", resultIntent.getStringExtra("cp_order_id"));
        ActivityController<ResultActivity> shown = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup();
        ResultActivity result = shown.get();
        // The gateway never marked this order paid, so polling ends on the failure result with the
        // not-received tip.
        assertEquals(result.getString(R.string.payment_failed), text(result, R.id.textView_result));
        assertEquals("The payment has not been received", text(result, R.id.textView_tip));
        assertEquals(orderId, text(result, R.id.textView_order_id));
        assertEquals("WebPay", text(result, R.id.textView_pay_method));
        assertEquals("Fonts", text(result, R.id.textView_cp));
        assertEquals("500.00", text(result, R.id.textView_amount));

        // Ads arrive after the screen is shown; two ads give two page dots under the pager.
        ZePayTest.waitFor(() -> result.findViewById(R.id.adLayout).getVisibility() == View.VISIBLE
                && ((ViewGroup) result.findViewById(R.id.ll_point_container)).getChildCount() == 2);
        // On failure, "again" closes the result and opens a new pay screen.
        result.findViewById(R.id.button_again).performClick();
        assertTrue(result.isFinishing());
        assertEquals(PayActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        shown.destroy();
    }

    @Test
    public void thePaymentPageBlocksMixedContentAndOkOnAnUntrustedCertificateCancelsAndCloses() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, pay(0, R.id.editText_account, "ada@mail.example")).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The payment page must never load http content inside an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        final List<String> calls = new ArrayList<>();
        // The handler records which of its methods the client calls, and the SSL error itself is
        // passed as null, so the client has to show its dialog without reading it.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            public void proceed() {
                calls.add("proceed");
            }

            public void cancel() {
                calls.add("cancel");
            }
        }, null);
        // Confirming the certificate dialog cancels the load, never proceeds, and closes the web
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals(Arrays.asList("cancel"), calls);
        assertTrue(web.isFinishing());
    }

    @Test
    public void backOnThePageLoadErrorOpensTheWaitingScreenOnce() throws Exception {
        Intent webIntent = pay(0, R.id.editText_account, "ada@mail.example");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, webIntent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // Only onPageStarted is sent, with no onPageFinished, so the load timer runs out once
        // simulated time is advanced.
        shadowOf(view).getWebViewClient().onPageStarted(view, webIntent.getStringExtra("pay_web_url"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the page never finishes: load timeout
        android.app.Dialog dialog = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) { // the order's polls may add the time-out dialog
            TextView title = d.findViewById(R.id.tv_title);
            // The dialog is picked by its title text, and if several match the last one shown
            // wins.
            if (title != null && web.getString(R.string.pay_check_network).contentEquals(title.getText())) {
                dialog = d;
            }
        }
        // Back on that dialog sends the user to the waiting screen, and the assertNull after it
        // shows that this happens once.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(LoadingActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void paidDirectPaymentWaitsAndShowsTheSuccessResult() throws Exception {
        // The phone provider skips the web page, so pay() already returns the LoadingActivity
        // intent.
        Intent loadingIntent = pay(1, R.id.editText_account2, "8012345678");
        assertEquals(LoadingActivity.class.getName(), loadingIntent.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        // The order is marked paid before any polling, so the first status the waiting screen sees
        // is paid.
        PaymentGateway.setPaid(loadingIntent.getStringExtra("orderid"));
        Intent resultIntent = await(loading);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPoolManager.getPool(3);
        CountDownLatch busy = new CountDownLatch(1);
        // Three tasks block on the latch and hold threads of pool 3 until it is released after the
        // recreate below.
        for (int i = 0; i < 3; i++) { // the shared pool is busy, so the ads come late
            pool.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        ActivityController<ResultActivity> shown = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup();
        ResultActivity result = shown.get();
        assertEquals(result.getString(R.string.payment_successful), text(result, R.id.textView_result));
        // A successful result hides the "again" button.
        assertEquals(View.GONE, result.findViewById(R.id.button_again).getVisibility());
        assertEquals("MobileMoney", text(result, R.id.textView_pay_method));

        ResultActivity turned = shown.recreate().get(); // turned before its six ads came
        busy.countDown();
        ViewGroup dots = turned.findViewById(R.id.ll_point_container);
        // Waits until all six dots exist on the recreated screen and the pool has no running or
        // queued work, so no late ad work can still reach either screen.
        ZePayTest.waitFor(() -> dots.getChildCount() == 6 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs whatever the pool tasks posted back to the main thread before the old screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) result.findViewById(R.id.ll_point_container)).getChildCount()); // none for the destroyed screen
        // carouselRunning is read directly on the destroyed instance to show that its carousel is
        // not running.
        assertFalse(result.carouselRunning);
        ViewPager pager = turned.findViewById(R.id.viewpager);
        // Six steps bring the pager back to the same dot, because dots follow the page number
        // modulo the six ads; from page p it ends on p+6 and the dot (p+6) % 6 = p % 6 is the
        // enabled one.
        for (int i = 0; i < 6; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        assertTrue(dots.getChildAt(pager.getCurrentItem() % 6).isEnabled());
        // "home" finishes the result screen.
        turned.findViewById(R.id.button_home).performClick();
        assertTrue(turned.isFinishing());
        shown.destroy();
    }

    @Test
    public void closingTheWaitingScreenAsksAndQuitStopsTheOrder() throws Exception {
        Intent loadingIntent = pay(1, R.id.editText_account2, "8012345678");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        // Closing the waiting screen asks first; tv_cancel is the button that quits, and it
        // finishes the screen.
        loading.findViewById(R.id.imageView_close).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(loading.getString(R.string.pay_not_wait), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(loading.isFinishing());
        // Quitting stores "done" as "1" in PayManager's params for this order, read back here by
        // the order id from the intent.
        assertEquals("1", com.transsion.mirabex.utils.PayManager.getInstance()
                .getOrderParams(loadingIntent.getStringExtra("orderid")).get("done"));
    }
}
