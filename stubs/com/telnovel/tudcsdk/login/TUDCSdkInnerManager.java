/*
 * Stand-in for com.telnovel.tudcsdk.login.TUDCSdkInnerManager (the maker's account sign-in SDK):
 * sign-in, registration, SMS codes, password reset and change, profile and avatar, all against
 * the in-memory accounts of TUDCCenter. Every answer arrives later on the main thread.
 */
package com.telnovel.tudcsdk.login;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.internal.MidCoreWrapper;
import com.telnovel.tudcsdk.internal.bean.TudcBindParam;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.TUDCCenter;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TUDCSdkInnerManager {
    private static final TUDCSdkInnerManager MANAGER = new TUDCSdkInnerManager();
    private final TUDCCenter center = MidCoreWrapper.getTUDCInstance();

    private TUDCSdkInnerManager() {
    }

    public static TUDCSdkInnerManager getManager() {
        return MANAGER;
    }

    public void loginByPhoneAndPassword(String phone, String cc, String password, TudcInnerListener.TudcLoginListener listener) {
        signIn(center.findByPhone(cc, phone), password, listener);
    }

    public void loginByUsernameAndPassword(String name, String password, TudcInnerListener.TudcLoginListener listener) {
        signIn(center.findByName(name), password, listener);
    }

    public void loginByEmailAndPassword(String email, String password, TudcInnerListener.TudcLoginListener listener) {
        signIn(center.findByName(email), password, listener);
    }

    private void signIn(final TUDCCenter.User user, String password, final TudcInnerListener.TudcLoginListener listener) {
        final int code = user == null ? TUDCCenter.ERR_NO_ACCOUNT : center.checkPassword(user, password);
        if (code != 0) {
            center.post(() -> listener.onTudcLoginError(code, TUDCCenter.message(code)));
            return;
        }
        center.setCurrent(user);
        final String st = center.newTicket(user);
        center.post(() -> listener.onTudcLoginSuccess(st, String.valueOf(user.id), user.name));
    }

    /** Whether an account is signed in with the SDK on this device. */
    public boolean isExistTgt() {
        return center.getCurrent() != null;
    }

    /** Ends the SDK's session on this device. */
    public void logout() {
        center.setCurrent(null);
    }

    public void checkPhoneNumberIsRegisted(String phone, String cc, final TudcInnerListener.TudcCheckPhoneNumberIsRegistedListener listener) {
        final boolean registered = center.findByPhone(cc, phone) != null;
        center.post(() -> listener.onTudcCheckPhoneNumberIsRegistedCompleled(registered));
    }

    public void getSmscodeForRegister(String phone, String cc, TudcInnerListener.GetTudcSMSCodeListener listener) {
        sendSmsCode(phone, cc, center.findByPhone(cc, phone) != null ? TUDCCenter.ERR_PHONE_EXISTS : 0, listener);
    }

    public void getSmscodeForBind(String phone, String cc, TudcInnerListener.GetTudcSMSCodeListener listener) {
        getSmscodeForRegister(phone, cc, listener);
    }

    public void getSmscodeforForgotPassword(String phone, String cc, TudcInnerListener.GetTudcSMSCodeListener listener) {
        sendSmsCode(phone, cc, center.findByPhone(cc, phone) == null ? TUDCCenter.ERR_PHONE_UNKNOWN : 0, listener);
    }

    private void sendSmsCode(String phone, String cc, final int code, final TudcInnerListener.GetTudcSMSCodeListener listener) {
        if (code != 0) {
            center.post(() -> listener.onGetTudcSMSCodeError(code, TUDCCenter.message(code)));
            return;
        }
        center.sendSmsCode(cc, phone);
        center.post(listener::onGetTudcSMSCodeSuccess);
    }

    public void registerByPhone(String phone, final String cc, String password, String smsCode, String deviceInfo,
                                final TudcInnerListener.TudcRegisterListener listener) {
        final int code = center.findByPhone(cc, phone) != null ? TUDCCenter.ERR_PHONE_EXISTS
                : !center.useSmsCode(cc, phone, smsCode) ? TUDCCenter.ERR_SMS_CODE : 0;
        if (code != 0) {
            center.post(() -> listener.onTudcRegisterCodeError(code, TUDCCenter.message(code)));
            return;
        }
        final TUDCCenter.User user = center.register(cc, phone, password);
        center.setCurrent(user);
        final String st = center.newTicket(user);
        center.post(() -> listener.onTudcRegisterSuccess(st, user.name, cc));
    }

    public void resetPassWordByPhone(String phone, String cc, String password, String smsCode,
                                     final TudcInnerListener.TudcPasswordResetListener listener) {
        TUDCCenter.User user = center.findByPhone(cc, phone);
        final int code = user == null ? TUDCCenter.ERR_PHONE_UNKNOWN
                : !center.useSmsCode(cc, phone, smsCode) ? TUDCCenter.ERR_SMS_CODE : 0;
        if (code != 0) {
            center.post(() -> listener.onPasswordResetError(code, TUDCCenter.message(code)));
            return;
        }
        center.setPassword(user, password);
        center.post(listener::onPasswordResetCompleled);
    }

    public void passwordVerifyForResetPassword(String password, final TudcInnerListener.TudcPasswordVerifyListener listener) {
        TUDCCenter.User user = center.getCurrent();
        final int code = user == null ? TUDCCenter.ERR_NOT_SIGNED_IN : center.checkPassword(user, password);
        if (code != 0) {
            center.post(() -> listener.onPasswordVerifyError(code, TUDCCenter.message(code)));
            return;
        }
        center.post(listener::onPasswordVerifySuccess);
    }

    public void modifyPassword(String oldPassword, String newPassword, final TudcInnerListener.TudcPasswordModifyListener listener) {
        TUDCCenter.User user = center.getCurrent();
        final int code = user == null ? TUDCCenter.ERR_NOT_SIGNED_IN : center.checkPassword(user, oldPassword);
        if (code != 0) {
            center.post(() -> listener.onPasswordModifyError(code, TUDCCenter.message(code)));
            return;
        }
        center.setPassword(user, newPassword);
        center.post(listener::onPasswordModifySuccess);
    }

    /** Third-party sign-in with a verified phone: no third-party provider is available here. */
    public void ThirdPardloginVerifyPhoneBySmscode(TUDCLoginParam param, final TudcInnerListener.TudcLoginListener listener) {
        center.post(() -> listener.onTudcLoginError(TUDCCenter.ERR_THIRD_PARTY, TUDCCenter.message(TUDCCenter.ERR_THIRD_PARTY)));
    }

    /** Binding a phone to a third-party account: no third-party provider is available here. */
    public void thirdAccountbindPhoneToTUDC(TudcBindParam param, final TudcInnerListener.OnThirdAccountBindToPhoneListener listener) {
        center.post(() -> listener.onThirdAccountBindToPhoneError(TUDCCenter.ERR_THIRD_PARTY, TUDCCenter.message(TUDCCenter.ERR_THIRD_PARTY)));
    }

    /** The profile (JSON) of the account holding the access token. */
    public void getProfile(String token, final TudcInnerListener.TudcProfileListener listener) {
        final TUDCCenter.User user = center.findByToken(token);
        if (user == null) {
            center.post(() -> listener.onTudcProfileError(TUDCCenter.ERR_NOT_SIGNED_IN, TUDCCenter.message(TUDCCenter.ERR_NOT_SIGNED_IN)));
            return;
        }
        final String json = center.getProfile(user);
        center.post(() -> listener.onTudcProfileSuccess(json));
    }

    /** Stores the fields given (JSON) in the profile of the account holding the access token. */
    public void updateProfile(String token, String profileJson, final TudcInnerListener.TudcProfileListener listener) {
        TUDCCenter.User user = center.findByToken(token);
        if (user == null) {
            center.post(() -> listener.onTudcProfileError(TUDCCenter.ERR_NOT_SIGNED_IN, TUDCCenter.message(TUDCCenter.ERR_NOT_SIGNED_IN)));
            return;
        }
        try {
            center.updateProfile(user, new JSONObject(profileJson));
        } catch (JSONException e) {
            center.post(() -> listener.onTudcProfileError(-1, e.getMessage()));
            return;
        }
        final String json = center.getProfile(user);
        center.post(() -> listener.onTudcProfileSuccess(json));
    }

    /** Keeps a copy of the picture in the app's files and answers with its address. */
    public void upLoadProfilePicture(String name, String path, int width, int height,
                                     final TudcInnerListener.OnFileUpLoadListener listener) {
        TUDCCenter.User user = center.getCurrent();
        if (user == null) {
            center.post(() -> listener.onFileUpLoadError(TUDCCenter.ERR_NOT_SIGNED_IN, TUDCCenter.message(TUDCCenter.ERR_NOT_SIGNED_IN)));
            return;
        }
        File dir = new File(Tudcsdk.getApplicationContext().getFilesDir(), "avatars");
        final File stored = new File(dir, user.id + "-" + System.currentTimeMillis() + "-" + name);
        final long length;
        try (InputStream in = new FileInputStream(path)) {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(stored)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            length = stored.length();
        } catch (IOException e) {
            center.post(() -> listener.onFileUpLoadError(-1, e.getMessage()));
            return;
        }
        center.post(() -> {
            listener.onProgress(name, (int) length);
            listener.onFileUpLoadCompleled("file://" + stored.getAbsolutePath());
        });
    }
}
