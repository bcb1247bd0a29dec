/*
 * Base for screens that show a phone country. setupCountrySelector fills the code and name views
 * from DeviceUtils and makes both open PinnedSectionListActivity. onActivityResult saves the
 * picked code, refreshes both views and then tells the subclass. Subclasses call
 * setupCountrySelector after their layout is set, because both views are looked up by id.
 */
package com.transsion.tudcui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.transsion.tudcui.R;
import com.transsion.tudcui.activity.login.phonesel.PinnedSectionListActivity;
import com.transsion.tudcui.utils.DeviceUtils;

/**
 * A screen with a phone number's country: its calling code (login_countryCode) and name
 * (login_country). A tap on either opens the country picker; the choice is kept in the "data"
 * preferences as "phoneCountryCode", where DeviceUtils reads it.
 */
public abstract class CountryActivity extends BaseActivity {
    /**
     * Tags the picker's result so onActivityResult ignores results of other requests.
     */
    private static final int REQUEST_COUNTRY = 100;

    /**
     * Called only after a successful pick, once the views already show the new choice; country is
     * the picker's display name.
     */
    protected abstract void onCountryChanged(String countryCode, String country);

    protected void setupCountrySelector() {
        loadCountryData();
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CountryActivity.this, PinnedSectionListActivity.class), REQUEST_COUNTRY);
            }
        };
        findViewById(R.id.login_countryCode).setOnClickListener(pick);
        findViewById(R.id.login_country).setOnClickListener(pick);
    }

    protected void loadCountryData() {
        ((TextView) findViewById(R.id.login_countryCode)).setText(DeviceUtils.getPhoneCountryCode(this));
        ((TextView) findViewById(R.id.login_country)).setText(DeviceUtils.getPhoneCountry(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the saved code and both views unchanged.
        if (requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK && data != null) {
            String countryCode = data.getStringExtra("countryCode");
            // commit writes synchronously, so the loadCountryData call right after reads the new
            // code back through DeviceUtils.getPhoneCountryCode; a null code removes the saved
            // choice.
            getSharedPreferences("data", MODE_PRIVATE).edit().putString("phoneCountryCode", countryCode).commit();
            loadCountryData();
            onCountryChanged(countryCode, data.getStringExtra("country"));
        }
    }
}
