/*
 * RecyclerView adapter that shows cloud font cards in a two-column grid. Each bind sizes the card
 * from the screen width, fills name, price and recommend badge, chooses one of 11 card backgrounds
 * and stores its index in preferences under the file-name prefix, marks fonts present locally, and
 * draws the name in that font's own typeface, cached by name. The constructor starts a background
 * scan of local font files through the finder singleton, which bind later queries. Item clicks are
 * passed to an optional ItemClickListener with the adapter position.
 */
package com.transsion.fantasyfont.fonts.reflection;

import android.content.Context;
import android.graphics.Paint;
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
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * <p>
 *     热门界面字体列表适配器
 * </p>
 */
public class HotFontsAdapter extends RecyclerView.Adapter<HotFontsAdapter.HotFontViewHolder>{
    private Context context;
    /**
     * The constructor replaces this with the caller's list, so changes to that list need a notify
     * call to show.
     */
    private List<CloudFontFile> fonts = new ArrayList<>();
    private FontFileFinder fontManager = null;
    // 字体名:Typeface
    private final Map<String, Object> typefaceCache = new HashMap<>();

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public ItemClickListener listener;

    public HotFontsAdapter(Context context, List<CloudFontFile> dataList) {
        this.context = context;
        this.fonts = dataList;
        initFontManager();
    }

    private void initFontManager() {
        fontManager = FontFileFinder.getInstance();
        // The scan runs on a new pool thread so the constructor returns at once.
        Executors.newCachedThreadPool().execute(()-> loadFonts());
    }

    private void loadFonts() {
        fontManager.listFontFiles();
    }
    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public HotFontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout attributes are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_fonts_item_view, null, false);
        return new HotFontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HotFontViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.itemLayout.getLayoutParams();
        // Two columns with 16 dp side margins and an 8 dp gap: on a 1080 px screen at density 3
        // this is (1080 − 96 − 24) / 2 = 480 px, and the height is 107/160 of that, 321 px.
        layoutParams.width = (DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 16) * 2 - DensityUtils.dpToPx(context, 8)) / 2;
        layoutParams.height = (int) ((float) DensityUtils.dpToPx(context, 107) / DensityUtils.dpToPx(context, 160) * layoutParams.width);
        holder.itemLayout.setLayoutParams(layoutParams);

        CloudFontFile entity = fonts.get(position);
        if (entity == null) {
            return;
        }
        String name = entity.getName();
        if (name != null) {
            name = name.trim();
            if(holder.nameText != null) {
                holder.nameText.setText(name);
            }
            if(holder.nameBgText != null) {
                holder.nameBgText.setText(name);
            }
        }
        // isFree
        // 1:免费；否则付费
        if ("1".equals(entity.getIsFree())) {
            holder.freeText.setText(R.string.free);
            holder.freeText.setVisibility(View.VISIBLE);
            holder.moneyLayout.setVisibility(View.GONE);
        } else {
            holder.freeText.setVisibility(View.GONE);
            holder.moneyLayout.setVisibility(View.VISIBLE);
            // With no promotion only the regular price shows; otherwise the promotion price shows
            // as the real price and the regular price is struck through. Price and currency are
            // joined with no space, e.g. "1.99USD".
            if(RegionUtil.isBlank(entity.getPromotionPrice())) {
                holder.priceText.setVisibility(View.GONE);
                holder.realPriceText.setText(entity.getPrice() + entity.getCurrency());
            }else {
                holder.priceText.setVisibility(View.VISIBLE);
                holder.realPriceText.setText(entity.getPromotionPrice() + entity.getCurrency());
                holder.priceText.setText(entity.getPrice() + entity.getCurrency());
                // 中间横线
                holder.priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
        }
        holder.fontFile = entity;
        File fontFile = FontFileFinder.getInstance().findFontFile(holder.fontFile);
        // Holders are recycled, so the badge is reset before deciding whether this item shows it.
        if(holder.recommendIcon != null) {
            holder.recommendIcon.setVisibility(View.INVISIBLE);
        }
        // recommend
        // 1:推荐
        if(holder.fontFile !=null) {
            String recommend = holder.fontFile.getRecommend();
            // Only the exact value "1" shows the badge.
            if(recommend != null && recommend.length()>0 && recommend.equals("1")) {
                if(holder.recommendIcon != null) {
                    holder.recommendIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        if(fontFile != null && fontFile.exists()) {
            // Names are cut at the first "-", e.g. "Roboto-Bold" becomes "Roboto"; the index saved
            // under the local name is copied to the cloud file-name key so both keys give the same
            // card.
            String localName = DefaultFontHelper.getFontNameFromFile(fontFile).split("-")[0];
            int cardNum = SharedPrefsUtil.getInt(context, localName);
            String fileName =  entity.getFileName().split("-")[0];
            SharedPrefsUtil.putInt(context, fileName, cardNum);
            if(holder.cardImage != null) {
                // 0 to 10 match the 11 backgrounds; any other stored value falls back to the
                // position-based index.
                if(cardNum >=0 && cardNum <= 10) {
                    Drawable drawable = RemoteResourceHelper.getDrawableFromRemote(context, "reflection_grid_item_card_bg" + cardNum);
                    holder.cardImage.setImageDrawable(drawable);
                }else {
                    Drawable drawable = RemoteResourceHelper.getDrawableFromRemote(context, "reflection_grid_item_card_bg" + (position+6)%11);
                    holder.cardImage.setImageDrawable(drawable);
                }
            }
        }else {
            // Position 0 gives 6, position 5 gives 0 and position 7 gives 2; the index is saved so
            // the same card is reused once the font is local.
            String cardBgName = "reflection_grid_item_card_bg" + (position+6)%11;
            Drawable drawable = RemoteResourceHelper.getDrawableFromRemote(context, cardBgName);
            if(drawable != null) {
                if(holder.cardImage != null) {
                    holder.cardImage.setImageDrawable(drawable);
                }
            }
            if(holder.fontFile !=null && holder.fontFile.getFileName() != null) {
                String fileName =  holder.fontFile.getFileName().split("-")[0];
                SharedPrefsUtil.putInt(context, fileName, (position+6)%11);
            }
        }

        Drawable drawable = RemoteResourceHelper.getDrawableFromRemote(context, "reflection_list_item_local_pic");
        if (holder.localIcon != null) {
            holder.localIcon.setImageDrawable(drawable);
            // The icon shows when the entity reports itself present or a local file was found, and
            // is selected when it matches the current default font.
            if (holder.fontFile.exists() || (fontFile != null && fontFile.exists())) {
                holder.localIcon.setVisibility(View.VISIBLE);
                if (holder.fontFile != null && holder.fontFile.getFileName() != null){
                    // If the finder knows the file, its extracted font name is looked for inside
                    // the default font name; otherwise the default name is looked for inside the
                    // file name.
                    if (fontManager.hasFont(holder.fontFile.getFileName())) {
                        holder.localIcon.setSelected(DefaultFontHelper.getDefaultFontName()
                                 .contains(fontManager.extractFontName(holder.fontFile.getFileName())));
                    } else {
                        holder.localIcon.setSelected(holder.fontFile.getFileName()
                                 .contains(DefaultFontHelper.getDefaultFontName()));
                    }
                }
            } else {
                holder.localIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Only the background name view gets the font's typeface; the plain name view keeps its
        // own.
        applyTypeface(holder.nameBgText, entity);
        holder.itemView.setTag(holder);

    }

    // 应用字体
    private void applyTypeface(TextView textView, CloudFontFile fontFile) {
        // A layout without the background name view makes every bind throw here.
        if (null == textView) {
            throw new RuntimeException("TextView must not be null.");
        }
        if (!(textView instanceof TextView)) {
            throw new ClassCastException(textView.getClass().getName()
                    + ": Class is not a TextView ");
        }
        String fontName = fontFile.getName();
        File file = fontFile.getSubFile();
        if(file!=null && file.exists()) {
            // A cached typeface that fails to apply is dropped and the default face is used
            // instead.
            if (this.typefaceCache.containsKey(fontName)) {
                Typeface typeface = (Typeface)this.typefaceCache.get(fontName);
                try {
                    textView.setTypeface(typeface);
                } catch (Exception e) {
                    this.typefaceCache.remove(fontName);
                    textView.setTypeface(Typeface.DEFAULT);
                }
            } else {
                try {
                    // Because entries are keyed by display name, two fonts with the same name
                    // share whichever typeface was loaded first.
                    Typeface typeface = Typeface.createFromFile(fontFile.getSubFile());
                    this.typefaceCache.put(fontName, typeface);
                    textView.setTypeface(typeface);
                } catch (Exception e) {
                    this.typefaceCache.remove(fontName);
                    textView.setTypeface(Typeface.DEFAULT);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    /**
     * An inner, non-static class so onClick can reach the adapter's listener field.
     */
    public class HotFontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CloudFontFile fontFile;
        public TextView nameBgText;
        public LinearLayout allLayout;
        public LinearLayout moneyLayout;
        public RelativeLayout itemLayout;
        public ImageView recommendIcon;
        public ImageView localIcon;
        public RoundCornerImageView cardImage;
        public TextView nameText;
        public TextView freeText;
        public TextView realPriceText;
        public TextView priceText;

        public HotFontViewHolder(View itemView) {
            super(itemView);
            nameBgText = itemView.findViewById(R.id.tv_font_name_bg);
            allLayout = itemView.findViewById(R.id.ll_all);
            moneyLayout = itemView.findViewById(R.id.ll_money);
            itemLayout = itemView.findViewById(R.id.rl_font_bg);
            recommendIcon = itemView.findViewById(R.id.iv_font_recommend);
            localIcon = itemView.findViewById(R.id.iv_local);
            cardImage = itemView.findViewById(R.id.iv_round);
            nameText = itemView.findViewById(R.id.tv_font_name);
            freeText = itemView.findViewById(R.id.tv_free);
            realPriceText = itemView.findViewById(R.id.tv_real_price);
            priceText = itemView.findViewById(R.id.tv_price);

            // Only the ll_all layout takes clicks, not the whole item view.
            allLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION while the item is being removed, and
            // the listener receives it as is.
            if (null != listener) {
                listener.onItemClick(itemView, getAdapterPosition());
            }
        }

    }

}
