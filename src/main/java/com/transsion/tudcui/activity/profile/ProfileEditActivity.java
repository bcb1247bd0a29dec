/*
 * Lets the user edit the gender, birthday, country and region of the profile held by Account, and
 * then submit the changes. onCreate wires the rows and fills them through loadProfile. Tapping
 * birthday or country opens a picker activity for result, with request codes 1 and 2, and
 * onActivityResult writes the answer back into the text views. Gender is picked in a bottom dialog
 * that updates genderIndex. On save, onComplete may first store the picked country code in
 * preferences; submitProfile then overlays the screen's values on the Account profile and sends
 * it, and the result is stored and the screen closed only on success.
 */
package com.transsion.tudcui.activity.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.transsion.core.log.Logger;
import com.transsion.core.utils.ToastUtil;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.BaseActivity;
import com.transsion.tudcui.activity.login.phonesel.PinnedSectionListActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.bean.Profile;
import com.transsion.tudcui.listeners.ProfileUpdateListener;
import com.transsion.tudcui.utils.DeviceUtils;

public class ProfileEditActivity extends BaseActivity implements View.OnClickListener, RippleView.OnRippleCompleteListener {
    private RippleView backButton, saveButton;
    private TextView genderText, birthdayText, countryText;
    private LinearLayout genderLayout, birthdayLayout, countryLayout;
    /**
     * Country code returned by the country picker. It stays null until a pick supplies one, and
     * while it is null, save neither writes the preference nor replaces the profile's cc.
     */
    private String countryCode;
    /**
     * Created only when submitProfile finds a network; the update callbacks and onDestroy dismiss
     * it.
     */
    private Dialog progressDialog;
    private Context context = this;
    /**
     * 0 means male and 1 means female. loadProfile seeds it from the gender label, the gender
     * dialog changes it, and submitProfile maps it to "M" or "F".
     */
    private int genderIndex;
    private EditText regionEdit;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the fields unchanged. The request codes must match the ones
        // used in onClick: 1 for birthday and 2 for country.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String birthday = data.getStringExtra("birthdate");
                    if (birthday != null) {
                        birthdayText.setText(birthday);
                    }
                    break;
                case 2:
                    String country = data.getStringExtra("country");
                    // This is overwritten on every country result. If the extra is absent it
                    // becomes null, so save skips storing it and keeps the profile's cc.
                    countryCode = data.getStringExtra("countryCode");
                    if (country != null) {
                        countryText.setText(country);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The three row ids are checked as separate ifs, but a view has one id, so at most one
        // branch runs per tap.
        if (id == R.id.layout_gender) {
            DeviceUtils.hideKeyboard(this);
            final String[] genderLabels = new String[]{getString(R.string.male), getString(R.string.female)};
            final LayoutInflater inflater = LayoutInflater.from(context);
            View titleView = inflater.inflate(R.layout.tudc_dialog_title_view, null);
            TextView dialogTitleView = titleView.findViewById(R.id.dialog_title_view);
            dialogTitleView.setText(getString(R.string.choose_gender));
            View view = inflater.inflate(R.layout.choice_gender, null);
            final RadioGroup genderRadioGroup = view.findViewById(R.id.rg_selector_gender);
            final RadioButton maleRadioButton = view.findViewById(R.id.rb_male);
            final RadioButton femaleRadioButton = view.findViewById(R.id.rb_female);
            // The button is pre-checked before the change listener is attached below, so this
            // neither counts as a pick nor closes the dialog.
            if (genderIndex == 0) {
                maleRadioButton.setChecked(true);
            } else {
                femaleRadioButton.setChecked(true);
            }
            final Dialog dialog = new AlertDialog.Builder(context, R.style.quick_option_dialog_normal).setCustomTitle(titleView).setView(view).create();
            dialog.show();
            // Turns the dialog into a full-width sheet pinned to the bottom of the screen, with no
            // decor padding.
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any pick other than the male button counts as female. A pick stores the
                    // index, updates the label and closes the dialog. Tapping the button that is
                    // already checked fires no change, so the dialog stays open.
                    if (checkedId == maleRadioButton.getId()) {
                        maleRadioButton.setChecked(true);
                        genderIndex = 0;
                        genderText.setText(genderLabels[0]);
                    } else {
                        femaleRadioButton.setChecked(true);
                        genderIndex = 1;
                        genderText.setText(genderLabels[1]);
                    }
                    dialog.cancel();
                }
            });
        }
        if (id == R.id.layout_birthday) {
            Intent birthdayIntent = new Intent();
            birthdayIntent.setClass(context, AgeActivity.class);
            // Passes the current text so the picker can start from it; the answer returns through
            // onActivityResult under request code 1.
            birthdayIntent.putExtra("birthdate", birthdayText.getText().toString());
            startActivityForResult(birthdayIntent, 1);
        }
        if (id == R.id.layout_country) {
            Intent countryIntent = new Intent();
            countryIntent.setClass(context, PinnedSectionListActivity.class);
            startActivityForResult(countryIntent, 2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_activity_profile_edit);
        backButton = findViewById(R.id.edit_personal_info_back);
        saveButton = findViewById(R.id.edit_personal_info_save);
        genderText = findViewById(R.id.edit_personal_info_gender);
        genderLayout = findViewById(R.id.layout_gender);
        birthdayText = findViewById(R.id.edit_personal_info_birthday);
        birthdayLayout = findViewById(R.id.layout_birthday);
        countryText = findViewById(R.id.edit_personal_info_country);
        countryLayout = findViewById(R.id.layout_country);
        TextView regionTextView = findViewById(R.id.edit_personal_info_fr_title);
        regionEdit = findViewById(R.id.edit_personal_info_region);
        LinearLayout region = findViewById(R.id.layout_region);
        View divider = findViewById(R.id.divider_view);
        backButton.setOnRippleCompleteListener(this);
        saveButton.setOnRippleCompleteListener(this);
        genderLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        countryLayout.setOnClickListener(this);

        // Value fields align to the end side: right for left-to-right languages and left for
        // right-to-left ones, always centred vertically.
        int gravity = Gravity.RIGHT;
        if (DeviceUtils.isRtlLanguage(this)) {
            gravity = Gravity.LEFT;
        }
        gravity = gravity | Gravity.CENTER_VERTICAL;
        regionEdit.setGravity(gravity);
        countryText.setGravity(gravity);
        birthdayText.setGravity(gravity);
        genderText.setGravity(gravity);
        // Must run after the views above are found, because it writes into them.
        loadProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void loadProfile() {
        Profile profile = Account.getInstance().getProfile();
        if (profile != null) {
            if (profile.getSex() != null) {
                // Only "F" shows female; any other non-null value shows male.
                genderText.setText(profile.getSex().equals("F") ? R.string.female : R.string.male);
            }
            if (profile.getCountry() != null) {
                countryText.setText(profile.getCountry());
            }
            if (profile.getState() != null) {
                regionEdit.setText(profile.getState());
            }
            if (profile.getBirthdate() != null) {
                birthdayText.setText(profile.getBirthdate());
            }
        }
        // Places the cursor after the loaded region text.
        regionEdit.setSelection(regionEdit.getText().length());
        // The index is read back from the label, not from the profile, so any label other than the
        // male string, including one loadProfile left unset, gives 1.
        if (genderText.getText().toString().equals(getString(R.string.male))) {
            genderIndex = 0;
        } else {
            genderIndex = 1;
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        int id = rippleView.getId();
        if (id == R.id.edit_personal_info_back) {
            DeviceUtils.hideKeyboard(this);
            finish();
        }
        if (id == R.id.edit_personal_info_save) {
            // The picked code is written under "phoneCountryCode" in the "data" preferences before
            // submitting, so it is kept even if the network check or the update then fails.
            if (countryCode != null) {
                SharedPreferences countryPreferences = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor countryEditor = countryPreferences.edit();
                countryEditor.putString("phoneCountryCode", countryCode);
                countryEditor.commit();
            }
            submitProfile();
        }
    }

    private void submitProfile() {
        // Offline, no dialog is created and nothing is sent; the toast is the only feedback.
        if (DeviceUtils.isNetworkConnected(this)) {
            progressDialog = DeviceUtils.createLoadingDialog(context, getString(R.string.save_progress));
            progressDialog.show();
        } else {
            ToastUtil.show(getString(R.string.network_error));
            return;
        }
        // A new Profile is built from the Account profile and overlaid with the screen values;
        // Account only receives it through saveProfile in onSuccess.
        final Profile profile = new Profile(Account.getInstance().getProfile());
        profile.setSex(genderIndex == 0 ? "M" : "F");
        profile.setBirthdate(birthdayText.getText().toString());
        profile.setCountry(countryText.getText().toString());
        // Keeps the existing cc when no country was picked on this screen.
        profile.setCc(countryCode != null ? countryCode : profile.getCc());
        profile.setState(regionEdit.getText().toString());
        TUDCInternal.updateProfile(profile, new ProfileUpdateListener() {
            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.log("updateProfile fail  code:" + errCode + ", errMsg:" + errMsg);
                ToastUtil.show(errMsg);
                // Dismisses only while the activity is not finishing; otherwise onDestroy
                // dismisses the dialog.
                if (context != null && !isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess() {
                Account.getInstance().saveProfile(profile);
                finish();
                // finish() has already run above, so isFinishing() is true here and this dismiss
                // is skipped; onDestroy dismisses the dialog instead.
                if (context != null && !isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
