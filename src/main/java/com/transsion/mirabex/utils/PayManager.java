/*
 * Holds one shared payment state for the app. init stores the app id, channel and package and
 * seeds key slot 0. syncConfig fetches the gateway's key list once, then the configuration, and on
 * the main thread swaps it in, picks a country from the operator code or locale, and filters that
 * country's providers by currency and amount. createOrder posts to the next provider's paymentUrl,
 * records the order in orders and schedules polls through polls; each poll ends in settle, which
 * either schedules another round or marks the order done and tells every listener. Notifications
 * go through onMain, except setShowPayResult, which tells listeners on the caller's thread.
 */
package com.transsion.mirabex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.mirabex.payment.ApiUrls;
import app.mirabex.payment.Country;
import app.mirabex.payment.CurrencyInfo;
import app.mirabex.payment.PaymentConfig;
import app.mirabex.payment.PaymentProfile;
import app.mirabex.payment.SpInfo;

import com.transsion.core.AppContext;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.PreferenceHelper;
import com.transsion.zepay.ZePay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment engine behind ZePay: keeps the init settings and the gateway's keys, syncs the
 * payment configuration, picks the country and its providers, creates orders at the provider's
 * paymentUrl, polls them at its queryUrl and tells the listeners (on the main thread).
 */
public class PayManager implements SecureHttpClient.KeyProvider {

    /**
     * Hears sync outcomes. onLoaded carries whether the profile digests differ from the previous
     * configuration, or true when a screen registers while profiles are already loaded; onChanged
     * follows setCountryCode.
     */
    public interface ConfigCallback {
        void onError();

        void onChanged();

        void onLoaded(boolean refresh);
    }

    private static final PayManager INSTANCE = new PayManager();

    /**
     * Copy-on-write, so the loops in posted tasks walk a stable snapshot while addListener or
     * removeListener run on other threads.
     */
    private final List<ZePay.IPayListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Key slots by index for SecureHttpClient. Slot 0 holds the key derived from the app id and
     * the gateway's list fills the rest, so more than one entry means the list was already
     * fetched.
     */
    private final Map<Integer, String> keys = new ConcurrentHashMap<>();
    /**
     * Orders by gateway order id; each is a string map with spid, cc, cur, amt, order, cpOrderId,
     * queryUrl, interval, max and round, plus done = "1" once settled.
     */
    private final Map<String, ConcurrentHashMap<String, String>> orders = new ConcurrentHashMap<>();
    /**
     * The pending poll task of each order. A task queries only if it is still the one stored here,
     * so replacing or removing the entry cancels it.
     */
    private final Map<String, Runnable> polls = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by configLoaded, never edited in place; volatile so other threads see
     * the new object.
     */
    private volatile PaymentConfig config = new PaymentConfig();
    private volatile int keyIndex;
    private volatile ConfigCallback syncCallback;
    private String apiKey, channel, clientPackage;
    /**
     * countryCode is the country in use, set by prepare, setCountryCode or the sync;
     * selectedCountry keeps exactly what prepare got, even when empty. cpOrderId starts as ""
     * rather than null.
     */
    private String countryCode, selectedCountry, currency, cpOrderId = "";
    /**
     * Used by filterChannels and notifyPayFail; createOrder reports the amount passed to it
     * instead.
     */
    private double amount;

    public static PayManager getInstance() {
        return INSTANCE;
    }

    /** Settings of ZePay.init; the key list starts again from the app's own key. */
    public void init(Context context, String appId, String channel) {
        this.apiKey = appId;
        this.channel = channel;
        this.clientPackage = context.getPackageName();
        // Calling init again drops the fetched keys, so keys.size() is back to 1 and the next sync
        // fetches the gateway's list again.
        keys.clear();
        keys.put(0, AesKeys.initialKey(appId));
        keyIndex = 0;
        PayContext.init();
    }

    public boolean isInitialized() {
        return apiKey != null;
    }

    /** What ZePay.startPay asks for; an empty country leaves the one found for this device. */
    public void prepare(String countryCode, String currency, double amount, String cpOrderId) {
        // With an empty code, countryCode keeps the country an earlier sync or prepare chose.
        this.selectedCountry = countryCode;
        if (!TextUtils.isEmpty(countryCode)) {
            this.countryCode = countryCode;
        }
        this.currency = currency;
        this.amount = amount;
        this.cpOrderId = cpOrderId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getClientPackage() {
        return clientPackage;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    public String getCurrentCountryCode() {
        // Null when the stored code matches no country of the current configuration.
        return getCurrentCountry() == null ? null : countryCode;
    }

    public Country getCurrentCountry() {
        // Looked up against the current configuration on every call, so after a swap a code
        // missing from the new one yields null.
        return countryCode == null ? null : config.findCountryByCode(countryCode);
    }

    public PaymentConfig getConfig() {
        return config;
    }

    @Override
    public int currentKeyIndex() {
        return keyIndex;
    }

    @Override
    public String keyFor(int index) {
        // Null for an index the gateway has not sent.
        return keys.get(index);
    }

    public void addListener(ZePay.IPayListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears an event at most once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ZePay.IPayListener listener) {
        listeners.remove(listener);
    }

    /** The screen told of sync results; given a loaded configuration it hears onLoaded(true). */
    public void setSyncCallback(final ConfigCallback callback) {
        syncCallback = callback;
        if (callback == null) {
            return;
        }
        // With no profiles yet a sync starts; its outcome reaches this callback through
        // syncCallback.
        if (config.getProfiles().size() > 0) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(true);
                }
            });
        } else {
            syncConfig();
        }
    }

    /** Drops the screen's sync callback and the settled orders. */
    public void release() {
        syncCallback = null;
        // Orders not yet done stay so polling can still settle them; removing during the loop is
        // allowed by ConcurrentHashMap's weakly consistent iterator.
        for (Map.Entry<String, ConcurrentHashMap<String, String>> order : orders.entrySet()) {
            if ("1".equals(order.getValue().get("done"))) {
                orders.remove(order.getKey());
            }
        }
    }

    /** Another country picked on the pay screen: its providers are filtered and the screen told. */
    public void setCountryCode(String code) {
        countryCode = code;
        filterChannels();
        // Captured before posting, so the task still calls this screen even if release clears
        // syncCallback in between.
        final ConfigCallback callback = syncCallback;
        if (callback != null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onChanged();
                }
            });
        }
    }

    /**
     * The current country's providers whose profile takes the currency with the amount inside its
     * min and max, in configuration order; the first is selected.
     */
    public void filterChannels() {
        Country country = getCurrentCountry();
        if (country == null) {
            return;
        }
        ArrayList<SpInfo> selected = new ArrayList<>();
        for (SpInfo sp : country.getAllSps()) {
            // Skips nulls and providers already taken, so a provider listed twice appears once.
            if (sp == null || selected.contains(sp)) {
                continue;
            }
            PaymentProfile profile = config.findProfile(country.getCountryCode(), sp.getId());
            // A provider without a profile or without an entry for the currency is left out.
            CurrencyInfo info = profile == null ? null : profile.getCurrencyInfo(currency);
            try {
                // Limits are inclusive: with min "10" and max "500", an amount of 10 or 500 is
                // kept and 600 is left out.
                if (info != null && amount >= Double.parseDouble(info.getMin())
                        && amount <= Double.parseDouble(info.getMax())) {
                    selected.add(sp);
                }
            } catch (NumberFormatException e) {
                // Unparsable limits log and skip the provider; profile is non-null here because
                // info came from it.
                LogUtils.LOG.warn("currency limits of profile " + profile.getId() + ": " + e.getMessage());
            }
        }
        country.setSelectedSps(selected);
        // Index 0 is set even when no provider passed.
        country.setSelectedIndex(0);
    }

    public void syncConfig() {
        syncConfig(null);
    }

    /**
     * Fetches the gateway's keys (once), then the configuration. once hears onLoaded(changed) or
     * onError; so does the screen's sync callback.
     */
    public void syncConfig(final ConfigCallback once) {
        // Reported through syncFailed, so both callbacks get onError on the main thread.
        if (!isInitialized()) {
            syncFailed(once, "ZePay.init has not run");
            return;
        }
        // Keys already fetched: only the configuration is asked for.
        if (keys.size() > 1) {
            fetchProfiles(once);
            return;
        }
        request(ApiUrls.keysUrl()).setCallback(new SecureHttpClient.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    JSONArray list = reply.getJSONArray("keys");
                    for (int i = 0; i < list.length(); i++) {
                        // Each entry takes its index's slot, so an entry with index 0 replaces the
                        // app-derived key.
                        keys.put(list.getJSONObject(i).getInt("index"), list.getJSONObject(i).getString("key"));
                    }
                    // The key index in use switches only after every key of the list is stored.
                    keyIndex = reply.getInt("current");
                } catch (JSONException e) {
                    // A malformed reply is reported like a failed request, with the parse message.
                    onFailure(statusCode, e.getMessage());
                    return;
                }
                fetchProfiles(once);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                syncFailed(once, "keys: " + statusCode + " " + error);
            }
        }).send();
    }

    /**
     * Sends package, channel and operator code; parses into a fresh PaymentConfig on the
     * callback's thread and swaps it in on the main thread.
     */
    private void fetchProfiles(final ConfigCallback once) {
        request(ApiUrls.profilesUrl())
                .addParam("pkg", clientPackage)
                .addParam("channel", channel)
                .addParam("mcc", DeviceInfo.getOperator())
                .setCallback(new SecureHttpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        final PaymentConfig config = new PaymentConfig();
                        String error = config.parseJson(response);
                        // A non-empty string from parseJson means the reply was rejected; the
                        // current configuration stays.
                        if (!error.isEmpty()) {
                            syncFailed(once, error);
                            return;
                        }
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                configLoaded(config, once);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        syncFailed(once, "profiles: " + statusCode + " " + error);
                    }
                }).send();
    }

    private void configLoaded(PaymentConfig config, ConfigCallback once) {
        // Compares id:digest lists; old "1:a;2:b;" against new "1:a;2:c;" counts as changed.
        boolean changed = !digest(config).equals(digest(this.config));
        this.config = config;
        // The chosen country survives only if the new configuration still has it; otherwise it is
        // found again from the first three characters of the operator code ("12345" gives "123"),
        // then from the locale's country.
        if (getCurrentCountry() == null) {
            countryCode = null;
            String mcc = DeviceInfo.getOperator();
            Country country = mcc.length() >= 3 ? config.findCountry(mcc.substring(0, 3)) : null;
            if (country == null) {
                country = config.findCountryByCode(
                        AppContext.getContext().getResources().getConfiguration().locale.getCountry());
            }
            if (country != null) {
                countryCode = country.getCountryCode();
            }
        }
        // Providers are refiltered only when profiles changed and prepare has given a currency.
        if (changed && getCurrentCountry() != null && currency != null) {
            filterChannels();
        }
        // The one-shot callback hears first, then the screen's, both with the same flag.
        if (once != null) {
            once.onLoaded(changed);
        }
        ConfigCallback callback = syncCallback;
        if (callback != null) {
            callback.onLoaded(changed);
        }
    }

    private static String digest(PaymentConfig config) {
        // Pairs are in profile order, so reordering profiles also counts as a change.
        StringBuilder all = new StringBuilder();
        for (PaymentProfile profile : config.getProfiles()) {
            all.append(profile.getId()).append(':').append(profile.getDigest()).append(';');
        }
        return all.toString();
    }

    private void syncFailed(final ConfigCallback once, String error) {
        LogUtils.LOG.warn("config sync failed: " + error);
        onMain(new Runnable() {
            @Override
            public void run() {
                if (once != null) {
                    once.onError();
                }
                // syncCallback is read when the task runs, so a screen that released meanwhile is
                // not told.
                ConfigCallback callback = syncCallback;
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    public void startPay(ZePay.IPayListener listener, String email, String phone, String cpOrderId,
                         double amount, String rawPhone) {
        createOrder(listener, email, phone, cpOrderId, amount, rawPhone, null);
    }

    public void startPayWithFee(ZePay.IPayListener listener, String email, String phone, String cpOrderId,
                                double amountWithFee, double amountWithoutFee, double fee, String rawPhone) {
        // Sent nested under "fee"; a non-finite value makes put throw and leaves it out of the
        // object.
        JSONObject feeInfo = new JSONObject();
        try {
            feeInfo.put("amountWithoutFee", amountWithoutFee).put("fee", fee);
        } catch (JSONException ignored) {
        }
        createOrder(listener, email, phone, cpOrderId, amountWithFee, rawPhone, feeInfo);
    }

    /**
     * Saves the account for the country and provider ("email\tphone"), asks the provider's
     * paymentUrl for an order and then: onStart(102, spId, {orderid, pay_web_url/pay_web_data})
     * when it answers with a page to open, onStart(101, spId, {orderid}) otherwise, and polls the
     * order; a refused order gives onPayFail(103, spId, result).
     */
    private void createOrder(ZePay.IPayListener listener, String email, String phone, final String cpOrderId,
                             final double amount, String rawPhone, JSONObject feeInfo) {
        // Registered first so even the no-provider failure below reaches this listener.
        addListener(listener);
        final Country country = getCurrentCountry();
        // No country or no provider ends with notifyPayFail code 1 and spId -1.
        final SpInfo sp = country == null ? null : country.nextSp();
        if (sp == null) {
            notifyPayFail(1, -1, "no payment provider", "-1");
            return;
        }
        // Stored under country name plus provider id; the request sends phone while rawPhone is
        // what is saved.
        PreferenceHelper.get("mirabex_account_file").putString(country.getName() + sp.getId(), email + "\t" + rawPhone);
        final String spId = String.valueOf(sp.getId());
        SecureHttpClient client = request(sp.getPaymentUrl())
                .addParam("spId", spId)
                .addParam("countryCode", country.getCountryCode())
                .addParam("currency", currency)
                .putParam("amount", amount)
                .addParam("cpOrderId", cpOrderId)
                .addParam("email", email)
                .addParam("phone", phone);
        if (feeInfo != null) {
            client.putParam("fee", feeInfo);
        }
        client.setCallback(new SecureHttpClient.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, String response) {
                final JSONObject extras = new JSONObject();
                final String orderId;
                try {
                    JSONObject reply = new JSONObject(response);
                    // A reply without orderId goes to onFailure and ends in onPayFail(103).
                    orderId = reply.getString("orderId");
                    extras.put("orderid", orderId);
                    if (reply.has("payWebUrl")) {
                        extras.put("pay_web_url", reply.getString("payWebUrl"));
                    }
                    if (reply.has("payWebData")) {
                        extras.put("pay_web_data", reply.getString("payWebData"));
                    }
                } catch (JSONException e) {
                    onFailure(statusCode, e.getMessage());
                    return;
                }
                // Copies the provider's query settings into the order, so later rounds do not read
                // the configuration again.
                ConcurrentHashMap<String, String> order = new ConcurrentHashMap<>();
                order.put("spid", spId);
                order.put("cc", country.getCountryCode());
                order.put("cur", currency);
                order.put("amt", String.valueOf(amount));
                order.put("order", orderId);
                order.put("cpOrderId", cpOrderId);
                order.put("queryUrl", sp.getQueryUrl());
                order.put("interval", String.valueOf(sp.getRoundInterval()));
                order.put("max", String.valueOf(sp.getRoundMax()));
                order.put("round", "0");
                orders.put(orderId, order);
                PayContext.orderNo = orderId;
                // 102 when the reply gave a page URL or page data to open, 101 otherwise.
                final int code = extras.has("pay_web_url") || extras.has("pay_web_data") ? 102 : 101;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        for (ZePay.IPayListener l : listeners) {
                            l.onStart(code, spId, extras.toString());
                        }
                        // The first query runs roundStart seconds later, scheduled only after
                        // every listener heard onStart.
                        schedulePoll(orderId, sp.getRoundStart());
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String error) {
                String message = error;
                try {
                    // Error bodies with a JSON message give that message; anything else keeps the
                    // raw text.
                    message = new JSONObject(error).getString("message");
                } catch (Exception ignored) {
                }
                // Status 1 and order id "-1", since no order exists.
                final String result = result(1, amount, cpOrderId, "-1", message);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        for (ZePay.IPayListener l : listeners) {
                            l.onPayFail(103, spId, result);
                        }
                    }
                });
            }
        }).send();
    }

    private static String result(int status, double amount, String cpOrderId, String orderId, String message) {
        try {
            return new JSONObject().put("status", status).put("amount", amount).put("cpOrderId", cpOrderId)
                    .put("orderId", orderId).put("message", message).toString();
        } catch (JSONException e) {
            // org.json throws for a non-finite amount, which surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private void schedulePoll(final String orderId, int delaySeconds) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                // Removing the entry before querying lets a newer task for the order take over
                // without running twice.
                if (polls.remove(orderId) == this) {
                    queryOrder(orderId);
                }
            }
        };
        polls.put(orderId, query);
        // Runs on the main thread; negative delays become 0, and 5 gives 5000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(query, Math.max(0, delaySeconds) * 1000L);
    }

    /**
     * One round of the order's query: paid ends in onPayResult(0, ...), failed in onPayFail(2, ...);
     * unpaid (or no answer) asks again after roundInterval s, until roundMax rounds end it with
     * onPayFail(-1, ...). Each result carries {status, amount, cpOrderId, orderId, message}.
     */
    private void queryOrder(final String orderId) {
        final ConcurrentHashMap<String, String> order = orders.get(orderId);
        // Orders released, done or quit are not queried again.
        if (order == null || "1".equals(order.get("done"))) {
            return;
        }
        request(order.get("queryUrl"))
                .addParam("orderId", orderId)
                .addParam("spId", order.get("spid"))
                .setCallback(new SecureHttpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        try {
                            JSONObject reply = new JSONObject(response);
                            // A reply without status throws and is handled like a failed request,
                            // counting as one more unpaid round.
                            settle(order, reply.getInt("status"), reply.optString("message"));
                        } catch (JSONException e) {
                            onFailure(statusCode, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        settle(order, 1, error);
                    }
                }).send();
    }

    private void settle(final ConcurrentHashMap<String, String> order, final int status, final String message) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // An order quit or settled while this query ran is not reported twice.
                if ("1".equals(order.get("done"))) {
                    return;
                }
                String orderId = order.get("order");
                if (status == 1) {
                    // With max 3: rounds 1 and 2 schedule another query after interval seconds,
                    // round 3 ends with onPayFail(-1), so three queries in all; max 0 or 1 ends
                    // after the first.
                    int round = Integer.parseInt(order.get("round")) + 1;
                    order.put("round", String.valueOf(round));
                    if (round < Integer.parseInt(order.get("max"))) {
                        schedulePoll(orderId, Integer.parseInt(order.get("interval")));
                        return;
                    }
                }
                order.put("done", "1");
                double amount = Double.parseDouble(order.get("amt"));
                String result = result(status, amount, order.get("cpOrderId"), orderId, message);
                for (ZePay.IPayListener l : listeners) {
                    if (status == 0) {
                        l.onPayResult(0, order.get("spid"), orderId, amount, result);
                    } else {
                        // Unpaid after the last round gives -1; any status other than 0 or 1 gives
                        // 2.
                        l.onPayFail(status == 1 ? -1 : 2, order.get("spid"), result);
                    }
                }
            }
        });
    }

    /** The user left the provider's page: the order is asked about at once. */
    public void markEager(String orderId) {
        if (orders.containsKey(orderId)) {
            // Removing the pending task cancels it; the zero-delay poll then queries at once, and
            // does nothing if the order is done.
            polls.remove(orderId);
            schedulePoll(orderId, 0);
        }
    }

    /** The provider's page failed to load: the order gets a fresh set of query rounds. */
    public void setRetryTxnId(String orderId) {
        ConcurrentHashMap<String, String> order = orders.get(orderId);
        if (order != null && !"1".equals(order.get("done"))) {
            // Restarts the round count; a pending task keeps its own delay.
            order.put("round", "0");
            if (!polls.containsKey(orderId)) {
                schedulePoll(orderId, Integer.parseInt(order.get("interval")));
            }
        }
    }

    /** show false: the user stopped waiting; the order is no longer polled and ends with code -2. */
    public void setShowPayResult(boolean show, String orderId) {
        ConcurrentHashMap<String, String> order = orders.get(orderId);
        if (show || order == null || "1".equals(order.get("done"))) {
            return;
        }
        // Cancels the pending poll; a query already in flight finds done in settle and reports
        // nothing.
        polls.remove(orderId);
        order.put("done", "1");
        String result = result(-2, Double.parseDouble(order.get("amt")), order.get("cpOrderId"), orderId, "quit");
        for (ZePay.IPayListener l : listeners) {
            l.onPayFail(-2, order.get("spid"), result);
        }
    }

    public ConcurrentHashMap<String, String> getOrderParams(String orderId) {
        // Returns the live map, so callers see and make changes the polls use.
        return orderId == null ? null : orders.get(orderId);
    }

    /** Tells the listeners onPayFail(code, spId, {status: code, amount, cpOrderId, orderId, message}). */
    public void notifyPayFail(final int code, final long spId, String message, String orderId) {
        // Uses the amount and cpOrderId from prepare, not those of a particular order.
        final String result = result(code, amount, cpOrderId, orderId, message);
        onMain(new Runnable() {
            @Override
            public void run() {
                for (ZePay.IPayListener l : listeners) {
                    l.onPayFail(code, String.valueOf(spId), result);
                }
            }
        });
    }

    private SecureHttpClient request(String url) {
        // Every request is a POST signed through this key provider, with the app id as an Api-Key
        // header ("" before init) and as the apiKey parameter.
        return new SecureHttpClient().setUrl(url).usePost().setKeyProvider(this)
                .addHeader("Api-Key", apiKey == null ? "" : apiKey)
                .addParam("apiKey", apiKey);
    }

    private static void onMain(Runnable task) {
        // On the main thread the task runs at once, so main-thread callers get their callbacks
        // before the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
