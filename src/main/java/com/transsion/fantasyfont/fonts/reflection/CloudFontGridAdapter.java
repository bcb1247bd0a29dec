/*
 * Shows cloud fonts as a two-column grid, with an optional header row that spans the full width.
 * Construction starts two things: a background scan of local font files, and a font-list request
 * for the "current" locale. Each result replaces allFonts and splits it in two: recommendedFonts
 * goes to the host activity or service, and regularFonts holds the only fonts the grid shows. A
 * message to the main-looper handler then redraws the grid and asks the host to refresh its hot
 * list. Binding matches each cloud font to a local file to choose a card background, the local
 * marker and the font's own typeface, and it shares background indexes with FontListAdapter
 * through shared preferences.
 */
package com.transsion.fantasyfont.fonts.reflection;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontCallback;
import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.cloudfont.CloudFontLoader;
import com.transsion.fantasyfont.cloudfont.DownloadListener;
import com.transsion.fantasyfont.cloudfont.FontListCallback;
import com.transsion.fantasyfont.fonts.activity.OnlineViewActivity;
import com.transsion.fantasyfont.fonts.resources.RemoteResourceHelper;
import com.transsion.fantasyfont.fonts.service.ThemeFontService;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DensityUtils;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFontGridAdapter extends RecyclerView.Adapter {
    /**
     * Locale string handed to CloudFontLoader.findFonts on each load; setLocale and reload both
     * read it.
     */
    private String locale = "current";
    /**
     * Receives the loaded list, the grid-font count and load exceptions; it may be null, and each
     * use checks it first.
     */
    private CloudFontCallback dataCallback;

    /**
     * Click hook for font cells; the position it receives counts the header row when one is set.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int childPosition);
    }

    private final LayoutInflater inflater;
    private final Context appContext;
    private final Context hostContext;
    /**
     * Last non-null result from the loader, recommended fonts included; each such result clears
     * and refills it in place.
     */
    private final List<CloudFontFile> allFonts = new ArrayList<>();
    /**
     * Typefaces keyed by font name, so each sub file is parsed once per adapter; an entry is
     * dropped when applying or creating it throws.
     */
    private final Map<String, Object> typefaceCache = new HashMap<>();
    /**
     * Shared FontFileFinder instance, assigned in initFontManager before the constructor starts
     * any load.
     */
    private FontFileFinder fontManager = null;
    public OnItemClickListener itemClickListener;
    /**
     * Optional first row; while it is non-null, adapter position 0 is the header and every font
     * position is shifted by one.
     */
    private View headerView;
    private List<CloudFontFile> recommendedFonts = new ArrayList<>(); // Stores fonts with recommend=1
    /**
     * Only this list backs the grid rows; the recommended list is handed to the host instead.
     */
    private List<CloudFontFile> regularFonts = new ArrayList<>(); // Stores fonts with recommend != 1

    /**
     * Runs on the main looper, so notifyDataSetChanged and the host refresh happen on the UI
     * thread whichever thread sent the message; only what == 1 is handled.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    CloudFontGridAdapter.this.notifyDataSetChanged();
                    // The host is reached by its concrete type, OnlineViewActivity or
                    // ThemeFontService; any other context only gets the grid redraw.
                    if (CloudFontGridAdapter.this.hostContext != null) {
                        if (hostContext instanceof OnlineViewActivity) {
                            if (hostContext != null) {
                                ((OnlineViewActivity) hostContext).refreshHotAdapter();
                            }
                        } else if (hostContext instanceof ThemeFontService) {
                            if (hostContext != null) {
                                ((ThemeFontService) hostContext).refreshHotAdapter();
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Order matters: dataCallback is set before setLocale starts the first load, so a result
     * delivered at once still reaches the callback.
     */
    public CloudFontGridAdapter(Context context, CloudFontCallback callback) {
        // Resources and preferences go through the application context; the original context is
        // kept so the host activity or service can be reached.
        this.appContext = context.getApplicationContext();
        this.hostContext = context;
        this.inflater = LayoutInflater.from(context);

        initFontManager();

        setDataCallback(callback);
        setLocale(CloudFontGridAdapter.this.locale);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Installs a span lookup only for GridLayoutManager; with any other layout manager the header
     * is laid out as an ordinary item.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The header spans the whole row
                    int type = CloudFontGridAdapter.this.getItemViewType(position);
                    // The header fills the whole row by taking gridLayoutManager.getSpanCount() spans. Every
                    // font cell takes exactly one span.
                    return (type == 0) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Inserts the header as row 0; from then on getItemCount adds one and getDataPosition
     * subtracts one.
     */
    public void setHeaderView(View header) {
        this.headerView = header;
        notifyItemInserted(0);
    }

    /**
     * Returns 0 for the header row and 1 for every font cell; without a header, every position is
     * a font cell.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            return 1;
        } else if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder wraps the supplied view itself, so there is a single header instance.
        if (headerView != null && viewType == 0) {
            return new GridViewHolder(headerView);
        }
        // Font cells use a layout that RemoteResourceHelper supplies as an XmlResourceParser; it
        // is inflated without attaching it to a parent.
        XmlResourceParser layoutId = RemoteResourceHelper.getGridItemLayout(appContext);
        View view = inflater.inflate(layoutId, null, false);
        return new GridViewHolder(view);
    }

    /**
     * Requests the font list again for the stored locale; exceptions thrown while starting the
     * request are printed and dropped.
     */
    public void reload() {
        try {
            loadFontList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The header holder has no ItemHolder, so binding stops here.
        if (getItemViewType(position) == 0) {
            return;
        }
        GridViewHolder gridViewHolder = (GridViewHolder) holder;
        ViewGroup.LayoutParams params = gridViewHolder.getItemHolder().card.getLayoutParams();
        // Two cards per row: the screen width, minus 16dp on each side and an 8dp gap, is halved.
        // Example: if the screen is 720px and dp2px returns 32 for 16dp and 16 for 8dp, the width
        // is (720 - 64 - 16) / 2 = 320.
        params.width = (DensityUtils.getScreenWidth(appContext) - DensityUtils.dp2px(appContext, 16f) * 2 - DensityUtils.dp2px(appContext, 8f)) / 2;
        // Height keeps a 107:160 ratio to the width; with the 320px example and dp2px doubling,
        // 214 / 320 * 320 gives 214px.
        params.height = (int) ((float) DensityUtils.dp2px(appContext, 107f) / DensityUtils.dp2px(appContext, 160f) * params.width);
        gridViewHolder.getItemHolder().card.setLayoutParams(params);
        // Any exception while binding one cell is swallowed, so that cell keeps whatever it showed
        // before.
        try {
            // Converts to an index into regularFonts; with a header, adapter position 3 becomes
            // index 2.
            int dataPosition = getDataPosition(gridViewHolder);
            bindItemView(gridViewHolder.itemView, dataPosition);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the live list, not a copy; each load clears and refills it.
     */
    public List<CloudFontFile> getRecommendedFonts() {
        return recommendedFonts;
    }

    @Override
    public int getItemCount() {
        // Counts regular fonts only, plus one for the header; recommended fonts never appear as
        // grid rows.
        return headerView == null ? regularFonts.size() : regularFonts.size() + 1;
    }

    private int getDataPosition(RecyclerView.ViewHolder holder) {
        // Uses the holder's current adapter position rather than the position passed to
        // onBindViewHolder.
        int position = holder.getAdapterPosition();
        if (headerView != null) {
            position--;
        }
        return position;
    }

    /**
     * Wraps either the header or a font cell; header holders get no click listener and keep a null
     * ItemHolder.
     */
    class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ItemHolder itemHolder;

        public GridViewHolder(View itemView) {
            super(itemView);
            if (itemView == headerView) {
                return;
            }
            itemView.setOnClickListener(this);
            itemHolder = new ItemHolder();
            // RemoteResourceHelper fills the holder's view fields from the inflated cell; the
            // holder is then stored as the tag, which bindItemView reads back.
            RemoteResourceHelper.bindItemView(appContext, itemHolder, itemView);
            this.itemView.setTag(itemHolder);
        }

        public ItemHolder getItemHolder() {
            return itemHolder;
        }

        @Override
        public void onClick(View v) {
            if (CloudFontGridAdapter.this.itemClickListener != null) {
                // The listener receives getAdapterPosition() without the header offset, unlike getDataPosition.
                CloudFontGridAdapter.this.itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Fills one cell from regularFonts[position] with the name, the free or price label, the card
     * background, the local marker and the typeface. Views are recycled, so optional elements such
     * as the badge are reset on every bind and not left over from the previous font.
     */
    private void bindItemView(View currentView, int position) {
        CloudFontFile item = regularFonts.get(position);
        if (item == null) {
            return;
        }

        ItemHolder itemHolder;
        // Only reached without a view; onBindViewHolder always passes the holder's itemView, whose
        // tag already holds an ItemHolder.
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.reflection_grid_item, null);
            itemHolder = new ItemHolder();
            RemoteResourceHelper.bindItemView(appContext, itemHolder, currentView);
        } else {
            itemHolder = (ItemHolder) currentView.getTag();
        }

        // Both name views get the same trimmed name; a null name leaves their previous text in
        // place.
        String name = item.getName();
        if (name != null) {
            String trimmedName = name.trim();
            if (itemHolder.primaryName != null) {
                itemHolder.primaryName.setText(trimmedName);
            }
            if (itemHolder.secondaryName != null) {
                itemHolder.secondaryName.setText(trimmedName);
            }
        }

        // Show FREE label or price container based on isFree
        if ("1".equals(item.getIsFree())) {
            itemHolder.freeLabel.setText(R.string.free);
            itemHolder.freeLabel.setVisibility(View.VISIBLE);
            itemHolder.priceContainer.setVisibility(View.GONE);
        } else {
            itemHolder.freeLabel.setVisibility(View.GONE);
            itemHolder.priceContainer.setVisibility(View.VISIBLE);

            // A blank promotion price means no discount. Prices are the price string followed
            // directly by the currency string, so "9.99" and "USD" give "9.99USD".
            if (RegionUtil.isBlank(item.getPromotionPrice())) {
                // No promotion: show only the main price
                itemHolder.originalPriceText.setVisibility(View.GONE);
                itemHolder.priceText.setText(item.getPrice() + item.getCurrency());
            } else {
                // Promotion: show discounted price with strikethrough original price
                itemHolder.originalPriceText.setVisibility(View.VISIBLE);
                itemHolder.priceText.setText(item.getPromotionPrice() + item.getCurrency());
                itemHolder.originalPriceText.setText(item.getPrice() + item.getCurrency());
                // setFlags replaces all paint flags with strike-through plus anti-aliasing.
                itemHolder.originalPriceText.getPaint().setFlags(android.graphics.Paint.STRIKE_THRU_TEXT_FLAG | android.graphics.Paint.ANTI_ALIAS_FLAG);
            }
        }

        itemHolder.file = item;

        // Looks up a local copy of this cloud font; a null result or a missing file sends the card
        // to the position-based background.
        File fontFile = FontFileFinder.getInstance().findFontFile(itemHolder.file);

        // Reset first, because a recycled cell may still show the badge from another font.
        if (itemHolder.recommendBadge != null) {
            itemHolder.recommendBadge.setVisibility(View.INVISIBLE);
        }

        // Show recommend badge if this is a recommended font
        String recommendType = itemHolder.file.getRecommend();
        if (!(recommendType == null || recommendType.length() <= 0)) {
            if (recommendType.equals("1")) {
                if (itemHolder.recommendBadge != null) {
                    itemHolder.recommendBadge.setVisibility(View.VISIBLE);
                }
            }
        }

        if (fontFile != null && fontFile.exists()) {
            // The key is the local file's font name up to the first '-', so "Sans-Bold" gives
            // "Sans".
            final String fileNamePrefix = DefaultFontHelper.getFontNameFromFile(fontFile).split("-")[0];
            int bgIndex = SharedPrefsUtil.getInt(appContext, fileNamePrefix);
            // Copies the local font's stored background index to the key taken from the cloud file
            // name, so both names resolve to the same background.
            SharedPrefsUtil.putInt(appContext, item.getFileName().split("-")[0], bgIndex);
            if (itemHolder.cardBackground != null) {
                // A negative stored index means none was chosen; the card then falls back to
                // position % 11, and that index is not saved.
                if (bgIndex >= 0) {
                    Drawable cardBg = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_grid_item_card_bg" + bgIndex);
                    itemHolder.cardBackground.setImageDrawable(cardBg);
                } else {
                    Drawable cardBg = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_grid_item_card_bg" + (position % 11));
                    itemHolder.cardBackground.setImageDrawable(cardBg);
                }
            }
        } else {
            // Cycles through eleven backgrounds by position, so index 13 gives background 2.
            String bgResKey = "reflection_grid_item_card_bg" + (position % 11);
            Drawable cardBg = RemoteResourceHelper.getDrawableFromRemote(appContext, bgResKey);
            if (cardBg != null && itemHolder.cardBackground != null) {
                itemHolder.cardBackground.setImageDrawable(cardBg);
            }
            if (itemHolder.file != null && itemHolder.file.getFileName() != null) {
                // Persists the chosen index so FontListAdapter, which reads it through getInt,
                // shows the same background for this font.
                SharedPrefsUtil.putInt(appContext, itemHolder.file.getFileName().split("-")[0], (position % 11));
            }
        }

        Drawable picDrawable = RemoteResourceHelper.getDrawableFromRemote(appContext, "reflection_list_item_local_pic");
        View picView = itemHolder.localIcon;
        if (picView != null) {
            ((ImageView) picView).setImageDrawable(picDrawable);
            // The marker shows when either the cloud file or the matched local copy exists.
            if (itemHolder.file.exists() || (fontFile != null && fontFile.exists())) {
                picView.setVisibility(View.VISIBLE);
                if (itemHolder.file != null && itemHolder.file.getFileName() != null) {
                    // Selected marks the system default font. For fonts FontFileFinder knows, the
                    // extracted name must appear inside the default name; otherwise the default
                    // name must appear inside the file name.
                    if (fontManager.hasFont(itemHolder.file.getFileName())) {
                        boolean isDefault = DefaultFontHelper.getDefaultFontName().contains(fontManager.extractFontName(itemHolder.file.getFileName()));
                        picView.setSelected(isDefault);
                    } else {
                        boolean isDefault = itemHolder.file.getFileName().contains(DefaultFontHelper.getDefaultFontName());
                        picView.setSelected(isDefault);
                    }
                }
            } else {
                picView.setVisibility(View.INVISIBLE);
            }
        }

        // Only the primary name is drawn in the font's own typeface.
        applyTypeface(itemHolder.primaryName, itemHolder.file);
        // Stores the regularFonts index, not the adapter position.
        itemHolder.position = position;
        currentView.setTag(itemHolder);
    }

    /**
     * The listing runs on a separate thread, and the constructor returns without waiting for it.
     */
    private void initFontManager() {
        fontManager = FontFileFinder.getInstance();
        new Thread() {
            @Override
            public void run() {
                CloudFontGridAdapter.this.fontManager.listFontFiles();
            }
        }.start();
    }

    /**
     * Draws the name in the font's downloaded sub file and caches the Typeface by font name. A
     * failure drops the cache entry and falls back to Typeface.DEFAULT; when no sub file exists on
     * disk, the text view's typeface is not touched.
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
        }
    }

    /**
     * Rejects null and empty locales before storing and loading; load failures are printed, not
     * rethrown.
     */
    private void setLocale(String locale) {
        if (locale == null) {
            throw new RuntimeException("locale must not be null.");
        }
        if ("".equals(locale)) {
            throw new RuntimeException("locale must not be \'\'.");
        }
        this.locale = locale;

        try {
            loadFontList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only completion is acted on: the grid is redrawn so newly downloaded fonts can show their
     * typeface and local marker, while progress and errors are ignored.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(int current, long total, long progress, int status) {
        }

        @Override
        public void onError(int status, int errorCode, String errorMessage) {
        }

        @Override
        public void onComplete(int status) {
            CloudFontGridAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Requests the font list and handles the result in the callback. The lock covers issuing the
     * request, and the callback body runs under it only if the loader answers synchronously.
     */
    private synchronized void loadFontList() throws Exception {
        CloudFontLoader.getInstance().findFonts(appContext, locale, new FontListCallback() {
            @Override
            public void onResult(List<CloudFontFile> fonts, Exception e) {
                // A null list is treated as failure. A non-null empty list still replaces allFonts
                // (and empties both split lists) and notifies the callback.
                if (fonts != null) {
                    // The split lists are rebuilt only when the result is non-empty, so an empty
                    // result leaves an empty grid and an empty recommended list.
                    allFonts.clear();
                    allFonts.addAll(fonts);
                    recommendedFonts.clear();
                    regularFonts.clear();

                    boolean hasFonts = allFonts.size() > 0;

                    if (hasFonts) {
                        // The downloader gets its own list object, so clearing allFonts on a later
                        // load does not change it.
                        List<CloudFontFile> downloadList = new ArrayList<>();
                        downloadList.addAll(allFonts);
                        // Every font in the result is prefetched, recommended ones too.
                        prefetchFonts(downloadList, downloadListener);

                        // Separate fonts by recommend value
                        for (CloudFontFile font : allFonts) {
                            // Only the exact string "1" counts as recommended; null or any other
                            // value goes to the grid.
                            if ("1".equals(font.getRecommend())) {
                                recommendedFonts.add(font);
                            } else {
                                regularFonts.add(font);
                            }
                        }

                        // Hands the recommended list to the host by its concrete type; other
                        // contexts get nothing.
                        if (CloudFontGridAdapter.this.hostContext != null) {
                            if (hostContext instanceof OnlineViewActivity) {
                                if (hostContext != null) {
                                    ((OnlineViewActivity) hostContext).updateHotFontsVisibility(recommendedFonts);
                                }
                            } else if (hostContext instanceof ThemeFontService) {
                                if (hostContext != null) {
                                    ((ThemeFontService) hostContext).updateHotLayout(recommendedFonts);
                                }
                            }
                        }

                        // Sort both lists by publishTime descending (newest first)
                        sortByPublishTime(recommendedFonts);
                        sortByPublishTime(regularFonts);
                    }

                    // onFontsLoaded receives allFonts itself, in the loader's order, before the
                    // grid refresh is posted.
                    if (dataCallback != null) {
                        dataCallback.onFontsLoaded(allFonts);
                    }
                    mainHandler.sendEmptyMessage(1);

                    if (dataCallback != null) {
                        int count = regularFonts.size();
                        // Reports the number of grid fonts, which is 0 when the list is empty or
                        // every font is recommended.
                        dataCallback.onErrorCode(count);
                    }
                } else if (e != null) {
                    // A failure surfaces only when nothing was loaded before, so earlier data
                    // stays on screen. A null list with a null exception changes nothing.
                    if (allFonts.isEmpty()) {
                        if (dataCallback != null) {
                            mainHandler.sendEmptyMessage(1);
                            dataCallback.onException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sort font list by publishTime in descending order (newest first)
     */
    private void sortByPublishTime(List<CloudFontFile> fonts) {
        // Collections.sort is stable, so fonts with equal publish times keep the loader's order.
        Collections.sort(fonts, new Comparator<CloudFontFile>() {
            @Override
            public int compare(CloudFontFile o1, CloudFontFile o2) {
                // Descending order: o2 vs o1 (newest first)
                return o2.getPublishTime().compareTo(o1.getPublishTime());
            }
        });
    }

    /**
     * Starts downloads for the given fonts through CloudFontConfig, which reports to the listener.
     */
    private void prefetchFonts(List<CloudFontFile> fonts, DownloadListener listener) {
        CloudFontConfig.downloadFonts(fonts, listener);
    }

    private void setDataCallback(CloudFontCallback callback) {
        this.dataCallback = callback;
    }
}
