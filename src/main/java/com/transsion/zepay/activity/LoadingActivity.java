/*
 * Shows a waiting screen while a payment is pending, and moves the user to ResultActivity once
 * PayManager reports an outcome. onCreate registers a PayResultListener with PayManager. Its
 * onPayResult or onPayFail parses the JSON result, starts ResultActivity with the amount and order
 * ids, sends a page report and finishes this screen. onDestroy removes the listener again. The
 * back key and the close view open a confirm dialog, and its quit button tells PayManager not to
 * show the result for this order before finishing. The order id, whether the dialog is open and
 * the last night-mode flag survive recreation through the saved state, so onResume can rebuild the
 * dialog after a theme switch.
 */
package com.transsion.zepay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.transsion.zepay.R;
import com.transsion.zepay.ZePay;
import com.transsion.zepay.activity.CommonDialog.DialogBuilder;
import com.transsion.mirabex.utils.DensityAdapter;
import com.transsion.mirabex.utils.LogUtils;
import com.transsion.mirabex.utils.PayContext;
import com.transsion.mirabex.utils.PayManager;
import com.transsion.mirabex.utils.PayUtils;
import com.transsion.zepay.utils.StatusBarUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 支付loading页面
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * Held in a field so onDestroy can remove the same instance from PayManager that
     * registerListener added.
     */
    private PayResultListener listener;
    private DialogBuilder exitDialog;
    private String orderId = null;
    private boolean finishRequested = false;
    /**
     * True while the exit dialog is open. It is saved across recreation so onResume can reopen the
     * dialog.
     */
    private boolean exitDialogShown = false;
    /**
     * Night mode as last seen. onResume compares it with the current mode to detect a theme
     * change.
     */
    private boolean nightMode = false;

    private void setupWindow() {
        PayUtils.setLightStatusBar(getWindow(), true);
        PayUtils.setStatusBarColor(this, R.color.pay_white);
        setContentView(R.layout.activity_loading);
        // In night mode StatusBarUtils is called after the light status bar setup above, so its
        // settings are the ones applied last.
        if(isNightMode(this)){
            StatusBarUtils.setDarkMode(this,true);
            StatusBarUtils.setDefaultMode(this);
        }

    }

    /**
     * 判断当前界面是否是夜间模式
     */
    private boolean isNightMode(Context context) {
        // Masks uiMode down to its night bits. UI_MODE_NIGHT_UNDEFINED, or any other value, falls
        // through to the final return and counts as day.
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
        }
        return false;
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DensityAdapter.init(getApplication());
        DensityAdapter.adaptWidth(this, 450F);
        setupWindow();
        // The order id comes from the intent, or from the saved state after recreation.
        loadOrderId(savedInstanceState);
        registerListener();
        // A fresh start records the current night mode. A recreation restores the saved one
        // instead, so onResume can still notice that the theme changed.
        if(savedInstanceState == null){
            nightMode = isNightMode(this);
        }

        if(savedInstanceState != null) {
            exitDialogShown = savedInstanceState.getBoolean("exitDialogShow");
            nightMode = savedInstanceState.getBoolean("lastModeIsBlack");
        }

        // Page view report with exit 0. A failure here is only logged and does not stop the
        // screen.
        try {
            PayContext.newBuilder().
                    withPageName("zp_payloading").
                    addInt("exit", 0).
                    reportSuccess(true, "zp_payloading_pv");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadOrderId(Bundle savedInstanceState){
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderid");
        // When the activity is recreated, the saved value wins over the intent extra.
        if(savedInstanceState != null){
            orderId = savedInstanceState.getString("orderid");
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderid",orderId);
        outState.putBoolean("exitDialogShow", exitDialogShown);
        outState.putBoolean("lastModeIsBlack",nightMode);
    }

    /**
     * 拦截系统返回键，优先让用户选择 是否取消支付
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the screen directly. The key is consumed and the quit dialog is shown
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops PayManager from calling into a finished screen. The listener
        // itself only holds the activity weakly.
        PayManager.getInstance().removeListener(listener);
        listener = null;
        // Dismissing here keeps the dialog from outliving its window.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    /**
     * 弹窗提示用户是否取消支付
     * 选择 2，取消支付
     * 选择 1，关闭弹窗继续等待支付结果
     */
    private void showExitDialog() {
        // Set before the dialog is built, so a recreation while it is open restores it.
        exitDialogShown = true;
        // Any dialog already open is dismissed first, so repeated back presses or a theme change
        // leave a single dialog on screen.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        exitDialog = new DialogBuilder(this).setSureColor(getResources().getColor(R.color.pay_sure_red_text))
                .setTitle(getString(R.string.pay_not_wait))
                .setSureButton(new View.OnClickListener() {
                    // The sure button means keep waiting. It only closes the dialog and clears the
                    // shown flag.
                    public void onClick(View v) {
                        exitDialogShown = false;
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                    }
                }, getString(R.string.pay_wait_new))
                .setCancelButton(new View.OnClickListener() {
                    // The cancel button quits. PayManager is told not to show the result for this
                    // order, a report is sent, and the screen finishes. A failure in either call
                    // is caught, so the quit still happens.
                    public void onClick(View v) {
                        try {
                            PayManager.getInstance().setShowPayResult(false, orderId);
                        } catch (Exception e) {

                        }
                        try {
                            // exit 1 marks a user quit. onCreate reports 0, and onPayFail reports
                            // 2 when resultCode is -2.
                            PayContext.newBuilder().
                                    withPageName("zp_payloading").
                                    addInt("exit", 1). //依次上报是否x点了,1 是
                                    reportSuccess(false, "zp_payloading_pv");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        exitDialogShown = false;
                        if (exitDialog != null) {
                            exitDialog.dismiss();
                            exitDialog = null;
                        }
                        LoadingActivity.this.finish();
                    }
                }, getString(R.string.pay_quit))
                .build();
        exitDialog.show();
    }

    public void finish() {
        // DensityAdapter.adaptBoth runs only on the first finish call, while the activity is
        // neither finishing nor destroyed.
        if (!(this.isDestroyed() || this.isFinishing())) {
            DensityAdapter.adaptBoth(this);
        }
        super.finish();
    }

    public void onClose(View v) {
        showExitDialog();
    }

    private void registerListener() {
        // An existing listener is reused, so a second call does not create a second listener
        // object.
        if(listener == null){
            listener = new PayResultListener(this);
        }
        PayManager.getInstance().addListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 按下时隐藏软键盘
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Any touch-down hides the soft keyboard, using the close view's window token.
            hideKeyboard(findViewById(R.id.imageView_close).getWindowToken());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Static nested class holding the activity weakly, so PayManager's listener list does not keep
     * a finished screen alive.
     */
    private static class PayResultListener implements ZePay.IPayListener {

        WeakReference<LoadingActivity> activityRef;

        PayResultListener(LoadingActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onStart(int resultCode, String spId, String extras) {
        }

        /**
         * 支付成功，读取sdk返回的支付数据 创建ResultActivity
         */
        @Override
        public void onPayResult(int resultCode, String spId, String payOrderId, double amount, String result) {
            // Callbacks that arrive for a screen that is gone, finishing or destroyed are ignored.
            Activity activity = activityRef.get();
            if(activity == null || activity.isFinishing() || activity.isDestroyed()){
                return;
            }
            try {
                // result must be a JSON object with status, amount, cpOrderId, orderId and
                // message. A missing key or bad JSON skips starting ResultActivity, but the report
                // and finish below still run.
                JSONObject obj = new JSONObject(result);
                int status = obj.getInt("status");
                double amountId = obj.getDouble("amount");
                String cpOrderId = obj.getString("cpOrderId");
                String orderId = obj.getString("orderId");
                String msg = obj.getString("message");
                Intent intent = new Intent(activity, ResultActivity.class);
                // A non-zero status adds the result extra, which ResultActivity treats as the
                // failure case. With status 0 it shows success.
                if (status != 0) {
                    intent.putExtra("result", msg);
                }
                intent.putExtra("amount_id", amountId);
                intent.putExtra("cp_order_id", cpOrderId);
                intent.putExtra("order_id", orderId);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                PayContext.newBuilder().
                        withPageName("zp_payloading").
                        addInt("exit", 0).
                        reportSuccess(false, "zp_payloading_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        }

        /**
         * {@link ZePay#startPay} 支付失败信息回调
         */
        @Override
        public void onPayFail(int resultCode, String spId, String result) {
            Activity activity = activityRef.get();
            if(activity == null || activity.isFinishing() || activity.isDestroyed()){
                return;
            }
            // Builds the same ResultActivity intent as onPayResult, so the outcome shown depends
            // on the status field, not on which callback fired.
            try {
                JSONObject obj = new JSONObject(result);
                int status = obj.getInt("status");
                double amountId = obj.getDouble("amount");
                String cpOrderId = obj.getString("cpOrderId");
                String orderId = obj.getString("orderId");
                String msg = obj.getString("message");
                Intent intent = new Intent(activity, ResultActivity.class);
                if (status != 0) {
                    intent.putExtra("result", msg);
                }
                intent.putExtra("amount_id", amountId);
                intent.putExtra("cp_order_id", cpOrderId);
                intent.putExtra("order_id", orderId);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // exit is 2 when resultCode is -2, otherwise 0.
                PayContext.newBuilder().
                        withPageName("zp_payloading").
                        addInt("exit", resultCode == -2 ? 2 : 0).
                        reportSuccess(false, "zp_payloading_pv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.finish();
        }

        @Override
        public void onPayProcess(int resultCode, String spId, String orderId, double amount) {

        }
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void onStop() {
        super.onStop();
        if (finishRequested) {
            LogUtils.logger.info("LoadingActivity start to Finish self");
            LoadingActivity.this.finish();
        }
    }

    protected void onResume() {
        super.onResume();
        // After a 500 ms delay, the keyboard is hidden if the input method is active. Errors are
        // only logged.
        findViewById(R.id.imageView_close).postDelayed(new Runnable() {
            public void run() {
                try {
                    if (((InputMethodManager)LoadingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()) {
                        ((InputMethodManager) LoadingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(LoadingActivity.this.findViewById(R.id.imageView_close).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500L);

        // On a night-mode change, an open exit dialog is rebuilt through showExitDialog, which
        // reads its colors and texts from the current resources.
        boolean currentMode = isNightMode(this);
        if(nightMode!=currentMode) {
            nightMode = currentMode;
            if(exitDialogShown){
                showExitDialog();
            }
            LogUtils.logger.info("onConfigurationChanged:currentNightMode:" + currentMode+",dialogStatus:Changed:"+exitDialogShown);
        }
    }
}
