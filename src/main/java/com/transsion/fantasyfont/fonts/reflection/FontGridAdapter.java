/*
 * Feeds a RecyclerView grid of font cards: a built-in Roboto-Regular record comes first, then the
 * fonts reported by the LocalFonts singleton. When LocalFonts finishes loading, the listener
 * rebuilds displayedFonts from its list and drops repeated file names. It then refreshes the grid
 * and hands the list to the CloudFontCallback. Binding sizes each card to half the screen width
 * and picks a card background whose index is kept in SharedPrefsUtil under the file-name prefix.
 * It also shows a free label or a price and draws the name in the font's own typeface. An edit
 * mode with multi-selection tracks chosen local fonts, and release must be called to detach the
 * load listener from the singleton.
 */
package com.transsion.fantasyfont.fonts.reflection;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontCallback;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.fontfiles.LocalFonts;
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

public class FontGridAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final Context appContext;
    private final LayoutInflater inflater;
    /**
     * Backing list for the grid, index for index with adapter positions; after any load its first
     * element is defaultFont.
     */
    private final List<CloudFontFile> displayedFonts = new ArrayList<>();
    /**
     * The fonts LocalFonts last reported, without the default entry; startSelection copies from it
     * and syncSelection prunes it.
     */
    private final List<CloudFontFile> localFontList = new ArrayList<>();
    /**
     * Only ever cleared, by clearPending and by a cancelled load.
     */
    private final List<CloudFontFile> pendingFonts = new ArrayList<>();
    /**
     * Fonts chosen in edit mode; binding treats a font as chosen when it is in this list or shares
     * a file name with an entry here.
     */
    private final List<CloudFontFile> selectedFonts = new ArrayList<>();

    /**
     * Typefaces created during binding, keyed by display name, so two fonts with the same name
     * share one entry.
     */
    private final Map<String, Object> typefaceCache = new HashMap<>();

    private boolean editMode = false;
    /**
     * Badge for the local icon, fetched once from remote resources and reused for every card.
     */
    private final Drawable localBadge;

    private final LocalFonts localFonts;
    private CloudFontCallback dataCallback = null;
    private boolean loaded = false;

    // 默认字体
    private CloudFontFile defaultFont;

    /**
     * While selectAll is set, every eligible card draws as selected whatever selectedFonts holds.
     */
    private boolean selectionEnabled = false;
    private boolean selectAll = false;

    /**
     * appContext is assigned before initDefaultFont, which reads a string through it, and
     * defaultFont exists before the listener is registered, so onLoaded can always add it.
     */
    public FontGridAdapter(Context context, CloudFontCallback callback) {
        this.appContext = context.getApplicationContext();
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        initDefaultFont();
        localFonts = LocalFonts.getInstance();
        localFonts.addListener(localFontListener);
        localBadge = RemoteResourceHelper.getDrawableFromRemote(this.appContext, "reflection_list_item_local_pic");
        setDataCallback(callback);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root's layout attributes are not resolved against
        // the RecyclerView; onBindViewHolder sets the card size itself.
        View itemView = inflater.inflate(R.layout.reflection_grid_item, null);
        return new GridViewHolder(itemView);
    }

    public List<CloudFontFile> getDisplayedFonts() {
        return displayedFonts;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GridViewHolder viewHolder = (GridViewHolder) holder;
        ViewGroup.LayoutParams cardParams = viewHolder.getItemHolder().card.getLayoutParams();
        // Two cards per row: screen width minus 16dp on each side and an 8dp gap, halved. At
        // density 3 on a 1080px screen: (1080 - 96 - 24) / 2 = 480px, and the 107:160 ratio gives
        // a height of 321px.
        int widthPixel = (DensityUtils.getScreenWidth(appContext) - DensityUtils.dpToPx(appContext, 16) * 2 - DensityUtils.dpToPx(appContext, 8)) / 2;
        cardParams.width = widthPixel;
        float heightRatio = (float) DensityUtils.dpToPx(appContext, 107) / DensityUtils.dpToPx(appContext, 160);
        cardParams.height = (int) (heightRatio * cardParams.width);
        viewHolder.getItemHolder().card.setLayoutParams(cardParams);
        // A ViewHolder's itemView is never null, so bindItemView reads the ItemHolder from the tag
        // that GridViewHolder set.
        bindItemView(viewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return displayedFonts.size();
    }

    public void release() {
        localFonts.removeListener(localFontListener);
    }

    /**
     * Chooses every local font, then strips free-directory and default fonts so only those
     * eligible for selection stay chosen, and rebinds the whole grid.
     */
    public void startSelection() {
        setSelectAll(true);
        selectedFonts.clear();
        selectedFonts.addAll(localFontList);
        removeFreeFonts();

        notifyDataSetChanged();
    }

    /**
     * Does not refresh the grid; the caller has to notify for the change to show.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;

        if (!selectionEnabled) {//每次关闭时，重置全选按钮状态
            this.selectAll = selectionEnabled;
        }
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * Removes from localFontList each font that is selected, either as the same object or with an
     * equal file name under another path. It then rebuilds displayedFonts as defaultFont plus what
     * remains. Example: local [A, B, C] with B selected leaves [default, A, C]. Nothing happens
     * when either list is empty, and no notify is issued here.
     */
    public void syncSelection() {
        if (localFontList != null && localFontList.size() > 0 && selectedFonts != null && selectedFonts.size() > 0) {
            for (int i = 0; i < localFontList.size(); i++) {
                if (!selectedFonts.contains(localFontList.get(i))) {
                    for (int j = 0; j < selectedFonts.size(); j++) {
                        if (selectedFonts.get(j).getFileName().equals(localFontList.get(i).getFileName())) {//同一个但文件不同（路径）
                            localFontList.remove(i);
                            // Stepping i back makes the element shifted into slot i get checked on
                            // the next pass.
                            i--;
                            break;
                        }
                    }
                } else {//已选中的去除
                    localFontList.remove(i);
                    i--;
                }
            }

            displayedFonts.clear();
            displayedFonts.add(defaultFont);
            displayedFonts.addAll(localFontList);
        }
    }

    /**
     * Returns the live list, so changes by the caller affect binding directly.
     */
    public List<CloudFontFile> getSelectedFonts() {
        return selectedFonts;
    }

    /**
     * The reload goes through LocalFonts, whose onLoaded callback rebuilds the lists and refreshes
     * the grid.
     */
    public void clearPending() {
        pendingFonts.clear();
        localFonts.loadFonts();
    }

    public void cancelLoading() {
        localFonts.cancelLoading();
    }

    /**
     * 过滤free和缺省字体
     */
    private void removeFreeFonts() {
        if (selectedFonts != null && selectedFonts.size() > 0) {
            for (int i = 0; i < selectedFonts.size(); i++) {
                String path = selectedFonts.get(i).getFile().getAbsolutePath();
                String fileName = selectedFonts.get(i).getFileName();
                // A font is excluded when its path lies under system/fonts/free or its file name
                // contains the current default font name.
                if (path.contains("system/fonts/free") || fileName.contains(DefaultFontHelper.getDefaultFontName())) {
                    selectedFonts.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * 去除列表重复
     */
    private void removeDuplicates() {
        // Keeps the first entry for each file name and removes later ones. j runs from the end, so
        // a removal does not shift entries still to be compared with i. Null entries are skipped.
        // Because defaultFont sits at index 0, a local font also named Roboto-Regular.ttf is the
        // one removed.
        if (displayedFonts != null && displayedFonts.size() > 1) {
            for (int i = 0; i < displayedFonts.size() - 1; i++) {
                for (int j = displayedFonts.size() - 1; j > i; j--) {
                    if (displayedFonts.get(j) == null || displayedFonts.get(i) == null) {
                        continue;
                    }

                    if (displayedFonts.get(j).getFileName().equals(displayedFonts.get(i).getFileName())) {
                        displayedFonts.remove(j);
                    }
                }
            }
        }
    }

    /**
     * Leaving edit mode discards the selection; either way every card rebinds so the overlay state
     * updates.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!this.editMode) {
            selectedFonts.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Fills one card from displayedFonts at position through the ItemHolder kept in the view's
     * tag.
     */
    private void bindItemView(View itemView, int position) {
        ItemHolder holder;

        if (itemView == null) {
            itemView = inflater.inflate(R.layout.reflection_grid_item, null);
            holder = new ItemHolder();
            RemoteResourceHelper.bindItemView(appContext, holder, itemView);
        } else {
            holder = (ItemHolder) itemView.getTag();
        }

        holder.file = displayedFonts.get(position);
        // A null entry returns early, leaving whatever the recycled view last showed.
        if (holder.file == null) {
            return;
        }

        if (holder.file.getFile() != null) {
            if (holder.file.getFile().getAbsolutePath().contains("system/fonts/free")) {//free/ 取全部
                // Free fonts cycle through 11 backgrounds by position: position 0 uses bg1, 9 uses
                // bg10, 10 wraps to bg0. The index is stored under the file-name part before the
                // first '-', which other fonts with that prefix read back.
                int bgIndex = (position + 1) % 11;
                String drawableName = "reflection_grid_item_card_bg" + bgIndex;
                Drawable drawable = RemoteResourceHelper.getDrawableFromRemote(appContext, drawableName);
                if (holder.cardBackground != null) {
                    holder.cardBackground.setImageDrawable(drawable);
                }
                SharedPrefsUtil.putInt(appContext.getApplicationContext(), holder.file.getFileName().split("-")[0], bgIndex);
            } else {
                if (holder.file.getFileName() != null) {
                    // Other fonts reuse the index stored for their prefix; a negative result sets
                    // nothing, so the recycled view keeps its earlier background.
                    int index = SharedPrefsUtil.getInt(appContext.getApplicationContext(), holder.file.getFileName().split("-")[0]);
                    if (index >= 0) {
                        if (holder.cardBackground != null) {
                            holder.cardBackground.setImageDrawable(RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_grid_item_card_bg" + index));
                        }
                    }
                }
            }
        }

        // Reset here so the selection logic below only has to show the overlay when it applies.
        if (holder.longPressBackground != null) {
            holder.longPressBackground.setVisibility(View.INVISIBLE);
        }

        String name = holder.file.getName();
        if (name != null) {
            name = name.trim();
            if (holder.primaryName != null) {
                holder.primaryName.setText(name);
            }
            if (holder.secondaryName != null) {
                holder.secondaryName.setText(name);
            }
        }

        // A font counts as free when isFree is "1" or its id is blank. Otherwise the promotion
        // price, if present, is shown with the regular price struck through beside it. Amount and
        // currency are joined with no separator.
        if ("1".equals(holder.file.getIsFree())) {
            holder.freeLabel.setText(R.string.free);
            holder.freeLabel.setVisibility(View.VISIBLE);
            holder.priceContainer.setVisibility(View.GONE);
        } else {//判断id是否为空，为空表示免费
            if (RegionUtil.isBlank(holder.file.getId())) {
                holder.freeLabel.setText(R.string.free);
                holder.freeLabel.setVisibility(View.VISIBLE);
                holder.priceContainer.setVisibility(View.GONE);
            } else {
                holder.freeLabel.setVisibility(View.GONE);
                holder.priceContainer.setVisibility(View.VISIBLE);
                //获取促销价，若促销价为空，则取原价
                if (RegionUtil.isBlank(holder.file.getPromotionPrice())) {
                    holder.originalPriceText.setVisibility(View.GONE);
                    holder.priceText.setText(holder.file.getPrice() + holder.file.getCurrency());
                } else {
                    holder.originalPriceText.setVisibility(View.VISIBLE);
                    holder.priceText.setText(holder.file.getPromotionPrice() + holder.file.getCurrency());
                    holder.originalPriceText.setText(holder.file.getPrice() + holder.file.getCurrency());
                    // setFlags replaces all paint flags with these two rather than adding to them.
                    holder.originalPriceText.getPaint().setFlags(android.graphics.Paint.STRIKE_THRU_TEXT_FLAG | android.graphics.Paint.ANTI_ALIAS_FLAG);
                }
            }
        }

        // In both branches the badge shows only when the file name contains the current default
        // font name; free-directory and private fonts differ only in the comments.
        if (holder.file.getFile() != null) {
            // 免费，包含字段free/ 只取缺省
            if (holder.file.getFile().getAbsolutePath().contains("system/fonts/free")) {
                if (holder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName())) {//免费且是缺省字体
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.VISIBLE);
                        ((ImageView) holder.localIcon).setImageDrawable(localBadge);
                        holder.localIcon.setSelected(true);
                    }
                } else {
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {//私有字库
                if (holder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName())) {//是缺省字体
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.VISIBLE);
                        ((ImageView) holder.localIcon).setImageDrawable(localBadge);
                        holder.localIcon.setSelected(true);
                    }
                } else {
                    if (holder.localIcon != null) {
                        holder.localIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // long press background
        Drawable drawable = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_item_longpress_bg");
        if (holder.longPressBackground != null) {
            ((ImageView) holder.longPressBackground).setImageDrawable(drawable);
        }
        // The overlay shows only in edit mode with selection enabled, and never on the built-in
        // Roboto entry, free-directory fonts or the current default. When selection is off it
        // stays hidden from the reset above.
        if (holder.file.getFile() != null) {
            if (editMode
                    && (!holder.file.getFileName().equals("Roboto-Regular.ttf"))//排除缺省字体
                    && (!holder.file.getFile().getAbsolutePath().contains("system/fonts/free"))//排除免费
                    && (!holder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName()))) {//排除缺省字体
                if (selectionEnabled && holder.longPressBackground != null) {
                    holder.longPressBackground.setVisibility(View.VISIBLE);

                    if (selectedFonts.contains(holder.file)) {
                        holder.longPressBackground.setSelected(true);
                    } else {
                        holder.longPressBackground.setSelected(false);
                    }

                    // Also marks the card when a selected entry has the same file name at a
                    // different path.
                    for (CloudFontFile f : selectedFonts) {
                        if (f.getFileName().equals(holder.file.getFileName())) {//同一个但文件不同（路径）
                            holder.longPressBackground.setSelected(true);
                        }
                    }

                    if (selectAll) {//全选时，选中所有后续列表
                        if (holder.longPressBackground != null) {
                            holder.longPressBackground.setSelected(true);
                        }
                    }

                }
            } else {
                if (holder.longPressBackground != null) {
                    holder.longPressBackground.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The typeface is cached by display name. Creating or applying it can fail; then the cache
        // entry is dropped and Typeface.DEFAULT is used. With no file on disk nothing is set, so a
        // recycled view keeps its previous typeface.
        String fontName = holder.file.getName();
        File file = holder.file.getFile();
        if (file != null && file.exists()) {
            if (typefaceCache.containsKey(fontName)) {
                Typeface typeface = (Typeface) typefaceCache.get(fontName);
                try {
                    if (holder.primaryName != null) {
                        holder.primaryName.setTypeface(typeface);
                    }
                } catch (Exception exc) {
                    typefaceCache.remove(fontName);
                    if (holder.primaryName != null) {
                        holder.primaryName.setTypeface(Typeface.DEFAULT);
                    }
                }
            } else {
                try {
                    Typeface typeface = Typeface.createFromFile(file);
                    typefaceCache.put(fontName, typeface);
                    if (holder.primaryName != null) {
                        holder.primaryName.setTypeface(typeface);
                    }
                } catch (Exception exc) {
                    typefaceCache.remove(fontName);
                    if (holder.primaryName != null) {
                        holder.primaryName.setTypeface(Typeface.DEFAULT);
                    }
                }
            }
        }
        // Re-tagging keeps the holder, now with this position, reachable from the view.
        holder.position = position;
        itemView.setTag(holder);
    }

    private void setDataCallback(CloudFontCallback callback) {
        this.dataCallback = callback;
    }

    /**
     * Runs when LocalFonts finishes loading. It rebuilds both lists with defaultFont first,
     * removes repeated file names, refreshes the grid and passes the live displayedFonts to the
     * callback. A null font list still leaves a grid holding just the default entry.
     */
    private final LocalFonts.LoadListener localFontListener = new LocalFonts.LoadListener() {
        @Override
        public void onLoaded() {
            ArrayList<CloudFontFile> fonts = localFonts.getFonts();
            displayedFonts.clear();
            localFontList.clear();

            if (fonts != null) {
                localFontList.addAll(fonts);
                displayedFonts.add(defaultFont);
                displayedFonts.addAll(localFontList);

                removeDuplicates();
                notifyDataSetChanged();
            } else {
                displayedFonts.add(defaultFont);
                notifyDataSetChanged();
            }

            if (dataCallback != null) dataCallback.onPurchasedFontsLoaded(displayedFonts);
        }

        @Override
        public void onLoadCancelled() {
            pendingFonts.clear();
        }
    };

    /**
     * Binds the item's child views into one ItemHolder per created view and stores it as the tag,
     * which bindItemView reads back on every bind.
     */
    class GridViewHolder extends RecyclerView.ViewHolder {
        private ItemHolder itemHolder = new ItemHolder();

        public GridViewHolder(View itemView) {
            super(itemView);
            RemoteResourceHelper.bindItemView(appContext, itemHolder, itemView);
            itemView.setTag(itemHolder);
        }

        public ItemHolder getItemHolder() {
            return itemHolder;
        }
    }

    /**
     * Builds the fixed first grid entry pointing at /system/fonts/Roboto-Regular.ttf, marked free
     * through isFree "1". Its file name is what removeDuplicates and the edit-mode check compare
     * against.
     */
    private void initDefaultFont() {
        defaultFont = new CloudFontFile();
        if (defaultFont != null) {
            String name = appContext.getString(R.string.default_font);
            defaultFont.setName(name);
            defaultFont.setFileName("Roboto-Regular.ttf");
            defaultFont.setVersion("1.0");
            defaultFont.setSize("114976");
            defaultFont.setLocale("all");
            File robotoRegularFile = new File("/system/fonts/" + "Roboto-Regular.ttf");
            defaultFont.setFile(robotoRegularFile);
            defaultFont.setSubFile(robotoRegularFile);
            defaultFont.setURL("/system/fonts/Roboto-Regular.ttf");
            defaultFont.setSampleURL("/system/fonts/Roboto-Regular.ttf");
            defaultFont.setSubURL("/system/fonts/Roboto-Regular.ttf");
            defaultFont.setMD5("123456");
            defaultFont.setRecommend("0");
            defaultFont.setId("123456");
            defaultFont.setPromotionPrice("0.01");
            defaultFont.setIsFree("1");
            defaultFont.setPrice("0.02");
            defaultFont.setCurrency("all");
            defaultFont.setPaid("0");
        }
    }
}
