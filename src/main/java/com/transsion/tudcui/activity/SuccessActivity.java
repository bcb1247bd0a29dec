/*
 * Closing screen of a registration or a password reset: the "register" extra picks the message,
 * and the button just finishes the activity.
 */
package com.transsion.tudcui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.transsion.tudcui.R;

/**
 * Shown after a registration ("register": the phone registered) or a password reset (no extras).
 */
public class SuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_activity_success);
        // A null extra means a reset and shows the fixed retrieve message; otherwise the phone is
        // formatted into the register message.
        String phone = getIntent().getStringExtra("register");
        ((TextView) findViewById(R.id.success_message)).setText(phone != null
                ? getString(R.string.tudc_register_success, phone) : getString(R.string.retrieve_success));
        findViewById(R.id.success_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
