/*
 * Base for the app's activities that applies a user-chosen font and reacts to font changes.
 * attachBaseContext wraps every context with ViewPump so inflated views pass through whatever
 * interceptors are installed, and onCreate installs a Calligraphy interceptor with the user's font
 * path when UserFontPrefs.userFontEnabled is set. A local receiver, registered in onCreate and
 * removed in onDestroy, stops the font service, finishes the activity and opens the launcher once
 * a font is applied. Font-scale changes are followed through lastFontScale and applied in place to
 * TextViews already on screen.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.fantasyfont.fonts.service.ThemeFontService;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayDeque;

public class BaseActivity extends Activity {
    /**
     * Font scale the views were last sized for; it is seeded in onCreate and moved to each new
     * scale so the next ratio is measured from it.
     */
    private float lastFontScale;
    public boolean fontChanged = false;
    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach it.
     */
    private BroadcastReceiver fontAppliedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.transsion.fantasyfont.ACTION_FONT_APPLIED".equals(intent.getAction())) {
                stopService(new Intent(BaseActivity.this, ThemeFontService.class));
                finish();
                // Launching home is best effort: any exception, including one from
                // getHomePackageName when no home activity resolves, is swallowed and the activity
                // stays finished.
                try {
                    Intent homeIntent = new Intent();
                    homeIntent.setAction("android.intent.action.MAIN");
                    homeIntent.addCategory("android.intent.category.HOME");
                    // Restricts the intent to the package of the default home app found by
                    // getHomePackageName.
                    homeIntent.setPackage(getHomePackageName());
                    context.startActivity(homeIntent);
                } catch (Exception exception) {
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Baseline for the comparison in onConfigurationChanged.
        this.lastFontScale = getResources().getConfiguration().fontScale;
        // PermissionManager is a shared singleton, so it is handed the application context, which
        // outlives this activity.
        PermissionManager.getInstance().setContext(getApplicationContext());
        // ViewPump.init replaces the process-wide instance, so the new font reaches views inflated
        // after this point in any activity wrapped by attachBaseContext.
        if (UserFontPrefs.userFontEnabled) {
            ViewPump.init(ViewPump.builder().addInterceptor(
                        new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                            .setDefaultFontPath(UserFontPrefs.getInstance(this).getUserFontPath())
                            .setFontAttrId(R.attr.fontPath)
                            .build()))
                    .build());
            // Clearing the flag makes the rebuild happen once per enable rather than on every
            // later activity creation.
            UserFontPrefs.userFontEnabled = false;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.transsion.fantasyfont.ACTION_FONT_APPLIED");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(this.fontAppliedReceiver, intentFilter);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Runs before onCreate, so every view this activity inflates goes through the ViewPump
     * wrapper.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fontAppliedReceiver);
    }

    // Walks the whole view tree and rescales the text of every TextView.
    private void scaleTextViews(float scale) {
        View view = getWindow().getDecorView();
        ArrayDeque<View> arrayDeque = new ArrayDeque<>();
        arrayDeque.addLast(view);
        while (!arrayDeque.isEmpty()) {
            view = arrayDeque.getLast();
            arrayDeque.pollLast();
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int i = viewGroup.getChildCount();
                for (i--; i >= 0; i--)
                    arrayDeque.addLast(viewGroup.getChildAt(i));
                continue;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(textView.getTextSize() * scale);
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.fontScale != this.lastFontScale) {
            float delta = newConfig.fontScale - this.lastFontScale;
            // Takes the absolute size of the change, so shrinking and growing text pass the same
            // threshold.
            if (!(delta > 0.0F)) {
                delta *= -1.0F;
            }
            // getTextSize is in pixels while setTextSize(float) reads sp, which the new
            // scaledDensity (density * new fontScale) turns back into pixels. For example, scale
            // 1.0 to 1.15 at density 2 gives 1.15 / 1.0 / 2.3 = 0.5, so 28 px text is set to 14 sp,
            // that is 32.2 px.
            if (delta > 0.001D)
                scaleTextViews(newConfig.fontScale / this.lastFontScale / this.getResources().getDisplayMetrics().scaledDensity);
            // Updated even when the change was too small to rescale, so small steps do not pile up
            // against an old baseline.
            this.lastFontScale = newConfig.fontScale;
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * With MATCH_DEFAULT_ONLY, only activities in the default category are considered.
     */
    public String getHomePackageName() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        return getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }
}
