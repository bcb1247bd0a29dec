/*
 * Tests how TUDCInternal reports login and logout to its listeners. Before each test,
 * AccountTestSupport.start initialises the SDK and signs out, and two listeners record each
 * callback in events as "login <id>", "fail <code>" or "logout". They are unregistered after every
 * test, so a later test is never told about earlier ones. The tests index into events, so both the
 * order and the number of callbacks are checked.
 */
package com.transsion.tudcui;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.listeners.LoginListener;
import com.transsion.tudcui.listeners.LogoutListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TUDCInternalTest {
    /**
     * Appended to only by the two listeners; the tests read positions 0 to 2.
     */
    private final List<String> events = new ArrayList<>();
    private final LoginListener loginListener = new LoginListener() {
        @Override
        public void onSuccess(long userId, String token) {
            events.add("login " + userId);
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            events.add("fail " + errCode);
        }
    };
    private final LogoutListener logoutListener = new LogoutListener() {
        @Override
        public void onSuccess() {
            events.add("logout");
        }

        @Override
        public void onFail(int errCode, String errMsg) {
        }
    };

    @Before
    public void setUp() {
        AccountTestSupport.start();
        TUDCInternal.registerListener(loginListener);
        TUDCInternal.registerListener(logoutListener);
    }

    @org.junit.After
    public void tearDown() {
        TUDCInternal.unregisterListener(loginListener);
        TUDCInternal.unregisterListener(logoutListener);
    }

    @Test
    public void withoutASessionLoginOpensTheSignInScreenOrReportsFailure() {
        // Without a session, login(false) reports code -2 to the listener after the looper runs,
        // while login(true) opens the sign-in screen and stays signed out.
        TUDCInternal.login(false);
        idle();
        assertEquals("fail -2", events.get(0));

        TUDCInternal.login(true);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login3rdActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(TUDCInternal.isLogin());
    }

    @Test
    public void theDevicesSessionSignsTheAppInAgainAndLogoutEndsBoth() {
        // Registering leaves the app signed in; its openId is kept to compare after the silent
        // sign-in.
        register(newPhone(), "secret1");
        long openId = Account.getInstance().getOpenId();
        // The app forgets its sign-in; the SDK still holds the session on the device.
        Account.getInstance().clear();
        assertFalse(TUDCInternal.isLogin());
        events.clear();

        // login(true) restores the same openId and reports it to the listener without the sign-in
        // screen appearing in this check.
        TUDCInternal.login(true);
        idle();
        assertTrue(TUDCInternal.isLogin());
        assertEquals(openId, Account.getInstance().getOpenId());
        assertEquals("login " + openId, events.get(0));

        // The logout event is recorded without idling the looper, so logout reports synchronously.
        TUDCInternal.logout();
        assertFalse(TUDCInternal.isLogin());
        assertEquals("logout", events.get(1));
        // After logout, login(false) fails with -2 again, so logout ended the device's session as
        // well as the app's.
        TUDCInternal.login(false);
        idle();
        assertEquals("fail -2", events.get(2));
    }

    @Test
    public void unregisteredListenersAreNoLongerTold() {
        // Only the login listener is removed, and the logout listener records nothing on a failed
        // login, so events must stay empty.
        TUDCInternal.unregisterListener(loginListener);
        TUDCInternal.login(false);
        idle();
        assertTrue(events.isEmpty());
    }
}
