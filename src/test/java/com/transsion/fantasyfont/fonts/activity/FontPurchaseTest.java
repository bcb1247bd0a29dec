package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.stubserver.FontServer;
import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.zepay.activity.PayActivity;

import gateway.PaymentGateway;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying a paid font from its detail screen, with the font server and the payment gateway here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rNG")
public class FontPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FontServer server;
    private FontActivity detail;
    private Button purchase;

    @Before
    public void openPaidFont() throws Exception {
        Phone.storage(true);
        server = new FontServer();
        server.start();
        PaymentGateway.start();
        // The gateway was not up when the app started: the app's own retry sets payment up.
        MagicFontApp.initMiraBex();
        Phone.waitFor(() -> "NG".equals(MagicFontApp.payResult));
        AccountTestSupport.start();
    }

    private void open() throws Exception {
        OnlineViewActivity store = OnlineViewActivityTest.launchAndLoad();
        OnlineViewActivityTest.cell(store, "DejaVu Sans Bold", new StringBuilder()).performClick();
        detail = Robolectric.buildActivity(FontActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        purchase = detail.findViewById(R.id.purchase);
        Phone.waitFor(() -> purchase.getVisibility() == View.VISIBLE);
        assertEquals("Buy(1.49USD)", purchase.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.download).getVisibility());
    }

    @After
    public void stop() {
        PaymentGateway.stop();
        server.stop();
    }

    @Test
    public void signedOutTheBuyButtonAsksToSignInAndOfflineItSaysSo() throws Exception {
        open();
        purchase.performClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_p).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(Login3rdActivity.class.getName(), signIn.getComponent().getClassName());

        Phone.offline();
        Thread.sleep(400); // xUtils drops a second tap within 300 ms
        purchase.performClick();
        assertEquals(app.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void aPurchaseStaysUnpaidUntilPaidThenThePollShowsDownload() throws Exception {
        AccountTestSupport.register(AccountTestSupport.newPhone(), "secret1");
        String userId = String.valueOf(Account.getInstance().getOpenId());
        SharedPrefsUtil.putString(app, "sp_login_userid_key", userId);
        open();

        while (shadowOf(app).getNextStartedActivity() != null) {
            // Screens started before the purchase.
        }
        purchase.performClick();
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        Map<String, String> order = server.orders().get(SharedPrefsUtil.getString2(app, "font_order"));
        assertEquals(userId + " 104 1.49 USD", order.get("userId") + " " + order.get("resourceId") + " "
                + order.get("price") + " " + order.get("currency"));

        PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        ((EditText) screen.findViewById(com.transsion.zepay.R.id.editText_account)).setText("ada@mail.example");
        screen.findViewById(com.transsion.zepay.R.id.button_pay).performClick();
        // The gateway started the order: the font is paying, its serial is the gateway's order id.
        Phone.waitFor(() -> order.get("serialNo") != null && !purchase.isClickable());
        assertEquals(app.getString(R.string.paying), purchase.getText().toString());
        assertTrue(order.get("serialNo").matches("[A-Za-z0-9-]+"));

        // Billing stays in force until the test marks it paid; the next poll (every 30 s) shows it.
        server.markPaid(userId, "104");
        for (int i = 0; i < 40 && purchase.getVisibility() == View.VISIBLE; i++) {
            Phone.waitFor(() -> true);
            Thread.sleep(1000);
        }
        Phone.waitFor(() -> purchase.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download).getVisibility());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pay_success)));
    }
}
