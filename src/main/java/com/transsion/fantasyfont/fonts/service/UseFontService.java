/*
 * Sets the device's default typeface to a requested font file through a remote font manager
 * service, then confirms the change. onStartCommand reads the font path, hashes it with SHA-256,
 * binds the remote service if not yet connected and schedules MSG_USE_FONT; the handler calls
 * applyFont, which sends path and hash to setDefaultTypeface and starts MSG_USE_FONT_COMPLETE
 * polls every 200 ms until the remote current hash matches. On a match the path is saved to
 * UserFontPrefs and a success broadcast is sent. The state shared by these steps (path, hash,
 * remote proxy, connected, applyOnConnect, retryCount) is touched only from main-thread callbacks
 * and the main-looper handler, so no locking is used.
 */
package com.transsion.fantasyfont.fonts.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.fantasyfont.fonts.ui.ToastHelper;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.os.typeface.IFontManagerService;

/**
 * 应用字体的服务类
 */
public class UseFontService extends Service {

    private final static int MSG_USE_FONT = 1000;
    private final static int MSG_USE_FONT_COMPLETE = 1001;

    /**
     * Static, so it outlives any one service instance; it holds bindService's return value and is
     * cleared in onDestroy after unbinding.
     */
    public static boolean isBound;
    private String fontPath;
    private String fontHash;
    /**
     * Last hash read from the remote service; if a later read throws, the poll compares the
     * previous value instead.
     */
    private String currentTypefaceHash;

    private IFontManagerService fontManagerService;
    private final FontServiceConnection connection = new FontServiceConnection();
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }
    private ToastHelper tipToast;
    private NotificationManager notificationManager;
    @Override
    public void onCreate() {
        super.onCreate();
        tipToast = new ToastHelper(getApplicationContext());
        // Notification channels and a channel id on the notification exist only from API 26, so
        // older releases run this as a plain started service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createForegroundChannel();
            startForeground(999,new Notification.Builder(this).setChannelId(channelId).build());
        }
    }
    private String channelId = "my_Fantasyfont_channel_1";

    public void createForegroundChannel(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelName = "my_Fantasyfont_channel_name";
        // Minimum importance keeps the required foreground notification as unobtrusive as the
        // platform allows.
        int importance = NotificationManager.IMPORTANCE_MIN;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(notificationChannel);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; there is no request to
        // act on, so it only stays sticky.
        if (intent == null){
            return START_STICKY;
        }
        String action = intent.getAction();
        if ("con.transsion.magicfont.USE_FONT_NEW_OS".equals(action) && intent.getExtras() != null) {
            fontPath = intent.getExtras().getString("use_font");
            // The hash is computed up front because both setDefaultTypeface and the success check
            // need it.
            fontHash = Sha256Util.computeFileSha256(fontPath);
            // The connected flag prevents a second bind while the remote service is already
            // connected.
            if (!connected) {
                ComponentName cn = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
                Intent bindIntent = new Intent();
                bindIntent.setComponent(cn);
                try {
                    // The return value only says the bind request was accepted; the proxy arrives
                    // later in onServiceConnected.
                    isBound = bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.e("useFont_P", e.getLocalizedMessage());
                }
            }
            // The 300 ms delay gives a fresh bind time to connect. If fontManagerService is still
            // null by then, applyFont leaves the font for onServiceConnected to apply.
            handler.sendEmptyMessageDelayed(MSG_USE_FONT, 300);
        }else if ("con.transsion.magicfont.BIND_OS".equals(action) && !connected) {
            // This start only binds; any font work then happens in onServiceConnected.
            ComponentName cn = new ComponentName("com.transsion.os.typeface", "com.transsion.os.typeface.FontManagerService");
            Intent bindIntent = new Intent();
            bindIntent.setComponent(cn);
            try {
                isBound = bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e("useFont_P", e.getLocalizedMessage());
            }
        }
        return START_STICKY;
    }

    private boolean connected = false;

    class FontServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            Log.d("useFont_P", "has Connected font manager service");
            // Once set, onStartCommand skips binding and applyFont can call the remote service
            // directly.
            connected = true;
            fontManagerService = IFontManagerService.Stub.asInterface(service);

            // When no font was asked for (the BIND_OS start) and there is no stored user font, or
            // the stock Roboto file, the path is reset to the system Roboto and confirmation
            // polling starts without any setDefaultTypeface call. A requested font is kept.
            String  userFont = UserFontPrefs.peekInstance().getUserFontPath();
            if (TextUtils.isEmpty(fontPath) && (TextUtils.isEmpty(userFont) || "Roboto-Regular.ttf".equals(userFont))) {
                fontPath = "/system/fonts/Roboto-Regular.ttf";
                fontHash = Sha256Util.computeFileSha256(fontPath);
                // No setDefaultTypeface call is made here; the poll only checks whether the system
                // already reports Roboto's hash and, if so, saves that path.
                handler.sendEmptyMessageDelayed(MSG_USE_FONT_COMPLETE, 200);
            }
            // The flag is cleared before applying, so a failed apply does not repeat on a later
            // reconnect.
            if (applyOnConnect) {
                applyOnConnect = false;
                applyFont(fontPath, fontHash);
            }
        }

        public void onServiceDisconnected(ComponentName name) 
        {
            Log.d("useFont_P", "has UnConnected font manager service");
            connected = false;
            // With the proxy null, the next applyFont sets applyOnConnect and waits for a
            // reconnect.
            fontManagerService = null;
        } 
    }

    /**
     * Reset to 0 by applyFont; a failing poll reposts only while this is below 8, so there are at
     * most nine checks, the last about 1800 ms after the apply.
     */
    private int retryCount = 0;
    /** Set when an apply came before the connection; onServiceConnected then applies the font. */
    private boolean applyOnConnect = false;
    /**
     * The main looper is the thread that also delivers service connection callbacks, so handler
     * code and those callbacks never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_USE_FONT:
                    applyFont(fontPath,fontHash);
                    break;
                case MSG_USE_FONT_COMPLETE:
                    if (fontManagerService != null) {
                        try {
                            // A failing remote read is only printed; the comparison below still
                            // runs on the stored value.
                            currentTypefaceHash = fontManagerService.getCurrentDefaultTypefaceHashCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the hash of the font asked for counts as success: the path is persisted
                    // and the success broadcast is sent. Otherwise the poll is scheduled again.
                    if(!TextUtils.isEmpty(currentTypefaceHash) && currentTypefaceHash.equalsIgnoreCase(fontHash)){
                        UserFontPrefs.getInstance(UseFontService.this).setUserFontPath(fontPath);
                        Intent intent = new Intent();
                        intent.setAction("com.transsion.magicfont.AppiedFontSuccess");
                        sendBroadcast(intent);
                    }else{
                        if(retryCount < 8){
                            handler.sendEmptyMessageDelayed(MSG_USE_FONT_COMPLETE,200);
                            retryCount ++;
                        }
                    }
                    break;
            }
        }
    };

    private void applyFont(String path, String hash) {
        if (fontManagerService != null) {
            try {
                // Storing the hash that was actually sent keeps the confirmation poll comparing
                // against it.
                this.fontHash = hash;
                fontManagerService.setDefaultTypeface(path, hash);
                retryCount = 0;
                // 轮询确认新字体已生效
                handler.sendEmptyMessageDelayed(MSG_USE_FONT_COMPLETE, 200);
            } catch (SecurityException e) {
                // Each catch only logs; no poll is scheduled, so a rejected font is never saved or
                // broadcast as applied.
                Log.e("useFont_P", " Error packages , BAD KEYSTORE AND PKGNAME");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                Log.e("useFont_P", " Error font , BAD hashCode for font : " + path);
                e.printStackTrace();
            } catch (RemoteException e) {
                Log.w("useFont_P", " remote exception , need try again");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.w("useFont_P", " IllegalStateException  , need try later");
                // A busy remote service is the only failure shown to the user, as a toast.
                tipToast.setMessage("Font Service is busy , please try again later!").show();
                e.printStackTrace();
            }
        } else {
            // Deferred apply: onServiceConnected checks this flag and applies the current path and
            // hash.
            applyOnConnect = true;
        }
    }


    @Override
    public void onDestroy() {
        // Unbinding only when the bind was accepted; unbinding a connection that was never bound
        // throws IllegalArgumentException.
        if (isBound){
            unbindService(connection);
            isBound = false;
        }
        if(handler != null){
            // Dropping pending apply and poll messages keeps them from calling into the remote
            // service after the service is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


}
