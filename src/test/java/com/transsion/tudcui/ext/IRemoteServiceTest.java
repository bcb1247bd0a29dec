/*
 * Creates the remote service in this process and drives it through its ITudcStub interface, while
 * a registered ITaskCallback records each action code it gets as the account is registered, synced
 * and signed out. The service's answers for login state, open id, token and profile are compared
 * with the Account singleton. Once the callback is unregistered and the service unbound, a further
 * registration must add no codes.
 */
package com.transsion.tudcui.ext;

import static com.transsion.tudcui.AccountTestSupport.idle;
import static com.transsion.tudcui.AccountTestSupport.newPhone;
import static com.transsion.tudcui.AccountTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.transsion.tudcui.AccountTestSupport;
import com.transsion.tudcui.activity.profile.ProfileActivity;
import com.transsion.tudcui.bean.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IRemoteServiceTest {

    @Before
    public void setUp() {
        AccountTestSupport.start();
    }

    @Test
    public void aBoundClientSeesTheAccountAndHearsItsEvents() throws Exception {
        ServiceController<IRemoteService> controller = Robolectric.buildService(IRemoteService.class).create();
        // The binder comes straight from onBind in the same process, so asInterface returns the
        // local stub and calls run directly rather than through a proxy.
        ITudcStub service = ITudcStub.Stub.asInterface(controller.get().onBind(new Intent()));
        // The callback appends to this list, and it is final so the anonymous class can capture
        // it.
        final List<Integer> actions = new ArrayList<>();
        ITaskCallback callback = new ITaskCallback.Stub() {
            @Override
            public void actionPerformed(int action) {
                actions.add(action);
            }
        };
        // The callback is registered before any sign-in so that it hears the first event.
        service.registerCallback(callback);
        assertFalse(service.isLogin());

        String phone = newPhone();
        register(phone, "secret1");
        idle();
        assertTrue(service.isLogin());
        assertEquals(Account.getInstance().getOpenId(), service.getOpenId());
        assertEquals(Account.getInstance().getToken(), service.getToken());
        assertEquals(phone, service.getProfile().getPhone());

        service.syncProfile();
        idle();
        // enterProfile starts ProfileActivity from the application context, so the intent is read
        // from the application's shadow, not from an activity.
        service.enterProfile();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        service.logout();
        idle();
        assertFalse(service.isLogin());
        // 1 signed in, 5 profile synced (after sign-in and when asked), 3 signed out.
        assertEquals(java.util.Arrays.asList(1, 5, 5, 3), actions);

        service.unregisterCallback(callback);
        controller.get().onUnbind(new Intent());
        register(newPhone(), "secret1");
        idle();
        // The count is still four, so nothing reached the unregistered callback.
        assertEquals(4, actions.size());
    }
}
