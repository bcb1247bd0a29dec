/*
 * Shows a drop-down list of countries in a PopupWindow anchored under a view. Tapping a row stores
 * that country's code in PayManager, marks it as selected and closes the popup. The constructor
 * inflates the layout, connects the inner adapter to the list and builds the window, whose height
 * is fixed from the row count at the moment it is built. Dismissing detaches the content view and
 * drops the window, so the next show builds a new one sized to the adapter's current items.
 */
package com.transsion.zepay.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.mirabex.payment.Country;

import com.transsion.core.AppContext;
import com.transsion.zepay.R;
import com.transsion.mirabex.utils.PayManager;

import java.util.ArrayList;
import java.util.List;

public class PayMenuPopup {
    private Context context;
    private ListView listView;
    private PopMenuAdapter adapter;
    private PopupWindow popupWindow;
    /**
     * Row height in pixels. It sizes the window and also each row's layout params, so the list
     * exactly fills the window.
     */
    private int itemHeight;
    View contentView;

    public PayMenuPopup(Context context, List<Country> list) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.pay_popmenu, null);
        itemHeight = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.pay_dimen_48);
        listView = contentView.findViewById(R.id.popup_view_listView);
        adapter = new PopMenuAdapter(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On every tap, the country is stored, then marked, then the popup is dismissed,
                // even when the tapped country was already selected.
                Country country = adapter.getItemAt(position);
                PayManager.getInstance().setCountryCode(country.getCountryCode());
                adapter.setSelected(country);
                dismiss();
            }
        });

        initPopupWindow();
    }

    /**
     * Replaces the rows in place. An open window keeps the height it was built with; only a window
     * rebuilt after a dismiss picks up the new count.
     */
    public void updateItems(List<Country> list) {
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    private void initPopupWindow() {
        // A view can have only one parent, so the content view is detached before a new window
        // takes it.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // The window is sized to show every row without scrolling: with 4 countries it is 4 ×
        // itemHeight pixels tall, and with an empty list its height is 0.
        layoutParams.height = itemHeight * adapter.getCount();
        listView.setLayoutParams(layoutParams);
        popupWindow = new PopupWindow(contentView, context.getResources().getDimensionPixelSize(R.dimen.pay_popmenu_width),
                layoutParams.height);
        // A background drawable is set so that the outside-touch setting made in show can dismiss
        // the window.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                // Clearing the field makes the next show rebuild the window, and makes dismiss do
                // nothing until then.
                popupWindow = null;
            }
        });
    }

    public void show(View view) {

        if (popupWindow == null) {
            initPopupWindow();
        }

        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        // Places the window under the anchor, 10 pixels to the right and down by the
        // pay_popmenu_yoff dimension.
        popupWindow.showAsDropDown(view, 10, context.getResources().getDimensionPixelSize(R.dimen.pay_popmenu_yoff));
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private final class PopMenuAdapter extends BaseAdapter {

        /**
         * The adapter keeps its own copy of the rows; a null list at construction leaves it empty.
         */
        List<Country> items = new ArrayList<>();
        Country selected;

        public PopMenuAdapter(List<Country> list) {
            if (list != null) {
                items.addAll(list);
            }
            // Starts with PayManager's current country marked, so the menu opens showing the
            // existing choice.
            selected = PayManager.getInstance().getCurrentCountry();
        }

        public void setSelected(Country value) {
            selected = value;
            notifyDataSetChanged();
        }

        /**
         * A null list is ignored and the old rows stay. The selected country is left unchanged
         * either way.
         */
        public void setItems(List<Country> list) {
            if (list != null) {
                items.clear();
                items.addAll(list);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Country getItemAt(int position) {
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
            ItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.pay_popmenu_item, null);
                holder = new ItemHolder();
                convertView.setTag(holder);
                holder.text = convertView.findViewById(R.id.textView_sp);
                holder.icon = convertView.findViewById(R.id.imageView_sp);
                holder.selectIcon = convertView.findViewById(R.id.imageView_select);
                // Each new row gets the same fixed height used to size the window, which keeps the
                // two in step.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        itemHeight));
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            Country country = getItemAt(position);
            holder.text.setText(country.getName());
            country.loadIcon(holder.icon);
            if (selected != null) {
                // Matching is by reference, so only the same Country object gets the mark. When
                // selected is null, the icon keeps whatever visibility the inflated or recycled
                // row already had.
                holder.selectIcon.setVisibility(country == selected ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }

        private final class ItemHolder {
            TextView text;
            ImageView selectIcon;
            RecyclingImageView icon;
        }
    }

}
