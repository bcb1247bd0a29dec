/*
 * Runs a sign-in screen that accepts an email, phone number or username with a password, plus
 * Google, Facebook, Twitter and HiAccount sign-in. onClick picks the path. Password sign-in goes
 * through TUDCSdkInnerManager, and the Google, Facebook and Twitter buttons go through
 * TUDCSdk3rdInnerManager. The phone and provider listeners pass their results to
 * UsernameLoginListener, which trades the returned ticket st for a token through
 * SDKWrapper.ticketToToken and TokenListener before reporting login and finishing. The static
 * loginMode and thirdPartParam fields link the steps: clicks set the mode, provider auth callbacks
 * fill the params, and the error switch reads both to decide whether to open registration.
 */
package com.transsion.tudcui.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.internal.bean.ThirdPartParam;
import com.telnovel.tudcsdk.login.TUDCSdk3rdInnerManager;
import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.listener.Tudc3rdInnerListener;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.utils.NetWorkUtil;
import com.google.android.gms.common.ConnectionResult;
import com.transsion.core.log.Logger;
import com.transsion.core.utils.PreferenceHelper;
import com.transsion.core.utils.ToastUtil;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.CountryActivity;
import com.transsion.tudcui.activity.profile.RetrivePasswordActivity;
import com.transsion.tudcui.activity.register.RegisterActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.listeners.RetrieveTokenListener;
import com.transsion.tudcui.password.PasswordFieldHelper;
import com.transsion.tudcui.utils.DeviceUtils;
import com.transsion.tudcui.wrapper.SDKWrapper;

import java.lang.ref.WeakReference;

import hiaccount.sdk.login.HiAccountLoginManager;
import okhttp3.OkHttpClient;

/**
 * Extends CountryActivity, which provides setupCountrySelector and calls back onCountryChanged
 * when the user picks another country.
 */
public class Login3rdActivity extends CountryActivity implements View.OnClickListener{

    /**
     * Shared sink for results: the phone, Google, Facebook and Twitter listeners all forward their
     * success and error calls to this one.
     */
    private UsernameLoginListener usernameLoginListener;
    private PhoneLoginListener phoneLoginListener;
    private FacebookListener facebookListener;
    private GoogleListener googleListener;
    private TwitterListener twitterListener;
    private HiAccountListener hiAccountListener;
    /**
     * Read only in UsernameLoginListener for error 110002. Because it is static, a value set by
     * one instance stays in place for later instances until another click resets it.
     */
    private static int loginMode = 4; // 4:普通登录;5:三方登录
    /**
     * Static and null until a provider auth callback fills it. startRegister passes it on, null
     * or not.
     */
    private static ThirdPartParam thirdPartParam = null;
    private EditText usernameEdit;
    private EditText passwordEdit;
    /**
     * Comes from the launching intent's "phone_number" extra. When it is non-empty it fills the
     * username field.
     */
    private String phoneNumber;
    private Dialog progressDialog;
    private OkHttpClient httpClient;


    /**
     * Must run before setupViews, which reads phoneNumber. It also creates every listener before
     * any button can be clicked.
     */
    private void initState(){
        Intent intent=getIntent();
        if(intent !=null){
            Bundle bundle=intent.getExtras();
            if(bundle!=null){
                phoneNumber=bundle.getString("phone_number");
            }
        }
        usernameLoginListener = new UsernameLoginListener(this);
        phoneLoginListener = new PhoneLoginListener(this);
        googleListener = new GoogleListener(this);
        facebookListener = new FacebookListener(this);
        twitterListener = new TwitterListener(this);
        hiAccountListener = new HiAccountListener(this);
    }
    private void setupViews(){
        passwordEdit = findViewById(R.id.et_password);
        passwordEdit.setOnFocusChangeListener(null);
        usernameEdit = findViewById(R.id.login_username);
        // Holds the account text saved by the last password sign-in attempt in onClick.
        String nameSaved=PreferenceHelper.forName("TUDC").getString("NAME");
        if (!TextUtils.isEmpty(nameSaved)){
            usernameEdit.setText(nameSaved);
            passwordEdit.requestFocus();
        }

        // Runs after the saved-name branch, so a phone number from the intent replaces the saved
        // name in the field.
        if(!TextUtils.isEmpty(phoneNumber)){
            usernameEdit.setText(phoneNumber);
            passwordEdit.setFocusable(true);
            passwordEdit.requestFocus();
        }

        TextView titleText= findViewById(R.id.textview_title);
        ImageView imageViewLogo = findViewById(R.id.iv_subtitle);
        // Infinix, Tecno and itel devices show their logo with a 12sp title. Any other device
        // hides the logo and gets a 25sp title pushed down by a top margin of 70 pixels.
        if (DeviceUtils.isInfinix()){
            imageViewLogo.setImageResource(R.drawable.ic_infinix);
            imageViewLogo.setVisibility(View.VISIBLE);
            titleText.setTextSize(12);
            titleText.setTextColor(getResources().getColor(R.color.title_color));
        }else if(DeviceUtils.isTecno()){
            imageViewLogo.setImageResource(R.drawable.ic_tecno);
            imageViewLogo.setVisibility(View.VISIBLE);
            titleText.setTextSize(12);
            titleText.setTextColor(getResources().getColor(R.color.title_color));
        }else if(DeviceUtils.isItel()){
            imageViewLogo.setImageResource(R.drawable.itel_logo);
            imageViewLogo.setVisibility(View.VISIBLE);
            titleText.setTextSize(12);
            titleText.setTextColor(getResources().getColor(R.color.title_color));
        }else {
            imageViewLogo.setVisibility(View.GONE);
            // This cast requires the title's parent to be a ConstraintLayout. Any other parent
            // throws ClassCastException here.
            ConstraintLayout.LayoutParams layoutParams= (ConstraintLayout.LayoutParams) titleText.getLayoutParams();
            layoutParams.setMargins(0,70,0,0);
            titleText.setLayoutParams(layoutParams);
            titleText.setTextSize(25);
        }


        // When HiAccount is available, the button shows the icon of the installed "com.rlk.mi" app
        // if one can be read. Otherwise it uses the HiOS or XOS drawable. When HiAccount is
        // unavailable, the button is hidden.
        ImageView hiAccountLogin = findViewById(R.id.custom_hiaccount_btn);
        if (DeviceUtils.isHiAccountAvailable()){
            if (DeviceUtils.isAppInstalled("com.rlk.mi")){
                Drawable drawable = DeviceUtils.getAppIcon(this,"com.rlk.mi");
                if (drawable!=null){
                    hiAccountLogin.setImageDrawable(drawable);
                }
            }else if (DeviceUtils.isHiOs()){
                hiAccountLogin.setImageResource(R.drawable.tudc_hios);
            }else {
                hiAccountLogin.setImageResource(R.drawable.tudc_xos);
            }
            hiAccountLogin.setVisibility(View.VISIBLE);
        }else {
            hiAccountLogin.setVisibility(View.GONE);
        }


        // Each provider button is shown only when its configured key or id is non-empty. An
        // unconfigured provider can therefore never be clicked.
        boolean twitterEmpty = TextUtils.isEmpty(Tudcsdk.getTwitterKey());
        boolean googleEmpty = TextUtils.isEmpty(Tudcsdk.getGoogleServerClientId());
        boolean facebookEmpty = TextUtils.isEmpty(Tudcsdk.getFaceBookAppId());

        findViewById(R.id.custom_twitter_btn).setVisibility(twitterEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.custom_google_btn).setVisibility(googleEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.custom_facebook_btn).setVisibility(facebookEmpty ? View.GONE : View.VISIBLE);

        findViewById(R.id.login_to_forgetPw).setOnClickListener(this);
        findViewById(R.id.login_to_register).setOnClickListener(this);

        // The whole third-party group is hidden only when all four options are unavailable.
        if (!DeviceUtils.isHiAccountAvailable() && facebookEmpty && googleEmpty && twitterEmpty){
            findViewById(R.id.group).setVisibility(View.GONE);
        }
    }

    private void onViewsReady() {}

    /**
     * Reports account type 1 for Google. Note that the ThirdPartParam it builds uses type 2, so
     * the two numbering schemes differ.
     */
    private static class GoogleListener implements Tudc3rdInnerListener.GoogleLoginListener{

        WeakReference<Login3rdActivity> activityRef;

        GoogleListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void googleLoginTudcSuccess(String st, String accountId, String accountSign) {
            Account.getInstance().setAccountType(1);
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginSuccess(st,accountId,accountSign);
            }
        }

        @Override
        public void googleLoginTudcError(int errCode, String errMsg) {
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginError(errCode,errMsg);
            }
        }

        /**
         * Shows progress only while the activity is alive, but fills the static params either way.
         * This means a later 110002 or 110008 error can carry the Gmail address and tokens into
         * registration.
         */
        @Override
        public void googleAuthSuccess(String gmail, String playToken, String playSign) {
            if (activityRef.get() !=null){
                activityRef.get().showProgress();
            }
            thirdPartParam = new ThirdPartParam();
            thirdPartParam.type = 2;
            thirdPartParam.gmail = gmail;
            thirdPartParam.open_id = playSign;
            thirdPartParam.token = playToken;
        }

        /**
         * Only shows a toast. No progress dialog has been shown yet on this path, so there is none
         * to hide.
         */
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            ToastUtil.show("Login via Google onConnectionFailed");
        }

        @Override
        public void googleAuthFail() {
            ToastUtil.show("Login via Google googleAuthFail");
        }
    }

    /**
     * Sets account type 2 but builds ThirdPartParam type 1. facebookLoginFail goes through the
     * same error switch as a failed TUDC login, so its codes can also open registration.
     */
    private static class FacebookListener implements Tudc3rdInnerListener.FaceBookLoginListener{
        WeakReference<Login3rdActivity> activityRef;

        FacebookListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void facebookLoginTudcSuccess(String st, String accountId, String accountSign) {
            Account.getInstance().setAccountType(2);
            Logger.info("facebook tudc登录成功,st:" + st);
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginSuccess(st,accountId,accountSign);
            }
        }

        @Override
        public void facebookLoginTudcError(int errCode, String errMsg) {
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginError(errCode,errMsg);
            }
        }

        @Override
        public void facebookAuthSuccess(String id, String token) {
            if (activityRef.get() !=null){
                activityRef.get().showProgress();
            }
            thirdPartParam = new ThirdPartParam();
            thirdPartParam.type = 1;
            thirdPartParam.open_id = id;
            thirdPartParam.token = token;
        }

        @Override
        public void facebookLoginFail(int errCode, String errMsg) {
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginError(errCode,errMsg);
            }
        }

        /**
         * A cancel only shows a toast. loginMode stays at 5 until another button sets it.
         */
        @Override
        public void facebookLoginCancel() {
            ToastUtil.show(R.string.toast_login_via_facebook_cancel);
        }
    }

    /**
     * Twitter uses type 3 in both places. Its params also carry the access token secret, which the
     * Google and Facebook params leave unset.
     */
    private static class TwitterListener implements Tudc3rdInnerListener.TwitterLoginListner{
        WeakReference<Login3rdActivity> activityRef;

        TwitterListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void TwitterLoginSuccess(String st, String accountId, String accountSign) {
            Account.getInstance().setAccountType(3);
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginSuccess(st,accountId,accountSign);
            }
        }

        @Override
        public void TwitterLoginFail(int errCode, String errMessage) {
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginError(errCode,errMessage);
            }
        }

        @Override
        public void twitterAuthSuccess(String accessTokenSecret, String accessToken, String id) {
            if (activityRef.get() !=null){
                activityRef.get().showProgress();
            }

            thirdPartParam = new ThirdPartParam();
            thirdPartParam.type = 3;
            thirdPartParam.token_secret = accessTokenSecret;
            thirdPartParam.open_id = id;
            thirdPartParam.token = accessToken;
        }
    }

    /**
     * Skips the ticket-to-token exchange. The ticket and uid are saved and reported directly, and
     * the activity finishes.
     */
    private static class HiAccountListener implements TudcInnerListener.HiAccountLoginListener{
        WeakReference<Login3rdActivity> activityRef;

        HiAccountListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void hiAccountLoginSuccess(String uid, String ticket) {
            // Long.parseLong runs while the arguments are built, so a non-numeric uid throws
            // NumberFormatException before save stores anything.
            Account.getInstance().save(ticket,Long.parseLong(uid));
            Account.getInstance().setAccountType(4);
            TUDCInternal.loginSuccess(Long.parseLong(uid),ticket);
            if (activityRef.get() != null){
                activityRef.get().finish();
            }
        }

        @Override
        public void hiAccountLoginFail(int code, String errMessage) {}

        @Override
        public void hiAccountLoginCancel() {}
    }


    /**
     * Sets account type 0 before forwarding, so the success log in UsernameLoginListener shows 0
     * for phone sign-ins.
     */
    private static class PhoneLoginListener implements TudcInnerListener.TudcLoginListener{

        WeakReference<Login3rdActivity> activityRef;

        PhoneLoginListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTudcLoginError(int errCode, String errMsg) {
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginError(errCode,errMsg);
            }
        }

        @Override
        public void onTudcLoginSuccess(String st, String accountId, String accountSign) {
            Account.getInstance().setAccountType(0);
            if (activityRef.get() !=null){
                activityRef.get().usernameLoginListener.onTudcLoginSuccess(st,accountId, accountSign);
            }
        }
    }

    private static class UsernameLoginListener implements TudcInnerListener.TudcLoginListener {

        WeakReference<Login3rdActivity> activityRef;

        UsernameLoginListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Does not set the account type itself. Direct email and username sign-ins keep whatever
         * type an earlier listener left behind.
         */
        @Override
        public void onTudcLoginSuccess(String st, String accountId, String accountSign) {
            Logger.debug("Login type is " + Account.getInstance().getAccountType());
            if (activityRef.get() != null){
                // Passes -1 and a null ssoId, which onStSuccess ignores. Only st is used in the
                // token exchange.
                activityRef.get().onStSuccess(-1,st,accountId, accountSign,null);
            }
        }

        @Override
        public void onTudcLoginError(int errorCode, String errMsg) {
            Logger.error("onTudcLoginError, errorCode:" + errorCode + ", errMsg:" + errMsg);
            // When the activity is gone, it returns before hiding progress, notifying listeners or
            // showing any toast.
            if (activityRef.get() == null) {
                return;
            }

            activityRef.get().hideProgress();
            // Failure is reported to the external listeners before the switch, so this happens for
            // every error code while the activity is alive, including ones that then open
            // registration.
            TUDCInternal.getListeners().loginFail(errorCode,errMsg);


            // Example: Facebook auth succeeds and stores its params, then TUDC replies 110002
            // while loginMode is 5. This opens RegisterActivity with reg_type 1 and the Facebook
            // params. The same code after a password sign-in (mode 4) only shows errMsg. Code
            // 110008 always registers with reg_type 2. Code 110003 shows a toast and then opens
            // password retrieval.
            switch (errorCode) {
                case 110008:
                    activityRef.get().startRegister(2);
                    break;
                case 110002:
                    if (loginMode == 5) {
                        activityRef.get().startRegister(1);
                    } else {
                        ToastUtil.show(errMsg);
                    }
                    break;
                case 110001:
                    ToastUtil.show(errMsg);
                    break;
                case 110003:
                    ToastUtil.show(errMsg);
                    Intent intent = new Intent();
                    intent.setClass(activityRef.get(), RetrivePasswordActivity.class);
                    activityRef.get().startActivity(intent);
                    break;
                default:
                    ToastUtil.show(R.string.login_fail);
                    break;
            }
        }
    }

    /**
     * onStSuccess creates a new instance for each exchange, holding the activity weakly like the
     * other listeners.
     */
    private static class TokenListener implements RetrieveTokenListener {

        WeakReference<Login3rdActivity> activityRef;
        TokenListener(Login3rdActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(long accountId, String token) {
            Logger.debug("ticketToToken success");
            // Reported even after the activity is gone. Only hiding progress and finishing depend
            // on the activity still being alive.
            TUDCInternal.loginSuccess(accountId,token);
            if (activityRef.get() != null){
                activityRef.get().hideProgress();
                activityRef.get().finish();
            }
        }

        @Override
        public void onFail(int errorCode, String errMsg) {
            Logger.error("ticketToToken fail, code:" + errorCode + ", errMsg:" + errMsg);
            ToastUtil.show(R.string.login_fail);
            TUDCInternal.getListeners().loginFail(errorCode,errMsg);

            if (activityRef.get() != null){
                activityRef.get().hideProgress();
            }
        }
    }

    /**
     * 触发登录,判断用户输入的是邮箱、会员名还是手机号
     */
    private void doLogin() {
        // Example: "12345678" has 8 characters and, if DeviceUtils.isNumeric accepts it, goes to
        // phone sign-in. A 7- or 21-character numeric value goes to username sign-in instead, as
        // does anything that is neither email nor numeric.
        String account = usernameEdit.getText().toString();
        // Shown before dispatch. Only the error path in UsernameLoginListener or TokenListener
        // hides it again.
        showProgress();

        if (DeviceUtils.isEmail(account)) {
            loginByEmail();
        } else if (DeviceUtils.isNumeric(account)) {

            if (account.length() >= 8 && account.length() <= 20) {
                loginByPhone();
            } else {
                loginByUsername();
            }
        } else {
            loginByUsername();
        }
    }

    /**
     * Always returns -1. The real outcome arrives later through phoneLoginListener. The country
     * code comes from DeviceUtils.getCountryCode, not from the country views.
     */
    private int loginByPhone() {
        Logger.debug("loginByPhone");
        String phoneNumber = usernameEdit.getText().toString();
        String internationalCode = DeviceUtils.getCountryCode(getApplicationContext());
        String password = passwordEdit.getText().toString();
        TUDCSdkInnerManager.getManager().loginByPhoneAndPassword(phoneNumber, internationalCode, password, phoneLoginListener);
        return -1;
    }

    /**
     * Also returns -1, with the result delivered to usernameLoginListener. Email sign-in below
     * works the same way.
     */
    private int loginByUsername() {
        Logger.debug("loginByUid");
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        TUDCSdkInnerManager.getManager().loginByUsernameAndPassword(username, password, usernameLoginListener);
        return -1;
    }

    private int loginByEmail() {
        Logger.debug("loginByEmail");
        String email = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        TUDCSdkInnerManager.getManager().loginByEmailAndPassword(email, password, usernameLoginListener);
        return -1;
    }

    /**
     * Does nothing while the activity is finishing or destroyed. The dialog is created once and
     * reused, and show is skipped if it is already visible.
     */
    private void showProgress() {
        if (!isFinishing() && !isDestroyed()) {
            if (progressDialog == null) {
                progressDialog = DeviceUtils.createProgressDialog(this, getString(R.string.login_progress));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Does nothing when the dialog was never created or is not showing, so it can be called on any
     * path.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Only st is used. The type, accountId, accountSign and ssoId arguments are ignored.
     */
    public void onStSuccess(int type, final String st, final String accountId, String accountSign, String ssoId){
        Logger.info("get st success, to get token ");
        SDKWrapper.ticketToToken(st, new TokenListener(this));
    }

    private void startRegister(int loginType) {
        Intent intent = new Intent();
        intent.putExtra("reg_type", loginType);
        // Passes the last provider params, which may come from an earlier attempt, because the
        // field is static. They are null when no provider auth ran, as on a plain sign-in.
        intent.putExtra("third_param",thirdPartParam);
        // Only Google params set gmail, so this extra is null for Facebook, Twitter and plain
        // sign-ins.
        intent.putExtra("gmail_address",thirdPartParam != null ? thirdPartParam.gmail : null);
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Only the Google, Facebook and Twitter clicks call this. A HiAccount click leaves the mode
     * unchanged.
     */
    public void markThirdPartLogin() {
        loginMode = 5;
    }
    public void markNormalLogin() {
        loginMode = 4;
    }


    /**
     * The layout must be set before any findViewById call. initState must precede setupViews, and
     * the country selector is set up last, once the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tudc_activity_login3rd);

        PasswordFieldHelper passwordFieldHelper = new PasswordFieldHelper(findViewById(R.id.framelayout_password));
        passwordFieldHelper.setup();

        initState();
        setupViews();
        onViewsReady();

        setupCountrySelector();

    }

    /**
     * Detaches the provider listeners from the SDK managers and releases the HiAccount manager. It
     * then drops the listener fields and dismisses any visible progress dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
            httpClient.dispatcher().executorService().shutdown();
            httpClient = null;
        }

        TUDCSdk3rdInnerManager.getManager().cancelLoginByGoogleListener();
        TUDCSdk3rdInnerManager.getManager().cancelLoginByFacebookListener();
        TUDCSdk3rdInnerManager.getManager().cancelLoginByTwitterListener();
        HiAccountLoginManager.getInstance().release();

        if (googleListener != null){
            googleListener = null;
        }
        if (facebookListener != null){
            facebookListener = null;
        }
        if (twitterListener != null){
            twitterListener = null;
        }
        if (hiAccountListener != null){
            hiAccountListener = null;
        }
        hideProgress();
        System.gc();
    }

    /**
     * Acts only when the new intent has a non-empty "phone_number". It then refills the username,
     * password, country code and country views from its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getStringExtra("phone_number") != null && intent.getStringExtra("phone_number").length() > 0){
            usernameEdit.setText(intent.getStringExtra("phone_number"));
            passwordEdit.setText(intent.getStringExtra("password"));
            ((TextView)findViewById(R.id.login_countryCode)).setText(intent.getStringExtra("country_code"));
            ((TextView)findViewById(R.id.login_country)).setText(intent.getStringExtra("country"));
        }
    }

    /**
     * Closes the screen whenever Account reports a signed-in session, including on return from
     * another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Account.getInstance().isLogin()){
            this.finish();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            if ("".equals(usernameEdit.getText().toString())
                    || "".equals(passwordEdit.getText().toString())) {
                ToastUtil.show(getString(R.string.username_or_password_is_empty));
            } else if (passwordEdit.getText().toString().length() < 6) {
                passwordEdit.setError(getString(R.string.pwdlength_info_error));
            } else {
                if (!NetWorkUtil.isAvailable(this)) {
                    ToastUtil.show(R.string.network_unavailable);
                } else {
                    markNormalLogin();
                    doLogin();
                    PreferenceHelper.forName("TUDC").putString("NAME",usernameEdit.getText().toString());
                }
            }
        } else if (id == R.id.login_to_register) {
            Intent intent = new Intent();
            intent.setClass(this, RegisterActivity.class);
            startActivity(intent);
        } else if (id == R.id.login_to_forgetPw) {
            Intent intent = new Intent();
            intent.setClass(this, RetrivePasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.custom_google_btn) {
            if (!NetWorkUtil.isAvailable(Tudcsdk.getApplicationContext())) {
                ToastUtil.show(R.string.network_unavailable);
            } else {
                markThirdPartLogin();
                TUDCSdk3rdInnerManager.getManager().loginByGoogle(this, googleListener);
            }
        } else if (id == R.id.custom_facebook_btn) {
            markThirdPartLogin();
            TUDCSdk3rdInnerManager.getManager().loginByFaceBook(this, facebookListener);
        } else if (id == R.id.custom_twitter_btn) {
            markThirdPartLogin();
            TUDCSdk3rdInnerManager.getManager().loginByTwitter(this, twitterListener);
        } else if (id == R.id.custom_hiaccount_btn) {
            // Does not call markThirdPartLogin, so the previous loginMode stays in effect.
            HiAccountLoginManager.getInstance().login(this,hiAccountListener);
        }
    }

    /**
     * Any country change clears the username field, including a prefilled phone number.
     */
    @Override
    protected void onCountryChanged(String currentCode, String currentCountry) {
        usernameEdit.setText("");
    }

    /**
     * Every result is forwarded to both the third-party manager and the HiAccount manager,
     * whatever its requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("third login result, requestCode:" + requestCode + ", resultCode:" + resultCode);

        TUDCSdk3rdInnerManager.getManager().onActivityResult(requestCode, resultCode,data);
        HiAccountLoginManager.getInstance().onActivityResult(requestCode,resultCode,data);

    }
}
