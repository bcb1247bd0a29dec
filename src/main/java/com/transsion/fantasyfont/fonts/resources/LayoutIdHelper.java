/*
 * Resolves layout ids by name from the package whose name comes from a context, falling back to
 * the ids compiled into R.layout, and positions a TextView under an anchor inside a
 * RelativeLayout. The package name is cached in a static field shared by getCachedPackageName and
 * getLayoutIdOrDefault and also read by RemoteResourceHelper, so the first context to reach it
 * fixes the package for every later lookup. The helper itself is a lazily created singleton
 * guarded by a class-level lock.
 */
package com.transsion.fantasyfont.fonts.resources;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.util.DensityUtils;

public class LayoutIdHelper {
    private static final String TAG = "c";
    /**
     * Static, so it outlives every instance and every context; once set it is never refreshed.
     */
    private static String packageName;
    private static LayoutIdHelper instance;

    public static LayoutIdHelper getInstance() {
        if(instance == null) {
            synchronized(LayoutIdHelper.class) {
                if(instance == null) {
                    instance = new LayoutIdHelper();
                }
            }
        }
        return instance;
    }

    private LayoutIdHelper() {

    }

    /**
     * Only null triggers a lookup, so the first context passed in decides the value for all later
     * callers.
     */
    public static String getCachedPackageName(Context context) {
        if(packageName == null) {
            packageName = queryPackageName(context);
        }
        return packageName;
    }

    private static String queryPackageName(Context context) {
        return context.getPackageName();
    }

    public int getActivityFontWordLayoutId(Context context) {
        return getLayoutIdOrDefault(context, "activity_font_word", R.layout.activity_font_word);
    }

    public int getOnekeyPreviewLayoutId(Context context) {
        return getLayoutIdOrDefault(context, "onekey_preview_activity_font_word", R.layout.onekey_preview_activity_font_word);
    }

    public int getDownloadLayoutId(Context context) {
        return getLayoutIdOrDefault(context, "download_layout", R.layout.download_layout);
    }

    /**
     * Starts from the compiled default, looks up "package:layout/name" in that package's
     * resources, and switches only when getIdentifier returns non-zero. E.g. "download_layout"
     * missing remotely gives 0, so R.layout.download_layout is returned. A missing package or
     * resource is logged and the default returned.
     */
    private int getLayoutIdOrDefault(Context context, String id, int defaultLayoutId) {
        int resultLayoutId = defaultLayoutId;
        try {
            // Also catches an empty cached name, which the null check in getCachedPackageName
            // would keep; an empty value is passed back through that method unchanged.
            if(TextUtils.isEmpty(packageName)) {
                packageName = getCachedPackageName(context);
            }
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int layoutId = res.getIdentifier(packageName + ":layout/" + id,
                    null, packageName);
            if(layoutId != 0) {
                resultLayoutId = layoutId;
            }
        }catch(PackageManager.NameNotFoundException e) {
            Log.i(TAG, "getLayoutIdForIdentifier:" + "NameNotFoundException" + e);
        }catch(Resources.NotFoundException e){
            Log.i(TAG, "getLayoutIdForIdentifier:" + "NotFoundException" + e);
        }
        return resultLayoutId;
    }

    /**
     * Measures the text with a fresh Paint that copies only the view's text size, then anchors the
     * view below and after anchorId and pulls it back by twice that width.
     */
    public void alignBelow(TextView textView, int anchorId) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(textView.getTextSize());
        float textWidth = textPaint.measureText(textView.getText().toString());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, anchorId);
        layoutParams.addRule(RelativeLayout.END_OF, anchorId);
        // The cast binds to -textWidth before doubling: a width of 40.6 becomes -40, then -80,
        // plus 26dp in pixels, so wider text moves further toward the start.
        layoutParams.setMarginStart((int)-textWidth*2+DensityUtils.dpToPx(MagicFontApp.getAppContext(),26f));
        layoutParams.setMarginEnd(DensityUtils.dpToPx(MagicFontApp.getAppContext(), 15f));
        // Adds a 3dp bottom gap under the text.
        layoutParams.setMargins(0, 0, 0, DensityUtils.dpToPx(MagicFontApp.getAppContext(), 3f));
        textView.setLayoutParams(layoutParams);
    }

}
