/*
 * Drives the sign-in and register screens through AccountTestSupport the way a user would. The
 * tests pick a country, register, sign in with right, empty and wrong passwords, and use the
 * register screen in its phone-binding and provider modes. Each test starts signed out, and
 * newPhone gives each registration a fresh number. A LoginListener records the user id of the last
 * successful sign-in so it can be compared with the Account's openId.
 */
package com.transsion.tudcui.activity.login;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static com.transsion.tudcui.AccountTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovel.tudcsdk.internal.bean.ThirdPartParam;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.SuccessActivity;
import com.transsion.tudcui.activity.login.phonesel.PinnedSectionListActivity;
import com.transsion.tudcui.activity.profile.RetrivePasswordActivity;
import com.transsion.tudcui.activity.register.RegisterActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.listeners.LoginListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Login3rdActivityTest {
    /**
     * Holds 0 until the listener's onSuccess writes the signed-in user id.
     */
    private final long[] signedIn = {0};
    private final LoginListener listener = new LoginListener() {
        @Override
        public void onSuccess(long userId, String token) {
            signedIn[0] = userId;
        }

        @Override
        public void onFail(int errCode, String errMsg) {
        }
    };

    @Before
    public void setUp() {
        AccountTestSupport.start();
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    @Test
    public void aPhoneRegisteredUnderAPickedCountrySignsInUnderIt() {
        // The sign-in screen's country selector opens the picker; Nigeria is picked there.
        Login3rdActivity chooser = Robolectric.buildActivity(Login3rdActivity.class).setup().get();
        // The tap starts the picker for a result. The test builds that activity from the same
        // intent and hands its result back to the chooser, as the framework would.
        chooser.findViewById(R.id.login_countryCode).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(PinnedSectionListActivity.class.getName(), pick.getComponent().getClassName());
        PinnedSectionListActivity picker = Robolectric.buildActivity(PinnedSectionListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.country_list);
        // Linear search by each item's toString; if "Nigeria" is absent, the index runs past the
        // list and throws.
        int nigeria = 0;
        while (!"Nigeria".equals(list.getItemAtPosition(nigeria).toString())) {
            nigeria++;
        }
        // The click passes a null view, with both the position and the id set to Nigeria's index.
        list.performItemClick(null, nigeria, nigeria);
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // After the result, the chooser shows calling code 234 and the country name.
        assertEquals("234", ((TextView) chooser.findViewById(R.id.login_countryCode)).getText().toString());
        assertEquals("Nigeria", ((TextView) chooser.findViewById(R.id.login_country)).getText().toString());
        chooser.finish();

        String phone = newPhone();
        RegisterActivity registration = register(phone, "secret1");
        // Registration opens the success screen, with the phone number in the "register" extra,
        // and leaves the app signed in.
        Intent success = shadowOf(registration).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(phone, success.getStringExtra("register"));
        assertTrue(TUDCInternal.isLogin());

        TUDCInternal.logout();
        // The listener is registered only around this sign-in, so the registration above never
        // sets signedIn.
        TUDCInternal.registerListener(listener);
        try {
            Login3rdActivity login = signIn(phone, "secret1");
            assertTrue(TUDCInternal.isLogin());
            // A successful sign-in finishes the screen and reports the Account's openId to the
            // listener.
            assertTrue(login.isFinishing());
            assertEquals(Account.getInstance().getOpenId(), signedIn[0]);
            assertEquals(phone, Account.getInstance().getProfile().getPhone());
        } finally {
            TUDCInternal.unregisterListener(listener);
        }
    }

    @Test
    public void wrongOrMissingInputIsRefusedAndTheThirdWrongPasswordOpensRetrieval() {
        String phone = newPhone();
        register(phone, "secret1");
        TUDCInternal.logout();

        // An empty password is refused with the empty-input toast.
        signIn(phone, "");
        assertEquals(text(R.string.username_or_password_is_empty), ShadowToast.getTextOfLatestToast());

        // Every signIn builds a new screen, yet the third wrong password opens password retrieval.
        // The count of failures therefore outlives a single screen instance.
        Login3rdActivity first = signIn(phone, "wrong12");
        assertEquals(text(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(TUDCInternal.isLogin());
        assertFalse(first.isFinishing());

        signIn(phone, "wrong12");
        Login3rdActivity third = signIn(phone, "wrong12");
        Intent retrieve = shadowOf(third).getNextStartedActivity();
        assertEquals(RetrivePasswordActivity.class.getName(), retrieve.getComponent().getClassName());

        // A number never registered is refused with the server's "Account does not exist" text.
        signIn(newPhone(), "secret1");
        assertEquals("Account does not exist", ShadowToast.getTextOfLatestToast());
        assertFalse(TUDCInternal.isLogin());
    }

    @Test
    public void aPlainSignInAskedForAPhoneOpensTheBindScreen() throws Exception {
        Login3rdActivity login = Robolectric.buildActivity(Login3rdActivity.class).setup().get();
        // The account server's 110008 (bind a phone), which the stand-in never sends, reaches the
        // listener the screen gave the SDK.
        Field field = Login3rdActivity.class.getDeclaredField("usernameLoginListener");
        field.setAccessible(true);
        ((TudcInnerListener.TudcLoginListener) field.get(login)).onTudcLoginError(110008, "Bind a phone");
        Intent bind = shadowOf(login).getNextStartedActivity();
        // reg_type 2 marks the register screen's bind-a-phone mode.
        assertEquals(2, bind.getIntExtra("reg_type", 0));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, bind).setup().get();
        register(register, newPhone(), "secret1");
        // Completing that registration ends with the "Third-party sign-in is not available" toast.
        assertEquals("Third-party sign-in is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProviderAccountsRegistrationSignsInThroughTheProvider() {
        ThirdPartParam facebook = new ThirdPartParam();
        // Provider type 1 is sent in the "third_param" extra, together with reg_type 1.
        facebook.type = 1;
        // What startRegister sends when a provider sign-in finds no account (110002).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
                .putExtra("reg_type", 1).putExtra("third_param", facebook);
        register(Robolectric.buildActivity(RegisterActivity.class, intent).setup().get(), newPhone(), "secret1");
        assertEquals("Third-party sign-in is not available", ShadowToast.getTextOfLatestToast());
        // The provider registration shows the same toast and leaves the app signed out.
        assertFalse(TUDCInternal.isLogin());
    }
}
