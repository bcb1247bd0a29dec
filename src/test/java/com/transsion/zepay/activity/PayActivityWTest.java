/*
 * Robolectric tests for the fee pay screen, which startPay opens in place of the plain one
 * depending on the amount and country. As in the plain screen tests, setUp starts the gateway,
 * inits, registers a listener that writes callbacks into events, and builds a caller activity. The
 * first test opens PayActivityW for 1000 KES and checks the shown total and fee, the email check
 * and the hand-off to the waiting screen. The second shows that 50 KES in the same country opens
 * PayActivity instead. tearDown clears the stored country so that a Kenyan order does not carry
 * over into the next init.
 */
package com.transsion.zepay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.mirabex.utils.PayManager;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en-rNG")
public class PayActivityWTest {
    /**
     * Only onStart and onPayFail write lines here; failures keep just their code.
     */
    private final List<String> events = new ArrayList<>();
    private final ZePay.IPayListener listener = new ZePay.IPayListener() {
        public void onStart(int code, String spId, String extras) {
            events.add("start " + code + " " + spId + " " + extras);
        }

        public void onPayResult(int code, String spId, String orderId, double amount, String extras) {
        }

        public void onPayProcess(int code, String spId, String orderId, double amount) {
        }

        public void onPayFail(int code, String spId, String extras) {
            events.add("fail " + code);
        }
    };
    private Activity caller;

    @Before
    public void setUp() throws Exception {
        PaymentGateway.start();
        ZePayTest.init("YOUR_MIRABEX_APP_ID");
        ZePay.addListener(listener);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ZePay.removeListener(listener);
        // The country from a KE order is kept in the shared PayManager instance, so it is cleared
        // here after every test.
        PayManager.getInstance().setCountryCode(null); // the next init finds the device's country again
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aFeeProviderOpensTheFeeScreenWithTotalAndFeeAndPayStartsTheOrder() throws Exception {
        // For 1000 KES startPay must start PayActivityW rather than the plain screen, as the class
        // name check on the next lines shows.
        assertTrue(ZePay.startPay(caller, 1000, "cp-fee", "KE", "KES"));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(PayActivityW.class.getName(), intent.getComponent().getClassName());
        PayActivityW screen = Robolectric.buildActivity(PayActivityW.class, intent).setup().get();
        // Worked example: the fee is 1000 × 150 / 10000 = 15, so the total shown is 1000 + 15 =
        // 1015.00, and the tip on the next lines shows the 15.00 with the currency code.
        assertEquals("1015.00", text(screen, R.id.textView_amount)); // AddFeeRatio 150 basis points
        assertEquals("KES", text(screen, R.id.textView_currency));
        assertEquals("Includeing service for 15.00KES", text(screen, R.id.textView_charge_tip));
        ListView providers = screen.findViewById(R.id.list_sp);
        assertEquals(2, providers.getAdapter().getCount());
        // Choosing the second of the two providers hides the phone field, so the email field is
        // the account input for this provider.
        providers.performItemClick(providers.getAdapter().getView(1, null, providers), 1, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.editText_account2).getVisibility());

        ((EditText) screen.findViewById(R.id.editText_account)).setText("ada");
        screen.findViewById(R.id.button_pay).performClick();
        // The toast text is compared as a literal here, not read from a string resource.
        assertEquals("Enter your email", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());

        ((EditText) screen.findViewById(R.id.editText_account)).setText("ada@mail.example");
        screen.findViewById(R.id.button_pay).performClick();
        ZePayTest.waitFor(() -> !events.isEmpty());
        // A valid email makes the order start with code 101 and provider id 3, and the screen goes
        // to LoadingActivity rather than a web page.
        assertTrue(events.get(0), events.get(0).startsWith("start 101 3 "));
        Intent loading = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        // The waiting screen gets the same order id that onStart put into its extras JSON.
        assertEquals(new JSONObject(events.get(0).substring("start 101 3 ".length())).getString("orderid"),
                loading.getStringExtra("orderid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAmountTheFeeProviderDoesNotTakeOpensThePlainPayScreen() {
        // 50 KES is below what the fee provider takes in this setup, so the plain PayActivity is
        // started instead.
        assertTrue(ZePay.startPay(caller, 50, "cp-50", "KE", "KES"));
        assertEquals(PayActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
    }
}
