/*
 * Keeps the signed-in account's token, open id, profile JSON and account type in a tray
 * AppPreferences store, reached through a lazily created singleton. Reads fall back to defaults
 * when a key is absent: an empty token, open id 0, type -1 or an empty Profile. isLogin works its
 * answer out from those stored values. logout signs out of the OS account first when the type is
 * 4, then clear removes all four keys.
 */
package com.transsion.tudcui.bean;

import android.text.TextUtils;

import com.os.account.client.OsAccountLoader;
import com.transsion.core.AppContext;
import com.transsion.core.log.Logger;
import com.transsion.json.JsonHelper;

import net.grandcentrix.tray.AppPreferences;

public class Account {
    private static final String TAG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    private static final String TAG_OPENID = "OPENID";
    private static final String TAG_PROFILE = "PROFILE";
    private static final String TAG_TOKEN = "TOKEN";
    private static volatile Account instance;
    private AppPreferences appPreferences;

    private Account() {
    }

    /**
     * Built on first access and reused afterwards, so every read and write below goes through this
     * one store.
     */
    private AppPreferences getDefaultSharePreferences() {
        if (this.appPreferences == null) {
            this.appPreferences = new AppPreferences(AppContext.get());
        }
        return this.appPreferences;
    }

    /**
     * The class-level lock makes sure only one Account is created, even when several threads call
     * this first.
     */
    public static synchronized Account getInstance() {
        if (instance == null) {
            instance = new Account();
        }
        return instance;
    }

    private String getProfileJson() {
        return getDefaultSharePreferences().getString(TAG_PROFILE, "");
    }

    public void clear() {
        AppPreferences preferences = getDefaultSharePreferences();
        preferences.remove(TAG_TOKEN);
        preferences.remove(TAG_OPENID);
        preferences.remove(TAG_PROFILE);
        preferences.remove(TAG_ACCOUNT_TYPE);
    }

    public int getAccountType() {
        return getDefaultSharePreferences().getInt(TAG_ACCOUNT_TYPE, -1);
    }

    public long getOpenId() {
        return getDefaultSharePreferences().getLong(TAG_OPENID, 0L);
    }

    /**
     * Returns a new, empty Profile (sex "F", openid 0) both when nothing is stored and when
     * parsing throws.
     */
    public Profile getProfile() {
        Profile profile = new Profile();
        try {
            String profileJson = getProfileJson();
            if (TextUtils.isEmpty(profileJson)) {
                return profile;
            }
            return JsonHelper.fromJson(profileJson, Profile.class);
        } catch (Exception e) {
            Logger.debug("TUDCInternal getProfile 获取用户信息失败，error：" + e.getMessage());
            return profile;
        }
    }

    public String getToken() {
        return getDefaultSharePreferences().getString(TAG_TOKEN, "");
    }

    /**
     * An OS account counts as logged in without a token. Otherwise both values are needed: token
     * "abc" with open id 0 gives false, and token "abc" with open id 7 gives true.
     */
    public boolean isLogin() {
        if (isOSAccount()) {
            return true;
        }
        if (getToken().length() <= 0 || getOpenId() <= 0) {
            return false;
        }
        return true;
    }

    // Account type 4 marks an account provided by the system OS account.
    public boolean isOSAccount() {
        return getAccountType() == 4;
    }

    public void logout() {
        Logger.info("TUDCInternal logout");
        if (isOSAccount()) {
            new OsAccountLoader(AppContext.get()).signOut();
        }
        clear();
    }

    /**
     * Writes only token and open id; the account type and the profile are stored through
     * setAccountType and saveProfile.
     */
    public void save(String token, long openId) {
        getDefaultSharePreferences().put(TAG_TOKEN, token);
        getDefaultSharePreferences().put(TAG_OPENID, openId);
    }

    /**
     * A null profile is ignored, leaving any stored JSON as it was; otherwise it is stored as the
     * JSON that getProfile parses back.
     */
    public void saveProfile(Profile profile) {
        if (profile == null) {
            return;
        }
        getDefaultSharePreferences().put(TAG_PROFILE, JsonHelper.toJson(profile));
    }

    public void setAccountType(int accountType) {
        getDefaultSharePreferences().put(TAG_ACCOUNT_TYPE, accountType);
    }
}
