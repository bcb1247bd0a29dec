/*
 * A nearly invisible activity that checks storage access, asks for it if needed, and finishes with
 * a boolean "permissions_extra" telling whether access was obtained. onCreate shrinks the window
 * and calls requestStoragePermission, which finishes at once when write access is already held and
 * otherwise asks through PermissionManager, to which onRequestPermissionsResult hands the system's
 * answer. On refusal it shows a toast and, when the system would show no rationale, a dialog that
 * can open the app's settings screen; onActivityResult then checks both permissions again for
 * request code 1111. finishWithResult always sets RESULT_OK, so callers must read the extra to
 * learn the outcome.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.permission.PermissionCallback;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;

public class PermissionsActivity extends Activity implements PermissionCallback{
    /**
     * Shows the hint asking the user to allow storage access.
     */
    private ToastHelper toast;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shrink the window to an invisible 1x1 pixel in the top-left corner
        Window window = getWindow();
        window.setGravity(Gravity.LEFT|Gravity.TOP);
        
        WindowManager.LayoutParams lp = window.getAttributes();
        
        lp.x = 0;
        lp.y = 0;
        lp.height = 1;
        lp.width = 1;
        
        window.setAttributes(lp);

        toast = new ToastHelper(this);
        // Set before requestStoragePermission, which queries the manager.
        PermissionManager.getInstance().setContext(getApplicationContext());
        requestStoragePermission();
    }
    
    private void requestStoragePermission(){
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Only write access is checked here; onActivityResult requires both read and write.
        if(PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            finishWithResult(true);
        }else {
            try {
                // A success of 1 from PermissionManager is treated as granted. Any other value
                // opens the settings prompt for the first permission with request code 1111.
                PermissionManager.getInstance().requestPermissions(this, permissions, new PermissionCallback() {
    
    				@Override
    				public void onPermissionResult(int success, String[] permissions,
    						int[] grantResults) {
    					if (success == 1) {
    	                    finishWithResult(true);
    	                } else {
    	                    showPermissionDialog(permissions[0], 1111);
    	                }
    				}
    			});
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Handles a result the same way as the callback passed in requestStoragePermission: a success
     * of 1 finishes granted, anything else goes to the settings prompt.
     */
    @Override
    public void onPermissionResult(int success, String[] permissions,
            int[] grantResults) {
        if (success == 1) {
            finishWithResult(true);
        } else {
            showPermissionDialog(permissions[0], 1111);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }    
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Hands the system's answer to PermissionManager.
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    
    private void showPermissionDialog(String permission, final int requestCode) {
        // The hint toast is shown on every refusal, before deciding whether to show the dialog.
        if (toast != null) {
            toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
        }
    	// When the system would not show a rationale, such as after the user chose not to be asked
    	// again, only the settings screen can grant access, so the dialog offers it; otherwise the
    	// activity finishes with false.
    	if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            final View dialogView = inflater.inflate(R.layout.layout_material_dialog, null);
            TextView messageView = ((TextView)dialogView.findViewById(R.id.message));
            messageView.setText(getResources().getString(R.string.permissions));
            TextView titleView= ((TextView)dialogView.findViewById(R.id.title));
            titleView.setVisibility(View.GONE);
            
            Button negativeButton = (Button)dialogView.findViewById(R.id.btn_n);
            negativeButton.setText(getResources().getString(R.string.permissions_cancel));
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            Button positiveButton = (Button)dialogView.findViewById(R.id.btn_p);
            positiveButton.setText(getResources().getString(R.string.permissions_ok));
            positiveButton.setAllCaps(false);
            positiveButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            // The content view is set on the dialog window after show(), and both buttons are then
            // found through that window.
            final AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
            if(dialog != null){
                // Not cancelable, so only its two buttons close it.
                dialog.setCancelable(false);
                dialog.show();
                dialog.getWindow().setContentView(dialogView);
                dialog.getWindow().findViewById(R.id.btn_p).setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View v) {
                        // Opens this app's details page in system settings; the return comes to
                        // onActivityResult with the given request code.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, requestCode);
                        dialog.dismiss();
                    }
                });
                dialog.getWindow().findViewById(R.id.btn_n).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finishWithResult(false);
                    }
                });
            }
    	} else {
    		finishWithResult(false);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode from settings is ignored; both permissions are queried directly instead,
        // and granting only one counts as a refusal.
        if (requestCode == 1111) {
            if (PermissionManager.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) 
                && PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                finishWithResult(true);
            } else {
                if (toast != null) {
                    toast.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                }
                finishWithResult(false);
            }
        }
    }
    private void finishWithResult(boolean hasPermission) {
        Intent intent = new Intent();
        intent.putExtra("permissions_extra", hasPermission);
        // RESULT_OK is used for both outcomes; only the extra differs.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
