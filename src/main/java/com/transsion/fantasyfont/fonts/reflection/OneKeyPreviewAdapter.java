/*
 * Shows fonts from a list the caller supplies as preview cards in a RecyclerView, with one card
 * highlighted as selected. Construction starts a background scan through the FontFileFinder
 * singleton; binding then asks it for each font's file on the device. For each card, binding
 * reuses or stores a background index in SharedPrefsUtil under the file-name prefix. It also
 * decides whether the local icon marks the font as the current default. The selected card gets a
 * border drawable, padding and a slightly smaller inner area. Clicks on the card body reach the
 * OnItemClickListener with the adapter position, and the caller sets selectedPosition and
 * refreshes.
 */
package com.transsion.fantasyfont.fonts.reflection;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.resources.RemoteResourceHelper;
import com.transsion.fantasyfont.fonts.ui.RoundCornerImageView;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DensityUtils;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class OneKeyPreviewAdapter extends RecyclerView.Adapter {
    /**
     * Holds the caller's list by reference, so the caller's later changes appear on the next
     * refresh.
     */
    private List<CloudFontFile> fonts = new ArrayList<>();
    private Context context;
    public OnItemClickListener listener;
    private FontFileFinder fontFinder = null;
    /**
     * Typefaces created from each font's sub-file, keyed by display name.
     */
    private final Map<String, Object> typefaceCache = new HashMap<>();
    /**
     * Starts at 0, so the first card is highlighted until the caller picks another.
     */
    private int selectedPosition = 0;
    /**
     * 2dp in pixels, used as padding around the selected card.
     */
    private final int selectedPadding;

    public OneKeyPreviewAdapter(Context context, List<CloudFontFile> fonts) {
        this.context = context;
        this.fonts = fonts;

        initFontFinder();

        selectedPadding = DensityUtils.dpToPx(context, 2);
    }

    private void initFontFinder() {
        fontFinder = FontFileFinder.getInstance();
        // Each construction creates a new cached thread pool for the scan, and binding does not
        // wait for the scan to finish.
        Executors.newCachedThreadPool().execute(this::scanFontFiles);
    }

    private void scanFontFiles() {
        fontFinder.listFontFiles();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPreviewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PreviewHolder) holder, position);
    }

    /**
     * Only allLayout receives clicks. getAdapterPosition can be RecyclerView.NO_POSITION for a
     * view that is being removed, and the listener gets that value unchanged.
     */
    public class PreviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameBgText;
        public LinearLayout allLayout;
        public RelativeLayout fontBg;
        public ImageView recommendIcon;
        public ImageView localIcon;
        public RoundCornerImageView roundImage;
        public TextView nameText;
        public TextView freeText;
        public RelativeLayout selectedBg;

        public CloudFontFile file;

        public PreviewHolder(View itemView) {
            super(itemView);

            nameBgText = itemView.findViewById(R.id.tv_font_name_bg);
            allLayout = itemView.findViewById(R.id.ll_all);
            fontBg = itemView.findViewById(R.id.rl_font_bg);
            recommendIcon = itemView.findViewById(R.id.iv_font_recommend);
            localIcon = itemView.findViewById(R.id.iv_local);
            roundImage = itemView.findViewById(R.id.iv_round);
            nameText = itemView.findViewById(R.id.tv_font_name);
            freeText = itemView.findViewById(R.id.tv_free);
            selectedBg = itemView.findViewById(R.id.rl_font_selected_bg);

            allLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public PreviewHolder createPreviewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so bindItem sizes the card body itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.onekey_prev_fonts_item_view, null, false);
        return new PreviewHolder(view);
    }

    /**
     * The card is reset to normal size before the null check, so a recycled card that was selected
     * shrinks back even when its font is null.
     */
    public void bindItem(PreviewHolder holder, int position) {
        View rlNormal = holder.itemView.findViewById(R.id.rl_font_bg);
        setNormalSize(rlNormal);

        CloudFontFile font = fonts.get(position);
        if (font == null) {
            return;
        }

        String name = font.getName();
        if (name != null) {
            name = name.trim();
            if (holder.nameText != null) {
                holder.nameText.setText(name);
            }
            if (holder.nameBgText != null) {
                holder.nameBgText.setText(name);
            }
        }

        // The free text is set only for isFree "1", and hideExtras hides that view before binding
        // ends.
        if ("1".equals(font.getIsFree())) {
            holder.freeText.setText(R.string.free);
        }

        holder.file = font;
        File file = FontFileFinder.getInstance().findFontFile(holder.file);

        if (holder.recommendIcon != null) {
            holder.recommendIcon.setVisibility(View.INVISIBLE);
        }
        // The recommend icon shows only for "1", but hideExtras hides it again at the end of
        // binding.
        String recommend = holder.file.getRecommend();
        if (recommend != null && recommend.length() > 0) {
            if (recommend.equals("1")) {
                if (holder.recommendIcon != null) {
                    holder.recommendIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        // When a file is found, the index stored under the found font-name prefix is copied to
        // this font's file-name prefix, even when negative. A negative index falls back to
        // position % 11 without storing it; position 13 gives bg2.
        if (file != null && file.exists()) {
            String fontName = DefaultFontHelper.getFontNameFromFile(file);
            String namePrefix = fontName.split("-")[0];
            int cardIndex = SharedPrefsUtil.getInt(context, namePrefix);

            namePrefix = font.getFileName().split("-")[0];
            SharedPrefsUtil.putInt(context, namePrefix, cardIndex);
            if (holder.roundImage != null) {
                if (cardIndex >= 0) {
                    holder.roundImage.setImageDrawable(RemoteResourceHelper.getDrawableFromRemote(context, "reflection_grid_item_card_bg" + cardIndex));
                } else {
                    holder.roundImage.setImageDrawable(RemoteResourceHelper.getDrawableFromRemote(context, "reflection_grid_item_card_bg" + position % 11));
                }
            }
        } else {
            // Without a file the background cycles by position % 11 and that index is stored under
            // the file-name prefix. Position 0 gives bg0 here, whereas FontGridAdapter's (position
            // + 1) % 11 gives bg1.
            int bgIndex = position % 11;
            String drawableName = "reflection_grid_item_card_bg" + bgIndex;
            Drawable cardDrawable = RemoteResourceHelper.getDrawableFromRemote(context, drawableName);
            if (cardDrawable != null) {
                if (holder.roundImage != null) {
                    holder.roundImage.setImageDrawable(cardDrawable);
                }
            }

            if (holder.file != null && holder.file.getFileName() != null) {
                String fileName = holder.file.getFileName();
                String namePrefix = fileName.split("-")[0];
                SharedPrefsUtil.putInt(context, namePrefix, bgIndex);
            }
        }

        Drawable localSelector = RemoteResourceHelper.getDrawableFromRemote(context, "reflection_list_onekey_prev_selector");
        if (holder.file.getFile() != null) {
            // Decided by substring: any file name containing the current default font name counts.
            boolean isDefaultFont = holder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName());

            // 免费，包含字段free/ 只取缺省
            if (holder.file.getFile().getAbsolutePath().contains("system/fonts/free")) {
                if (isDefaultFont) {//免费且是缺省字体
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.VISIBLE);
                        holder.localIcon.setImageDrawable(localSelector);
                        holder.localIcon.setSelected(true);
                        clearBottomEnd(holder.localIcon);
                        holder.selectedBg.setBackgroundColor(context.getApplicationContext().getResources().getColor(R.color.item_bg_selected));
                    }
                } else {
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.INVISIBLE);
                        holder.selectedBg.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

            } else {//私有字库
                if (isDefaultFont) {//是缺省字体
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.VISIBLE);
                        holder.localIcon.setImageDrawable(localSelector);
                        holder.localIcon.setSelected(true);
                        clearBottomEnd(holder.localIcon);
                        holder.selectedBg.setBackgroundColor(context.getApplicationContext().getResources().getColor(R.color.item_bg_selected));
                    }
                } else {
                    if (holder.localIcon != null) {
                        holder.localIcon.setImageDrawable(localSelector);
                        // Reached for private fonts that are not the default. If the record's file
                        // or the found file exists, the icon shows only when fontFinder knows this
                        // file name and the default name contains the extracted name. Showing it
                        // also tints selectedBg; otherwise both are cleared.
                        if (holder.file.exists() || (file != null && file.exists())) {
                            holder.localIcon.setVisibility(View.INVISIBLE);
                            if (holder.file != null && holder.file.getFileName() != null) {
                                String key = holder.file.getFileName();

                                boolean isExist = fontFinder.hasFont(key);
                                if (isExist) {
                                    String extractedName = fontFinder.extractFontName(key);
                                    String defaultName = DefaultFontHelper.getDefaultFontName();
                                    isDefaultFont = defaultName.contains(extractedName);

                                    if (isDefaultFont) {
                                        holder.localIcon.setVisibility(View.VISIBLE);
                                        clearBottomEnd(holder.localIcon);
                                        holder.selectedBg.setBackgroundColor(context.getApplicationContext().getResources().getColor(R.color.item_bg_selected));
                                    } else {
                                        holder.localIcon.setVisibility(View.INVISIBLE);
                                        holder.selectedBg.setBackgroundColor(Color.TRANSPARENT);
                                    }

                                    holder.localIcon.setSelected(isDefaultFont);
                                } else {
                                    holder.localIcon.setVisibility(View.INVISIBLE);
                                    holder.selectedBg.setBackgroundColor(Color.TRANSPARENT);
                                    holder.localIcon.setSelected(isDefaultFont);
                                }
                            }
                        } else {
                            // With no file anywhere the icon shows unselected and pinned to the
                            // bottom-right, whereas the default-font cases remove those rules.
                            holder.localIcon.setSelected(false);
                            holder.localIcon.setVisibility(View.VISIBLE);
                            holder.selectedBg.setBackgroundColor(Color.TRANSPARENT);
                            alignBottomEnd(holder.localIcon);
                        }
                    }
                }
            }
        }


        // The selected card gets the border drawable and padding, and its inner area shrinks by
        // 2dp; the other cards clear background and padding so recycled views lose the highlight.
        if (selectedPosition == position) {
            Drawable selectedBg = context.getResources().getDrawable(R.drawable.onekey_preview_selected_shape);
            holder.itemView.setBackground(selectedBg);
            holder.itemView.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
            setSelectedSize(rlNormal);
        } else {
            holder.itemView.setBackgroundResource(0);
            holder.itemView.setPadding(0, 0, 0, 0);
            setNormalSize(rlNormal);
        }

        // Font
        applyTypeface(holder.nameBgText, holder.file);

        // Runs last, so these three views stay hidden whatever the steps above set.
        hideExtras(holder);
        holder.itemView.setTag(holder);
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    private void alignBottomEnd(View localIcon) {
        // The cast needs the icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) localIcon.getLayoutParams();
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        localIcon.setLayoutParams(infoParams);
    }

    private void clearBottomEnd(View localIcon) {
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) localIcon.getLayoutParams();
        // removeRule needs API 17 or later.
        infoParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        localIcon.setLayoutParams(infoParams);
    }

    private void setNormalSize(View rlNormal) {
        ViewGroup.LayoutParams layoutParams = rlNormal.getLayoutParams();
        // Two cards per row with 16dp side margins and 56dp left between them: at density 3 on a
        // 1080px screen, (1080 - 96 - 168) / 2 = 408px wide and 408 * 240 / 360 = 272px high.
        int widthPixel = (DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 16) * 2 - DensityUtils.dpToPx(context, 56)) / 2;
        layoutParams.width = widthPixel;
        float heightRatio = (float) DensityUtils.dpToPx(context, 80) / DensityUtils.dpToPx(context, 120);
        layoutParams.height = (int) (heightRatio * layoutParams.width);
        rlNormal.setLayoutParams(layoutParams);
    }

    private void setSelectedSize(View rlNormal) {
        ViewGroup.LayoutParams layoutParams = rlNormal.getLayoutParams();
        // Same size minus 2dp in each direction: with the numbers above, 402px wide and 268 - 6 =
        // 262px high.
        int widthPixel = (DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 16) * 2 - DensityUtils.dpToPx(context, 56)) / 2 - DensityUtils.dpToPx(context, 2);
        layoutParams.width = widthPixel;
        float heightRatio = (float) DensityUtils.dpToPx(context, 80) / DensityUtils.dpToPx(context, 120);
        layoutParams.height = (int) (heightRatio * layoutParams.width) - DensityUtils.dpToPx(context, 2);
        rlNormal.setLayoutParams(layoutParams);
    }

    private void hideExtras(PreviewHolder holder) {
        if (holder.recommendIcon != null) holder.recommendIcon.setVisibility(View.GONE);
        if (holder.nameText != null) holder.nameText.setVisibility(View.GONE);
        if (holder.freeText != null) holder.freeText.setVisibility(View.GONE);
    }

    /**
     * Loads from getSubFile(), not getFile(). The cache is keyed by display name as in
     * FontGridAdapter, a null view throws, and a missing sub-file shows the default typeface,
     * not the one a recycled view last showed.
     */
    private void applyTypeface(TextView textView, CloudFontFile font) {
        if (textView != null) {
            if (textView instanceof TextView) {
                String fontName = font.getName();
                File file = font.getSubFile();
                // Without an existing sub-file the default typeface is set explicitly.
                if (file != null && file.exists()) {
                    if (typefaceCache.containsKey(fontName)) {
                        Typeface typeface = (Typeface) typefaceCache.get(fontName);
                        try {
                            textView.setTypeface(typeface);
                        } catch (Exception exc) {
                            typefaceCache.remove(fontName);
                            textView.setTypeface(Typeface.DEFAULT);
                        }
                    } else {
                        try {
                            Typeface typeface = Typeface.createFromFile(font.getSubFile());
                            typefaceCache.put(fontName, typeface);
                            textView.setTypeface(typeface);
                        } catch (Exception exc) {
                            typefaceCache.remove(fontName);
                            textView.setTypeface(Typeface.DEFAULT);
                        }
                    }
                } else {
                    textView.setTypeface(Typeface.DEFAULT);
                }
            } else {
                throw new ClassCastException(textView.getClass().getName() + ": Class is not a TextView " );
            }
        } else {
            throw new RuntimeException("TextView must not be null.");
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's shared list; the caller must notify after changing it.
        return fonts.size();
    }
}
