/*
 * Covers the settings screen and the change-password screen opened from it: the version line,
 * sign-out, and the checks a new password must pass before the old one is verified. Sign-out must
 * close settings and an open profile screen together, and a settings screen built afterwards
 * finishes at once. A password change goes through only with the right old password; it then signs
 * out and sends the user to Login3rdActivity.
 */
package com.transsion.tudcui.activity.profile;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static com.transsion.tudcui.AccountTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.login.Login3rdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Settings and the change of password it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        AccountTestSupport.start();
    }

    @Test
    public void showsTheVersionAndSignsOut() {
        register(newPhone(), "secret1");
        // The profile screen is kept open so the test can see it react to the sign-out.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The version line is the current_version string, a space, then "1.0".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.current_version) + " 1.0",
                ((TextView) settings.findViewById(R.id.setting_current_version)).getText().toString());

        settings.findViewById(R.id.setting_logout).performClick();
        assertFalse(TUDCInternal.isLogin());
        assertTrue(settings.isFinishing());
        // The profile screen hears the sign-out and closes too.
        assertTrue(profile.isFinishing());
        // With no one signed in, a newly built settings screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void aChangedPasswordSignsOutAndOnlyTheNewOneSignsIn() {
        String phone = newPhone();
        register(phone, "secret1");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_modify_password).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, open).setup().get();
        // Both fields share the id et_password, so each is looked up inside its own container; a
        // plain lookup would return only one of them.
        TextView oldField = change.findViewById(R.id.framelayout_password).findViewById(R.id.et_password);
        TextView newField = change.findViewById(R.id.framelayout_password_new).findViewById(R.id.et_password);

        oldField.setText("secret1");
        // "ABCDEFG" has seven characters but no digit, so it fails on strength with a toast.
        newField.setText("ABCDEFG");
        change.findViewById(R.id.change_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_too_weak), ShadowToast.getTextOfLatestToast());
        // "ab1" mixes letters and a digit but is too short, so the error is set on the new field
        // instead of shown as a toast.
        newField.setText("ab1");
        change.findViewById(R.id.change_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pwdlength_info_error), newField.getError().toString());

        // A wrong old password with a valid new one reaches the request; the "Wrong password"
        // toast and the user still being signed in show that nothing changed.
        oldField.setText("wrong12");
        newField.setText("newpass2");
        change.findViewById(R.id.change_button).performClick();
        idle();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(TUDCInternal.isLogin());

        oldField.setText("secret1");
        // The new field still holds "newpass2"; only the old one is corrected.
        change.findViewById(R.id.change_button).performClick();
        idle();
        assertFalse(TUDCInternal.isLogin());
        assertTrue(change.isFinishing());
        assertEquals(Login3rdActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());

        signIn(phone, "secret1");
        // The old password must no longer work after the change.
        assertFalse(TUDCInternal.isLogin());
        signIn(phone, "newpass2");
        assertTrue(TUDCInternal.isLogin());
    }
}
