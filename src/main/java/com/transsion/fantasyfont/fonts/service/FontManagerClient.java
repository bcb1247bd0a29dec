/*
 * Applies a font file as the device's default typeface through a bound system font service and
 * then confirms the change. useFont records the path and its SHA-256 hash, binds the service if
 * needed and posts message 1000 after 300 ms. The handler then calls applyTypeface, which either
 * sends the path and hash to the service or marks the apply for onServiceConnected. After a send,
 * message 1001 reads the service's current hash every 200 ms, at most nine times in all, and on a
 * match saves the path and broadcasts success. One process-wide instance holds all of this state,
 * shared by the handler and the connection callbacks.
 */
package com.transsion.fantasyfont.fonts.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.os.typeface.IFontManagerService;

public class FontManagerClient {

    /**
     * Replaced by every getInstance call and used for binding and broadcasts, so getInstance must
     * run before useFont or bindFontService.
     */
    private static Context appContext;

    private IFontManagerService service;
    private static final FontManagerClient instance = new FontManagerClient();

    public static boolean enabled = true;
    private ToastHelper toast = new ToastHelper(MagicFontApp.getAppContext());

    /**
     * Each call overwrites the stored context with the caller's application context and then
     * returns the shared instance.
     */
    public static FontManagerClient getInstance(Context context) {
        FontManagerClient.appContext = context.getApplicationContext();
        return instance;
    }

    private FontManagerClient() {
    }

    /**
     * The handler reads these when its messages run, so a later useFont replaces the font that an
     * earlier pending message applies.
     */
    private String fontPath;
    private String fontHash;

    /**
     * Set and cleared only by the connection callbacks; useFont and bindFontService bind only
     * while it is false.
     */
    private boolean connected = false;

    /**
     * The last hash read from the service. If a read throws, the value from the previous read
     * stays here and is compared again.
     */
    private String typefaceHash;
    /**
     * Counts the 1001 re-posts since the last successful send. applyTypeface resets it to 0, and
     * the cap is 8.
     */
    private int retryCount = 0;
    /** Set when an apply came before the connection; onServiceConnected then applies the font. */
    private boolean applyOnConnect = false;
    /**
     * Runs on the main looper. 1000 applies fontPath with fontHash. 1001 and 1002 read the current
     * hash and, once it is fontHash, save fontPath and broadcast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1000: {
                    applyTypeface(fontPath, fontHash);
                    break;
                }
                case 1001: {

                    if (service != null) {
                        try {
                            typefaceHash = service.getCurrentDefaultTypefaceHashCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The comparison ignores case, so an upper-case and a lower-case hex digest of
                    // the same file still match.
                    if (!TextUtils.isEmpty(typefaceHash) && typefaceHash.equalsIgnoreCase(fontHash)) {
                        UserFontPrefs.getInstance(MagicFontApp.getAppContext()).setUserFontPath(fontPath);
                        Intent intent = new Intent();
                        intent.setAction("com.transsion.magicfont.AppiedFontSuccess");
                        appContext.sendBroadcast(intent);
                    } else {
                        // With retryCount at 0, the checks run about 200, 400 … 1800 ms after the
                        // send: the first check plus up to eight re-posts. After the last miss,
                        // polling stops without any notice.
                        if (retryCount < 8) {
                            handler.sendEmptyMessageDelayed(1001, 200);
                            retryCount++;
                        }
                    }

                    break;
                }
                case 1002: {

                    if (service != null) {
                        try {
                            typefaceHash = service.getCurrentDefaultTypefaceHashCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!TextUtils.isEmpty(typefaceHash) && typefaceHash.equalsIgnoreCase(fontHash)) {
                        UserFontPrefs.getInstance(MagicFontApp.getAppContext()).setUserFontPath(fontPath);
                        Intent intent = new Intent();
                        intent.setAction("com.transsion.magicfont.AppiedDefaultFont");
                        appContext.sendBroadcast(intent);
                    } else {
                        // A miss here re-posts 1001 rather than 1002, so a later match is reported
                        // with the success broadcast.
                        if (retryCount < 8) {
                            handler.sendEmptyMessageDelayed(1001, 200);
                            retryCount++;
                        }

                    }

                    break;
                }
            }
        }
    };

    /**
     * A single instance of this class is passed to every bindService call.
     */
    class FontServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d("UseFontManager", "has Connected font manager service");
            connected = true;

            FontManagerClient.this.service = IFontManagerService.Stub.asInterface(service);

            // The system Roboto file is applied only when no font was asked for (bindFontService)
            // and no font is saved or the saved name is the default file. A saved custom font and
            // a font asked for through useFont are left as they are.
            String userFontPath = UserFontPrefs.peekInstance().getUserFontPath();
            if (TextUtils.isEmpty(fontPath) && (TextUtils.isEmpty(userFontPath) || "Roboto-Regular.ttf".equals(userFontPath))) {
                fontPath = "/system/fonts/Roboto-Regular.ttf";
                // This hash is what the 1002 check compares with the service's current hash.
                fontHash = Sha256Util.computeFileSha256(fontPath);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1002;
                    handler.sendMessageDelayed(msg, 200);
                }
            }
            // The flag is cleared before applying. With a live service, applyTypeface does not set
            // it again.
            if (applyOnConnect) {
                applyOnConnect = false;
                applyTypeface(fontPath, fontHash);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Log.d("UseFontManager", "has UnConnected font manager service");

            // Once these are cleared, applyTypeface defers again and the next useFont or
            // bindFontService binds anew.
            connected = false;
            service = null;
        }
    }

    private final FontServiceConnection connection = new FontServiceConnection();

    public static boolean bound = false;

    private void applyTypeface(String fontPath, String fontHash) {

        // If the service is not connected when 1000 runs, onServiceConnected applies the font.
        if (service != null) {
            try {

                // The hash is stored before the remote call so that the 1001 check compares
                // against the font just sent.
                this.fontHash = fontHash;
                service.setDefaultTypeface(fontPath, fontHash);

                // The retry budget is reset and the first confirmation check is posted for 200 ms
                // later.
                retryCount = 0;
                handler.sendEmptyMessageDelayed(1001, 200);

            } catch (SecurityException e) {
                Log.e("UseFontManager", " Error packages , BAD KEYSTORE AND PKGNAME");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.e("UseFontManager", " Error font , BAD hashCode for font : " + fontPath);
                e.printStackTrace();
            } catch (RemoteException e) {
                Log.w("UseFontManager", " remote exception , need try again");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.w("UseFontManager", " IllegalStateException  , need try later");
                toast.setMessage("Font Service is busy , please try again later!").show();
                e.printStackTrace();

            }
        } else {
            applyOnConnect = true;
        }


    }


    /**
     * Example: two calls within 300 ms post two 1000 messages, and both apply the path and hash
     * from the later call. The 300 ms delay gives a new binding time to connect; if it has not
     * connected by then, applyTypeface defers to onServiceConnected.
     */
    public void useFont(String fontPath) {

        this.fontPath = fontPath;
        this.fontHash = Sha256Util.computeFileSha256(this.fontPath);

        if (!connected) {

            ComponentName name = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
            Intent intent = new Intent();
            intent.setComponent(name);
            try {
                // bound keeps bindService's result. A thrown exception is only logged and leaves
                // bound unchanged.
                bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e("UseFontManager", e.getLocalizedMessage());
            }
        }

        handler.sendEmptyMessageDelayed(1000, 300);
    }

    /**
     * Binds without asking for a font. If useFont was never called, fontPath is still empty, which
     * is what lets onServiceConnected fall back to the system file.
     */
    public void bindFontService() {

        if (!connected) {

            ComponentName name = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
            Intent intent = new Intent();
            intent.setComponent(name);
            try {
                bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e("UseFontManager", e.getLocalizedMessage());
            }
        }
    }

}
