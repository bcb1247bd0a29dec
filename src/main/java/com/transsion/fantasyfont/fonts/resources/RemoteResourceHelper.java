/*
 * Loads layouts, view ids and drawables by name from the package named by LayoutIdHelper's cached
 * package name, through PackageManager.getResourcesForApplication. It uses them with compiled R
 * ids to fill an ItemHolder from a grid item view. Each lookup first fills the static
 * remotePackageName if it is still empty. Failures are logged through TextLogger and come back as
 * null or 0 instead of being thrown.
 */
package com.transsion.fantasyfont.fonts.resources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.util.TextLogger;

public class RemoteResourceHelper {
    /**
     * Separate from LayoutIdHelper's field but copied from it once; after that both hold the same
     * name until the process ends.
     */
    private static String remotePackageName = null;

    public static XmlResourceParser getGridItemLayout(Context context) {
        return getLayoutFromRemote(context.getApplicationContext(), "reflection_grid_item");
    }

    /**
     * Tries "package:layout/name" and parses it when found. On a 0 id or any exception it hands
     * off to getLayoutByIdentifier, which repeats the same lookup, so a layout that is truly
     * absent ends as null rather than an exception.
     */
    private static XmlResourceParser getLayoutFromRemote(Context context, String id) {
        XmlResourceParser xmlResourceParser = null;
        if(TextUtils.isEmpty(remotePackageName)) {
            remotePackageName = LayoutIdHelper.getCachedPackageName(context.getApplicationContext());
        }
        try {
            Resources res = context.getApplicationContext().getPackageManager().
                    getResourcesForApplication(remotePackageName);
            int layoutId = res.getIdentifier(remotePackageName + ":layout/" + id,
                    null, remotePackageName);
            if(layoutId != 0) {
                xmlResourceParser = res.getLayout(layoutId);
            } else
                xmlResourceParser = getLayoutByIdentifier(context.getApplicationContext(), id);
        } catch (Exception e) {
            TextLogger.logInfo("getLayoutIdForChannel Exception:" + e + " id:" + id);
            xmlResourceParser = getLayoutByIdentifier(context.getApplicationContext(), id);
        }
        return xmlResourceParser;
    }

    /**
     * Does not check for 0: getLayout(0) throws Resources.NotFoundException, which is caught here,
     * so the method returns null.
     */
    private static XmlResourceParser getLayoutByIdentifier(Context context, String id) {
        XmlResourceParser xmlResourceParser = null;
        if(TextUtils.isEmpty(remotePackageName)) {
            remotePackageName = LayoutIdHelper.getCachedPackageName(context.getApplicationContext());
        }
        try {
            Resources res = context.getApplicationContext().getPackageManager().
                    getResourcesForApplication(remotePackageName);
            int layoutId = res.getIdentifier(remotePackageName + ":layout/" + id,
                    null, remotePackageName);
            xmlResourceParser = res.getLayout(layoutId);
        } catch (Exception e) {
            TextLogger.logInfo("getLayoutIdForIdentifier Exception:" + e + " id:" + id);
        }
        return xmlResourceParser;
    }

    /**
     * Looks up an "id" resource rather than a layout; 0 means the name was not found or the
     * package could not be loaded.
     */
    private static int getIdByIdentifier(Context context, String id) {
        int layoutId = 0;
        if(TextUtils.isEmpty(remotePackageName)) {
            remotePackageName = LayoutIdHelper.getCachedPackageName(context.getApplicationContext());
        }
        try {
            Resources res = context.getApplicationContext().getPackageManager().
                    getResourcesForApplication(remotePackageName);
            layoutId = res.getIdentifier(remotePackageName + ":id/" + id,
                    null, remotePackageName);
        } catch (Exception e) {
            TextLogger.logInfo("getIdForIdentifier Exception:" + e + " id:" + id);
        }
        return layoutId;
    }

    /**
     * Like getLayoutByIdentifier, an unknown name yields id 0, getDrawable throws, and null is
     * returned after logging.
     */
    public static Drawable getDrawableFromRemote(Context context, String id) {
        Drawable drawable = null;
        if(TextUtils.isEmpty(remotePackageName)) {
            remotePackageName = LayoutIdHelper.getCachedPackageName(context.getApplicationContext());
        }

        try {
            Resources res = context.getApplicationContext().getPackageManager().
                    getResourcesForApplication(remotePackageName);
            int layoutId = res.getIdentifier(remotePackageName + ":drawable/" + id,
                    null, remotePackageName);
            drawable = res.getDrawable(layoutId);
        } catch (Exception e) {
            TextLogger.logInfo("getDrawableForChannel Exception:" + e + " id:" + id);
        }
        return drawable;
    }

    public static void bindItemView(Context context, ItemHolder holder, View itemView) {
        fillItemHolder(context.getApplicationContext(), holder, itemView);
    }

    /**
     * The recommend badge, long-press background and local icon are found by ids resolved by name
     * from the remote package. Every other field uses ids compiled into R or the framework, so
     * only those three depend on the remote package's names.
     */
    private static void fillItemHolder(Context context, ItemHolder holder, View rootView) {
        holder.recommendBadge = rootView.findViewById(getIdByIdentifier(context.getApplicationContext(), "top"));
        holder.longPressBackground = rootView.findViewById(getIdByIdentifier(context.getApplicationContext(), "top_select"));
        Drawable drawableFromRemote = getDrawableFromRemote(context.getApplicationContext(), "reflection_grid_item_top");
        // The type check also skips the call when findViewById found nothing; a null drawable,
        // from a failed lookup, clears any image the badge already showed.
        if (holder.recommendBadge instanceof ImageView) {
            ((ImageView) holder.recommendBadge).setImageDrawable(drawableFromRemote);
        }
        holder.card = rootView.findViewById(R.id.item_root);
        holder.label = rootView.findViewById(R.id.downloaded);
        holder.localIcon = rootView.findViewById(getIdByIdentifier(context.getApplicationContext(), "local"));
        // A framework id, not one of the app's own ids.
        holder.primaryName = rootView.findViewById(android.R.id.text1);
        holder.secondaryName = rootView.findViewById(R.id.tv_font_name);
        holder.freeLabel = rootView.findViewById(R.id.tv_free);
        holder.cardBackground = rootView.findViewById(R.id.iv_round);
        holder.priceText = rootView.findViewById(R.id.tv_real_price);
        holder.originalPriceText = rootView.findViewById(R.id.tv_price);
        holder.priceContainer = rootView.findViewById(R.id.ll_money);
    }


}
