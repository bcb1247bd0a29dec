/*
 * Runs the checkout screen for one payment: it reads the amounts and order id from the launching
 * intent, checks that PayManager has a current country with at least one SP, and shows the total,
 * the country, the SP list and email/phone fields whose regex rules come from the first payment
 * method of the selected SP's profile. The pay button validates those fields, calls
 * startPayWithFee and shows a loading dialog. PayResultListener opens the next activity and
 * finishes this one. SyncListener re-renders the country when the config sync reports back. A
 * timeout runnable posted at creation shows a timeout dialog, and finish() detaches the callbacks
 * and releases PayManager.
 */
package com.transsion.zepay.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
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

import com.transsion.core.utils.NetUtil;
import com.transsion.core.utils.PrefsUtil;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * onClick dispatches by view id for the close, country, pay and clear controls; the back key and
 * the three dialogs below are the other ways this screen ends.
 */
public class PayActivityW extends AppCompatActivity implements View.OnClickListener {
    /**
     * The three amounts come from intent extras that default to 0. totalAmount is their sum and is
     * what the screen shows and validates, so 10 + 5 + 0.5 gives a total of 15.5 and a baseAmount
     * of 15.
     */
    double amountWithFee = 0;
    double amountWithoutFee = 0;
    double feeAmount = 0;

    double baseAmount = 0;
    double totalAmount = 0;
    private String cpOrderId = "";

    /**
     * Passed as the order id to notifyPayFail by the cancel and timeout dialogs; this class never
     * assigns it, so those reports carry -1.
     */
    private long payOrderId = -1;

    private TextView emailLabel;
    private EditText emailInput;
    private View emailBkg;
    private View emailClear;

    private TextView phoneLabel;
    private EditText phoneInput;
    private View phoneBkg;
    private View phoneClear;

    private RecyclingImageView countryFlag;
    private View countryMoreArrow;
    private TextView countryNumberView;
    private View countryNumberLine;
    private PayMenuPopup countryPopup;
    /**
     * The country last rendered by showCountry. Only refreshCountry sets it, by a reference
     * comparison, and the pay button's analytics read its country code.
     */
    private Country currentCountry;

    private TextView amountView;
    private TextView chargeView;
    private TextView chargeTipView;
    private TextView currencyView;

    private Dialog loadingDialog;

    private TextView spTitle;
    private ListView spList;

    private SpinnerAdapter spAdapter;

    private ZePay.IPayListener payListener;

    /**
     * The creation time is kept across recreation through onSaveInstanceState. inputNotTouched
     * stays true until the first finger-up on either input and is set back to true when the SP
     * changes; the exit dialogs use it to decide whether to report the input page.
     */
    private long openTime = -1;
    private boolean inputNotTouched = true;

    /**
     * selectedIndex is the last clicked SP row. spChanged becomes true once the user picks a
     * different row; while it is false, the pay button logs an SP-click event for the default SP.
     */
    private int selectedIndex = 0;
    private boolean spChanged = false;


    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK, so only the night bits decide the result and an
     * undefined night mode counts as day.
     */
    private boolean isNightMode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }


    /**
     * Sets a light, white status bar and inflates the layout; in night mode StatusBarUtils then
     * makes the status bar transparent, after the content view exists.
     */
    private void setupWindow() {
        PayUtils.setLightStatusBar(getWindow(), true);
        PayUtils.setStatusBarColor(PayActivityW.this, R.color.pay_white);

        setContentView(R.layout.activity_pay_wu);

        if (isNightMode(this)) {
            StatusBarUtils.setTransparent(this, true);
            StatusBarUtils.apply(this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Density is adapted to a 420-unit width here, before setupWindow inflates the layout
        // further down.
        DensityAdapter.init(getApplication());
        //适配420 宽度
        DensityAdapter.adaptWidth(this, 420f);

        // Starts as now, but a recreated activity restores the saved value, so the original
        // opening moment survives configuration changes.
        openTime = System.currentTimeMillis();

        if (savedInstanceState != null) {
            openTime = savedInstanceState.getLong("openTime");
        }

        // Only the first page report is guarded, so an exception from the second one propagates
        // out of onCreate.
        try {
            PayContext.newBuilder().withPageName("zp_payinit").addInt("exit", 0).reportSuccess(false, "zp_payinit_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }

        PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(true, "zp_paymethod_pv");

        // no country matches the chosen currency
        Country currentCountry = PayManager.getInstance().getCurrentCountry();
        // Each of the three early exits follows the same pattern: report a failed paymethod page,
        // notifyPayFail with code 1 and order -1, then finish and return. They run before the
        // views and listeners are bound, which is why onDestroy and finish null-check the inputs.
        if (currentCountry == null) {
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
            PayManager.getInstance().notifyPayFail(1, -1, "start pay: Because you chose the currency, please choose the right country code", "-1");
            PayActivityW.this.finish();
            return;
        }

        setupWindow();

        amountWithFee = getIntent().getDoubleExtra("TAG_AMOUNT_WITH_FEE", 0);
        amountWithoutFee = getIntent().getDoubleExtra("TAG_AMOUNT_WITHOUT_FEE", 0);
        feeAmount = getIntent().getDoubleExtra("TAG_AMOUNT_FEE_RADIO", 0);
        // A zero or negative sum, for example all extras missing, takes the amount-not-zero exit
        // below.
        totalAmount = amountWithFee + amountWithoutFee + feeAmount;
        baseAmount = amountWithFee + amountWithoutFee;

        cpOrderId = getIntent().getStringExtra("cp_order_id");

        if (totalAmount <= 0) {
            LogUtils.logger.log("toast11");
            LogUtils.logger.log(getResources().getString(R.string.pay_amount_not_zero));
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
            PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.pay_amount_not_zero), "-1");
            PayActivityW.this.finish();
            return;
        }
        // fliter country sp
        PayManager.getInstance().filterChannels();

        // After filterChannels, an empty SP list ends the screen. This check is what makes get(0)
        // in schedulePayTimeout hold.
        if (PayManager.getInstance().getCurrentCountry().getSelectedSps().size() == 0) {
            LogUtils.logger.log("toast12");
            LogUtils.logger.log(getResources().getString(R.string.mirabex_no_sp_support));
            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
            PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.mirabex_no_sp_support), "-1");
            PayActivityW.this.finish();
            return;
        }

        // The terms text is drawn underlined and anti-aliased, and a tap opens the fixed terms
        // page with ACTION_VIEW.
        TextView termsTv = findViewById(R.id.textView_term);
        termsTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsTv.getPaint().setAntiAlias(true);// 抗锯齿
        termsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://cdn.terms-host.example/public/mirabex-lancet/terms/index.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        // The terms link stays visible only when the host package is one of the four listed names.
        // Otherwise it is INVISIBLE, so it keeps its layout space.
        if (!(getPackageName().equals("com.transsion.zepaydemo_test") || getPackageName().equals("com.transsion.zepaydemo")
                || getPackageName().equals("com.transsion.XOSLauncher") || getPackageName().equals("com.transsion.hilauncher"))) {
            termsTv.setVisibility(View.INVISIBLE);
        }

        spList = findViewById(R.id.list_sp);
        countryFlag = findViewById(R.id.imageView_country);
        phoneClear = findViewById(R.id.iv_account_clear);
        emailClear = findViewById(R.id.iv_email_clear);
        countryMoreArrow = findViewById(R.id.imageView_country_more);
        amountView = findViewById(R.id.textView_amount);
        chargeView = findViewById(R.id.textView_charge);
        chargeTipView = findViewById(R.id.textView_charge_tip);
        currencyView = findViewById(R.id.textView_currency);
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

        // The fee is not shown as a separate line: chargeView is hidden and the fee appears only
        // in the tip text, joined directly to the currency string.
        amountView.setText(PayUtils.formatAmount(totalAmount));

        chargeView.setVisibility(View.GONE);
        chargeTipView.setText("Includeing service for " + PayUtils.formatAmount(feeAmount) + PayManager.getInstance().getCurrency());

        // A preselected country hides the arrow, and onClick then ignores every tap on the country
        // controls.
        if (!TextUtils.isEmpty(PayManager.getInstance().getSelectedCountry())) {
            countryMoreArrow.setVisibility(View.GONE);
        }

        // When the config has no profiles yet, an init loading dialog stays up until a
        // SyncListener callback dismisses it.
        PayManager.getInstance().setSyncCallback(new SyncListener(PayActivityW.this));
        if (PayManager.getInstance().getConfig().getProfiles().size() == 0) {
            showLoading(getString(R.string.pay_doing_init));
        }

        // The listener is registered with PayManager; finish and onDestroy both remove it.
        payListener = new PayResultListener(this);
        PayManager.getInstance().addListener(payListener);
        bindListeners();

        // The timeout is scheduled last, because it posts on phoneInput, which was bound just
        // above.
        schedulePayTimeout();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("openTime", openTime);
    }

    /**
     * The focus listeners move the highlighted background to whichever field gains focus. The
     * touch listeners send the input-page view report once, on the first finger-up, and return
     * false so the EditText still handles the touch.
     */
    private void bindListeners() {
        emailInput.addTextChangedListener(emailWatcher);
        phoneInput.addTextChangedListener(phoneWatcher);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                }
            }
        });

        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && inputNotTouched) {
                    inputNotTouched = false;
                    PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 0).reportSuccess(true, "zp_paymentinput_pv");
                }
                return false;
            }
        });
        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && inputNotTouched) {
                    inputNotTouched = false;
                    PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 0).reportSuccess(true, "zp_paymentinput_pv");
                }
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Drops the input listeners, the config callback and the pay listener; finish() normally
        // detached them already.
        super.onDestroy();

        // The views are null when onCreate took an early exit, so each one is checked before its
        // listeners are detached.
        if (phoneInput != null) {
            phoneInput.setOnFocusChangeListener(null);
            phoneInput.removeTextChangedListener(phoneWatcher);
        }
        if (emailInput != null) {
            emailInput.setOnFocusChangeListener(null);
            emailInput.removeTextChangedListener(emailWatcher);
        }
        PayManager.getInstance().setSyncCallback(null);
        PayManager.getInstance().removeListener(payListener);
        PayUtils.release(this);
    }

    @Override
    public void finish() {
        // Density is restored only when the activity is neither destroyed nor already finishing,
        // so a repeated finish() skips it.
        if (!this.isDestroyed() && !this.isFinishing()) {
            DensityAdapter.adaptBoth(this);
        }

        if (emailInput != null) {
            // This removes the runnable that schedulePayTimeout posted through phoneInput; both
            // views are in the same window and so post to the same handler.
            emailInput.getHandler().removeCallbacks(timeoutRunnable);
        }
        if (countryPopup != null) {
            countryPopup.dismiss();
            countryPopup = null;
        }
        // The loading dialog and popup are closed before super.finish() so their windows do not
        // outlive the activity. PayManager is released here as well as being detached.
        dismissLoading();
        PayManager.getInstance().setSyncCallback(null);
        PayManager.getInstance().release();
        PayManager.getInstance().removeListener(payListener);
        super.finish();
    }

    @Override
    public void onClick(View v) {

        // The close button always works. While the config is missing or has no profiles, any other
        // click only triggers syncConfig and does nothing else.
        if (v.getId() == R.id.imageView_close) {
            showCancelDialog();
        } else if (PayManager.getInstance().getConfig() == null || PayManager.getInstance().getConfig().getProfiles().size() == 0) {
            PayManager.getInstance().syncConfig();
        } else if (v.getId() == R.id.view_country_more_click || v.getId() == R.id.imageView_country
                || v.getId() == R.id.textView_country || v.getId() == R.id.imageView_country_more) {

            if (!TextUtils.isEmpty(PayManager.getInstance().getSelectedCountry())) {
                return;
            }
            // The popup is built once, from the countries known at that moment, and then reused;
            // SyncListener.onLoaded pushes newer country lists into it.
            if (countryPopup == null) {
                countryPopup = new PayMenuPopup(PayActivityW.this, PayManager.getInstance().getConfig().getCountries());
            }
            countryPopup.show(countryFlag);
        } else if (v.getId() == R.id.button_pay) {
            // The network check comes first, so without a connection the inputs are not validated
            // and no error counts change.
            if (!NetUtil.isNetworkAvailable()) {
                LogUtils.logger.log("toast13");

                ToastUtil.show(R.string.pay_check_network);
                return;
            }
            // The && short-circuits: when the email check fails, the phone is not checked and
            // phoneErrorCount does not grow on that tap.
            if (checkInput(emailInput, true) && checkInput(phoneInput, false)) {
                if (emailInput != null) {
                    emailInput.getHandler().removeCallbacks(timeoutRunnable);
                }
                // The timeout is already removed at this point, even for a tap that isFastClick
                // then rejects within 1500 ms of the last accepted tap.
                if (isFastClick()) {
                    return;
                }

                // When the user never switched SP, this logs an SP-click event for the SP that
                // nextSp currently returns, so that every payment records one.
                if (!spChanged) {
                    try {
                        // 切换SP点击量
                        PayContext.newBuilder().withEventName("zp_paymethod_sp_cl").withPageName("zp_paymethod")
                                .withSpId(PayManager.getInstance().getCurrentCountry().nextSp().getId()).withOrder(cpOrderId)
                                .trackEventWithPage(10438004);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // 埋点
                    PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The phone sent is the area code with "+" removed, followed by the typed number,
                // so "+12" and "345" give "12345"; the raw typed number is passed again as the
                // last argument.
                PayManager.getInstance().startPayWithFee(null, emailInput.getText().toString(),
                        countryNumberView.getText().toString().replace("+", "") + phoneInput.getText().toString(), cpOrderId,
                        amountWithFee, amountWithoutFee, feeAmount,phoneInput.getText().toString());

                // The loading dialog stays up until PayResultListener dismisses it in onStart or
                // onPayFail.
                showLoading(getString(R.string.pay_wait));
                try {
                    // 埋点
                    PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 0).reportSuccess(false, "zp_paymentinput_pv");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // 埋点
                    LogUtils.logger.log("wm_email:" + (emailErrorCount) + ",,,wn_phone:" + (phoneErrorCount));
                    // This event carries the per-field validation failure counts since the last SP
                    // change and the SP id saved by loadAccount.
                    PayContext.newBuilder().withEventName("zp_paymethod_paybtn_cl").withPayParams()
                            .withSpId(PayContext.spId).withEmail().withPhone().withCardBin("").withCountry(currentCountry.getCountryCode())
                            .withCurrentCurrency().withAmountValue(totalAmount).withOrder(cpOrderId)
                            .withWalletEmail(emailErrorCount).withWalletPhone(phoneErrorCount).withWalletBin(-1)
                            .withPageName("zp_paymentinput").trackEventWithPage(10438004);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (v.getId() == R.id.iv_email_clear) {
            // Setting empty text fires the matching TextWatcher, which hides the clear icon and
            // blanks the mirrored PayContext value.
            emailInput.setText("");
        } else if (v.getId() == R.id.iv_account_clear) {
            phoneInput.setText("");
        }

    }

    /**
     * payOvertime is in seconds and is converted to milliseconds, so 300 gives a 300000 ms delay
     * before the timeout dialog.
     */
    private void schedulePayTimeout() {
        SpInfo firstSp = PayManager.getInstance().getCurrentCountry().getSelectedSps().get(0);
        long delay = firstSp.payOvertime * 1000L;
        phoneInput.postDelayed(timeoutRunnable, delay);
    }

    /**
     * Called when a different SP is picked, so the counts in the pay event cover only the current
     * SP.
     */
    private void resetErrorCounts() {
        emailErrorCount = 0;
        phoneErrorCount = 0;
        errorCount = 0;
    }

    /**
     * Increments the failure counter of the field that was checked; the result itself passes
     * through unchanged.
     */
    private boolean checkInput(EditText editText, boolean isEmail) {
        boolean result = validateInput(editText, isEmail);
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
     * A hidden field always passes. Otherwise the rules come from the first payment method of the
     * profile for the current country and its nextSp. Only rules named exactly "Email" or "Phone"
     * apply, according to isEmail. A full match with matches() returns true, so a pattern of ten
     * digits rejects "12345". An empty pattern or a mismatch shows that rule's tips as a toast and
     * records the field label. When no rule applies, the method returns false without any toast.
     */
    private boolean validateInput(EditText editText, boolean isEmail) {
        if (editText.getVisibility() == View.GONE) {
            return true;
        }

        String inputText = editText.getText().toString();
        if (inputText == null) {
            return false;
        }

        Country selectedCountry = PayManager.getInstance().getCurrentCountry();
        if (selectedCountry == null) {
            return false;
        }
        if (selectedCountry.nextSp() == null) {
            return false;
        }

        long spId = selectedCountry.nextSp().getId();
        PaymentProfile current = PayManager.getInstance().getConfig().findProfile(selectedCountry.getCountryCode(), spId);

        if (current.getPaymentMethods().size() > 0) {
            PaymentMethod first = current.getPaymentMethods().get(0);

            for (InputInfo cur : first.getInputInfos()) {
                if (cur.getName().equals("Email") && isEmail) {

                    if (!TextUtils.isEmpty(cur.getReg())) {
                        Pattern pattern = Pattern.compile(cur.getReg());
                        Matcher matcher = pattern.matcher(inputText);
                        if (matcher.matches()) {
                            return true;
                        }
                    }
                    PayContext.invalidInputLabel = emailLabel.getText().toString();
                    LogUtils.logger.log("toast14");
                    ToastUtil.showText(cur.getTips());
                } else if (cur.getName().equals("Phone") && !isEmail) {
                    if (!TextUtils.isEmpty(cur.getReg())) {
                        Pattern pattern = Pattern.compile(cur.getReg());
                        Matcher matcher = pattern.matcher(inputText);
                        if (matcher.matches()) {
                            return true;
                        }
                    }
                    PayContext.invalidInputLabel = phoneLabel.getText().toString();
                    LogUtils.logger.log("toast15");
                    ToastUtil.showText(cur.getTips());

                }
            }
        }
        return false;
    }

    /**
     * Re-renders only when PayManager hands back a different Country object, so repeated sync
     * callbacks with the same country leave the views untouched.
     */
    private void refreshCountry() {
        Country countryToShow = PayManager.getInstance().getCurrentCountry();
        if (countryToShow != null && countryToShow != currentCountry) {
            currentCountry = countryToShow;
            showCountry(countryToShow);
        }
    }

    /**
     * Fills in the flag and name, sizes and fills the SP list, loads the saved account into the
     * fields, and sends a config event carrying the SP count.
     */
    private void showCountry(Country countryToShow) {
        LogUtils.logger.log("showCountry.");
        TextView countryTextView = findViewById(R.id.textView_country);

        countryToShow.loadIcon(countryFlag);

        countryTextView.setText(countryToShow.getName());

        // The list height is the row height times the SP count, so every row shows without
        // scrolling; three SPs make it three rows high.
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.pay_dimen_56);
        ViewGroup.LayoutParams params = spList.getLayoutParams();
        params.height = itemHeight * countryToShow.getSelectedSps().size();
        spList.setLayoutParams(params);

        // The adapter and its click handler are made once; later calls hand it the new country
        // and enable the list unless that country has a single SP.
        if (spAdapter == null) {
            spAdapter = new SpinnerAdapter(PayActivityW.this, countryToShow);
            spList.setAdapter(spAdapter);

            // With a single SP the list is disabled, and the click handler also ignores taps in
            // that case.
            if (spAdapter.getCount() == 1) {
                spList.setEnabled(false);
            }

            // A click stores the position as the country's selected index and reloads the fields,
            // even for the row already selected. Only a different row resets the touch flag and
            // the error counts, sets spChanged and logs the switch.
            spList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    if (spAdapter.getCount() == 1) {
                        return;
                    }
                    if (spAdapter.getCountry() != null) {
                        spAdapter.getCountry().setSelectedIndex(position);
                        spAdapter.notifyDataSetChanged();
                        loadAccount(spAdapter.getCountry());
                    }
                    if (position != selectedIndex) {
                        selectedIndex = position;
                        inputNotTouched = true;
                        resetErrorCounts();
                        spChanged = true;
                        try {
                            // 切换SP点击量
                            PayContext.newBuilder().withEventName("zp_paymethod_sp_cl").withPageName("zp_paymethod")
                                    .withSpId(spAdapter.getItemAt(position).getId()).withOrder(cpOrderId)
                                    .trackEventWithPage(10438004);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
            });

        } else {
            spAdapter.setCountry(countryToShow);
            spList.setEnabled(spAdapter.getCount() != 1);
        }
        loadAccount(countryToShow);

        // A count of 0 matches neither branch, so the title keeps its previous visibility.
        if (spAdapter.getCount() > 1) {
            spTitle.setVisibility(View.VISIBLE);
        } else if (spAdapter.getCount() == 1) {
            spTitle.setVisibility(View.GONE);
        }

        // 埋点
        PayContext.newBuilder().withResult(0).withCountry(PayManager.getInstance().getCurrentCountry().getCountryCode())
                .addInt("con_code", 0).withPageName("zp_payinit")
                .addInt("state", 0).withEventName("zp_null_cfg_ep").withOrder(cpOrderId)
                .withSpn(spAdapter.getCount()).trackEvent(10437006);

    }

    /**
     * Returns the first rule whose name equals tag exactly, or null when none does; loadAccount
     * uses that null to hide the field.
     */
    private InputInfo findRule(PaymentMethod method, String tag) {
        for (InputInfo inputInfo : method.getInputInfos()) {
            if (inputInfo.getName().equals(tag)) {
                return inputInfo;
            }
        }

        return null;
    }

    /**
     * Restores the last account for this country and SP from preferences, under the key of name
     * plus SP id, for example "Alpha" and 12 give "Alpha12". The value is "email\tphone". Because
     * split drops trailing empty parts, "a@b\t" yields only an email, "\t555" yields only a phone,
     * and more than two parts restore nothing.
     */
    private void loadAccount(Country countryToShow) {
        SpInfo sp = countryToShow.nextSp();
        if (sp == null) {
            return;
        }
        String email = "";
        String phone = "";

        String text = PrefsUtil.getInstance("mirabex_account_file").getString(countryToShow.getName() + sp.getId());

        if (!TextUtils.isEmpty(text)) {
            String[] arr = text.split("\t");
            if (arr.length == 2) {
                email = arr[0];
                phone = arr[1];
            } else if (arr.length == 1) {
                email = arr[0];
            }
        }
        currencyView.setText(PayManager.getInstance().getCurrency());

        // Setting the text fires emailWatcher, so PayContext.email and the clear icon follow the
        // restored value.
        emailInput.setText(email);

        PaymentProfile current = PayManager.getInstance().getConfig().findProfile(countryToShow.getCountryCode(), sp.getId());

        // When the profile has no payment methods, the fields keep their previous visibility and
        // PayContext.spId is not updated.
        if (current.getPaymentMethods().size() > 0) {
            PaymentMethod first = current.getPaymentMethods().get(0);
            InputInfo emailInfo = findRule(first, "Email");

            // A visible email field takes the focus and the highlight, and the cursor is placed
            // after any restored text.
            if (emailInfo != null) {
                emailLabel.setText(emailInfo.getName());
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
            InputInfo phoneInfo = findRule(first, "Phone");
            if (phoneInfo != null) {
                phoneInput.setHint(phoneInfo.getHint());
                phoneLabel.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
                phoneBkg.setVisibility(View.VISIBLE);
                countryNumberLine.setVisibility(View.VISIBLE);
                phoneClear.setVisibility(View.VISIBLE);
                // The phone field takes the focus only when no email field is shown.
                if (emailInput.getVisibility() != View.VISIBLE) {
                    phoneInput.requestFocus();
                    emailBkg.setBackgroundResource(R.drawable.pay_btn_edit_normal);
                    phoneBkg.setBackgroundResource(R.drawable.pay_btn_edit_selected);
                    if (!TextUtils.isEmpty(phone)) {
                        phoneInput.setSelection(phone.length());
                    }
                }

                countryNumberView.setVisibility(View.VISIBLE);
                // The area code is shown with a leading "+", which the pay button strips again
                // before building the phone number.
                countryNumberView.setText(String.format("+%s", countryToShow.getAreaCode()));
            } else {
                phoneLabel.setVisibility(View.GONE);
                phoneInput.setVisibility(View.GONE);
                countryNumberView.setVisibility(View.GONE);
                countryNumberLine.setVisibility(View.GONE);
                phoneBkg.setVisibility(View.GONE);
                phoneClear.setVisibility(View.GONE);
                phoneInput.clearFocus();
            }

            // Empty fields hide their clear icon, overriding the VISIBLE set above.
            if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                phoneClear.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(emailInput.getText().toString())) {
                emailClear.setVisibility(View.GONE);
            }
            // This SP id is what the pay-button analytics send.
            PayContext.spId = sp.getId();
        }
    }

    /**
     * Mirrors the email text into PayContext.email on every change and shows the clear icon only
     * while there is text.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = emailInput.getText().toString();
            if (TextUtils.isEmpty(text)) {
                emailClear.setVisibility(View.GONE);
            } else {
                emailClear.setVisibility(View.VISIBLE);
            }
            PayContext.email = text;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Works the same way for the phone field, writing into PayContext.phone.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = phoneInput.getText().toString();
            if (TextUtils.isEmpty(text)) {
                phoneClear.setVisibility(View.GONE);
            } else {
                phoneClear.setVisibility(View.VISIBLE);
            }
            PayContext.phone = text;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the cancel dialog, so it never closes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed. Any exception from building the
     * dialog is printed and ignored.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            if (isDestroyed()) {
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
     * The dialog cannot be dismissed by touching outside it. OK reports a cancelled payment with
     * code -1 and exit 2, reporting the input page only if the user touched an input, then
     * finishes.
     */
    private void showTimeoutDialog() {
        new CommonDialog.DialogBuilder(this)
                .setSureColor(this.getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_time_out))
                .setCancelOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PayManager.getInstance().notifyPayFail(-1, payOrderId, "Payment cancelled", "-1");
                        if (!inputNotTouched) {
                            PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 2).reportSuccess(false, "zp_paymentinput_pv");
                        }
                        PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 2).reportSuccess(false, "zp_paymethod_pv");
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .build().show();
    }

    /**
     * Confirming reports a cancelled payment with exit 1. The reports are wrapped so that finish()
     * still runs if any of them throws.
     */
    private void showCancelDialog() {
        new CommonDialog.DialogBuilder(this)
                .setSureColor(this.getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_cancel_pay))
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            PayManager.getInstance().notifyPayFail(-1, payOrderId, "Payment cancelled", "-1");
                            if (!inputNotTouched) {
                                PayContext.newBuilder().withPageName("zp_paymentinput").addInt("exit", 1).reportSuccess(false, "zp_paymentinput_pv");
                            }
                            PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 1).reportSuccess(false, "zp_paymethod_pv");
                        } catch (Exception e) {

                        }
                        finish();
                    }
                }, getString(R.string.pay_ok))
                .setCancelButton(null, getString(R.string.pay_cancel))
                .build().show();
    }


    /**
     * Shown when config sync fails. OK and a released back key take the same path: failed page
     * report, notifyPayFail with code 1 and the network error text, then finish. The key listener
     * returns false, so the dialog still gets the key as well.
     */
    private void showNetworkError() {
        new CommonDialog.DialogBuilder(this)
                .setSureColor(this.getResources().getColor(R.color.pay_sure_blue_text))
                .setTitle(getString(R.string.pay_check_network))
                .setCancelOnTouchOutside(false)
                .setSureButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
                        PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.mirabex_net_error), "-1");
                        finish();
                    }
                }, getString(R.string.pay_ok)).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    PayContext.newBuilder().withPageName("zp_paymethod").addInt("exit", 0).reportSuccess(false, "zp_paymethod_pv");
                    PayManager.getInstance().notifyPayFail(1, -1, getResources().getString(R.string.mirabex_net_error), "-1");
                    finish();
                }
                return false;
            }
        })
                .build().show();
    }

    /**
     * The back key is consumed, so the user cannot close the dialog; only dismissLoading or finish
     * closes the dialog held in loadingDialog.
     */
    private void showLoading(String message) {
        loadingDialog = PayUtils.createLoadingDialog(this, message);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        loadingDialog.show();
    }

    /**
     * Clearing the field turns repeated calls into no-ops; exceptions from dismiss are ignored.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * These count validation failures per field since the last SP change; errorCount is only ever
     * reset.
     */
    int emailErrorCount = 0;
    int phoneErrorCount = 0;
    int errorCount = 0;

    /**
     * Wrapping the base context with ViewPumpContextWrapper lets ViewPump intercept view inflation
     * for this activity.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Holds the activity weakly, so PayManager's reference to this listener does not keep a closed
     * screen in memory.
     */
    private static class PayResultListener implements ZePay.IPayListener {
        WeakReference<PayActivityW> activityRef;

        PayResultListener(PayActivityW activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Code 101 opens LoadingActivity with the order id, and code 102 opens WebViewActivity
         * with the optional web data or URL from extras. Every call ends in dismissAndFinish, even
         * when the JSON fails to parse.
         */
        @Override
        public void onStart(int resultCode, String spId, String extras) {
            PayActivityW activity = activityRef.get();
            if (resultCode == 101 && activity != null) {
                try {
                    JSONObject json = new JSONObject(extras);
                    Intent intent = new Intent(activity, LoadingActivity.class);
                    intent.putExtra("orderid", json.getString("orderid"));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (resultCode == 102) {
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
            dismissAndFinish();
        }

        /**
         * Skips an activity that has been collected or is already finishing, so a second callback
         * does not finish it twice.
         */
        private void dismissAndFinish() {
            PayActivityW activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                activity.finish();

            }
        }

        @Override
        public void onPayResult(int resultCode, String spId, String orderId, double amount, String extras) {

        }

        @Override
        public void onPayProcess(int resultCode, String spId, String orderId, double amount) {

        }

        /**
         * Code 103 opens ResultActivity with the amount and both order ids, and adds the message
         * as "result" only when status is non-zero. Every failure then closes the loading dialog
         * and finishes this screen.
         */
        @Override
        public void onPayFail(int resultCode, String spId, String extras) {
            PayActivityW activity = activityRef.get();
            if (resultCode == 103) {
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
            if (activity != null) {
                activity.dismissLoading();
            }
            dismissAndFinish();
        }
    }


    /**
     * Also held weakly. Each callback returns early once the activity is gone or finishing.
     */
    private static class SyncListener implements PayManager.ConfigCallback {
        WeakReference<PayActivityW> activityRef;

        SyncListener(PayActivityW activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onError() {
            // A failed sync hides the country and disables the pay button before showing the
            // network dialog, so no payment can start without a config.
            PayActivityW activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();

                TextView countryTextView = activity.findViewById(R.id.textView_country);
                activity.countryFlag.setVisibility(View.GONE);

                countryTextView.setVisibility(View.GONE);
                Button button = activity.findViewById(R.id.button_pay);
                button.setEnabled(false);
                activity.showNetworkError();
            }
        }

        @Override
        public void onChanged() {
            LogUtils.logger.log("Sync success.");
            PayActivityW activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                activity.refreshCountry();
            }
        }

        @Override
        public void onLoaded(boolean refresh) {
            LogUtils.logger.log("Sync onRefresh");
            PayActivityW activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.dismissLoading();
                // Only a refresh re-renders the country and pushes the new country list into an
                // existing popup; otherwise the callback just closes the loading dialog.
                if (refresh) {
                    activity.refreshCountry();
                    if (activity.countryPopup != null) {
                        activity.countryPopup.updateItems(PayManager.getInstance().getConfig().getCountries());
                    }
                }
            }
        }
    }

    /**
     * On ACTION_DOWN outside the focused EditText, the keyboard is hidden. The event is always
     * passed on, so the touched view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //获得当前得到焦点的View
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideInput(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Returns true when the focused view is an EditText and the touch lies outside it
    private boolean isTouchOutsideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // The bounds use strict comparisons, so a touch exactly on an edge counts as outside.
            // With the field at left 40 and width 300, the right edge is 340, and x = 350 hides
            // the keyboard.
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if ((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom)) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    //获取InputMethodManager，隐藏软键盘
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                //处于夜间模式
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                //处于日间模式

                break;
        }
    }

    /**
     * Static, so the throttle is shared by every instance of this activity.
     */
    private static long lastClickTime;

    /**
     * Returns true when less than 1500 ms has passed since the last accepted click. Only accepted
     * clicks update lastClickTime, so with an accepted click at 1000, a tap at 2000 is rejected
     * and a tap at 2600 is accepted. A gap of zero or less counts as accepted.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        long gap = now - lastClickTime;
        if (0 < gap && gap < 1500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

}
