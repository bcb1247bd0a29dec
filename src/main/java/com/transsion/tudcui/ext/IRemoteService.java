/*
 * Bound service that exposes the account library to other processes through an ITudcStub binder.
 * Each binder call either forwards to TUDCInternal or reads the Account singleton. onCreate
 * initialises TUDCInternal and registers login, logout and profile-sync listeners. Their outcomes
 * map to event codes: 1/2 for login success/fail, 3/4 for logout, 5/6 for sync. broadcastEvent
 * queues one main-thread message per registered ITaskCallback, and the handler delivers each
 * message with actionPerformed. The listeners are registered only in onCreate and removed in
 * onUnbind.
 */
package com.transsion.tudcui.ext;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.transsion.core.AppContext;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.profile.ProfileActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.listeners.LoginListener;
import com.transsion.tudcui.listeners.LogoutListener;
import com.transsion.tudcui.listeners.ProfileSyncListener;

public class IRemoteService extends Service {
    private CallbackHandler handler;
    /**
     * When the caller is in another process, these methods run on binder threads, not the main
     * thread.
     */
    private IBinder binder = new ITudcStub.Stub() {
        @Override
        public boolean isLogin() throws RemoteException {
            return Account.getInstance().isLogin();
        }

        @Override
        public void login(boolean showUi) {
            TUDCInternal.login(showUi);
        }

        @Override
        public void logout() {
            TUDCInternal.logout();
        }

        // Null callbacks are ignored. RemoteCallbackList ignores a binder that is already
        // registered and drops entries whose process has died.
        @Override
        public void registerCallback(ITaskCallback callback) {
            if (callback != null) {
                IRemoteService.this.callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(ITaskCallback callback) {
            if (callback != null) {
                IRemoteService.this.callbacks.unregister(callback);
            }
        }

        @Override
        public void enterProfile() throws RemoteException {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            Intent intent = new Intent(AppContext.get(), ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.get().startActivity(intent);
        }

        @Override
        public void syncProfile() throws RemoteException {
            TUDCInternal.syncProfile();
        }

        @Override
        public InternalProfile getProfile() throws RemoteException {
            // The stored Profile is wrapped in an InternalProfile, which is what this binder
            // method returns.
            return new InternalProfile(Account.getInstance().getProfile());
        }

        @Override
        public long getOpenId() throws RemoteException {
            return Account.getInstance().getOpenId();
        }

        @Override
        public String getToken() throws RemoteException {
            return Account.getInstance().getToken();
        }
    };
    private LoginListener loginListener;
    private LogoutListener logoutListener;
    private ProfileSyncListener profileSyncListener;
    /**
     * Registrations from registerCallback; broadcastEvent walks this list for every event.
     */
    final RemoteCallbackList<ITaskCallback> callbacks = new RemoteCallbackList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Removes the three listeners added in onCreate; no events are forwarded afterwards unless
     * onCreate runs again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        TUDCInternal.unregisterListener(this.loginListener);
        TUDCInternal.unregisterListener(this.logoutListener);
        TUDCInternal.unregisterListener(this.profileSyncListener);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // Runs before the listeners are registered with TUDCInternal below.
        TUDCInternal.init(getApplicationContext(), "OS");
        // Bound to the main looper, so actionPerformed is always called on the main thread,
        // whatever thread raised the event.
        this.handler = new CallbackHandler(Looper.getMainLooper());
        this.loginListener = new LoginListener() {
            @Override
            public void onSuccess(long userId, String token) {
                IRemoteService.this.broadcastEvent(1);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                IRemoteService.this.broadcastEvent(2);
            }
        };
        TUDCInternal.registerListener(this.loginListener);
        this.logoutListener = new LogoutListener() {
            @Override
            public void onSuccess() {
                IRemoteService.this.broadcastEvent(3);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                IRemoteService.this.broadcastEvent(4);
            }
        };
        TUDCInternal.registerListener(this.logoutListener);
        this.profileSyncListener = new ProfileSyncListener() {
            @Override
            public void onSuccess() {
                IRemoteService.this.broadcastEvent(5);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                IRemoteService.this.broadcastEvent(6);
            }
        };
        TUDCInternal.registerListener(this.profileSyncListener);
        super.onCreate();
    }

    // Delivers the event code to one remote callback on the main thread.
    private class CallbackHandler extends Handler {
        CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A RemoteException, for example from a client that has died, is printed and that
            // delivery is dropped.
            ITaskCallback callback = (ITaskCallback) message.obj;
            try {
                callback.actionPerformed(message.arg1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * beginBroadcast and finishBroadcast must pair, and RemoteCallbackList allows only one
     * broadcast at a time; the lock keeps concurrent listener events from nesting them. The
     * callbacks are only captured here and run after finishBroadcast.
     */
    synchronized void broadcastEvent(int event) {
        int count = this.callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            Message message = Message.obtain();
            message.arg1 = event;
            message.obj = this.callbacks.getBroadcastItem(i);
            this.handler.sendMessage(message);
        }
        this.callbacks.finishBroadcast();
    }
}
