/*
 * Static front for the account SDK. login asks the SDK for the ticket it already holds, trades it
 * for a token through SDKWrapper, saves that in Account and then syncs the profile; logout clears
 * Account and the SDK session. Outcomes reach the login, logout and profile-sync listeners through
 * the one Listeners instance, on the thread the SDK callback or caller runs on, since nothing is
 * posted elsewhere.
 */
package com.transsion.tudcui;

import android.content.Context;
import android.content.Intent;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.UserSt;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.transsion.core.log.Logger;
import com.transsion.json.JsonHelper;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.bean.Profile;
import com.transsion.tudcui.listeners.LoginListener;
import com.transsion.tudcui.listeners.LogoutListener;
import com.transsion.tudcui.listeners.ProfileSyncListener;
import com.transsion.tudcui.listeners.ProfileUpdateListener;
import com.transsion.tudcui.listeners.RetrieveTokenListener;
import com.transsion.tudcui.wrapper.SDKWrapper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account as the app sees it: sign-in state, sign-in and sign-out, the profile, and the
 * listeners told of each.
 */
public class TUDCInternal {
    /**
     * One shared set; getListeners hands it out so other code can report a login failure.
     */
    private static final Listeners listeners = new Listeners();

    public static void init(Context context, String channel) {
        Logger.info("TUDCInternal init, channel " + channel);
        // The channel is only logged; the SDK gets null as its second argument.
        Tudcsdk.sdkInitialize(context, null);
    }

    public static boolean isLogin() {
        return Account.getInstance().isLogin();
    }

    /**
     * Signs in with the account the SDK already holds on this device. Without one, showUi opens
     * the sign-in screen; otherwise the login listeners are told it failed.
     */
    public static void login(final boolean showUi) {
        // Both failure points, no stored ticket and a failed token exchange, lead to
        // loginWithoutSession with the SDK's code and message.
        new UserSt().getUserSt(null, new TudcInnerListener.TudcGetUserStListener() {
            @Override
            public void onTudcGetUserStSuccess(String st, String nickname, String avatar) {
                SDKWrapper.ticketToToken(st, new RetrieveTokenListener() {
                    @Override
                    public void onSuccess(long userId, String token) {
                        loginSuccess(userId, token);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        loginWithoutSession(showUi, errCode, errMsg);
                    }
                });
            }

            @Override
            public void onTudcGetUserStError(int errCode, String errMsg) {
                loginWithoutSession(showUi, errCode, errMsg);
            }
        });
    }

    private static void loginWithoutSession(boolean showUi, int errCode, String errMsg) {
        // With showUi the login listeners are not told here; the sign-in screen takes over.
        if (showUi) {
            Context context = Tudcsdk.getApplicationContext();
            // NEW_TASK is needed because the application context is not an activity.
            context.startActivity(new Intent(context, Login3rdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            listeners.loginFail(errCode, errMsg);
        }
    }

    /**
     * Public so the sign-in screen can finish a sign-in; Account is saved before listeners hear
     * success, and the profile sync starts after them.
     */
    public static void loginSuccess(long userId, String token) {
        Account.getInstance().save(token, userId);
        listeners.loginSuccess(userId, token);
        syncProfile();
    }

    public static void logout() {
        // Local account first, then the SDK session, then the logout listeners.
        Account.getInstance().logout();
        TUDCSdkInnerManager.getManager().logout();
        listeners.logoutSuccess();
    }

    /** Fetches the signed-in account's profile and keeps it in Account. */
    public static void syncProfile() {
        // Uses the token stored by loginSuccess; the parsed profile is saved before the sync
        // listeners hear success.
        TUDCSdkInnerManager.getManager().getProfile(Account.getInstance().getToken(), new TudcInnerListener.TudcProfileListener() {
            @Override
            public void onTudcProfileSuccess(String profileJson) {
                Account.getInstance().saveProfile(JsonHelper.fromJson(profileJson, Profile.class));
                listeners.syncSuccess();
            }

            @Override
            public void onTudcProfileError(int code, String msg) {
                listeners.syncFail(code, msg);
            }
        });
    }

    /** Sends the profile to the account server; the listener may be null. */
    public static void updateProfile(Profile profile, final ProfileUpdateListener listener) {
        TUDCSdkInnerManager.getManager().updateProfile(Account.getInstance().getToken(), JsonHelper.toJson(profile),
                new TudcInnerListener.TudcProfileListener() {
                    @Override
                    public void onTudcProfileSuccess(String profileJson) {
                        // The returned profile is not stored in Account; syncProfile refreshes it.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onTudcProfileError(int code, String msg) {
                        if (listener != null) {
                            listener.onFail(code, msg);
                        }
                    }
                });
    }

    public static Listeners getListeners() {
        return listeners;
    }

    public static void registerListener(LoginListener listener) {
        // addIfAbsent ignores a listener already registered, so each hears an event once.
        listeners.login.addIfAbsent(listener);
    }

    public static void registerListener(LogoutListener listener) {
        listeners.logout.addIfAbsent(listener);
    }

    public static void registerListener(ProfileSyncListener listener) {
        listeners.sync.addIfAbsent(listener);
    }

    public static void unregisterListener(LoginListener listener) {
        listeners.login.remove(listener);
    }

    public static void unregisterListener(LogoutListener listener) {
        listeners.logout.remove(listener);
    }

    public static void unregisterListener(ProfileSyncListener listener) {
        listeners.sync.remove(listener);
    }

    /** The registered listeners, each told in the order it registered. */
    public static class Listeners {
        /**
         * Copy-on-write lets a listener unregister while being told without disturbing the loop.
         */
        private final CopyOnWriteArrayList<LoginListener> login = new CopyOnWriteArrayList<>();
        private final CopyOnWriteArrayList<LogoutListener> logout = new CopyOnWriteArrayList<>();
        private final CopyOnWriteArrayList<ProfileSyncListener> sync = new CopyOnWriteArrayList<>();

        void loginSuccess(long userId, String token) {
            for (LoginListener listener : login) {
                listener.onSuccess(userId, token);
            }
        }

        /**
         * Public, unlike the others, so code outside this package can report a failed sign-in.
         */
        public void loginFail(int errCode, String errMsg) {
            for (LoginListener listener : login) {
                listener.onFail(errCode, errMsg);
            }
        }

        void logoutSuccess() {
            for (LogoutListener listener : logout) {
                listener.onSuccess();
            }
        }

        void syncSuccess() {
            for (ProfileSyncListener listener : sync) {
                listener.onSuccess();
            }
        }

        void syncFail(int errCode, String errMsg) {
            for (ProfileSyncListener listener : sync) {
                listener.onFail(errCode, errMsg);
            }
        }
    }
}
