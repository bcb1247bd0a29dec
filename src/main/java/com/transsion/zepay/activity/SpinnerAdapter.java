/*
 * Lists the selected service providers of one Country as rows, each with a logo, a name and a
 * status icon. The row at the country's selected index is marked. setCountry swaps in another
 * country, reloads its providers and redraws the list.
 */
package com.transsion.zepay.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.mirabex.payment.Country;
import app.mirabex.payment.SpInfo;

import com.transsion.zepay.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerAdapter extends BaseAdapter {
    private Country country;
    private Context context;
    /**
     * Public, so outside code can change the rows; getCount and getView read it directly.
     */
    public List<SpInfo> items = new ArrayList<>();

    public SpinnerAdapter(Context context, Country country) {
        this.country = country;
        this.context = context;
        // The constructor needs a non-null country, because reloadItems reads its providers right
        // away.
        reloadItems();
    }

    private void reloadItems() {
        items.clear();
        items.addAll(country.getSelectedSps());
    }

    public void setCountry(Country country) {
        this.country = country;
        if (items.size() > 0) {
            items.clear();
        }
        reloadItems();
        notifyDataSetChanged();
    }

    public Country getCountry() {
        return country;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public SpInfo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.spinfo_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.icon = convertView.findViewById(R.id.imageView_sp);
            holder.text = convertView.findViewById(R.id.textView_sp);
            holder.statusIcon = convertView.findViewById(R.id.iv_status);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SpInfo item = getItemAt(position);
        item.loadLogo(holder.icon);
        holder.text.setText(item.getName());
        // The mark appears only when there is a choice. With 3 providers and selected index 1, the
        // second row shows pay_on and the others show a transparent color. With a single provider,
        // no row is marked.
        holder.statusIcon.setImageResource(country.getSelectedIndex() == position
                && getCount() > 1 ? R.drawable.pay_on : R.color.pay_tran);
        return convertView;
    }

    private final class ViewHolder {
        ImageView statusIcon;
        TextView text;
        RecyclingImageView icon;
    }
}
