package com.transsion.zepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.mirabex.payment.ApiUrls;
import app.mirabex.payment.CallbackHolder;
import app.mirabex.payment.Country;
import app.mirabex.payment.FeeConfig;
import app.mirabex.payment.SpInfo;

import com.transsion.mirabex.utils.LogUtils;
import com.transsion.mirabex.utils.PayManager;
import com.transsion.zepay.activity.PayActivity;
import com.transsion.zepay.activity.PayActivityW;

/**
 * The payment entry points the app calls: init, listeners and startPay.
 */
public final class ZePay {

    /** Payment events, told on the main thread. */
    public interface IPayListener {
        void onStart(int resultCode, String spId, String extras);

        void onPayResult(int resultCode, String spId, String orderId, double amount, String extras);

        void onPayProcess(int resultCode, String spId, String orderId, double amount);

        void onPayFail(int resultCode, String spId, String extras);
    }

    private ZePay() {
    }

    /** Keeps the settings and syncs the payment configuration; the callback hears how it ended. */
    public static void init(Context context, String appId, String channel, boolean debug, final PayCallback callback) {
        LogUtils.debug = debug;
        final PayManager manager = PayManager.getInstance();
        manager.init(context, appId, channel);
        // The result screen's close ends the payment flow: the settled orders are let go.
        CallbackHolder.callback = new CallbackHolder.Callback() {
            @Override
            public void onComplete() {
                manager.release();
            }
        };
        manager.syncConfig(new PayManager.ConfigCallback() {
            @Override
            public void onError() {
                callback.onFailure(-1);
            }

            @Override
            public void onChanged() {
            }

            @Override
            public void onLoaded(boolean refresh) {
                if (manager.getConfig().getProfiles().size() == 0) {
                    callback.onFailure(-5);
                } else if (manager.getCurrentCountryCode() == null) {
                    callback.onFailure(-3);
                } else {
                    callback.onSuccess(manager.getCurrentCountryCode());
                }
            }
        });
    }

    /** true: the gateway's test host. */
    public static void setTest(boolean test) {
        ApiUrls.useTest = test;
    }

    public static void addListener(IPayListener listener) {
        PayManager.getInstance().addListener(listener);
    }

    public static void removeListener(IPayListener listener) {
        PayManager.getInstance().removeListener(listener);
    }

    /**
     * Opens the pay screen for the amount in the currency, in the given country (an empty one
     * lets the user pick); false when there is no activity or init has not run. When a provider
     * that takes the payment adds a fee (AddFeeRatio), the fee screen opens with the fee on it.
     * When init's sync did not load the configuration (no gateway at start), it is synced first;
     * the screen then opens whatever the sync's end, and reports a failure when no country came.
     */
    public static boolean startPay(final Activity activity, final double amount, final String cpOrderId, String countryCode, String currency) {
        if (activity == null || !PayManager.getInstance().isInitialized()) {
            return false;
        }
        PayManager.getInstance().prepare(countryCode, currency, amount, cpOrderId);
        if (PayManager.getInstance().getConfig().getProfiles().size() == 0) {
            PayManager.getInstance().syncConfig(new PayManager.ConfigCallback() {
                @Override
                public void onError() {
                    openPayScreen(activity, amount, cpOrderId);
                }

                @Override
                public void onChanged() {
                }

                @Override
                public void onLoaded(boolean refresh) {
                    openPayScreen(activity, amount, cpOrderId);
                }
            });
        } else {
            openPayScreen(activity, amount, cpOrderId);
        }
        return true;
    }

    private static void openPayScreen(Activity activity, double amount, String cpOrderId) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("amount", amount);
        Country country = PayManager.getInstance().getCurrentCountry();
        if (country != null) {
            PayManager.getInstance().filterChannels();
            for (SpInfo sp : country.getSelectedSps()) {
                if (sp.addFeeRatio > 0) {
                    intent.setClass(activity, PayActivityW.class);
                    intent.putExtra("TAG_AMOUNT_WITH_FEE", amount);
                    intent.putExtra("TAG_AMOUNT_WITHOUT_FEE", 0d);
                    intent.putExtra("TAG_AMOUNT_FEE_RADIO", FeeConfig.getInstance().calculateFee(amount));
                    break;
                }
            }
        }
        intent.putExtra("cp_order_id", cpOrderId);
        activity.startActivity(intent);
    }
}
