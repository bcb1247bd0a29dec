/*
 * Registers a phone number with an SMS code, or verifies or binds a phone for a third-party
 * sign-in, depending on the reg_type extra. Typing eight or more characters enables the get-code
 * button. A click checks whether the number is registered and, if not, requests a code; a sent
 * code starts a 60-second resend countdown. The register button validates the fields and then
 * takes one of three SDK calls. Each success trades the returned ticket for a token through
 * SDKWrapper, records the login with TUDCInternal, opens SuccessActivity and finishes. The
 * progressDialog field is shared: each click replaces it and the callbacks dismiss whichever
 * dialog it holds when they run.
 */
package com.transsion.tudcui.activity.register;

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
import com.telnovel.tudcsdk.internal.bean.TudcBindParam;
import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;
import com.telnovel.tudcsdk.utils.NetWorkUtil;
import com.andexert.library.RippleView;
import com.transsion.core.log.Logger;
import com.transsion.core.utils.PreferenceHelper;
import com.transsion.core.utils.ToastUtil;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.CountryActivity;
import com.transsion.tudcui.activity.SuccessActivity;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.listeners.RetrieveTokenListener;
import com.transsion.tudcui.password.PasswordFieldHelper;
import com.transsion.tudcui.utils.DeviceUtils;
import com.transsion.tudcui.wrapper.SDKWrapper;

import device.info.util.DeviceInfoHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Country selection comes from the CountryActivity parent: setupCountrySelector is inherited, and
 * onCountryChanged is overridden below as an empty hook.
 */
public class RegisterActivity extends CountryActivity implements View.OnClickListener {

    /**
     * Receives the result of registerByPhone. It keeps the activity only through a weak reference,
     * so a pending SDK callback does not keep a closed activity alive. Every callback returns
     * early once the activity has been collected.
     */
    private static class RegisterCodeListener implements TudcInnerListener.TudcRegisterListener {

        WeakReference<RegisterActivity> activityRef;

        RegisterCodeListener(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void onTudcRegisterCodeError(int errorCode, String errMsg) {
            Logger.logWithTag("RegisterActivity", "onTudcRegisterCodeError " + errorCode + " " + errMsg);
            // The ticket check is logged before the activity check, so it appears in the log even
            // when the activity is already gone.
            Logger.log("isExistTgt " + TUDCSdkInnerManager.getManager().isExistTgt());
            if (activityRef.get() == null) {
                return;
            }

            // With an existing ticket, a failed registration sends the user to Login3rdActivity
            // instead of showing an error. The typed phone, password and country go along so the
            // login form is prefilled. The progress dialog is not dismissed on this path;
            // finishing the activity ends it.
            if (TUDCSdkInnerManager.getManager().isExistTgt()) {
                // 回到登录页面
                Logger.log("Back to login");
                Intent intent = new Intent();
                intent.putExtra("phone_number",
                        activityRef.get().phoneEditText.getText()
                                .toString());
                intent.putExtra("password",
                        activityRef.get().passwordEditText.getText()
                                .toString());
                intent.putExtra("country_code",
                        DeviceUtils.getPhoneCountryCode(activityRef.get()
                                .getApplicationContext()));
                intent.putExtra("country",
                        DeviceUtils.getPhoneCountry(activityRef.get()
                                .getApplicationContext()));
                intent.setClass(activityRef.get(), Login3rdActivity.class);
                activityRef.get().startActivity(intent);
                activityRef.get().finish();
            } else {
                // The dialog is never null here, because the register click creates and shows it
                // before it calls registerByPhone.
                activityRef.get().progressDialog.dismiss();

                // Code 4096 gets the network message. Any other code gets the generic retry
                // message, but only if errMsg is non-empty; an empty message with another code
                // shows no toast.
                if (errorCode == 4096) {
                    ToastUtil.showRes(R.string.network_unavailable);
                } else if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtil.showRes(R.string.failed_please_try_again);
                }
            }
        }

        @Override
        public void onTudcRegisterSuccess(String ticket, String hashName,
                String serverCountryCode) {
            Logger.log("onTudcRegisterSuccess " + hashName);
            if (activityRef.get() == null) {
                return;
            }

            // The hash name is saved under "NAME" in the "TUDC" preferences before the token
            // exchange, so it stays saved even if the exchange fails.
            PreferenceHelper.getInstance("TUDC")
                    .put("NAME", hashName);

            // A second asynchronous step: the registration ticket is exchanged for a user id and
            // token before the login counts as done.
            SDKWrapper.ticketToToken(ticket, new RetrieveTokenListener() {

                @Override
                public void onSuccess(long userId, String token) {
                    Logger.log("ticketToToken success");
                    // The activity is checked again because it can be destroyed while the token
                    // exchange is still running.
                    if (activityRef.get() == null) {
                        return;
                    }

                    TUDCInternal.loginSuccess(userId, token);
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    Intent intent = new Intent(activityRef.get(),
                            SuccessActivity.class);
                    // The "register" extra carries the phone text that was entered, for
                    // SuccessActivity to read.
                    intent.putExtra(
                            "register",
                            activityRef.get().phoneEditText.getText()
                                    .toString());
                    activityRef.get().startActivity(intent);
                    activityRef.get().finish();
                }

                @Override
                public void onFail(int errorCode, String errMsg) {
                    Logger.logWithTag("RegisterActivity", "onFail: result_code = " + errorCode + " errMsg = " + errMsg);
                    if (activityRef.get() == null) {
                        return;
                    }
                    ToastUtil.showRes(R.string.failed_please_try_again);
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    // Besides the toast, the failure goes to the listeners registered with
                    // TUDCInternal, so the caller of the SDK learns about it.
                    TUDCInternal.getListeners().loginFail(errorCode, errMsg);
                }
            });
        }

    }

    /**
     * Receives the result of both getSmscodeForRegister and getSmscodeForBind. It uses the same
     * weak-reference pattern as RegisterCodeListener.
     */
    private static class SmsCodeListener implements
            TudcInnerListener.GetTudcSMSCodeListener {

        WeakReference<RegisterActivity> activityRef;

        SmsCodeListener(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void onGetTudcSMSCodeError(int errorCode, String errMsg) {
            Logger.logWithTag("RegisterActivity", "onGetTudcSMSCodeError: " + "code = " + errorCode + " errorMsg = " + errMsg);
            if (activityRef.get() == null) {
                return;
            }
            if (activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.dismiss();
            }
            if (errorCode == 4096) {
                ToastUtil.showRes(R.string.network_unavailable);
            } else if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showRes(R.string.failed_please_try_again);
            }
        }

        @Override
        public void onGetTudcSMSCodeSuccess() {
            Logger.log("onGetTudcSMSCodeSuccess");
            if (activityRef.get() == null) {
                return;
            }
            // On success the resend countdown starts on the get-code button before the dialog
            // closes.
            activityRef.get().startCountDown();
            if (activityRef.get().progressDialog.isShowing()) {
                activityRef.get().progressDialog.dismiss();
            }
        }

    }

    /**
     * 重发验证码的倒计时总时长 精确到毫秒
     */
    private static final long RESEND_MAX_DURATION = 60 * 1000;

    /**
     * 重发验证码的间隔 精确到毫秒
     */
    private static final long RESEND_DURATION_INTERVAL = 1000;

    /**
     * 注册手机号码文本输入框
     */
    private EditText phoneEditText;

    /**
     * 获取验证码按钮
     */
    private TextView getCodeButton;

    /**
     * 密码输入框
     */
    private EditText passwordEditText;

    /**
     * 短信验证码
     */
    private EditText smsCodeEditText;

    /**
     * 注册监听器
     */
    private RegisterCodeListener registerListener;

    /**
     * 获取短信验证码的回调
     */
    private SmsCodeListener smsCodeListener;

    /**
     * 加载进度框
     */
    private Dialog progressDialog;

    /**
     * 重发短信验证码的timer
     */
    ResendCodeTimer countDownTimer;

    /**
     * 1 为gmail或者fb账号注册跳转过来
     */
    private int mRegType = 0;
    /**
     * Third-party account data from the "third_param" extra; it is null when that extra is absent.
     * Only the register branches read it.
     */
    private ThirdPartParam thirdPartParam;
    /**
     * Set when a code is requested, and cleared by the phone field's watcher on every edit. The
     * reg_type 1 branch therefore runs only for a number that got a code without being changed
     * since.
     */
    private boolean needBind;

    /**
     * Dispatches on view id between the back button, the get-code button and the register button;
     * any other id does nothing.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.register_back) {
            finish();
        } else if (id == R.id.textview_get_code) {
            // Connectivity is checked before the dialog is created, so going offline leaves no
            // dialog on screen.
            if (!(NetWorkUtil.isAvailable(this))) {
                ToastUtil.showRes(R.string.network_unavailable);
                return;
            }

            // A new dialog replaces the field on each click. The callbacks below read the field
            // when they run, so they dismiss the most recent dialog.
            progressDialog = DeviceUtils
                    .createLoadingDialog(RegisterActivity.this,
                            getString(R.string.please_wait));
            progressDialog.show();

            // The callbacks here are anonymous inner classes, so unlike the static listeners they
            // hold the activity strongly until the SDK answers.
            TUDCSdkInnerManager.getManager().checkPhoneNumberIsRegisted(
                    phoneEditText.getText().toString().trim(),
                    DeviceUtils.getPhoneCountryCode(getApplicationContext()),
                    new TudcInnerListener.TudcCheckPhoneNumberIsRegistedListener() {
                        @Override
                        public void onTudcCheckPhoneNumberIsRegistedCompleled(boolean result) {
                            Logger.log("onTudcCheckPhoneNumberIsRegistedCompleled " + result);
                            // A false result means the number is not yet registered. Only then is
                            // an SMS code requested: the bind variant for reg_type 2, the register
                            // variant otherwise. needBind marks a code asked for a third-party
                            // flow (reg_type 1 or 2).
                            if (!result) {
                                if (mRegType != 2) {
                                    needBind = mRegType == 1;
                                    TUDCSdkInnerManager.getManager().getSmscodeForRegister(phoneEditText.getText().toString(),
                                            DeviceUtils.getPhoneCountryCode(getApplicationContext()), smsCodeListener);
                                } else {
                                    //绑定
                                    needBind = true;
                                    TUDCSdkInnerManager.getManager().getSmscodeForBind(phoneEditText.getText().toString(),
                                            DeviceUtils.getPhoneCountryCode(getApplicationContext()), smsCodeListener);
                                }
                            } else {
                                // A true result means the number is already registered. No code is
                                // requested; showPhoneExists shows a toast and, for a plain
                                // registration (reg_type 0), closes the screen.
                                showPhoneExists("");
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onTudcCheckPhoneNumberIsRegistedError(int code, String msg) {
                            Logger.log("onTudcCheckPhoneNumberIsRegistedError " + code + " " + msg);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (code == 4096) {
                                ToastUtil.showRes(R.string.network_unavailable);
                            } else if (!TextUtils.isEmpty(msg)) {
                                if (code == 111002) {
                                    //手机号存在
                                    showPhoneExists(msg);
                                } else {
                                    ToastUtil.showRes(R.string.failed_please_try_again);
                                }
                            }
                        }
                    });
        } else if (id == R.id.register_button) {
            // Only the first failing check is reported. For example, "abcdef" passes the empty
            // checks and fails the digit rule, so it shows password_too_weak. "ab12" passes both
            // character rules but is shorter than 6, so it gets an error on the field instead of a
            // toast.
            if (TextUtils.isEmpty(phoneEditText.getText().toString().trim())) {
                ToastUtil.show(getString(R.string.tudc_phone_cannot_empty));
            } else if (TextUtils.isEmpty(passwordEditText.getText().toString().trim())) {
                ToastUtil.show(getString(R.string.tudc_password_cannot_empty));
            } else if (TextUtils.isEmpty(smsCodeEditText.getText().toString().trim())) {
                ToastUtil.show(getString(R.string.tudc_sms_code_cannot_empty));
            } else if (!(passwordEditText.getText().toString().matches(".*?[a-z]+.*?") &&
                    passwordEditText.getText().toString().matches(".*?[\\d]+.*?"))) {
                ToastUtil.show(getString(R.string.password_too_weak));
            } else if (passwordEditText.getText().toString().length() < 6) {
                passwordEditText.setError(getString(R.string.pwdlength_info_error));
            } else {
                // Connectivity is checked only after the fields pass, so an offline user first
                // sees any field errors.
                if (!(NetWorkUtil.isAvailable(this))) {
                    ToastUtil.showRes(R.string.network_unavailable);
                    return;
                }
                // This dialog replaces any earlier one in the field and is the one each register
                // callback dismisses.
                progressDialog = DeviceUtils
                        .createLoadingDialog(RegisterActivity.this,
                                getString(R.string.register_progress));
                progressDialog.show();
                // All three must hold for the third-party branch: reg_type 1 from the intent, a
                // code requested for the number now in the field, and a third_param extra.
                // Otherwise the flow falls through to the next branches.
                if (mRegType == 1 && needBind && thirdPartParam != null) {
                    //fb或者gmail账号登录
                    TUDCLoginParam params = new TUDCLoginParam(5, phoneEditText.getText().toString(), thirdPartParam.gmail,
                            smsCodeEditText.getText().toString(), thirdPartParam.token, thirdPartParam.token_secret,
                            thirdPartParam.open_id, thirdPartParam.api_key, thirdPartParam.api_secret,
                            DeviceUtils.getPhoneCountryCode(getApplicationContext()));
                    // These fields are set again after construction, and the provider type is
                    // copied into third_loginType, which the constructor does not take.
                    params.third_loginType = thirdPartParam.type;
                    params.email = thirdPartParam.gmail;
                    params.api_key = thirdPartParam.api_key;
                    params.api_secret = thirdPartParam.api_secret;
                    params.open_id = thirdPartParam.open_id;
                    params.token = thirdPartParam.token;
                    params.token_secret = thirdPartParam.token_secret;
                    TUDCSdkInnerManager.getManager().ThirdPardloginVerifyPhoneBySmscode(params, new TudcInnerListener.TudcLoginListener() {

                        @Override
                        public void onTudcLoginSuccess(String ticket, String key, String serverCountryCode) {
                            // As after a registration, the ticket is traded for a token and the
                            // login recorded before the success screen opens.
                            SDKWrapper.ticketToToken(ticket, new RetrieveTokenListener() {
                                @Override
                                public void onSuccess(long userId, String token) {
                                    TUDCInternal.loginSuccess(userId, token);
                                    ToastUtil.show("第三方帐号(google,twitter,facebook)登录成功");
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Intent intent = new Intent(RegisterActivity.this,
                                            SuccessActivity.class);
                                    intent.putExtra(
                                            "register",
                                            RegisterActivity.this.phoneEditText.getText()
                                                    .toString());
                                    RegisterActivity.this.startActivity(intent);
                                    RegisterActivity.this.finish();
                                }

                                @Override
                                public void onFail(int errorCode, String errMsg) {
                                    ToastUtil.showRes(R.string.failed_please_try_again);
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    TUDCInternal.getListeners().loginFail(errorCode, errMsg);
                                }
                            });
                        }

                        @Override
                        public void onTudcLoginError(int code, String errMsg) {
                            // Unlike the registration path, this shows the server's own error text
                            // rather than the generic retry message.
                            if (code == 4096) {
                                ToastUtil.showRes(R.string.network_unavailable);
                            } else if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.show(errMsg);
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                } else if (mRegType == 2) {
                    //绑定
                    // Without provider params (a plain sign-in that asked for a phone) the type
                    // stays 1001.
                    int type = 1001;
                    // A null thirdPartParam is switched on as 0. For example, provider type 3
                    // gives 1004, and 0 or any unlisted value keeps 1001.
                    switch (thirdPartParam != null ? thirdPartParam.type : 0) {
                        case 1:
                            type = 1003;
                            break;
                        case 3:
                            type = 1004;
                            break;
                        case 2:
                            type = 1002;
                            break;
                    }
                    // The bind request carries phone, SMS code, country code and the mapped type;
                    // the password field is not sent.
                    TudcBindParam params = new TudcBindParam(phoneEditText.getText().toString(), smsCodeEditText.getText().toString(),
                            DeviceUtils.getPhoneCountryCode(getApplicationContext()), type);
                    TUDCSdkInnerManager.getManager().thirdAccountbindPhoneToTUDC(params, new TudcInnerListener.OnThirdAccountBindToPhoneListener() {

                        @Override
                        public void onThirdAccountBindToPhoneSuccess(String ticket, String key, String serverCountryCode) {
                            SDKWrapper.ticketToToken(ticket, new RetrieveTokenListener() {
                                @Override
                                public void onSuccess(long userId, String token) {
                                    TUDCInternal.loginSuccess(userId, token);
                                    ToastUtil.show("绑定成功");
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Intent intent = new Intent(RegisterActivity.this,
                                            SuccessActivity.class);
                                    intent.putExtra(
                                            "register",
                                            RegisterActivity.this.phoneEditText.getText()
                                                    .toString());
                                    RegisterActivity.this.startActivity(intent);
                                    RegisterActivity.this.finish();
                                }

                                @Override
                                public void onFail(int errorCode, String errMsg) {
                                    ToastUtil.showRes(R.string.failed_please_try_again);
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    TUDCInternal.getListeners().loginFail(errorCode, errMsg);
                                }
                            });
                        }

                        @Override
                        public void onThirdAccountBindToPhoneError(int code, String errMsg) {
                            // The dialog is dismissed before any toast, and an empty message with
                            // a code other than 4096 shows nothing.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (code == 4096) {
                                ToastUtil.showRes(R.string.network_unavailable);
                            } else if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.show(errMsg);
                            }
                        }
                    });
                } else {
                    // Reached for reg_type 0, and for reg_type 1 when needBind is false or no
                    // third-party params came in. The device info from DeviceInfoHelper goes with
                    // the request, and registerListener handles the result.
                    TUDCSdkInnerManager.getManager().registerByPhone(
                            phoneEditText.getText().toString(),
                            DeviceUtils.getPhoneCountryCode(getApplicationContext()),
                            passwordEditText.getText().toString(),
                            smsCodeEditText.getText().toString(),
                            DeviceInfoHelper.getDeviceInfo(),
                            registerListener);
                }
            }
        }
    }

    /**
     * The order matters. Both listeners exist before any button can be clicked, and getCodeButton
     * is looked up before setGetCodeEnabled uses it. The intent extras are read during creation,
     * so mRegType and thirdPartParam are set before any click is handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_acitvity_register);

        registerListener = new RegisterCodeListener(this);
        smsCodeListener = new SmsCodeListener(this);

        ((TextView) findViewById(R.id.textview_register_prompt)).setText(getString(R.string.register_prompt));

        phoneEditText = findViewById(R.id.register_phone_EditText);
        // Clearing the field before the watcher is attached does not fire afterTextChanged.
        phoneEditText.setText("");
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing needed here
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing needed here
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit clears needBind, so a code requested for an earlier number cannot
                // unlock the third-party branch.
                if (s == null) return;
                needBind = false;
                // The threshold counts every character, spaces included. For example, "1234567"
                // keeps the button disabled and "12345678" enables it.
                setGetCodeEnabled(s.toString().length() >= 8);
            }
        });
        getCodeButton = findViewById(R.id.textview_get_code);
        getCodeButton.setOnClickListener(this);
        smsCodeEditText = findViewById(R.id.tv_code);
        passwordEditText = findViewById(R.id.et_password);
        findViewById(R.id.register_button).setOnClickListener(this);

        // The button starts disabled until the watcher sees at least eight characters.
        setGetCodeEnabled(false);

        readIntentExtras();

        detectCountry();
        setupCountrySelector();
        (new PasswordFieldHelper(findViewById(R.id.framelayout_password))).setup();
    }

    /**
     * Tears down the work that can outlive the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // onFinish is called by hand after cancel, because cancel alone does not reset the
            // button text and clickability.
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
        // A dialog still showing is dismissed while the activity's window is still there to remove
        // it from.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In a right-to-left language the SMS code field is aligned to the right, and this is
        // applied again on each resume.
        if (DeviceUtils.isRtlLanguage(this) && smsCodeEditText != null) {
            smsCodeEditText.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.RIGHT);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    //

    /**
     * 取出参数
     */
    private void readIntentExtras() {
        // With no intent or no extras, mRegType stays 0 and thirdPartParam stays null, which leads
        // the register click to registerByPhone.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String gmailAddress = bundle.getString("gmail_address");
                // reg_type defaults to 0 when the key is missing.
                mRegType = bundle.getInt("reg_type", 0);
                thirdPartParam = (ThirdPartParam) bundle.getSerializable("third_param");
            }
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountDown() {
        // One timer is created lazily and reused. A second successful code request cancels the
        // running countdown, resets the button through onFinish and restarts the full 60 seconds.
        if (countDownTimer == null) {
            countDownTimer = new ResendCodeTimer(this, getCodeButton,
                    RESEND_MAX_DURATION, RESEND_DURATION_INTERVAL);

        } else {
            countDownTimer.cancel();
            countDownTimer.onFinish();
        }
        countDownTimer.start();
    }

    /**
     * @param enabled 设置获取短信验证码按钮的可用性
     */
    private void setGetCodeEnabled(boolean enabled) {
        // The button's enabled state and the background of its rippleview_get_code container are
        // switched together.
        getCodeButton.setEnabled(enabled);
        RelativeLayout layout = findViewById(R.id.rippleview_get_code);
        if (enabled) {
            layout.setBackgroundResource(R.drawable.button_shape_sms_code);
        } else {
            layout.setBackgroundResource(R.drawable.button_shape_sms_code_normal);
        }
    }

    private void detectCountry() {
    }

    @Override
    protected void onCountryChanged(String country, String countryCode) {
    }

    /**
     * The msg argument does not change the toast, which is always phone_already_exist. Only a
     * plain registration (reg_type 0) closes the screen; the other flows stay open so another
     * number can be entered.
     */
    private void showPhoneExists(String msg) {

        if (mRegType == 0) {
            ToastUtil.showRes(R.string.phone_already_exist);
            RegisterActivity.this.finish();
        } else {

            ToastUtil.showRes(R.string.phone_already_exist);
        }
    }

    /**
     * Inner class, not static, so onTick can call the activity's getString; it holds the activity
     * while it counts down.
     */
    public class ResendCodeTimer extends CountDownTimer {

        private TextView textView;
        private Context context;

        /**
         * @param context         activity的上下文
         * @param textView        倒计时的TextView
         * @param millisInFuture  倒计时的最大时间。单位:毫秒
         * @param countDownInterval 倒计时的时间间隔
         */
        public ResendCodeTimer(Context context, TextView textView, long millisInFuture,
                               long countDownInterval) {
            // In this file millisInFuture is always 60 000 and the interval 1 000, which gives
            // about one tick per second.
            super(millisInFuture, countDownInterval);
            this.textView = textView;
            this.context = context;
        }

        @Override
        public void onFinish() {
            /** 倒计时结束，显示重发 */
            textView.setText(context.getResources().getString(R.string.resend_code));
            // Only clickability is restored here. The enabled state set by setGetCodeEnabled is
            // left as it is.
            textView.setClickable(true);
            textView.setTextColor(context.getResources().getColor(R.color.color_FFFFFF));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Clicks are blocked again on every tick, so a resend is impossible until onFinish
            // runs.
            textView.setClickable(false);
            String formatString = getString(R.string.resend_code);
            // The remaining time is floored to whole seconds. For example, 45 300 ms left shows as
            // "%s(45)" with the resend text, and the number is formatted in the default locale.
            String countDownString = String.format(Locale.getDefault(), "%s(%d)", formatString,
                    (millisUntilFinished / 1000));
            textView.setText(countDownString);
            textView.setTextColor(context.getResources().getColor(R.color.color_FFFFFF));
        }

    }

}
