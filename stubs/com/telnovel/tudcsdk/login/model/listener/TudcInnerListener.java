/*
 * Stand-in for com.telnovel.tudcsdk.login.model.listener.TudcInnerListener (the sign-in SDK):
 * the answers of the account requests.
 */
package com.telnovel.tudcsdk.login.model.listener;

public interface TudcInnerListener {
    interface TudcLoginListener {
        void onTudcLoginSuccess(String st, String accountId, String accountSign);

        void onTudcLoginError(int code, String msg);
    }

    interface TudcRegisterListener {
        void onTudcRegisterCodeError(int code, String msg);

        void onTudcRegisterSuccess(String ticket, String hashName, String serverCountryCode);
    }

    interface GetTudcSMSCodeListener {
        void onGetTudcSMSCodeError(int code, String msg);

        void onGetTudcSMSCodeSuccess();
    }

    interface TudcCheckPhoneNumberIsRegistedListener {
        void onTudcCheckPhoneNumberIsRegistedCompleled(boolean registered);

        void onTudcCheckPhoneNumberIsRegistedError(int code, String msg);
    }

    interface OnThirdAccountBindToPhoneListener {
        void onThirdAccountBindToPhoneSuccess(String ticket, String key, String serverCountryCode);

        void onThirdAccountBindToPhoneError(int code, String msg);
    }

    interface TudcPasswordResetListener {
        void onPasswordResetCompleled();

        void onPasswordResetError(int code, String msg);
    }

    interface TudcPasswordVerifyListener {
        void onPasswordVerifyError(int code, String msg);

        void onPasswordVerifySuccess();
    }

    interface TudcPasswordModifyListener {
        void onPasswordModifyError(int code, String msg);

        void onPasswordModifySuccess();
    }

    interface OnFileUpLoadListener {
        void onFileUpLoadCompleled(String url);

        void onFileUpLoadError(int code, String msg);

        void onProgress(Object tag, int currentLen);
    }

    /** The signed-in account's profile as JSON (Profile's field names). */
    interface TudcProfileListener {
        void onTudcProfileSuccess(String profileJson);

        void onTudcProfileError(int code, String msg);
    }

    interface HiAccountLoginListener {
        void hiAccountLoginSuccess(String uid, String ticket);

        void hiAccountLoginFail(int code, String msg);

        void hiAccountLoginCancel();
    }

    interface ThirdPartyRelatedPhoneNumberListener {
        void onThirdPartyRelatedPhoneNumberCompleled(boolean isBind, String phone, String cc);

        void onThirdPartyRelatedPhoneNumberError(int code, String msg);
    }

    interface ThirdPartyRelatedTudcListener {
        void onThirdPartyRelatedTudcCompleled(boolean bound);

        void onThirdPartyRelatedTudcdError(int code, String msg);
    }

    interface ThirdPartyAuthTudcListener {
    }

    interface ThirdpartyGetStByTokenTudcListener {
        void onTudcGetStByTokenSuccess(String st);

        void onTudcGetStByTokenError(int code, String msg);
    }

    interface TudcGetUserStListener {
        void onTudcGetUserStSuccess(String st, String nickname, String avatar);

        void onTudcGetUserStError(int code, String msg);
    }
}
