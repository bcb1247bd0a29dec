package com.transsion.tudcui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.activity.register.RegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Drives the account screens the way a user does, for the tests of this package tree. */
public final class AccountTestSupport {
    private static final AtomicLong PHONES = new AtomicLong(7000000000L + System.nanoTime() % 1000000000L);

    private AccountTestSupport() {
    }

    /** Signed out, as the app starts. */
    public static void start() {
        TUDCInternal.init(RuntimeEnvironment.getApplication(), "GP");
        TUDCInternal.logout();
    }

    public static String newPhone() {
        return String.valueOf(PHONES.incrementAndGet());
    }

    /** Lets the account server's answers arrive. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The last code the SMS stand-in "sent", from the log. */
    public static String lastSmsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TUDCSms");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    /** Registers the phone on the register screen and leaves it signed in. */
    public static RegisterActivity register(String phone, String password) {
        return register(Robolectric.buildActivity(RegisterActivity.class).setup().get(), phone, password);
    }

    /** Gets a code, types it and the password, and registers on the register screen given. */
    public static RegisterActivity register(RegisterActivity activity, String phone, String password) {
        type(activity, R.id.register_phone_EditText, phone);
        activity.findViewById(R.id.textview_get_code).performClick();
        idle();
        type(activity, R.id.tv_code, lastSmsCode());
        type(activity, R.id.et_password, password);
        activity.findViewById(R.id.register_button).performClick();
        idle();
        return activity;
    }

    /** Types the account and password on a new sign-in screen and taps sign in. */
    public static Login3rdActivity signIn(String account, String password) {
        Login3rdActivity activity = Robolectric.buildActivity(Login3rdActivity.class).setup().get();
        type(activity, R.id.login_username, account);
        type(activity, R.id.et_password, password);
        activity.findViewById(R.id.login_button).performClick();
        idle();
        return activity;
    }
}
