package com.transsion.tudcui.password;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.transsion.tudcui.R;

/**
 * A password field (et_password) with the eye button beside it (iv_password_visible) in one
 * container: the password starts hidden and the eye shows or hides it.
 */
public class PasswordFieldHelper {
    private final View container;

    public PasswordFieldHelper(View container) {
        this.container = container;
    }

    public void setup() {
        final EditText field = container.findViewById(R.id.et_password);
        final View toggle = container.findViewById(R.id.iv_password_visible);
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = !toggle.isSelected();
                toggle.setSelected(show);
                field.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
                field.setSelection(field.length());
            }
        });
    }
}
