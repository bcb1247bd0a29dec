/*
 * Binds a list of fonts supplied by the caller into the same two-column card cells as
 * CloudFontGridAdapter, with no header and no loading of its own. Each bind chooses the card
 * background, the price or free label, the default-font marker and the font's own typeface.
 * Backgrounds are shared with CloudFontGridAdapter through shared preferences keyed by file-name
 * prefix: fonts whose path contains "system/fonts/free" write an index, and other fonts read the
 * one stored earlier.
 */
package com.transsion.fantasyfont.fonts.reflection;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.resources.RemoteResourceHelper;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DensityUtils;
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final Context appContext;
    /**
     * The list passed to the constructor is kept by reference, so the caller's changes show after
     * a notify call; a null list gives zero rows.
     */
    private List<CloudFontFile> fonts = new ArrayList<>();
    /**
     * Typefaces keyed by font name, so each sub file is parsed once per adapter.
     */
    private final Map<String, Object> typefaceCache = new HashMap<>();
    /**
     * Loaded once in the constructor and shared by every cell's local marker.
     */
    private final Drawable localPicDrawable;

    /**
     * The ItemHolder is created and filled when the holder is built and stored as the cell's tag,
     * which bindItemView reads back.
     */
    class ListViewHolder extends RecyclerView.ViewHolder {
        private ItemHolder itemHolder = new ItemHolder();

        public ListViewHolder(View itemView) {
            super(itemView);
            RemoteResourceHelper.bindItemView(appContext, itemHolder, itemView);
            this.itemView.setTag(itemHolder);
        }

        public ItemHolder getItemHolder() {
            return itemHolder;
        }
    }

    public FontListAdapter(Context context, List<CloudFontFile> fonts) {
        this.appContext = context.getApplicationContext();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.localPicDrawable = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_list_item_local_pic");
        this.fonts = fonts;
    }

    /**
     * Inflates the packaged grid-item layout without a parent.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.reflection_grid_item, null);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ListViewHolder viewHolder = (ListViewHolder) holder;
        ViewGroup.LayoutParams params = viewHolder.getItemHolder().card.getLayoutParams();
        // Uses the same two-column sizing as CloudFontGridAdapter. Example at density 3, 1080px wide:
        // a card of 480x321px.
        params.width = (DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 16f) * 2 - DensityUtils.dp2px(appContext, 8f)) / 2;
        params.height = (int) ((float) DensityUtils.dp2px(appContext, 107f) / DensityUtils.dp2px(appContext, 160f) * params.width);
        viewHolder.getItemHolder().card.setLayoutParams(params);
        // Binds by the position argument, which indexes fonts directly because there is no header.
        bindItemView(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return fonts == null ? 0 : fonts.size();
    }

    /**
     * Fills one cell from fonts[position]. Cells are recycled, so elements such as the long-press
     * background are reset on every bind.
     */
    private void bindItemView(View convertView, int position) {
        ItemHolder viewHolder;
        // Only reached without a view; onBindViewHolder always passes the holder's itemView, which
        // the ListViewHolder constructor has tagged.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reflection_grid_item, null);
            viewHolder = new ItemHolder();
            RemoteResourceHelper.bindItemView(appContext, viewHolder, convertView);
        } else {
            viewHolder = (ItemHolder) convertView.getTag();
        }
        viewHolder.file = fonts.get(position);
        // A null entry leaves the cell as it was last bound.
        if (viewHolder.file == null) {
            return;
        }
        if (viewHolder.file.getFile() != null) {
            // Built-in free fonts get index (position + 1) % 11 and save it, so position 10 gives
            // 0 and position 3 gives 4.
            if (viewHolder.file.getFile().getAbsolutePath().contains("system/fonts/free")) {
                String bgResKey = "reflection_grid_item_card_bg" + ((position + 1) % 11);
                Drawable cardBg = RemoteResourceHelper.getDrawableFromRemote(appContext, bgResKey);
                if (viewHolder.cardBackground != null) {
                    viewHolder.cardBackground.setImageDrawable(cardBg);
                }
                // The key is the file name up to its first '-', the same key that
                // CloudFontGridAdapter writes.
                final String fileNamePrefix = viewHolder.file.getFileName().split("-")[0];
                SharedPrefsUtil.putInt(appContext.getApplicationContext(), fileNamePrefix, (position + 1) % 11);
            } else if (viewHolder.file.getFileName() != null) {
                final String fileNamePrefix = viewHolder.file.getFileName().split("-")[0];
                int bgIndex = SharedPrefsUtil.getInt(appContext.getApplicationContext(), fileNamePrefix);
                // A negative stored value leaves the card background as it was; fonts with no file
                // skip backgrounds entirely.
                if (bgIndex >= 0) {
                    if (viewHolder.cardBackground != null) {
                        Drawable cardBg = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_grid_item_card_bg" + bgIndex);
                        viewHolder.cardBackground.setImageDrawable(cardBg);
                    }
                }
            }
        }
        // Hidden on every bind; only its drawable is set later.
        if (viewHolder.longPressBackground != null) {
            viewHolder.longPressBackground.setVisibility(View.INVISIBLE);
        }
        String name = viewHolder.file.getName();
        if (name != null) {
            String displayName = name.trim();
            if (viewHolder.primaryName != null) {
                viewHolder.primaryName.setText(displayName);
            }
            if (viewHolder.secondaryName != null) {
                viewHolder.secondaryName.setText(displayName);
            }
        }

        // Show FREE label or price container based on isFree
        if ("1".equals(viewHolder.file.getIsFree())) {
            viewHolder.freeLabel.setText(R.string.free);
            viewHolder.freeLabel.setVisibility(View.VISIBLE);
            viewHolder.priceContainer.setVisibility(View.GONE);
        } else {
            viewHolder.freeLabel.setVisibility(View.GONE);
            viewHolder.priceContainer.setVisibility(View.VISIBLE);

            if (RegionUtil.isBlank(viewHolder.file.getPromotionPrice())) {
                // No promotion: show only the main price
                viewHolder.originalPriceText.setVisibility(View.GONE);
                viewHolder.priceText.setText(viewHolder.file.getPrice() + viewHolder.file.getCurrency());
            } else {
                // Promotion: show discounted price with strikethrough original price
                viewHolder.originalPriceText.setVisibility(View.VISIBLE);
                viewHolder.priceText.setText(viewHolder.file.getPromotionPrice() + viewHolder.file.getCurrency());
                viewHolder.originalPriceText.setText(viewHolder.file.getPrice() + viewHolder.file.getCurrency());
                viewHolder.originalPriceText.getPaint().setFlags(android.graphics.Paint.STRIKE_THRU_TEXT_FLAG | android.graphics.Paint.ANTI_ALIAS_FLAG);
            }
        }
        boolean isLocalFreeFont;
        // Both path cases use the same rule: the marker shows, selected, only when the file name
        // contains the default font name. A font with no file leaves the marker as it was last
        // bound.
        if (viewHolder.file.getFile() != null) {
            isLocalFreeFont = viewHolder.file.getFile().getAbsolutePath().contains("system/fonts/free");
            boolean isSelected;
            if (isLocalFreeFont) {
                isSelected = viewHolder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName());
                if (isSelected) {
                    if (viewHolder.localIcon != null) {
                        viewHolder.localIcon.setVisibility(View.VISIBLE);
                        ((ImageView) viewHolder.localIcon).setImageDrawable(localPicDrawable);
                        viewHolder.localIcon.setSelected(true);
                    }
                } else if (viewHolder.localIcon != null) {
                    viewHolder.localIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                isSelected = viewHolder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName());
                if (isSelected) {
                    if (viewHolder.localIcon != null) {
                        viewHolder.localIcon.setVisibility(View.VISIBLE);
                        ((ImageView) viewHolder.localIcon).setImageDrawable(localPicDrawable);
                        viewHolder.localIcon.setSelected(true);
                    }
                } else if (viewHolder.localIcon != null) {
                    viewHolder.localIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Fetched on every bind, unlike the local marker drawable, which is cached at
        // construction.
        Drawable longPressDrawable = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_item_longpress_bg");
        if (viewHolder.longPressBackground != null) {
            ((ImageView) viewHolder.longPressBackground).setImageDrawable(longPressDrawable);
        }
        // Unlike CloudFontGridAdapter, a missing sub file resets the name here to
        // Typeface.DEFAULT.
        applyTypeface(viewHolder.primaryName, viewHolder.file);
        // Stores the index into fonts.
        viewHolder.position = position;
        convertView.setTag(viewHolder);
    }

    /**
     * Sets the name's typeface from the font's sub file and reuses cached typefaces by name; a
     * failure drops the cache entry and uses Typeface.DEFAULT.
     */
    private void applyTypeface(TextView primaryName, CloudFontFile item) {
        if (primaryName == null) {
            throw new RuntimeException("TextView must not be null.");
        }
        if (!(primaryName instanceof TextView)) {
            throw new ClassCastException(primaryName.getClass().getName() + ": Class is not a TextView ");
        }

        String key = item.getName();
        File fontFile = item.getSubFile();
        if (fontFile != null && fontFile.exists()) {
            if (this.typefaceCache.containsKey(key)) {
                Typeface typeface = (Typeface) this.typefaceCache.get(key);
                try {
                    primaryName.setTypeface(typeface);
                } catch (Exception e) {
                    this.typefaceCache.remove(key);
                    primaryName.setTypeface(Typeface.DEFAULT);
                }
            } else {
                try {
                    Typeface newTypeface = Typeface.createFromFile(item.getSubFile());
                    this.typefaceCache.put(key, newTypeface);
                    primaryName.setTypeface(newTypeface);
                } catch (Exception e) {
                    this.typefaceCache.remove(key);
                    primaryName.setTypeface(Typeface.DEFAULT);
                }
            }
        } else {
            primaryName.setTypeface(Typeface.DEFAULT);
        }
    }

}
