/*
 * Shows the app version and offers rows to change the password, log out or go back. onClick routes
 * by view id: the password row opens ChangePasswordActivity, logout calls the logout helper and
 * closes the screen, and back just closes it. onResume closes the screen whenever Account reports
 * no login.
 */
package com.transsion.tudcui.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.BaseActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.utils.DeviceUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private RippleView modifyPasswordButton, logoutButton, backButton;
    private TextView versionText;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Separate ifs, but a view has only one id, so at most one action runs per click.
        if (id == R.id.setting_modify_password) {
            Intent intent = new Intent();
            intent.setClass(this, ChangePasswordActivity.class);
            startActivity(intent);
        }
        if (id == R.id.setting_logout) {
            TUDCInternal.logout();
            finish();
        }
        if (id == R.id.setting_back_rv) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_setting);
        modifyPasswordButton = findViewById(R.id.setting_modify_password);
        backButton = findViewById(R.id.setting_back_rv);
        logoutButton = findViewById(R.id.setting_logout);
        versionText = findViewById(R.id.setting_current_version);
        modifyPasswordButton.setEnabled(true);
        modifyPasswordButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The label is the localized prefix, a space, then the app's version name.
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.current_version));
        builder.append(' ');
        builder.append(DeviceUtils.getAppVersionName(this));
        versionText.setText(builder.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if user not login, the activity must be finished
        if (!Account.getInstance().isLogin()) {
            finish();
        }
    }
}
