package com.transsion.fantasyfont.fonts.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.permission.PermissionCallback;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.ui.FixVScrollerRecyclerView;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;

/**
 * Abstract entry screen that loads nothing until both storage permissions are held. Subclasses
 * build the views, load the fonts and refresh them when a download or apply finishes.
 */
public abstract class EntryActivity extends BaseActivity implements PermissionCallback {
    ImageButton menuButton;

    ImageView logoView;

    ImageButton closeButton;

    View progressBarView;

    View loadingView;

    FixVScrollerRecyclerView fontList;

    ToastHelper messageDialog;

    protected String fromPackage;

    private boolean homePressed = false;

    boolean resumed = false;

    /**
     * Registered on the application context in onResume and removed in onDestroy. It runs on the
     * main thread.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context param1Context, Intent param1Intent) {
            if (param1Intent == null || param1Intent.getAction() == null)
                return;
            if ("com.transsion.fantasyfont.downloadsuccess".equals(param1Intent.getAction())
                    || "com.transsion.magicfont.AppiedFontSuccess"
                    .equals(param1Intent.getAction())) {
                // A finished download or an applied font both mean the list may be stale.
                EntryActivity.this.refreshFonts();
            } else if ("android.intent.action.LOCALE_CHANGED"
                    .equals(param1Intent.getAction())) {
                Log.i("EntryActivity", param1Intent.getAction());
                EntryActivity.this.finish();
            } else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS"
                    .equals(param1Intent.getAction())) {
                Log.i("EntryActivity",
                        "android.intent.action.ACTION_CLOSE_SYSTEM_DIALOGS");
                String str = param1Intent.getStringExtra("reason");
                if (str != null) {
                    Log.i("EntryActivity", "reason:" + str);
                    // Recent-apps clears the flag, so the next Home press only re-arms it. A Home
                    // press with the flag already set finishes the activity after 500 ms. Because
                    // onCreate sets the flag, the first Home press after opening finishes it.
                    if (str.equals("recentapps"))
                        EntryActivity.this.homePressed = false;
                    if (str.equals("homekey"))
                        if (!EntryActivity.this.homePressed) {
                            EntryActivity.this.homePressed = true;
                        } else {
                            // Created on the main thread, so the delayed finish runs there too.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    EntryActivity.this.finish();
                                }
                            }, 500L);
                        }
                }
            }
        }
    };

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Calling package, if the intent carried one; otherwise null.
        this.fromPackage = getIntent().getStringExtra("frompack");
        this.homePressed = true;
        this.messageDialog = new ToastHelper(this);
        checkPermissions();
    }

    protected void onResume() {
        super.onResume();
        this.resumed = false;
        Log.i("EntryActivity", "EntryActivity onResume");
        IntentFilter intentFilter = new IntentFilter("com.transsion.fantasyfont.downloadsuccess");
        intentFilter.addAction("com.transsion.magicfont.AppiedFontSuccess");
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        getApplicationContext().registerReceiver(this.closeReceiver, intentFilter);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.closeReceiver != null)
            getApplicationContext().unregisterReceiver(this.closeReceiver);
        if (this.menuButton != null)
            this.menuButton = null;
        if (this.logoView != null)
            this.logoView = null;
        if (this.closeButton != null)
            this.closeButton = null;
        if (this.loadingView != null)
            this.loadingView = null;
        if (this.fontList != null)
            this.fontList = null;
        // The dialog is dismissed before its reference is dropped.
        if (this.messageDialog != null) {
            this.messageDialog.dismiss();
            this.messageDialog = null;
        }
    }

    /**
     * Order matters: initViews needs activity_base already set, and showProgress looks up views in
     * it.
     */
    private void initContentView() {
        setContentView(R.layout.activity_base);
        initViews();
        showProgress();
    }

    /**
     * Both progress views are optional. A layout missing either one is tolerated.
     */
    private void showProgress() {
        this.progressBarView = findViewById(R.id.progressbar_view);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.show_progressbar);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (this.progressBarView != null)
            this.progressBarView.setVisibility(View.VISIBLE);
    }

    private void checkPermissions() {
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setContext(getApplicationContext());
        // Both read and write must be held. If either is missing, the splash layout is shown and
        // the request flow starts.
        if (permissionManager
                .hasPermission("android.permission.READ_EXTERNAL_STORAGE")
                && permissionManager
                .hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            initContentView();
            // The one-second wait runs off the main thread and hands loadContent back to it. An
            // interrupt skips loading.
            Thread thread = new Thread() {
                public void run() {
                    try {
                        sleep(1000L);
                        EntryActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                EntryActivity.this.loadContent();
                            }
                        });
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
            };
            thread.start();
        } else {
            setContentView(R.layout.splash_screen_layout);
            permissionManager
                    .requestPermissions(this,
                            new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                            this);
        }
    }

    /**
     * Forwards to PermissionManager, which was given this activity as its callback in
     * checkPermissions.
     */
    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfint) {
        PermissionManager.getInstance()
                .onRequestPermissionsResult(this, paramInt, paramArrayOfString,
                        paramArrayOfint);
    }

    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        // Request code 0 is the settings screen opened from the denial dialog. The result code is
        // ignored; only the current permission state decides. Content then loads without the
        // one-second delay.
        if (paramInt1 == 0) {
            if (PermissionManager.getInstance()
                    .hasPermission("android.permission.READ_EXTERNAL_STORAGE") && PermissionManager
                    .getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                initContentView();
                loadContent();
            } else {
                if (this.messageDialog != null)
                    this.messageDialog.setMessage(
                            getResources().getString(R.string.authorize_sd_card_access)).show();
                finish();
            }
        }
    }

    @Override
    public void onPermissionResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfint) {
        boolean bool = true;
        if (paramArrayOfint != null)
            for (int i = 0; i < paramArrayOfint.length; i++) {
                if (paramArrayOfint[i] == -1)
                    if (!ActivityCompat
                            .shouldShowRequestPermissionRationale(this, paramArrayOfString[i])) {
                        // Permanently denied: offer to open the app's settings page.
                        View view = LayoutInflater.from(getApplicationContext())
                                .inflate(R.layout.layout_material_dialog, null);
                        ((TextView) view.findViewById(R.id.message))
                                .setText(getString(R.string.permissions));
                        ((TextView) view.findViewById(R.id.title)).setVisibility(View.GONE);
                        Button button1 = (Button) view.findViewById(R.id.btn_n);
                        button1.setText(getString(R.string.permissions_cancel));
                        button1.setAllCaps(false);
                        button1.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                        Button button2 = (Button) view.findViewById(R.id.btn_p);
                        button2.setText(getString(R.string.permissions_ok));
                        button2.setAllCaps(false);
                        button2.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                        AlertDialog alertDialog =
                                (new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)).create();
                        if (alertDialog != null) {
                            // Not cancelable, so the user must choose settings or cancel. Cancel
                            // finishes the activity.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            // The custom view replaces the window content only after show(). The
                            // buttons are therefore looked up on the window afterwards.
                            alertDialog.getWindow().setContentView(view);
                            alertDialog.getWindow().findViewById(R.id.btn_p)
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View param1View) {
                                            Intent intent = new Intent(
                                                    "android.settings.APPLICATION_DETAILS_SETTINGS");
                                            intent.setData(Uri.fromParts("package",
                                                    EntryActivity.this.getApplicationContext()
                                                            .getPackageName(), null));
                                            // Code 0 is what onActivityResult checks for.
                                            EntryActivity.this
                                                    .startActivityForResult(intent, 0);
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.getWindow().findViewById(R.id.btn_n)
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View param1View) {
                                            alertDialog.dismiss();
                                            EntryActivity.this.finish();
                                        }
                                    });
                        }
                        bool = false;
                        break;
                    } else {
                        // A denial that may still be explained is not retried. The user is told
                        // storage access is needed and the activity finishes.
                        if (this.messageDialog != null)
                            this.messageDialog.setMessage(
                                    getResources().getString(R.string.authorize_sd_card_access)).show();
                        finish();
                        bool = false;
                        break;
                    }
            }
        if (bool) {
            initContentView();
            loadContent();
        }
    }

    /**
     * Runs on the main thread after initContentView.
     */
    protected abstract void loadContent();

    /**
     * Called right after activity_base becomes the content view and before the progress views are
     * shown.
     */
    protected abstract void initViews();

    /**
     * Called from closeReceiver on a download-success or use-font-success broadcast.
     */
    protected abstract void refreshFonts();

}
