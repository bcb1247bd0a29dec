/*
 * Bundles the views of one font cell with the font last bound to it; both adapters cast a cell's
 * tag back to this type and overwrite file and position on every bind.
 */
package com.transsion.fantasyfont.fonts.reflection;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.ui.RoundCornerImageView;

/**
 * Cached views of one font cell, filled by RemoteResourceHelper.bindItemView and stored as the cell
 * view's tag.
 */
public class ItemHolder {
    /**
     * Its layout params are resized on every bind to the two-column card size.
     */
    public RelativeLayout card;
    public RoundCornerImageView cardBackground;
    public TextView label;
    public View localIcon;
    public View recommendBadge;
    public TextView primaryName;
    public View longPressBackground;
    /**
     * The font the cell shows; it is set on each bind before anything reads it.
     */
    public CloudFontFile file;
    public TextView secondaryName;
    public TextView freeLabel;
    public TextView priceText;
    public TextView originalPriceText;
    public LinearLayout priceContainer;
    /**
     * Index into the adapter's font list at the last bind, without any header offset.
     */
    public int position;
}
