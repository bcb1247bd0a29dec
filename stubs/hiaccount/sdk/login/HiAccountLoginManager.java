/*
 * Stand-in for hiaccount.sdk.login.HiAccountLoginManager (the phone maker's HiAccount sign-in):
 * HiAccount is not available here, so every sign-in ends cancelled.
 */
package hiaccount.sdk.login;

import android.app.Activity;
import android.content.Intent;

import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;

public final class HiAccountLoginManager {
    private static final HiAccountLoginManager INSTANCE = new HiAccountLoginManager();

    private HiAccountLoginManager() {
    }

    public static HiAccountLoginManager getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity, TudcInnerListener.HiAccountLoginListener listener) {
        if (listener != null) {
            listener.hiAccountLoginCancel();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
