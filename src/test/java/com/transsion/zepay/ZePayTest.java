/*
 * Tests the pay library against PaymentGateway, which the tests start and stop. init must report
 * the device country, NG from the en-rNG qualifier, or fail with -1 when the gateway is stopped.
 * startPay must open PayActivity, whose checks report failures to the listeners added with
 * addListener. Callbacks arrive asynchronously, so waitFor keeps running the main looper until a
 * condition holds.
 */
package com.transsion.zepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.transsion.mirabex.utils.PayManager;
import com.transsion.zepay.activity.PayActivity;

import gateway.PaymentGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en-rNG")
public class ZePayTest {
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Checks up to 1000 times, running queued main-looper tasks and sleeping 10 ms between checks,
     * so it gives up after about ten seconds plus the time those tasks take. The condition is
     * checked before the first idle, so one that is already true returns at once.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Runs ZePay.init the way MagicFontApp does and waits for its callback. */
    public static String init(String appId) throws Exception {
        // A one-element array lets the anonymous callback store the outcome while the local stays
        // effectively final.
        final String[] outcome = new String[1];
        ZePay.init(RuntimeEnvironment.getApplication(), appId, "4", false, new PayCallback() {
            @Override
            public void onSuccess(String s) {
                outcome[0] = "ok " + s;
            }

            @Override
            public void onFailure(int i) {
                outcome[0] = "fail " + i;
            }
        });
        ZePay.setTest(false);
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void initSyncsTheConfigurationAndGivesTheDeviceCountry() throws Exception {
        PaymentGateway.start();
        assertEquals("ok NG", init("YOUR_MIRABEX_APP_ID"));
        // the gateway's profile for GH, a country it does not list, is left out
        assertEquals(2, PayManager.getInstance().getConfig().getCountries().size());
    }

    @Test
    public void initWithTheGatewayUnreachableReachesOnFailure() throws Exception {
        PaymentGateway.stop();
        try {
            // The finally block restarts the gateway so later tests find it running even if this
            // assertion fails.
            assertEquals("fail -1", init("YOUR_MIRABEX_APP_ID"));
        } finally {
            PaymentGateway.start();
        }
    }

    @Test
    public void startPayOpensThePayScreenWithAmountAndOrderAndListenersHearUntilRemoved() throws Exception {
        PaymentGateway.start();
        init("YOUR_MIRABEX_APP_ID");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ZePay.IPayListener listener = new ZePay.IPayListener() {
            public void onStart(int code, String spId, String extras) {
            }

            public void onPayResult(int code, String spId, String orderId, double amount, String extras) {
            }

            public void onPayProcess(int code, String spId, String orderId, double amount) {
            }

            // Only failures are recorded, as the code, a space and the extras.
            public void onPayFail(int code, String spId, String extras) {
                results.add(code + " " + extras);
            }
        };
        ZePay.addListener(listener);

        // An amount of 0 still starts PayActivity; the activity then refuses it, finishing and
        // reporting code 1 with the pay_amount_not_zero text.
        assertTrue(ZePay.startPay(caller, 0, "cp-0", "NG", "NGN"));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cp-0", intent.getStringExtra("cp_order_id"));
        PayActivity screen = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("1 ")
                && results.get(0).contains(screen.getString(R.string.pay_amount_not_zero)));

        ZePay.removeListener(listener);
        ZePay.startPay(caller, 700, "cp-1", "NG", "EUR");
        PayActivity none = Robolectric.buildActivity(PayActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertTrue(none.isFinishing());
        // Idling runs anything still queued, so a late callback to the removed listener would show
        // in the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // With a null caller, startPay returns false.
        assertFalse(ZePay.startPay(null, 700, "cp-2", "NG", "NGN"));
    }
}
