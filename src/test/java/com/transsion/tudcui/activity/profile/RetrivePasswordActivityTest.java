/*
 * Tests password recovery by phone. requestCode opens the screen, types the phone and asks for an
 * SMS code; a test then types the code from lastSmsCode and a new password and submits. A
 * registered phone ends on SuccessActivity, and only the new password signs in afterwards. An
 * unknown phone or a weak password is refused with a toast, and no screen is started.
 */
package com.transsion.tudcui.activity.profile;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.lastSmsCode;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static com.transsion.tudcui.AccountTestSupport.signIn;
import static com.transsion.tudcui.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.SuccessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RetrivePasswordActivityTest {

    @Before
    public void setUp() {
        AccountTestSupport.start();
    }

    /**
     * Returns after idle, so the outcome of the code request, such as the unknown-phone toast, can
     * already be seen.
     */
    private RetrivePasswordActivity requestCode(String phone) {
        RetrivePasswordActivity activity = Robolectric.buildActivity(RetrivePasswordActivity.class).setup().get();
        type(activity, R.id.register_phone_EditText, phone);
        activity.findViewById(R.id.textview_get_code).performClick();
        idle();
        return activity;
    }

    @Test
    public void aRegisteredPhoneGetsANewPasswordThatSignsIn() {
        String phone = newPhone();
        register(phone, "secret1");
        // Signing out first means isLogin can only become true again through the later signIn
        // calls.
        TUDCInternal.logout();

        RetrivePasswordActivity activity = requestCode(phone);
        type(activity, R.id.tv_code, lastSmsCode());
        type(activity, R.id.et_password, "newpass2");
        activity.findViewById(R.id.register_button).performClick();
        idle();
        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The old password must now fail and the new one succeed.
        signIn(phone, "secret1");
        assertFalse(TUDCInternal.isLogin());
        signIn(phone, "newpass2");
        assertTrue(TUDCInternal.isLogin());
    }

    @Test
    public void anUnknownPhoneOrAWeakPasswordIsRefused() {
        // Nothing is registered here, so the phone is unknown and the code request already shows
        // phone_no_exist.
        RetrivePasswordActivity unknown = requestCode(newPhone());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.phone_no_exist), ShadowToast.getTextOfLatestToast());

        // "ABCDEF" has no digit, so the click is refused with password_too_weak before any
        // request; that is why no idle is needed before the check.
        type(unknown, R.id.tv_code, "123456");
        type(unknown, R.id.et_password, "ABCDEF");
        unknown.findViewById(R.id.register_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_too_weak), ShadowToast.getTextOfLatestToast());

        // "abcde1" mixes letters and a digit, so it passes the strength check and reaches the
        // request, which again answers phone_no_exist, and no screen is started.
        type(unknown, R.id.et_password, "abcde1");
        unknown.findViewById(R.id.register_button).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.phone_no_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
