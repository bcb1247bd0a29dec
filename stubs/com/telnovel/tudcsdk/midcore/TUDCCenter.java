/*
 * Stand-in for com.telnovel.tudcsdk.midcore.TUDCCenter (the sign-in SDK's link to the account
 * server). The accounts live in memory for the life of the process: registration stores phone
 * and password, sign-in checks them; SMS codes are written to the log instead of being sent;
 * tickets and tokens are made from the account's id. Answers arrive later on the main thread,
 * as a server's would. No third-party provider is available here.
 */
package com.telnovel.tudcsdk.midcore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telnovel.tudcsdk.midcore.listener.TUDCHttpResultListener;
import com.telnovel.tudcsdk.midcore.param.TUDCLoginParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TUDCCenter {
    public static final int ERR_NO_ACCOUNT = 110002;
    public static final int ERR_TOO_MANY_TRIES = 110003;
    public static final int ERR_PASSWORD = 110004;
    public static final int ERR_NOT_SIGNED_IN = 110005;
    public static final int ERR_THIRD_PARTY = 110009;
    public static final int ERR_PHONE_EXISTS = 111001;
    public static final int ERR_PHONE_UNKNOWN = 111002;
    public static final int ERR_SMS_CODE = 111004;
    private static final int MAX_TRIES = 3;

    public static final class User {
        public final long id;
        public final String cc;
        public final String phone;
        public final String name;
        String password;
        int failures;
        final JSONObject profile = new JSONObject();

        User(long id, String cc, String phone, String password) {
            this.id = id;
            this.cc = cc;
            this.phone = phone;
            this.name = "tudc" + id;
            this.password = password;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> tickets = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private User current;
    private long nextId = 10001;
    private int handles;

    public static String message(int code) {
        switch (code) {
            case ERR_NO_ACCOUNT: return "Account does not exist";
            case ERR_TOO_MANY_TRIES: return "Wrong password too many times, please reset it";
            case ERR_PASSWORD: return "Wrong password";
            case ERR_NOT_SIGNED_IN: return "Not signed in";
            case ERR_THIRD_PARTY: return "Third-party sign-in is not available";
            case ERR_PHONE_EXISTS: return "Phone number already registered";
            case ERR_PHONE_UNKNOWN: return "Phone number not registered";
            case ERR_SMS_CODE: return "Wrong verification code";
            default: return "Request failed";
        }
    }

    /** Delivers an answer on the main thread after the caller's turn. */
    public void post(Runnable answer) {
        main.post(answer);
    }

    private static String key(String cc, String phone) {
        return cc + " " + phone;
    }

    public synchronized User findByPhone(String cc, String phone) {
        return users.get(key(cc, phone));
    }

    /** By user name or by the email in the profile. */
    public synchronized User findByName(String nameOrEmail) {
        for (User user : users.values()) {
            if (user.name.equals(nameOrEmail) || nameOrEmail.equalsIgnoreCase(user.profile.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    public synchronized User register(String cc, String phone, String password) {
        User user = new User(nextId++, cc, phone, password);
        try {
            user.profile.put("openid", user.id).put("phone", phone).put("cc", cc).put("nickname", user.name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.put(key(cc, phone), user);
        return user;
    }

    /** Makes a six-digit code for the phone and "sends" it: the log gets it. */
    public synchronized void sendSmsCode(String cc, String phone) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(key(cc, phone), code);
        Log.i("TUDCSms", "SMS code for +" + cc + " " + phone + ": " + code);
    }

    /** A code is good once. */
    public synchronized boolean useSmsCode(String cc, String phone, String code) {
        String sent = smsCodes.get(key(cc, phone));
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        smsCodes.remove(key(cc, phone));
        return true;
    }

    /** 0 on the right password; the third wrong one in a row asks for a reset. */
    public synchronized int checkPassword(User user, String password) {
        if (user.password.equals(password)) {
            user.failures = 0;
            return 0;
        }
        return ++user.failures >= MAX_TRIES ? ERR_TOO_MANY_TRIES : ERR_PASSWORD;
    }

    public synchronized void setPassword(User user, String password) {
        user.password = password;
        user.failures = 0;
    }

    public synchronized User getCurrent() {
        return current;
    }

    public synchronized void setCurrent(User user) {
        current = user;
    }

    /** A one-use service ticket for the account. */
    public synchronized String newTicket(User user) {
        String st = "ST-" + user.id + "-" + Long.toHexString(random.nextLong());
        tickets.put(st, user);
        return st;
    }

    public synchronized User findByToken(String token) {
        return tokens.get(token);
    }

    public synchronized String getProfile(User user) {
        return user.profile.toString();
    }

    /** Takes every field given except the account's id and phone. */
    public synchronized void updateProfile(User user, JSONObject changes) throws JSONException {
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (!name.equals("openid") && !name.equals("phone")) {
                user.profile.put(name, changes.get(name));
            }
        }
    }

    private int answer(final TUDCHttpResultListener listener, final int flag, final int code, final Object result,
                       final Object userData) {
        final int handle;
        synchronized (this) {
            handle = ++handles;
        }
        post(() -> listener.TUDCOnResult(handle, flag, code, code == 0 ? "" : message(code), flag,
                result == null ? "" : result.toString(), userData));
        return handle;
    }

    /** Flag 13: a service ticket, nickname and avatar of the account signed in here; -2 without one. */
    public int TUDCGetUserSt(Object userData, TUDCHttpResultListener listener) {
        User user = getCurrent();
        if (user == null) {
            return -2;
        }
        JSONObject result = new JSONObject();
        try {
            synchronized (this) {
                result.put("st", newTicket(user)).put("nickname", user.profile.optString("nickname"))
                        .put("avatar", user.profile.optString("avatar"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer(listener, 13, 0, result, userData);
    }

    /** Flag 16: whether the account signed in here has a phone; 0 without one. */
    public int TUDCCheckIsBindPhone(Object userData, TUDCHttpResultListener listener) {
        User user = getCurrent();
        if (user == null) {
            return 0;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("isBindPhone", user.phone != null ? "1" : "0")
                    .put("isBindEmail", user.profile.has("email") ? "1" : "0")
                    .put("phone", user.phone).put("cc", user.cc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer(listener, 16, 0, result, userData);
    }

    /** Flag 14: a ticket for a third-party token; no third-party account exists here. */
    public int TUDCGetStByToken(String type, String token, Object userData, TUDCHttpResultListener listener) {
        return answer(listener, 14, ERR_THIRD_PARTY, null, userData);
    }

    /** Flag 17: binds a third-party account; no third-party account exists here. */
    public int TUDCBind(TUDCLoginParam param, Object userData, TUDCHttpResultListener listener) {
        return answer(listener, 17, ERR_THIRD_PARTY, null, userData);
    }

    /** Flag 30: trades a service ticket (once) for the account's open id and an access token. */
    public int TUDCTicketToToken(String st, Object userData, TUDCHttpResultListener listener) {
        JSONObject result = null;
        synchronized (this) {
            User user = tickets.remove(st);
            if (user != null) {
                String token = "AT-" + user.id + "-" + Long.toHexString(random.nextLong());
                tokens.put(token, user);
                try {
                    result = new JSONObject().put("openid", user.id).put("token", token);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return answer(listener, 30, result == null ? ERR_NOT_SIGNED_IN : 0, result, userData);
    }
}
