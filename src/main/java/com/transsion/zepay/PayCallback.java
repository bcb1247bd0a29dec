package com.transsion.zepay;

/**
 * Result of ZePay.init: onSuccess with the country code found for this device, or onFailure
 * with -1 (the configuration could not be fetched), -3 (no supported country for this device) or
 * -5 (the configuration holds no payment profile).
 */
public interface PayCallback {
    void onSuccess(String countryCode);

    void onFailure(int code);
}
