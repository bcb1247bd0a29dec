/*
 * Runs the payment screen where the user picks a provider for the current country, enters an email
 * and/or phone, and starts the payment. onCreate reads the amount and order id from the launching
 * intent and checks the country, amount and provider list held by the PayManager singleton. It
 * then renders the country, the provider rows and whichever input fields the first payment method
 * of the matching profile asks for. Text, the provider id and the invalid-field label are mirrored
 * into static PayContext fields for reporting. Config sync and payment outcomes come back through
 * two weakly held callbacks, and a timeout posted on the phone field asks the user to leave.
 */
package com.transsion.zepay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.mirabex.payment.Country;
import app.mirabex.payment.InputInfo;
import app.mirabex.payment.PaymentMethod;
import app.mirabex.payment.PaymentProfile;
import app.mirabex.payment.SpInfo;

import com.transsion.core.utils.PreferenceHelper;
import com.transsion.core.utils.ToastUtil;
import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.mirabex.utils.DensityAdapter;
import com.transsion.mirabex.utils.LogUtils;
import com.transsion.mirabex.utils.PayContext;
import com.transsion.mirabex.utils.PayManager;
import com.transsion.mirabex.utils.PayUtils;
import com.transsion.zepay.utils.StatusBarUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so one click time is shared by every instance in the process; read and updated only
     * by isDoubleClick.
     */
    private static long lastClickTime;

    /**
     * True while the cancel-payment dialog is open; saved in the instance state so onResume can
     * show it again after a night-mode switch.
     */
    boolean exitDialogShown = false;

    // 超时退出支付对话框是否正在显示
    private boolean timeOverDialogShown = false;

    /**
     * Last country rendered by showCountry; refreshCountry compares it by reference, and startPay
     * reads its country code for tracking.
     */
    private Country selectedCountry;
    private Dialog loadingDialog;
    private TextView textViewAmount;
    private TextView textViewCurrency;
    private EditText emailInput;
    private EditText phoneInput;
    private RecyclingImageView countryFlag;
    private ListView listViewSp;
    private SpinnerAdapter adapter;
    /**
     * Registered with PayManager in onCreate; finish and onDestroy both remove it, so removal must
     * tolerate a listener already gone.
     */
    private ZePay.IPayListener payResultListener;
    /**
     * exitDialog holds the open cancel dialog so that the timeout dialog, a re-show and onDestroy
     * can dismiss it.
     */
    private CommonDialog.DialogBuilder exitDialog, commonDialog2;
    /**
     * Payment amount from the "amount" intent extra; a value of 0 or less ends the activity in
     * onCreate.
     */
    private double amount = 0d;
    /**
     * Caller order id from the "cp_order_id" extra; it can be null when the extra is absent, and
     * is passed as is to startPay and tracking.
     */
    private String cpOrderId = "";
    /**
     * Passed as the order id to notifyPayFail when the user cancels or times out.
     */
    private long payOrderId = -1L;
    /**
     * Open time, kept across recreation through the "openTime" key.
     */
    private long openTime = -1L;
    /**
     * True until the first finger lift on either input; gates the one-time input page view and the
     * input-page exit reports, and is set back to true when the provider changes.
     */
    private boolean inputNotTouched = true;
    private PayMenuPopup popup;//选择国家弹出菜单
    private TextView phoneLabel;
    private TextView emailLabel;
    private View countryMoreArrow;
    private View phoneClear;
    private View emailClear;
    private TextView countryNumberView;
    private View countryNumberLine;

    private TextView spTitle;
    private View phoneBkg;
    private View emailBkg;

    /**
     * Mirrors the email text into PayContext.email on every change and shows the clear button only
     * when the field has text, so setText("") from the clear button also hides that button.
     */
    private TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {
            // Reads the field itself rather than the callback arguments; both hold the same text
            // here.
            String text = emailInput.getText().toString();
            if (TextUtils.isEmpty(text)) {
                emailClear.setVisibility(View.GONE);
            } else {
                emailClear.setVisibility(View.VISIBLE);
            }
            PayContext.email = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Same as emailWatcher, for the phone field and PayContext.phone.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {


        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {
            String phoneNumber = phoneInput.getText().toString();
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneClear.setVisibility(View.GONE);
            } else {
                phoneClear.setVisibility(View.VISIBLE);
            }
            PayContext.phone = phoneNumber;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context so that inflation of this activity's views goes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresh start: the current mode is taken as the baseline; on recreation the saved baseline
        // is restored a few lines below instead.
        if (savedInstanceState == null) {
            lastNightMode = isNightMode(this);
        }

        LogUtils.logger.d("onConfigurationChanged:currentNightMode:onCreate:" + lastNightMode);


        // Density adaptation runs before initViews calls setContentView; finish() later calls
        // adaptBoth once the screen closes.
        DensityAdapter.init(getApplication());
        DensityAdapter.adaptWidth(this, 420.0F);
        openTime = System.currentTimeMillis();
        if (null != savedInstanceState) {
            openTime = savedInstanceState.getLong("openTime");
            exitDialogShown = savedInstanceState.getBoolean("exitDialogShow");
            lastNightMode = savedInstanceState.getBoolean("lastModeIsBlack");
            timeOverDialogShown = savedInstanceState.getBoolean("timeOverDialogShow");
        }
        // This report is wrapped in try so a throw cannot stop the screen from opening; the
        // zp_paymethod report on the next line is not wrapped.
        try {
            PayContext.newBuilder().withPageName("zp_payinit").addInt("exit", 0).reportSuccess(false, "zp_payinit_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(true, "zp_paymethod_pv");
        // The layout must be set before any findViewById below; the early exits that follow return
        // before the view fields are assigned, which is why onDestroy null-checks them.
        initViews();
        // Without a current country the rest of onCreate would dereference null, so this fails
        // with code 1 and returns before the fields are looked up.
        if (PayManager.getInstance().getCurrentCountry() == null) {
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
            PayManager.getInstance().notifyPayFail(1, -1, "start pay: Because you chose the currency, please choose the right country code", "-1");
            finish();
            return;
        }
        // Missing extras give 0 for amount and null for the order id.
        amount = getIntent().getDoubleExtra("amount", 0);
        cpOrderId = getIntent().getStringExtra("cp_order_id");
        if (amount <= 0) {
            LogUtils.logger.d("toast11");
            LogUtils.logger.d(getResources().getString(R.string.pay_amount_not_zero));
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
            PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.pay_amount_not_zero), "-1");
            finish();
            return;
        }
        // Filters the current country's providers first, so the empty check on the next line sees
        // the filtered list.
        PayManager.getInstance().filterChannels();
        if (PayManager.getInstance().getCurrentCountry().getSelectedSps().size() == 0) {
            LogUtils.logger.d("toast12");
            LogUtils.logger.d(getResources().getString(R.string.mirabex_no_sp_support));
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
            PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.mirabex_no_sp_support), "-1");
            finish();
            return;
        }

        // The terms link opens the terms page in whatever app handles ACTION_VIEW.
        TextView textView = findViewById(R.id.textView_term);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);
        textView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse("http://cdn.vendor.example/public/terms/index.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        // The terms link shows only for a fixed set of host package names and only when the locale
        // country is "IN"; either check alone hides it.
        if (!getPackageName().equals("com.transsion.zepaydemo_test") && !getPackageName().equals("com.transsion.zepaydemo") && !getPackageName().equals("com.transsion.XOSLauncher") && !getPackageName().equals("com.transsion.hilauncher")) {
            textView.setVisibility(View.INVISIBLE);//只在约定的应用包名下显示
        }
        if (!"IN".equals(PayActivity.this.getCountryCode(this))) {
            textView.setVisibility(View.INVISIBLE);//国家不是印度的改成隐藏
        }
        listViewSp = findViewById(R.id.list_sp);
        countryFlag = findViewById(R.id.imageView_country);
        phoneClear = findViewById(R.id.iv_account_clear);
        emailClear = findViewById(R.id.iv_email_clear);
        countryMoreArrow = findViewById(R.id.imageView_country_more);
        textViewAmount = findViewById(R.id.textView_amount);
        textViewCurrency = findViewById(R.id.textView_currency);
        countryNumberView = findViewById(R.id.tv_country_number);
        countryNumberLine = findViewById(R.id.tv_country_number_line);
        spTitle = findViewById(R.id.textView3);
        phoneBkg = findViewById(R.id.v_phonenumber_bkg);
        emailBkg = findViewById(R.id.v_email_bkg);
        phoneLabel = findViewById(R.id.textView_account2);
        emailLabel = findViewById(R.id.textView_account);
        emailInput = findViewById(R.id.editText_account);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phoneInput = findViewById(R.id.editText_account2);
        textViewAmount.setText(PayUtils.formatAmount(amount));
        // A preselected country hides the arrow, and onClick also ignores country taps in that
        // case, so the country cannot be changed.
        if (!TextUtils.isEmpty(PayManager.getInstance().getSelectedCountry())) {
            countryMoreArrow.setVisibility(View.GONE);
        }
        // Config sync results update this screen through SyncCallback; finish and onDestroy clear
        // it again.
        PayManager.getInstance().setSyncCallback(new SyncCallback(this));
        // No profiles yet means config is still loading: the loading dialog disables the pay
        // button until a SyncCallback method dismisses it.
        if (PayManager.getInstance().getConfig().getProfiles().size() == 0) {
            showLoading(getString(R.string.pay_doing_init));
        }
        // This listener is registered here and removed in finish() or onDestroy().
        payResultListener = new PayResultListener(this);
        PayManager.getInstance().addListener(payResultListener);
        bindListeners();
        // Must come after the field lookups, because the timeout is posted on phoneInput.
        scheduleTimeout();
    }


    /**
     * Masks uiMode down to its night bits; UI_MODE_NIGHT_UNDEFINED and any other value count as
     * day.
     */
    private boolean isNightMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNight;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                isNight = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                isNight = true;
                break;
            default:
                isNight = false;
                break;
        }
        return isNight;
    }

    private void initViews() {
        // Starts with a light status bar on white; in night mode the status bar is switched to
        // dark mode below.
        PayUtils.setLightStatusBar(getWindow(), true);
        PayUtils.setStatusBarColor(this, R.color.pay_white);
        setContentView(R.layout.activity_pay);

        if (isNightMode(this)) {
            StatusBarUtils.setDarkMode(this, true);
            StatusBarUtils.setImmersive(this);//设置沉浸模式
        }
    }

    /**
     * On API 24 and above the first entry of the locale list is used, before that the single
     * deprecated locale field; the result may be an empty string when the locale has no country.
     */
    public String getCountryCode(Context context) {
        Locale locale = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getCountry();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the ones read in onCreate; "lastModeIsBlack" carries
        // lastNightMode.
        outState.putLong("openTime", openTime);
        outState.putBoolean("exitDialogShow", exitDialogShown);
        outState.putBoolean("lastModeIsBlack", lastNightMode);
        outState.putBoolean("timeOverDialogShow", timeOverDialogShown);

    }


    /**
     * Called once from onCreate after all views are looked up; onDestroy detaches the watchers and
     * focus listeners.
     */
    private void bindListeners() {
        emailInput.addTextChangedListener(emailWatcher);
        phoneInput.addTextChangedListener(phoneWatcher);
        // Only a focus gain switches the two backgrounds; a focus loss does nothing, since the
        // field that gains focus resets the other one.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }

            }

        });
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }

        });
        // Only ACTION_UP of the first touch on either field sends the input page view; returning
        // false lets the EditText still handle the touch for focus and cursor.
        phoneInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (inputNotTouched) {
                        inputNotTouched = false;
                        PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 0).reportSuccess(true, "zp_paymentinput_pv");
                    }
                }
                return false;
            }
        });
        emailInput.setOnTouchListener(new View.OnTouchListener() {

            @Override

            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (inputNotTouched) {
                        inputNotTouched = false;
                        PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 0).reportSuccess(true, "zp_paymentinput_pv");
                    }

                }

                return false;

            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // phoneInput is null when onCreate exited early; getHandler() can also be null once the
        // view is detached, so the removal is wrapped in try.
        if (null != phoneInput) {
            phoneInput.setOnFocusChangeListener(null);
            phoneInput.removeTextChangedListener(phoneWatcher);
            try {
                phoneInput.getHandler().removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != emailInput) {
            emailInput.setOnFocusChangeListener(null);
            emailInput.removeTextChangedListener(emailWatcher);
        }
        // Same unregistering as in finish; it is repeated because the activity can be destroyed
        // without passing through this class's finish().
        PayManager.getInstance().setSyncCallback(null);
        PayManager.getInstance().removeListener(payResultListener);
        PayUtils.release(this);

        // Both builders are dismissed here so no dialog outlives the activity's window.
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (null != commonDialog2) {
            commonDialog2.dismiss();
            commonDialog2 = null;
        }

    }


    @Override
    public void finish() {
        // Density is restored only on the first finish call; later calls skip it.
        if (!this.isDestroyed() && !this.isFinishing()) {
            DensityAdapter.adaptBoth(this);
        }
        // The timeout was posted on phoneInput but is removed through emailInput's handler;
        // getHandler() is null when the view is not attached, hence the null check.
        if (emailInput != null && emailInput.getHandler() != null) {
            try {
                emailInput.getHandler().removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != popup) {
            popup.dismiss();
            popup = null;
        }
        dismissLoading();
        PayManager.getInstance().setSyncCallback(null);
        // The listener is removed after release, and super.finish() runs last so the cleanup
        // completes before the activity is marked finishing.
        PayManager.getInstance().release();
        PayManager.getInstance().removeListener(payResultListener);
        super.finish();
    }


    /**
     * The timeout is cancelled before the double-click check, so even a suppressed second tap
     * leaves no timeout pending. When the user never changed provider, the provider click event
     * was never sent, so it is sent here with the current provider. The phone sent to PayManager
     * is the area code without "+" joined to the typed number: "+254" and "700123" give
     * "254700123"; the raw number is passed separately as the last argument.
     */
    private void startPay() {
        if (null != emailInput && emailInput.getHandler() != null) {
            try {
                emailInput.getHandler().removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isDoubleClick()) {
            return;
        }
        if (!spChanged) {
            try {
                PayContext.newBuilder().withEventName("zp_paymethod_sp_cl").withPageName("zp_paymethod").withSpId(PayManager.getInstance().getCurrentCountry().nextSp().getId()).withOrder(cpOrderId).trackEventWithPage(10438004);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Disables the pay button; a PayResultListener callback dismisses the loading again and
        // finishes the activity.
        showLoading(getString(R.string.pay_wait));
        PayManager.getInstance().startPay(null, emailInput.getText().toString(), countryNumberView.getText().toString().replace("+", "") + phoneInput.getText().toString(), cpOrderId, amount, phoneInput.getText().toString());
        try {
            PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 0).reportSuccess(false, "zp_paymentinput_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The per-field validation failure counts built up in validateInput go out with the
            // pay-button event.
            LogUtils.logger.d("wm_email:" + emailErrorCount + ",,,wn_phone:" + phoneErrorCount);
            PayContext.newBuilder()
                    .withEventName("zp_paymethod_paybtn_cl")
                    .withPayParams()
                    .withSpId(PayContext.spId)
                    .withEmail()
                    .withPhone()
                    .withCardBin("-1")
                    .withCountry(selectedCountry.getCountryCode())
                    .withCurrentCurrency()
                    .withAmountValue(amount)
                    .withOrder(cpOrderId)
                    .withWalletEmail(emailErrorCount)
                    .withWalletPhone(phoneErrorCount)
                    .withWalletBin(-1)
                    .withPageName("zp_paymentinput")
                    .trackEventWithPage(10438004);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        // Close works at any time, even before the config has loaded.
        if (v.getId() == R.id.imageView_close) {
            showExitDialog();
            return;
        }
        // Without loaded profiles, every other tap only retries the config sync; the result comes
        // back through SyncCallback.
        if (null != PayManager.getInstance().getConfig() && PayManager.getInstance().getConfig().getProfiles().size() != 0) {

            if ((R.id.view_country_more_click == v.getId() || (R.id.imageView_country == v.getId())) || ((R.id.textView_country == v.getId()) || (R.id.imageView_country_more == v.getId()))) {
                if (!TextUtils.isEmpty(PayManager.getInstance().getSelectedCountry())) {
                    return;
                }
                // The popup is built once and reused; SyncCallback.onLoaded refreshes its items
                // when the config is reloaded.
                if (null == popup) {
                    popup = new PayMenuPopup(this,
                            PayManager.getInstance().getConfig().getCountries());
                }
                popup.show(countryFlag);
                return;
            }

            if (v.getId() == R.id.button_pay) {
                // The && short-circuits, so when the email fails, the phone is neither checked nor
                // counted in phoneErrorCount.
                if (validateInput(emailInput, true) && validateInput(phoneInput, false)) {
                    startPay();
                }
            } else if (v.getId() == R.id.iv_email_clear) {
                // Clearing the text fires the watcher, which also empties PayContext.email and
                // hides the clear button.
                emailInput.setText("");
            } else if (v.getId() == R.id.iv_account_clear) {
                phoneInput.setText("");
            }
        } else {
            PayManager.getInstance().syncConfig();
        }
    }

    /**
     * payOvertime is read in seconds from the first selected provider and turned into
     * milliseconds: 300 gives 300000 ms. The list is non-empty here because onCreate returned
     * earlier when it was empty.
     */
    private void scheduleTimeout() {
        Country country = PayManager.getInstance().getCurrentCountry();
        SpInfo spInfo = country.getSelectedSps().get(0);
        long timeout = spInfo.payOvertime * 1000L;

        phoneInput.postDelayed(timeoutRunnable, timeout);
    }

    /**
     * Does nothing once the activity is finishing or destroyed; any failure while showing the
     * dialog is only printed.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (PayActivity.this.isFinishing()) {
                return;
            }

            if (PayActivity.this.isDestroyed()) {
                return;
            }
            try {
                showTimeoutDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Failure counts for each field; they grow in validateInput, go back to 0 when the provider
     * changes, and are sent with the pay event.
     */
    int emailErrorCount = 0;
    int phoneErrorCount = 0;
    int errorCount = 0;
    /**
     * Holds the activity weakly so the PayManager singleton keeping this callback does not keep a
     * closed screen alive; every method returns at once when the activity is gone or finishing.
     */
    private static class SyncCallback implements PayManager.ConfigCallback {

        WeakReference<PayActivity> ref;

        SyncCallback(PayActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onError() {
            PayActivity activity = ref.get();

            if (null == activity || activity.isFinishing()) {
                return;
            }

            // On a failed sync the country row is hidden and pay is disabled after dismissLoading
            // re-enabled it; the network dialog then only lets the user leave.
            activity.dismissLoading();
            TextView textViewCountry = activity.findViewById(R.id.textView_country);
            activity.countryFlag.setVisibility(View.GONE);
            textViewCountry.setVisibility(View.GONE);
            Button payButton = activity.findViewById(R.id.button_pay);
            payButton.setEnabled(false);
            activity.showNetworkError();
        }

        @Override
        public void onChanged() {
            LogUtils.logger.d("Sync success.");
            PayActivity activity = ref.get();
            if (null == activity || activity.isFinishing()) {
                return;
            }

            activity.dismissLoading();
            // A successful sync re-renders only if PayManager now returns a different Country
            // object.
            activity.refreshCountry();
        }

        @Override
        public void onLoaded(boolean refresh) {
            LogUtils.logger.d("Sync onRefresh");
            PayActivity activity = ref.get();
            if (null == activity || activity.isFinishing()) {
                return;
            }

            activity.dismissLoading();
            // refresh false only clears the loading; true re-renders the country and updates the
            // open popup's list.
            if (refresh) {
                activity.refreshCountry();
                if (null != activity.popup) {
                    activity.popup.updateItems(PayManager.getInstance().getConfig().getCountries());
                }
            }
        }

    }

    /**
     * Also held weakly; both callbacks that carry a result code end by finishing the activity,
     * whatever the code.
     */
    private static class PayResultListener implements ZePay.IPayListener {

        WeakReference<PayActivity> ref;

        PayResultListener(PayActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onPayFail(int resultCode, String spId, String extras) {
            PayActivity activity = ref.get();
            // Code 103 opens ResultActivity from a JSON extras object; a missing key throws before
            // the startActivity call, so no result screen opens. A non-zero status also passes the
            // message as "result".
            if (103 == resultCode) {
                try {

                    JSONObject json = new JSONObject(extras);
                    int status = json.getInt("status");
                    double amount = json.getDouble("amount");
                    String cpOrderId = json.getString("cpOrderId");
                    String orderId = json.getString("orderId");
                    String message = json.getString("message");
                    Intent intent = new Intent(activity, ResultActivity.class);
                    if (status != 0) {
                        intent.putExtra("result", message);
                    }

                    intent.putExtra("amount_id", amount);
                    intent.putExtra("cp_order_id", cpOrderId);
                    intent.putExtra("order_id", orderId);
                    activity.startActivity(intent);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != activity) {
                activity.dismissLoading();
            }

            finishSafely();
        }

        @Override
        public void onPayProcess(int resultCode, String spId, String orderId,
                                 double amount) {
        }

        @Override
        public void onStart(int resultCode, String spId, String extras) {
            PayActivity activity = ref.get();
            // Code 101 opens LoadingActivity with "orderid" from the extras JSON.
            if (101 == resultCode && null != activity) {
                try {
                    JSONObject json = new JSONObject(extras);
                    Intent intent = new Intent(activity, LoadingActivity.class);
                    intent.putExtra("orderid", json.getString("orderid"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Code 102 opens WebViewActivity; "pay_web_data" and "pay_web_url" are copied only
            // when present, while "orderid" must exist or the JSON read throws and nothing opens.
            if (102 == resultCode) {
                try {
                    JSONObject json = new JSONObject(extras);
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    if (json.has("pay_web_data")) {
                        intent.putExtra("pay_web_data", json.getString("pay_web_data"));

                    }
                    if (json.has("pay_web_url")) {
                        intent.putExtra("pay_web_url", json.getString("pay_web_url"));
                    }
                    intent.putExtra("orderid", json.getString("orderid"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            finishSafely();
        }

        @Override
        public void onPayResult(int resultCode, String spId,
                                String orderId, double amount, String extras) {


        }

        /**
         * The isFinishing check lets several callbacks call this without finishing twice.
         */
        private void finishSafely() {
            PayActivity activity = ref.get();
            if (null != activity && !activity.isFinishing()) {
                activity.dismissLoading();
                activity.finish();
            }
        }

    }

    private void resetErrorCounts() {
        emailErrorCount = 0;
        phoneErrorCount = 0;
        errorCount = 0;
    }

    /**
     * Counts a failure against the field being checked; the result itself comes from
     * checkInputField.
     */
    private boolean validateInput(EditText editText, boolean isEmail) {
        boolean result = checkInputField(editText, isEmail);
        if (isEmail) {
            if (!result) {
                emailErrorCount++;
            }
        } else {
            if (!result) {
                phoneErrorCount++;
            }
        }
        return result;
    }

    /**
     * A hidden field passes, since fillSavedAccount hides it when the profile does not ask for it.
     * Otherwise the first payment method of the profile for the country and current provider is
     * searched for an entry named "Email" or "Phone" matching the field. The pattern has to match
     * the whole text: with "\\d{6}", "123456" passes and "12345" fails. An entry with an empty
     * pattern counts as a failure. Any failure shows a toast and returns false.
     */
    private boolean checkInputField(EditText editText, boolean isEmail) {
        if (editText.getVisibility() == View.GONE) {
            return true;
        }
        String inputContent = editText.getText().toString();
        if (null == inputContent) {
            return false;
        }
        Country country = PayManager.getInstance().getCurrentCountry();
        if (country == null) {
            return false;
        }
        if (country.nextSp() == null) {
            return false;
        }
        long spId = country.nextSp().getId();
        PaymentProfile profile = PayManager.getInstance().getConfig().findProfile(country.getCountryCode(), spId);
        // A profile with no payment methods, or no entry with the field's name, gives false with
        // no toast.
        if (profile.getPaymentMethods().size() > 0) {
            for (InputInfo info : profile.getPaymentMethods().get(0).getInputInfos()) {
                if (info.getName().equals("Email") && isEmail) {
                    if (!TextUtils.isEmpty(info.getReg())) {
                        Pattern pattern = Pattern.compile(info.getReg());
                        Matcher matcher = pattern.matcher(inputContent);
                        if (matcher.matches()) {
                            return true;
                        }


                    }
                    // On failure the field's label text is stored in PayContext.invalidInputLabel
                    // before the toast is shown.
                    PayContext.invalidInputLabel = emailLabel.getText().toString();
                    LogUtils.logger.d("toast14");
                    ToastUtil.show(getResources().getString(R.string.mirabex_email_error));
                } else if (info.getName().equals("Phone") && !isEmail) {

                    if (!TextUtils.isEmpty(info.getReg())) {
                        Pattern pattern = Pattern.compile(info.getReg());
                        Matcher matcher = pattern.matcher(inputContent);
                        if (matcher.matches()) {
                            return true;
                        }

                    }
                    PayContext.invalidInputLabel = phoneLabel.getText().toString();
                    LogUtils.logger.d("toast15");
                    ToastUtil.show(getResources().getString(R.string.mirabex_phone_error));
                }
            }
        }
        return false;
    }

    /**
     * Compares by reference, so a country object that was updated in place is not rendered again.
     */
    private void refreshCountry() {
        Country country = PayManager.getInstance().getCurrentCountry();
        if (null != country && country != selectedCountry) {
            selectedCountry = country;
            showCountry(country);
        }
    }

    /**
     * 显示国家基本信息
     *
     */
    private void showCountry(final Country country) {
        // Loads the country's flag and name, sizes the provider list, binds or updates the
        // adapter, fills the saved account and sends a config event with the provider count.
        LogUtils.logger.d("showCountry.");
        TextView textViewCountry = findViewById(R.id.textView_country);
        country.loadIcon(countryFlag);
        textViewCountry.setText(country.getName());
        int height = getResources().getDimensionPixelSize(R.dimen.pay_dimen_56);
        ViewGroup.LayoutParams layoutParams = listViewSp.getLayoutParams();
        // The list is made tall enough for every provider row: with 3 providers it is three times
        // the pay_dimen_56 size.
        layoutParams.height = height * country.getSelectedSps().size();
        listViewSp.setLayoutParams(layoutParams);
        // The adapter and its click listener are created once; later countries only swap the data
        // through setCountry.
        if (adapter == null) {
            adapter = new SpinnerAdapter(this, country);
            listViewSp.setAdapter(adapter);
            // A single provider cannot be changed, so the list is disabled and the click handler
            // returns early for the same case.
            if (adapter.getCount() == 1)
                listViewSp.setEnabled(false);
            listViewSp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (adapter.getCount() == 1) {
                        return;
                    }
                    if (adapter.getCountry() != null) {

                        // The tapped row becomes the country's selected provider, which nextSp()
                        // returns afterwards, and the fields are refilled for it.
                        adapter.getCountry().setSelectedIndex(position);
                        adapter.notifyDataSetChanged();
                        fillSavedAccount(adapter.getCountry());
                    }

                    // selectedIndex starts at 0, so tapping the first row before any other reports
                    // nothing; a real change resets the touch flag and error counts, and marks
                    // spChanged so startPay skips its own provider event.
                    if (position != selectedIndex) {
                        selectedIndex = position;
                        inputNotTouched = true;
                        resetErrorCounts();
                        spChanged = true;
                        try {
                            PayContext.newBuilder().withEventName("zp_paymethod_sp_cl").withPageName("zp_paymethod").withSpId(adapter.getItemAt(selectedIndex).getId()).withOrder(cpOrderId).trackEventWithPage(10438004);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            adapter.setCountry(country);
            // The list is enabled for any count other than 1, including 0.
            listViewSp.setEnabled(adapter.getCount() != 1);
        }
        fillSavedAccount(country);
        // With no providers the title keeps its current visibility.
        if (adapter.getCount() > 1) {
            spTitle.setVisibility(View.VISIBLE);
        } else if (adapter.getCount() == 1) {
            spTitle.setVisibility(View.GONE);
        }
        PayContext.newBuilder()
                .withResult(0)
                .withCountry(PayManager.getInstance().getCurrentCountry().getCountryCode())
                .addInt("con_code", 0)
                .addInt("amount_id", 0)
                .withEventName("zp_null_cfg_ep")
                .withOrder(cpOrderId)
                .withSpn(adapter.getCount())
                .trackEvent(10437006);

    }

    /**
     * Returns the first input entry whose name equals key exactly, or null when the method has
     * none.
     */
    private InputInfo getInputInfo(PaymentMethod method, String key) {
        for (InputInfo info : method.getInputInfos()) {
            if (info.getName().equals(key)) {
                return info;
            }
        }
        return null;
    }

    private void fillSavedAccount(Country country) {
        SpInfo sp = country.nextSp();
        if (sp == null) {
            return;
        }

        String email = "";
        String phone = "";

        String account = PreferenceHelper.get("mirabex_account_file").getString(country.getName() + sp.getId());
        if (!TextUtils.isEmpty(account)) {
            String[] splits = account.split("\t");
            if (splits.length == 2) {
                email = splits[0];
                phone = splits[1];
            } else if (splits.length == 1) {
                email = splits[0];
            }
        }

        textViewCurrency.setText(PayManager.getInstance().getCurrency());
        // setText fires the watchers, so PayContext.email and PayContext.phone follow the restored
        // values.
        emailInput.setText(email);

        PaymentProfile profile = PayManager.getInstance().getConfig().findProfile(country.getCountryCode(), sp.getId());
        if (profile.getPaymentMethods().size() > 0) {
            PaymentMethod method = profile.getPaymentMethods().get(0);
            // When the profile asks for an email, that field gets focus and the selected
            // background, and the cursor moves to the end of any restored text.
            InputInfo emailInfo = getInputInfo(method, "Email");
            if (null != emailInfo) {
                emailInput.setHint(emailInfo.getHint());
                emailLabel.setVisibility(View.VISIBLE);
                emailInput.setVisibility(View.VISIBLE);
                emailBkg.setVisibility(View.VISIBLE);
                emailClear.setVisibility(View.VISIBLE);
                emailInput.requestFocus();
                emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                if (!TextUtils.isEmpty(email)) {
                    emailInput.setSelection(email.length());
                }

            } else {
                emailLabel.setVisibility(View.GONE);
                emailInput.setVisibility(View.GONE);
                emailBkg.setVisibility(View.GONE);
                emailClear.setVisibility(View.GONE);
                emailInput.clearFocus();
            }
            phoneInput.setText(phone);

            InputInfo phoneInfo = getInputInfo(method, "Phone");
            if (null != phoneInfo) {
                phoneInput.setHint(phoneInfo.getHint());
                phoneLabel.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
                phoneBkg.setVisibility(View.VISIBLE);
                countryNumberLine.setVisibility(View.VISIBLE);
                phoneClear.setVisibility(View.VISIBLE);
                // The phone field takes focus only when no email field is shown, so the email
                // field keeps priority.
                if (emailInput.getVisibility() == View.VISIBLE) {

                } else {
                    phoneInput.requestFocus();
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    if (!TextUtils.isEmpty(phone)) {
                        phoneInput.setSelection(phone.length());
                    }
                }
                countryNumberView.setVisibility(View.VISIBLE);
                // The area code is shown with a "+" prefix; startPay strips the "+" again when it
                // builds the full number.
                countryNumberView.setText(String.format("+%s", country.getAreaCode()));
            } else {
                phoneLabel.setVisibility(View.GONE);
                phoneInput.setVisibility(View.GONE);
                countryNumberView.setVisibility(View.GONE);
                countryNumberLine.setVisibility(View.GONE);
                phoneBkg.setVisibility(View.GONE);
                phoneClear.setVisibility(View.GONE);
                phoneInput.clearFocus();
            }

            // The clear buttons were forced visible above, so they are hidden again when a field
            // is empty.
            if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                phoneClear.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(emailInput.getText().toString())) {
                emailClear.setVisibility(View.GONE);
            }

            // startPay reports PayContext.spId, the provider id, as spId.
            PayContext.spId = sp.getId();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the screen directly; it always goes through the cancel confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cannot be dismissed by touching outside. Confirming reports a cancel with exit 2 and also
     * closes any exit dialog left in exitDialog.
     */
    private void showTimeoutDialog() {
        // The flag is saved in the instance state so onResume can show the dialog again after a
        // mode change.
        timeOverDialogShown = true;
        new CommonDialog.DialogBuilder(this)
                .setSureColor(getResources().getColor(R.color.pay_sure_red_text)).setTitle(getString(R.string.pay_time_out))
                .setCancelOnTouchOutside(false).setSureButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PayManager.getInstance().notifyPayFail(
                                -1,
                                payOrderId,
                                getResources().getString(
                                        R.string.mirabex_pay_cancel), "-1");

                        // The input page exit is reported only if the user has touched an input
                        // since the last provider change.
                        if (!PayActivity.this.inputNotTouched) {
                            PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 2).reportSuccess(false, "zp_paymentinput_pv");
                        }
                        PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 2).reportSuccess(false, "zp_paymethod_pv");

                        timeOverDialogShown = false;
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }

                        finish();
                    }
                }, getString(R.string.pay_ok)).build().show();
    }

    private void showExitDialog() {
        // Set before building so the flag is true while the dialog is up; both buttons set it back
        // to false.
        exitDialogShown = true;

        // Any dialog already showing is dismissed first, so a re-show from onResume does not stack
        // two dialogs.
        if (null != exitDialog) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        exitDialog = new CommonDialog.DialogBuilder(this)
                .setSureColor(
                        getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_cancel_pay))
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reporting errors are swallowed so the dialog is still dismissed and
                        // finish still runs.
                        try {
                            PayManager.getInstance().notifyPayFail(
                                    -1,
                                    payOrderId,
                                    getResources().getString(
                                            R.string.mirabex_pay_cancel), "-1");

                            if (!PayActivity.this.inputNotTouched) {
                                PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 1).reportSuccess(false, "zp_paymentinput_pv");
                            }
                            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 1).reportSuccess(false, "zp_paymethod_pv");
                        } catch (Exception e) {

                        }

                        LogUtils.logger.d("ExitDialogOK");
                        exitDialogShown = false;
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setCancelButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitDialogShown = false;
                        LogUtils.logger.d("ExitDialogCancel");
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                    }
                }, getString(R.string.pay_cancel))
                .build();
        exitDialog.show();

    }


    /**
     * Cannot be dismissed by touching outside; the confirm button and a released back key both
     * report failure code 1 with the network message and finish.
     */
    private void showNetworkError() {
        new CommonDialog.DialogBuilder(this)
                .setSureColor(getResources().getColor(R.color.pay_sure_blue_text)).setTitle(getString(R.string.pay_check_network))
                .setCancelOnTouchOutside(false).setSureButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
                        PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.mirabex_net_error), "-1");
                        finish();
                    }
                }, getString(R.string.pay_ok)).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_BACK == keyCode) {
                            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
                            PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.mirabex_net_error), "-1");
                            finish();
                        }
                        // Returns false even for back, so the key event is not consumed by this
                        // listener.
                        return false;
                    }
                }).build().show();

    }


    private void showLoading(String label) {
        // The pay button stays disabled until dismissLoading runs.
        findViewById(R.id.button_pay).setEnabled(false);
        loadingDialog = PayUtils.createLoadingDialog(this, label);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back is consumed while loading, so the user cannot dismiss it; all other keys
                // pass through.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
                return false;
            }
        });

        loadingDialog.show();
    }

    private void dismissLoading() {


        // runOnUiThread lets callbacks from any thread call this; on the UI thread it runs at
        // once. The pay button is re-enabled even when no dialog is showing.
        runOnUiThread(new Runnable() {


            @Override
            public void run() {
                findViewById(R.id.button_pay).setEnabled(true);
                try {
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                } catch (Exception e) {

                }

            }
        });
    }


    /**
     * A call within 1500 ms after the last accepted one is rejected and does not move
     * lastClickTime: accepted at 10000, rejected at 11000, accepted at 11600. A gap of 0 or less,
     * such as after a clock change, counts as a new click.
     */
    public static boolean isDoubleClick() {
        final long now = System.currentTimeMillis();
        final long gap = now - lastClickTime;
        if (0L < gap && gap < 1500L) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 获得当前得到焦点的View
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            // Only ACTION_DOWN is checked, and the event is always passed on to super, so the
            // touch still reaches its target view.
            View v = getCurrentFocus();

            if (isTouchOutsideInput(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }

        return super.dispatchTouchEvent(ev);

    }

    /**
     * True only when the focused view is an EditText and the touch falls outside its window
     * rectangle. A field at (40, 300) sized 600 by 120 counts touches with 40<x<640 and 300<y<420
     * as inside; the edges count as outside.
     */
    private boolean isTouchOutsideInput(View v, MotionEvent event) {

        if (v != null && v instanceof EditText) {

            int[] location = {0, 0};
            v.getLocationInWindow(location);

            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    private void hideKeyboard(IBinder token) {
        // A null token means no focused window to hide the keyboard from; HIDE_NOT_ALWAYS leaves a
        // keyboard the user opened explicitly.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Set once the user picks a different provider; startPay then skips its own provider click
     * event.
     */
    private boolean spChanged = false;
    /**
     * Row last reported as chosen; compared with each tap in the provider list.
     */
    private int selectedIndex = 0;

    /**
     * Night mode the screen was built for; restored from the bundle on recreation and compared in
     * onResume.
     */
    private boolean lastNightMode = false;

    @Override
    protected void onResume() {
        super.onResume();

        boolean currentNightMode = isNightMode(this);

        // When the mode differs from the saved baseline, whichever dialog was open before is shown
        // again with the new theme.
        if (lastNightMode != currentNightMode) {
            lastNightMode = currentNightMode;
            if (exitDialogShown) {
                showExitDialog();
            }
            if (timeOverDialogShown) {
                showTimeoutDialog();
            }

            LogUtils.logger.d("onConfigurationChanged:currentNightMode:" + currentNightMode + ",dialogStatus:Changed:" + exitDialogShown);
        }


    }
}
