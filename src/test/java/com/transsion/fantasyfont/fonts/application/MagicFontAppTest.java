/*
 * Checks what the app's Application does when Robolectric starts it. It must register itself as
 * the singleton, store the channel, create the user font prefs, the "auto_use" notification
 * channel and the typeface manager. A payment setup that found no gateway must run again once the
 * gateway is up, and then yield a country. A last-open time an hour old must be reported as a
 * one-day return. The en-rNG qualifier matches the "NG" the payment test waits for.
 */
package com.transsion.fantasyfont.fonts.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.transsion.fantasyfont.fonts.activity.Phone;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import gateway.PaymentGateway;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The app's start, from the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rNG")
public class MagicFontAppTest {

    @Test
    public void theStartSetsUpChannelPrefsNotificationsAndTheFontService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, MagicFontApp.getInstance());
        // The channel and the prefs instance are polled for rather than asserted at once, so the
        // test passes however late the start finishes them.
        Phone.waitFor(() -> "transsion".equals(SharedPrefsUtil.getString(app, "CHANNEL"))
                && UserFontPrefs.peekInstance() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("auto_use"));
        assertNotNull(MagicFontApp.typefaceManager);
    }

    @Test
    public void aPaymentSetUpThatFailedIsTriedAgainAndGivesTheCountry() throws Exception {
        // As in a new process whose first ZePay.init found no gateway.
        ReflectionHelpers.setStaticField(MagicFontApp.class, "miraBexInitialized", false);
        // Emptied so that a country left by an earlier test cannot satisfy the wait below.
        MagicFontApp.payResult = "";
        MagicFontApp.initMiraBex();
        // With no gateway running, half a second plus one waitFor pass gives any asynchronous
        // result time to land before the test asserts that none came.
        Thread.sleep(500);
        Phone.waitFor(() -> true);
        assertEquals("", MagicFontApp.payResult);
        PaymentGateway.start();
        try {
            // This call comes after the gateway has started and must set payResult to "NG" this
            // time.
            MagicFontApp.initMiraBex();
            Phone.waitFor(() -> "NG".equals(MagicFontApp.payResult));
        } finally {
            // Stopped in finally so that a running gateway never carries over into other tests.
            PaymentGateway.stop();
        }
    }

    /** The app as started again by a user who opened it an hour ago. */
    public static class OpenedAnHourAgo extends MagicFontApp {
        @Override
        public void onCreate() {
            // Stores a last-open time 3,600,000 ms in the past before super.onCreate reads it, so
            // the app sees a return one hour after the previous open.
            SharedPrefsUtil.putLong(this, "sp_currentTimeMillis", System.currentTimeMillis() - 3600 * 1000L);
            super.onCreate();
        }
    }

    @Test
    @Config(application = OpenedAnHourAgo.class)
    public void aReturnWithinADayIsReportedAsOne() throws Exception {
        // Waits for any TRReturn property first and then checks the exact text, so a wrong bucket
        // fails the assertion instead of timing out.
        Phone.waitFor(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("user property TRReturn")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("user property TRReturn1=one day return")));
    }
}
