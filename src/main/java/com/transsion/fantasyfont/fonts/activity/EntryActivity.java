/*
 * Abstract entry screen that withholds its content until storage read and write permissions are
 * granted. onCreate reads the calling package, arms the home-key state and calls checkPermissions;
 * with both permissions it sets the base layout, shows progress and calls loadContent on the UI
 * thread one second later, otherwise it shows a splash layout and asks PermissionManager to
 * request them. Results come back through onPermissionResult, or through onActivityResult after a
 * trip to the app's settings page. Subclasses supply initViews, loadContent and refreshFonts. A
 * receiver registered in onResume and removed in onDestroy refreshes fonts after download or apply
 * broadcasts and finishes the screen on a locale change or on a repeated home press.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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

public abstract class EntryActivity extends BaseActivity implements PermissionCallback {
    /**
     * None of these view references is assigned in this class; onDestroy clears each of them.
     */
    ImageButton menuButton;

    ImageView logoView;

    ImageButton closeButton;

    View progressBarView;

    View loadingView;

    FixVScrollerRecyclerView fontList;

    ToastHelper toast;

    /**
     * Value of the launching intent's "frompack" extra, or null when the extra is absent.
     */
    protected String fromPackage;

    /**
     * Home-key state: when false the next home press only arms it, when true the next home press
     * finishes the activity.
     */
    private boolean homePressed = false;

    boolean resumed = false;

    /**
     * Registered on the application context, so it handles these broadcasts on behalf of this
     * activity for as long as the registration lasts.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Null intents or actions are ignored rather than compared.
            if (intent == null || intent.getAction() == null)
                return;
            if ("com.transsion.fantasyfont.downloadsuccess".equals(intent.getAction())
                    || "com.transsion.magicfont.AppiedFontSuccess"
                    .equals(intent.getAction())) {
                // A completed download or an applied font makes the subclass reload its font list.
                EntryActivity.this.refreshFonts();
            } else if ("android.intent.action.LOCALE_CHANGED"
                    .equals(intent.getAction())) {
                Log.i("EntryActivity", intent.getAction());
                EntryActivity.this.finish();
            } else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS"
                    .equals(intent.getAction())) {
                Log.i("EntryActivity",
                        "android.intent.action.ACTION_CLOSE_SYSTEM_DIALOGS");
                // The system's reason extra tells a home press apart from opening recents; without
                // it nothing changes.
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.i("EntryActivity", "reason:" + reason);
                    // Opening recents disarms the state, so after it one home press only re-arms
                    // and a second one finishes the screen.
                    if (reason.equals("recentapps"))
                        EntryActivity.this.homePressed = false;
                    if (reason.equals("homekey"))
                        if (!EntryActivity.this.homePressed) {
                            EntryActivity.this.homePressed = true;
                        } else {
                            // The finish is delayed by 500 ms on a Handler bound to the thread
                            // running onReceive.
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fromPackage = getIntent().getStringExtra("frompack");
        // Starts armed so the first home press after creation finishes the screen.
        this.homePressed = true;
        this.toast = new ToastHelper(this);
        // Runs on every creation, choosing between showing content and requesting permissions.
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
        // Registers the same receiver instance with the application context on each onResume.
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
        // The toast is dismissed before its reference is dropped.
        if (this.toast != null) {
            this.toast.dismiss();
            this.toast = null;
        }
    }

    private void initContentView() {
        // The layout is set before initViews so subclass view lookups run against activity_base.
        setContentView(R.layout.activity_base);
        initViews();
        showProgress();
    }

    /**
     * Both lookups are null-checked, so a layout lacking either view is tolerated.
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
        // Both permissions are required; missing either one takes the request path.
        if (permissionManager
                .hasPermission("android.permission.READ_EXTERNAL_STORAGE")
                && permissionManager
                .hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            initContentView();
            // The background thread only waits: loadContent itself runs on the UI thread one
            // second after the layout and progress bar are shown.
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
                        // An interruption skips loadContent, leaving the progress bar visible.
                        interruptedException.printStackTrace();
                    }
                }
            };
            thread.start();
        } else {
            // The splash layout stays until permissions arrive; activity_base is only set once
            // they are granted.
            setContentView(R.layout.splash_screen_layout);
            permissionManager
                    .requestPermissions(this,
                            new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                            this);
        }
    }

    /**
     * Hands the system's result to PermissionManager; checkPermissions passed this activity as the
     * callback for that request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance()
                .onRequestPermissionsResult(this, requestCode, permissions,
                        grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the settings page launched from the permission dialog in
        // onPermissionResult.
        if (requestCode == 0) {
            // Permissions are re-checked after returning from settings; content loads at once,
            // without the one-second delay used in checkPermissions.
            if (PermissionManager.getInstance()
                    .hasPermission("android.permission.READ_EXTERNAL_STORAGE") && PermissionManager
                    .getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                initContentView();
                loadContent();
            } else {
                if (this.toast != null)
                    this.toast.setMessage(
                            getResources().getString(R.string.authorize_sd_card_access)).show();
                finish();
            }
        }
    }

    @Override
    public void onPermissionResult(int success, String[] permissions, int[] grantResults) {
        // Stays true when grantResults is null or empty, so content is then loaded as if
        // everything were granted.
        boolean allGranted = true;
        if (grantResults != null)
            for (int i = 0; i < grantResults.length; i++) {
                // Only the first denied permission is handled; each branch below breaks out of the
                // loop.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    if (!ActivityCompat
                            .shouldShowRequestPermissionRationale(this, permissions[i])) {
                        // Permanently denied: offer to open the app's settings page.
                        View view = LayoutInflater.from(getApplicationContext())
                                .inflate(R.layout.layout_material_dialog, null);
                        ((TextView) view.findViewById(R.id.message))
                                .setText(getString(R.string.permissions));
                        ((TextView) view.findViewById(R.id.title)).setVisibility(View.GONE);
                        Button negativeButton = (Button) view.findViewById(R.id.btn_n);
                        negativeButton.setText(getString(R.string.permissions_cancel));
                        negativeButton.setAllCaps(false);
                        negativeButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                        Button positiveButton = (Button) view.findViewById(R.id.btn_p);
                        positiveButton.setText(getString(R.string.permissions_ok));
                        positiveButton.setAllCaps(false);
                        positiveButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
                        // show() comes before setContentView so the dialog's own layout is in
                        // place and then replaced by the custom view.
                        AlertDialog alertDialog =
                                (new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)).create();
                        if (alertDialog != null) {
                            // Back and outside taps do not close it, so the user has to pick one
                            // of the two buttons.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                            alertDialog.getWindow().setContentView(view);
                            alertDialog.getWindow().findViewById(R.id.btn_p)
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent intent = new Intent(
                                                    "android.settings.APPLICATION_DETAILS_SETTINGS");
                                            intent.setData(Uri.fromParts("package",
                                                    EntryActivity.this.getApplicationContext()
                                                            .getPackageName(), null));
                                            // The result returns through onActivityResult with
                                            // request code 0, where the permissions are checked
                                            // again.
                                            EntryActivity.this
                                                    .startActivityForResult(intent, 0);
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.getWindow().findViewById(R.id.btn_n)
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                            // Declining leaves the app: without storage access the
                                            // screen is closed.
                                            EntryActivity.this.finish();
                                        }
                                    });
                        }
                        allGranted = false;
                        break;
                    } else {
                        // The rationale can still be shown here, yet the screen just shows a toast
                        // and closes instead of asking again.
                        if (this.toast != null)
                            this.toast.setMessage(
                                    getResources().getString(R.string.authorize_sd_card_access)).show();
                        finish();
                        allGranted = false;
                        break;
                    }
            }
        // Everything granted: content is built and loaded at once.
        if (allGranted) {
            initContentView();
            loadContent();
        }
    }

    /**
     * Called on the UI thread once activity_base is set and initViews has run.
     */
    protected abstract void loadContent();

    /**
     * Called from initContentView right after activity_base is set and before the progress bar is
     * shown.
     */
    protected abstract void initViews();

    /**
     * Called from the receiver when a font download finishes or a font is applied.
     */
    protected abstract void refreshFonts();

}
