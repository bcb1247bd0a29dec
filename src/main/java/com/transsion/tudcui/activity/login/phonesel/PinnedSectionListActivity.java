/*
 * Builds the country picker from the tudc_country_codes array. It first makes a sorted map from
 * name to calling code, then one string of names per first letter. Those strings go to
 * IndexedPinnedSectionAdapter, shown in a PinnedSectionListView with fast scroll. A tap on a row
 * of type 0 returns the name and its code as the activity result and closes the picker.
 */
package com.transsion.tudcui.activity.login.phonesel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.transsion.tudcui.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The country picker: countries by first letter under pinned letter headers. A pick returns
 * "country" (its name) and "countryCode" (its calling code).
 */
public class PinnedSectionListActivity extends Activity {

    /**
     * One row of the adapter; rows of type 0 are the selectable countries, and their text is also
     * the key into the name-to-code map.
     */
    public static class Item {
        public final int type;
        public final String text;
        public int sectionPosition;
        public int listPosition;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_activity_country_list);
        // Name -> calling code, sorted by name; a name's "-" would split the adapter's item list.
        final Map<String, String> codes = new TreeMap<>();
        // Each entry is "REGION:code", so "FR:33" becomes the key France (in the device's
        // language, dashes turned to spaces) with the value "33"; a later entry with the same
        // display name replaces an earlier one.
        for (String entry : getResources().getStringArray(R.array.tudc_country_codes)) {
            String[] parts = entry.split(":");
            codes.put(new Locale("", parts[0]).getDisplayCountry().replace('-', ' '), parts[1]);
        }
        HashMap<Character, String> letterToItems = new HashMap<>();
        // The TreeMap yields names in sorted order, so each letter's string stays sorted: Albania
        // then Algeria give 'A' -> "Albania-Algeria"; upper-casing merges letters that differ only
        // in case.
        for (String name : codes.keySet()) {
            char letter = Character.toUpperCase(name.charAt(0));
            String items = letterToItems.get(letter);
            letterToItems.put(letter, items == null ? name : items + "-" + name);
        }
        PinnedSectionListView list = findViewById(R.id.country_list);
        list.setAdapter(new IndexedPinnedSectionAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, letterToItems));
        list.setFastScrollEnabled(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = (Item) parent.getItemAtPosition(position);
                // Rows of any other type are ignored, and the picker stays open.
                if (item.type == 0) {
                    setResult(RESULT_OK, new Intent().putExtra("country", item.text).putExtra("countryCode", codes.get(item.text)));
                    finish();
                }
            }
        });
    }
}
