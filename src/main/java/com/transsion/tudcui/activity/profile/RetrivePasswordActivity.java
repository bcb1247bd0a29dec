/*
 * Resets a forgotten password using a phone number, an SMS code and a new password. Typing eight
 * or more characters enables the get-code button. Tapping it first asks the manager whether the
 * number is registered; PhoneCheckListener then calls requestSmsCode, and on success
 * SmsCodeListener starts a 60-second ResendTimer. The submit button validates the fields locally
 * before calling resetPassWordByPhone, and PasswordResetListener opens SuccessActivity and closes
 * this screen on success. The three listeners hold the activity weakly and share its
 * progressDialog, which each request shows and the callbacks dismiss when a chain ends.
 */
package com.transsion.tudcui.activity.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnovel.tudcsdk.internal.bean.ThirdPartParam;
import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.utils.NetWorkUtil;
import com.andexert.library.RippleView;
import com.transsion.core.log.Logger;
import com.transsion.core.utils.ToastUtil;
import com.transsion.tudcui.R;
import com.transsion.tudcui.activity.CountryActivity;
import com.transsion.tudcui.activity.SuccessActivity;
import com.transsion.tudcui.password.PasswordFieldHelper;
import com.transsion.tudcui.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class RetrivePasswordActivity extends CountryActivity implements View.OnClickListener {
    private SmsCodeListener smsCodeListener;
    private PasswordResetListener resetListener;
    private PhoneCheckListener checkPhoneListener;
    private boolean smsSent;
    private EditText phoneEdit;
    private TextView getCodeText;
    private EditText codeEdit, passwordEdit;
    private Dialog progressDialog;
    /**
     * Created by startCountDown on the first successful code request and reused afterwards;
     * onDestroy stops it.
     */
    ResendTimer countDownTimer;

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        bundle.getString("gmail_address");
        bundle.getInt("reg_type", 0);
        ThirdPartParam param = (ThirdPartParam) bundle.getSerializable("third_param");
    }

    private void startCountDown() {
        // The first request builds a timer of 60 000 ms ticking every 1 000 ms. A later request
        // cancels the running countdown and calls onFinish by hand to reset the label, then
        // restarts from 60 s.
        if (countDownTimer == null) {
            countDownTimer = new ResendTimer(this, getCodeText, 60000,
                    1000);
        } else {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.textview_get_code) {
            // The network is checked before a dialog is created, so an offline tap leaves
            // progressDialog as it was.
            if (!NetWorkUtil.isAvailable(this)) {
                ToastUtil.show(R.string.network_unavailable);
                return;
            }
            progressDialog = DeviceUtils.createLoadingDialog(this,
                    getString(R.string.please_wait));
            progressDialog.show();
            // Only the registration check starts here; its listener decides whether the SMS code
            // is requested.
            TUDCSdkInnerManager.getManager().checkPhoneNumberIsRegisted(phoneEdit.getText().toString().trim(), DeviceUtils.getPhoneCountryCode(getApplicationContext()), checkPhoneListener);
        } else if (id == R.id.register_button) {
            // The checks run in order and stop at the first failure. Phone, code and password must
            // be non-blank, the password needs a lowercase letter and a digit, and then six or
            // more characters. For example, "abc12" passes the letter and digit checks but fails
            // on length, so it gets a field error instead of a toast.
            if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
                ToastUtil.show(getString(R.string.tudc_phone_cannot_empty));
            } else if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
                ToastUtil.show(getString(R.string.tudc_sms_code_cannot_empty));
            } else if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                ToastUtil.show(getString(R.string.tudc_password_cannot_empty));
            } else if (!passwordEdit.getText().toString().matches(".*?[a-z]+.*?")
                    || !passwordEdit.getText().toString().matches(".*?[\\d]+.*?")) {
                ToastUtil.show(getString(R.string.password_too_weak));
            } else if (passwordEdit.getText().toString().length() < 6) {
                passwordEdit.setError(getString(R.string.pwdlength_info_error));
            } else {
                if (!NetWorkUtil.isAvailable(this)) {
                    ToastUtil.show(R.string.network_unavailable);
                    return;
                }
                progressDialog = DeviceUtils.createLoadingDialog(this, getString(R.string.retrieve_progress));
                progressDialog.show();
                // The phone number is trimmed, but the password and the code are sent as typed.
                TUDCSdkInnerManager.getManager().resetPassWordByPhone(phoneEdit.getText().toString().trim(), DeviceUtils.getPhoneCountryCode(getApplicationContext()), passwordEdit.getText().toString(), codeEdit.getText().toString(), resetListener);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_acitvity_retrievepassword);
        smsCodeListener = new SmsCodeListener(this);
        resetListener = new PasswordResetListener(this);
        checkPhoneListener = new PhoneCheckListener(this);
        phoneEdit = findViewById(R.id.register_phone_EditText);
        phoneEdit.setText("");
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears smsSent and re-evaluates the button: 7 characters disable it and
                // the 8th enables it. The length counts every character, including spaces.
                if (s != null) {
                    smsSent = false;
                    boolean enabled = s.toString().length() >= 8;
                    setGetCodeEnabled(enabled);
                }
            }
        });
        getCodeText = findViewById(R.id.textview_get_code);
        getCodeText.setOnClickListener(this);
        codeEdit = findViewById(R.id.tv_code);
        passwordEdit = findViewById(R.id.et_password);
        passwordEdit.setHint(R.string.new_password);
        findViewById(R.id.register_button).setOnClickListener(this);

        RippleView backBtn = findViewById(R.id.findPwByMessage_back);
        backBtn.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                DeviceUtils.hideKeyboard(RetrivePasswordActivity.this);
                finish();
            }
        });

        // setText("") above ran before the watcher was added, so it did not update the button; the
        // button is disabled here to match the empty field.
        setGetCodeEnabled(false);
        readIntentExtras();
        detectCountry();
        loadCountryData();
        new PasswordFieldHelper(findViewById(R.id.framelayout_password)).setup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel() does not call onFinish, so onFinish is called by hand to restore the label and
        // clickability.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In right-to-left languages the code field is aligned right; this is applied again on
        // every resume.
        if (DeviceUtils.isRtlLanguage(this)) {
            if (codeEdit != null) {
                codeEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Handles the result of requestSmsCode. The weak reference lets the activity be collected
     * before the callback arrives; if it is gone, every callback does nothing.
     */
    private static class SmsCodeListener implements TudcInnerListener.GetTudcSMSCodeListener {

        WeakReference<RetrivePasswordActivity> activityRef;

        SmsCodeListener(RetrivePasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onGetTudcSMSCodeError(int code, String errorMsg) {
            Logger.log("RetrivePasswordActivity", "onGetTudcSMSCodeError: code = " + code + " errorMsg = " + errorMsg);
            if (activityRef.get() == null) {
                return;
            }
            if (activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.dismiss();
            }
            // Code 4096 gets the network message. Other codes show the retry message only when
            // errorMsg is non-empty, so an empty message gives no toast.
            if (code == 4096) {
                ToastUtil.show(R.string.network_unavailable);
            } else {
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.show(R.string.failed_please_try_again);
                }
            }
        }

        @Override
        public void onGetTudcSMSCodeSuccess() {
            Logger.log("onGetTudcSMSCodeSuccess");
            if (activityRef.get() == null) {
                return;
            }
            // The countdown starts, and the dialog is dismissed, only after a code has been sent.
            activityRef.get().startCountDown();
            if (activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.dismiss();
            }
        }
    }

    /**
     * Uses the same trimmed phone number and country code as the registration check.
     */
    private void requestSmsCode() {
        TUDCSdkInnerManager.getManager().getSmscodeforForgotPassword(phoneEdit.getText().toString().trim(), DeviceUtils.getPhoneCountryCode(getApplicationContext()), smsCodeListener);
    }

    /**
     * The enabled state and the background of the surrounding layout change together. This is
     * separate from ResendTimer, which toggles clickability instead of the enabled state.
     */
    private void setGetCodeEnabled(boolean enabled) {
        getCodeText.setEnabled(enabled);
        RelativeLayout getCodeLayout = findViewById(R.id.rippleview_get_code);
        if (enabled) {
            getCodeLayout.setBackgroundResource(R.drawable.button_shape_sms_code);
        } else {
            getCodeLayout.setBackgroundResource(R.drawable.button_shape_sms_code_normal);
        }
    }

    @Override
    protected void onCountryChanged(String phoneCode, String countryCode) {
    }

    private void detectCountry() {
    }

    /**
     * On success, shows a toast, opens SuccessActivity and finishes. On error, dismisses the
     * dialog and shows the phone-not-exist message for code 111002 and the retry message for any
     * other code.
     */
    private static class PasswordResetListener implements TudcInnerListener.TudcPasswordResetListener {

        WeakReference<RetrivePasswordActivity> activityRef;

        PasswordResetListener(RetrivePasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPasswordResetCompleled() {
            Logger.log("onPasswordResetCompleled");
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().progressDialog.dismiss();
            ToastUtil.show(activityRef.get().getResources().getString(R.string.retrieve_success));
            Intent intent = new Intent(activityRef.get(), SuccessActivity.class);
            activityRef.get().startActivity(intent);
            activityRef.get().finish();
        }

        @Override
        public void onPasswordResetError(int code, String errorMsg) {
            Logger.log("onPasswordResetError " + code + " s = " + errorMsg);
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().progressDialog.dismiss();
            if (code == 111002) {
                ToastUtil.show(activityRef.get().getString(R.string.phone_no_exist));
            } else {
                ToastUtil.show(R.string.failed_please_try_again);
            }
        }
    }

    /**
     * Decides whether the flow goes on to the SMS request. An unregistered number ends it with a
     * message; a registered one keeps the dialog up and hands over to requestSmsCode, whose
     * listener dismisses it.
     */
    private static class PhoneCheckListener implements TudcInnerListener.TudcCheckPhoneNumberIsRegistedListener {

        WeakReference<RetrivePasswordActivity> activityRef;

        PhoneCheckListener(RetrivePasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTudcCheckPhoneNumberIsRegistedCompleled(boolean isExists) {
            Logger.log("onTudcCheckPhoneNumberIsRegistedCompleled");
            if (activityRef.get() == null) {
                return;
            }
            if (!isExists) {
                ToastUtil.show(activityRef.get().getString(R.string.phone_no_exist));
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
            } else {//phone is registered; request the sms code
                activityRef.get().requestSmsCode();
            }
        }

        @Override
        public void onTudcCheckPhoneNumberIsRegistedError(int code, String errorMsg) {
            Logger.log("RetrivePasswordActivity", "onTudcCheckPhoneNumberIsRegistedError: code = " + code + " errorMsg = " + errorMsg);
            if (activityRef.get() == null) {
                return;
            }
            if (activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.dismiss();
            }
            // An error with code 111002 and a non-empty message still requests the SMS code. The
            // dialog has already been dismissed above, so it is not shown while that request runs.
            if (code == 4096) {
                ToastUtil.show(R.string.network_unavailable);
            } else {
                if (!TextUtils.isEmpty(errorMsg)) {
                    if (code == 111002) {
                        activityRef.get().requestSmsCode();
                    } else {
                        ToastUtil.show(R.string.failed_please_try_again);
                    }
                }
            }
        }
    }

    /**
     * Non-static so that onTick can read strings through the outer activity. Each tick shows the
     * label with the whole seconds left (59 500 ms left shows "(59)") and keeps the view
     * unclickable; onFinish restores the plain label and clickability.
     */
    public class ResendTimer extends CountDownTimer {
        private TextView codeView;
        private Context context;

        public ResendTimer(Context context, TextView codeView, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.codeView = codeView;
            this.context = context;
        }

        @Override
        public void onFinish() {
            codeView.setText(context.getResources().getString(R.string.resend_code));
            codeView.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            codeView.setClickable(false);
            codeView.setText(String.format(Locale.getDefault(), "%s(%d)", RetrivePasswordActivity.this.getString(R.string.resend_code), millisUntilFinished / 1000));
        }
    }
}
