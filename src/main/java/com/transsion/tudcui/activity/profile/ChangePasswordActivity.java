/*
 * Lets the signed-in user change their password. A click on the change button checks the new
 * password locally, then checks the network and shows a loading dialog. It then verifies the old
 * password through the SDK, and only after that succeeds does it call modifyPassword. On success
 * it logs out and opens the login screen. The loading dialog is a shared field that each SDK
 * callback and onDestroy dismiss if it is still showing.
 */
package com.transsion.tudcui.activity.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.utils.NetWorkUtil;
import com.transsion.core.AppContext;
import com.transsion.core.log.Logger;
import com.transsion.core.utils.ToastUtil;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.BaseActivity;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.password.PasswordFieldHelper;
import com.transsion.tudcui.utils.DeviceUtils;

/**
 * Change password
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    /**
     * Created anew on each submit, so the callbacks and onDestroy dismiss only the most recent
     * dialog.
     */
    private Dialog progressDialog;

    /**
     * Click listener
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.change_password_back) {
            DeviceUtils.hideKeyboard(this);
            finish();
        }

        if (viewId == R.id.change_button) {
            // matches needs the whole string to match, and .*? on both sides allows anything
            // around. The new password must therefore contain at least one lowercase ASCII letter
            // and one digit. Example: "ABC123" fails and shows the too-weak toast.
            if (newPasswordInput.getText().toString().matches(".*?[a-z]+.*?")
                && newPasswordInput.getText().toString().matches(".*?[\\d]+.*?")) {
                // Length is checked only after the letter-and-digit test. Example: "ab1" passes
                // that test but gets the length error on the field.
                if (newPasswordInput.getText().toString().length() < 6) {
                    newPasswordInput.setError(getString(R.string.pwdlength_info_error));
                } else {

                    // Checked before the dialog is created, so an offline submit leaves no dialog
                    // showing.
                    if (!NetWorkUtil.isAvailable(this)) {
                        ToastUtil.show(R.string.network_unavailable);
                        return;
                    }

                    progressDialog = DeviceUtils.createLoadingDialog(this, getString(R.string.modify_progress));
                    // Being cancelable lets the user close the dialog while the request runs,
                    // which is why each callback tests isShowing before dismissing.
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    // Validate the original password first
                    TUDCSdkInnerManager.getManager().passwordVerifyForResetPassword(oldPasswordInput.getText().toString(), new TudcInnerListener.TudcPasswordVerifyListener() {
                        @Override
                        public void onPasswordVerifyError( int errorCode, String msg) {
                            Logger.log("onPasswordVerifyError");
                            // Skipping dismiss on a finishing activity avoids touching a window
                            // that is being torn down.
                            if (null != ChangePasswordActivity.this && !ChangePasswordActivity.this.isFinishing()
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            ToastUtil.show(msg);

                        }

                        @Override
                        public void onPasswordVerifySuccess() {
                            Logger.log("onPasswordVerifySuccess");
                            // Both fields are read again when verification returns, so text edited
                            // in the meantime is what gets sent.
                            TUDCSdkInnerManager.getManager().modifyPassword(oldPasswordInput.getText().toString(), newPasswordInput.getText().toString(), new TudcInnerListener.TudcPasswordModifyListener() {
                                @Override
                                public void onPasswordModifyError( int errorCode, String message) {
                                    Logger.log("onPasswordModifyError");
                                    if (null != ChangePasswordActivity.this && !ChangePasswordActivity.this.isFinishing()
                                            && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    ToastUtil.show(message);
                                }

                                @Override
                                public void onPasswordModifySuccess() {
                                    Logger.log("onPasswordModifySuccess");
                                    // Logging out comes before the login screen opens, so that
                                    // screen starts without the old session.
                                    TUDCInternal.logout();
                                    if (null != ChangePasswordActivity.this && !ChangePasswordActivity.this.isFinishing()
                                            && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    finish();

                                    Intent loginIntent = new Intent(ChangePasswordActivity.this, Login3rdActivity.class);
                                    // The login screen starts after finish on this activity, so
                                    // the change-password screen is not left beneath it.
                                    ChangePasswordActivity.this.startActivity(loginIntent);
                                }
                            });
                        }
                    });

                }
            } else {
                ToastUtil.show(getString(R.string.password_too_weak));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_acitvity_change_password);
        findViewById(R.id.change_password_back).setOnClickListener(this);
        findViewById(R.id.change_button).setOnClickListener(this);
        // Both inputs have the id et_password inside different containers, so each is found
        // through its container.
        oldPasswordInput = findViewById(R.id.framelayout_password).findViewById(R.id.et_password);
        newPasswordInput = findViewById(R.id.framelayout_password_new).findViewById(R.id.et_password);
        oldPasswordInput.setHint(R.string.old_password);
        newPasswordInput.setHint(R.string.new_password);
        // Each helper is given a container rather than the EditText, so it works on the whole
        // password frame.
        PasswordFieldHelper oldPasswordField = new PasswordFieldHelper(findViewById(R.id.framelayout_password));
        oldPasswordField.setup();
        PasswordFieldHelper newPasswordField = new PasswordFieldHelper(findViewById(R.id.framelayout_password_new));
        newPasswordField.setup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a showing dialog from outliving its activity when the screen
        // closes mid-request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // In right-to-left languages only the new-password field is right-aligned. This runs
        // before super.onResume on each resume.
        if (DeviceUtils.isRtlLanguage(this)) {
            EditText newPasswordView = findViewById(R.id.framelayout_password_new).findViewById(R.id.et_password);
            if (null != newPasswordView) {
                newPasswordView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
        super.onResume();
    }

}
