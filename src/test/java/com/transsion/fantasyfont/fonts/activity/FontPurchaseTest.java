package com.transsion.fantasyfont.fonts.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.stubserver.FontServer;
import com.transsion.mirabex.utils.PayManager;
import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.zepay.activity.PayActivity;

import app.mirabex.payment.PaymentConfig;

import gateway.PaymentGateway;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Buying a paid font from its detail screen, with the font server and the payment gateway here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rNG")
public class FontPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FontServer server;
    private FontActivity detail;
    private Button purchase;

    /** As in a new process: the app starts with the gateway down (the statics outlive a test here). */
    @BeforeClass
    public static void newProcess() {
        PaymentGateway.stop();
        ReflectionHelpers.setStaticField(MagicFontApp.class, "miraBexInitialized", false);
    }

    @Before
    public void openPaidFont() throws Exception {
        // No payment configuration loaded, as the app's start found no gateway.
        ReflectionHelpers.setField(PayManager.getInstance(), "config", new PaymentConfig());
        Phone.storage(true);
        server = new FontServer();
        server.start();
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
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.register(phone, "secret1");
        String userId = String.valueOf(Account.getInstance().getOpenId());
        TUDCInternal.logout();
        open();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Screens started before the purchase.
        }
        // Signed in through the detail screen's own sign-in dialog.
        purchase.performClick();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_p).performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        Login3rdActivity login = Robolectric.buildActivity(Login3rdActivity.class, signIn).setup().get();
        AccountTestSupport.type(login, com.transsion.tudcui.R.id.login_username, phone);
        AccountTestSupport.type(login, com.transsion.tudcui.R.id.et_password, "secret1");
        login.findViewById(com.transsion.tudcui.R.id.login_button).performClick();
        Phone.waitFor(() -> userId.equals(SharedPrefsUtil.getString(app, "sp_login_userid_key")));

        // The gateway is still down: the pay screen fails with its own message and Buy is back.
        Thread.sleep(400); // xUtils drops a second tap within 300 ms
        purchase.performClick();
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        PayActivity failed = Robolectric.buildActivity(PayActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        Phone.waitFor(() -> purchase.isClickable());
        assertTrue(failed.isFinishing());
        assertEquals(app.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Buy(1.49USD)", purchase.getText().toString());

        // The gateway answers now: one tap sets payment up and opens the pay screen with providers.
        PaymentGateway.start();
        Thread.sleep(400);
        purchase.performClick();
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        Map<String, String> order = server.orders().get(SharedPrefsUtil.getString(app, "font_order"));
        assertEquals(userId + " 104 1.49 USD", order.get("userId") + " " + order.get("resourceId") + " "
                + order.get("price") + " " + order.get("currency"));

        PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertEquals(2, ((ListView) screen.findViewById(com.transsion.zepay.R.id.list_sp)).getAdapter().getCount());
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
