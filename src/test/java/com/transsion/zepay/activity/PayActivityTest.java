/*
 * Robolectric tests for the plain pay screen: each test calls startPay from a blank caller
 * activity, builds PayActivity from the intent that call started, and then drives its views,
 * toasts, dialogs and popups. Every listener callback is appended as a text line to events, and
 * the tests check both the screen state and those lines. setUp must run in its order: start the
 * gateway so init's sync can reach it, init with the app id, register the listener, and build the
 * caller. The cases cover the email check and order start, switching provider and country,
 * confirmed close, and back on the network-error dialog.
 */
package com.transsion.zepay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.ZePayTest;

import gateway.PaymentGateway;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en-rNG")
public class PayActivityTest {
    /**
     * Filled by the listener below, one line per callback, so a test can assert both which
     * callbacks fired and in what order by index.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * onStart records code, provider id and the raw extras so a test can parse the extras as JSON,
     * onPayFail records code and extras, and onPayProcess records nothing.
     */
    private final ZePay.IPayListener listener = new ZePay.IPayListener() {
        public void onStart(int code, String spId, String extras) {
            events.add("start " + code + " " + spId + " " + extras);
        }

        public void onPayResult(int code, String spId, String orderId, double amount, String extras) {
            events.add("result " + code);
        }

        public void onPayProcess(int code, String spId, String orderId, double amount) {
        }

        public void onPayFail(int code, String spId, String extras) {
            events.add("fail " + code + " " + extras);
        }
    };
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        // The gateway has to be running before init, because the network-error test shows init
        // syncs with it and reports a failure when it is stopped.
        PaymentGateway.start();
        ZePayTest.init("YOUR_MIRABEX_APP_ID");
        // This registration goes through a static call, so tearDown removes it again; otherwise a
        // finished test's listener would keep hearing later tests' callbacks.
        ZePay.addListener(listener);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ZePay.removeListener(listener);
    }

    /**
     * startPay must return true and start an activity on the caller; getNextStartedActivity takes
     * that intent, and setup() runs PayActivity through create, start and resume on it. The order
     * id is built from the amount, e.g. 500 gives "cp-500.0".
     */
    private PayActivity open(double amount, String country, String currency) {
        assertTrue(ZePay.startPay(caller, amount, "cp-" + amount, country, currency));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /**
     * Reads the shown text of a TextView by id, for comparison with plain strings.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void payScreenListsTheProvidersAndOnlyAValidEmailStartsTheOrder() throws Exception {
        PayActivity screen = open(500, "NG", "NGN");
        // The amount is shown with two decimals, so 500 becomes "500.00".
        assertEquals("500.00", text(screen, R.id.textView_amount));
        assertEquals("NGN", text(screen, R.id.textView_currency));
        assertEquals("Nigeria", text(screen, R.id.textView_country));
        ListView providers = screen.findViewById(R.id.list_sp);
        assertEquals(2, providers.getAdapter().getCount());
        assertEquals("WebPay", ((SpinnerAdapter) providers.getAdapter()).getItemAt(0).getName());
        // The country flag is loaded after setup returns, so the test polls until the image has a
        // drawable.
        ZePayTest.waitFor(() -> ((ImageView) screen.findViewById(R.id.imageView_country)).getDrawable() != null);

        ((EditText) screen.findViewById(R.id.editText_account)).setText("not-an-email");
        screen.findViewById(R.id.button_pay).performClick();
        // An address without a valid email form is rejected with a toast and fires no callback at
        // all, which the empty events list confirms.
        assertEquals(screen.getString(R.string.mirabex_email_error), ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());

        Thread.sleep(1600); // PayActivity takes one Pay tap per 1.5 s, across screens
        ((EditText) screen.findViewById(R.id.editText_account)).setText("ada@mail.example");
        screen.findViewById(R.id.button_pay).performClick();
        ZePayTest.waitFor(() -> !events.isEmpty());
        // The first callback must be onStart with code 102 and provider id 1; everything after the
        // fixed prefix is the extras JSON parsed on the next line.
        assertTrue(events.get(0), events.get(0).startsWith("start 102 1 "));
        JSONObject extras = new JSONObject(events.get(0).substring("start 102 1 ".length()));
        // The pay screen hands off to the web screen, passing the same payment URL and order id
        // that onStart reported to the listeners.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(extras.getString("pay_web_url"), web.getStringExtra("pay_web_url"));
        assertEquals(extras.getString("orderid"), web.getStringExtra("orderid"));
        assertTrue(screen.isFinishing());

        // A second pay screen opened afterwards is prefilled with the email used for the last
        // order.
        PayActivity again = open(600, "NG", "NGN");
        assertEquals("ada@mail.example", text(again, R.id.editText_account));
    }

    @Test
    public void otherProviderAsksForAPhoneAndThePopupSwitchesCountry() throws Exception {
        // With an empty country and USD, the screen falls back to a country whose dial prefix is
        // +234.
        PayActivity screen = open(5, "", "USD");
        ListView providers = screen.findViewById(R.id.list_sp);
        // Choosing the second provider swaps the email field for a phone field; a three-digit
        // number is then too short and is rejected with the phone error toast.
        providers.performItemClick(providers.getAdapter().getView(1, null, providers), 1, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.editText_account).getVisibility());
        assertEquals("+234", text(screen, R.id.tv_country_number));
        ((EditText) screen.findViewById(R.id.editText_account2)).setText("123");
        screen.findViewById(R.id.button_pay).performClick();
        assertEquals(screen.getString(R.string.mirabex_phone_error), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.imageView_country).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView countries = popup.getContentView().findViewById(R.id.popup_view_listView);
        assertEquals(2, countries.getAdapter().getCount());
        // Picking the second entry of the country popup switches to Kenya, which leaves a single
        // provider and the +254 prefix, without firing any callback.
        countries.performItemClick(countries.getAdapter().getView(1, null, countries), 1, 1);
        assertEquals("Kenya", text(screen, R.id.textView_country));
        assertEquals(1, providers.getAdapter().getCount());
        assertEquals("+254", text(screen, R.id.tv_country_number));
        assertTrue(events.isEmpty());

        PayActivity again = open(5, "", "USD"); // opens on Kenya, its one provider fixed
        ListView sps = again.findViewById(R.id.list_sp);
        // With only one provider the list is disabled; choosing the first country again brings
        // back two providers and enables it.
        assertFalse(sps.isEnabled());
        again.findViewById(R.id.imageView_country).performClick();
        countries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_view_listView);
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        assertEquals(2, sps.getAdapter().getCount());
        assertTrue(sps.isEnabled());
    }

    @Test
    public void closeAsksFirstAndConfirmingTellsTheListenersMinusOne() throws Exception {
        PayActivity screen = open(500, "NG", "NGN");
        screen.findViewById(R.id.imageView_close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close icon does not leave at once: it shows a confirm dialog, and only tv_sure
        // triggers the failure callback with code -1 and the cancel message in its extras.
        assertEquals(screen.getString(R.string.pay_cancel_pay), text(dialog, R.id.tv_title));
        dialog.findViewById(R.id.tv_sure).performClick();
        ZePayTest.waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("fail -1 ")
                && events.get(0).contains(screen.getString(R.string.mirabex_pay_cancel)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backOnTheNetworkErrorOfAFailedSyncReportsTheFailureOnce() throws Exception {
        PayActivity screen = open(500, "NG", "NGN");
        // Stopping the gateway makes the next sync fail; the open pay screen reacts by showing the
        // network dialog.
        PaymentGateway.stop();
        assertEquals("fail -1", ZePayTest.init("YOUR_MIRABEX_APP_ID")); // the screen hears the failed sync too
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pay_check_network), text(dialog, R.id.tv_title));
        // Both key actions are sent because the back handling is expected on a full press;
        // afterwards events holds exactly one line, code 1, so the screen reports the failure once
        // and the failed sync itself adds no entry here.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("fail 1 "));
        assertTrue(screen.isFinishing());
    }

    /**
     * Overload for dialogs, which find views in their own window.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
