/*
 * Shows the signed-in account's profile (email, phone, gender, birthday, country, region and
 * avatar) and lets the user replace the avatar. An avatar change goes from a chooser dialog
 * through runtime permission checks to the gallery or camera, then to the system crop activity,
 * and the cropped JPEG is uploaded and written back into the stored profile. Request codes 1, 2
 * and 3 link these steps to onActivityResult. On resume the screen checks the login ticket, syncs
 * the profile when the network is up, and asks an optional card library, reached only through
 * reflection, whether to show and light the membership entry. Sync and logout results arrive
 * through listeners registered in onCreate and removed in onDestroy, and these listeners hold the
 * activity only weakly.
 */
package com.transsion.tudcui.activity.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.telnovel.tudcsdk.Tudcsdk;
import com.telnovel.tudcsdk.login.TUDCSdkInnerManager;
import com.telnovel.tudcsdk.login.model.listener.TudcInnerListener;
import com.telnovel.tudcsdk.utils.NetWorkUtil;
import com.andexert.library.RippleView;
import com.bumptech.glide.Glide;
import com.transsion.core.AppContext;
import com.transsion.core.log.Logger;
import com.transsion.core.utils.ToastUtil;
import com.transsion.tudcui.R;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.activity.BaseActivity;
import com.transsion.tudcui.activity.login.Login3rdActivity;
import com.transsion.tudcui.bean.Account;
import com.transsion.tudcui.bean.Profile;
import com.transsion.tudcui.customview.CircleImageView;
import com.transsion.tudcui.listeners.LogoutListener;
import com.transsion.tudcui.listeners.ProfileSyncListener;
import com.transsion.tudcui.utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, RippleView.OnRippleCompleteListener {

    /**
     * View references bound once in onCreate and read by updateProfileViews, the RTL setup and the
     * membership code.
     */
    private CircleImageView headPortrait;
    private RippleView backButton;
    private RippleView modifyButton;
    private RippleView membershipImage;
    private RelativeLayout membershipLayout;
    private RippleView membershipButton;
    private View membershipDivider;
    private TextView emailText;
    private TextView phoneText;
    private TextView genderText;
    private TextView birthdayText;
    private TextView countryText;
    private TextView regionText;

    /**
     * Time in milliseconds of the back press that started the exit prompt; a second press no more
     * than 2000 ms later finishes the screen.
     */
    private long lastBackPressTime = 0;
    /**
     * Holds the pending exit toast so that a quick second back press can cancel it before it
     * shows.
     */
    private Timer exitTimer;
    /**
     * photoPath is the absolute path of the camera output, set by createImageFile and kept across
     * recreation through saved state; storageDir is the app folder on external storage, ending in
     * a separator so that storageDir + avatarFileName forms a file path.
     */
    private String photoPath, avatarFileUrl, storageDir;
    /**
     * One name is reused for every crop output and for the upload, so each new crop overwrites the
     * file from the previous one.
     */
    private String avatarFileName = "pic.jpg";
    private Uri cropOutputUri;
    /**
     * Pixel size of the square crop, passed both to the crop intent and to the upload call.
     */
    private int outputWidth = 250;
    private int outputHeight = 250;
    /**
     * Loading dialog shown by onResume while a sync runs for a profile with no phone; SyncCallback
     * dismisses it on success or failure.
     */
    private Dialog waitingDialog;

    private LogoutListener logoutListener;
    private ProfileSyncListener syncListener;

    /**
     * Which picker a permission request was made for: -1 none yet, 0 gallery, 1 camera.
     * onRequestPermissionsResult reads it to decide what to open after a grant.
     */
    private int pendingPickSource = -1;

    // 卡包库通过反射接入
    private Class<?> cardInterfaceClass;
    /**
     * These stay null when initCardInterface cannot load the library, and each later reflective
     * use then fails inside its own catch block.
     */
    private Object cardInterfaceInstance;
    private Class<?> cardCallbackClass;
    private Object cardCallbackProxy;

    /**
     * Copies the cached profile from Account into the text views and shows null fields as empty
     * text. It does nothing when no profile is cached. It is called from onCreate, onResume, a
     * successful sync and a finished upload.
     */
    private void updateProfileViews() {
        Profile accountInfo = Account.getInstance().getProfile();
        if (accountInfo != null) {
            emailText.setText(accountInfo.getEmail() != null ? accountInfo.getEmail() : "");
            phoneText.setText(accountInfo.getPhone() != null ? accountInfo.getPhone() : "");
            countryText.setText(accountInfo.getCountry() != null ? accountInfo.getCountry() : "");
            regionText.setText(accountInfo.getState() != null ? accountInfo.getState() : "");
            birthdayText.setText(accountInfo.getBirthdate() != null ? accountInfo.getBirthdate() : "");

            // "F" shows female and any other non-null value shows male; a missing value also shows
            // female.
            if (accountInfo.getSex() != null) {
                genderText.setText(accountInfo.getSex().equals("F") ? R.string.female : R.string.male);
            } else {
                genderText.setText(R.string.female);
            }

            // default_head shows while Glide loads and also on a load error. With a null avatar
            // the image already in the view stays.
            if (accountInfo.getAvatar() != null) {
                Glide.with(this).load(accountInfo.getAvatar()).dontAnimate().placeholder(R.drawable.default_head).error(R.drawable.default_head).into(headPortrait);
            }
        }
    }

    /**
     * Recreates an empty file at storageDir + avatarFileName and asks the crop activity to write a
     * 1:1 JPEG of outputWidth by outputHeight pixels into it. The result returns with request code
     * 3. An IOException is only printed, and the intent is sent anyway.
     */
    public void cropImage(Uri uri) {
        File cropFile = new File(storageDir, avatarFileName);
        try {
            if (cropFile.exists()) {
                cropFile.delete();
            }
            cropFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Replaces the URI parsed in onCreate; both name the same file.
        cropOutputUri = Uri.fromFile(cropFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // From N on, the read grant lets the crop app open a source URI that belongs to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputWidth);
        intent.putExtra("outputY", outputHeight);
        // With return-data false the cropper writes to EXTRA_OUTPUT instead of putting a bitmap
        // into the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onClick(View view) {
        // The ifs are not exclusive, but a view has one id, so at most one branch runs.
        int viewId = view.getId();

        if (viewId == R.id.personal_info_back) {
            finish();
        }

        if (viewId == R.id.personal_info_modify) {
            Intent intent = new Intent();
            intent.setClass(this, ProfileEditActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.personal_info_setting) {
            Intent intent = new Intent();
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.personal_info_headPortrait) {
            // For an OS-level account the avatar is changed in the system account screen, so no
            // chooser is shown.
            if (Account.getInstance().isOSAccount()) {
                Intent intent = new Intent("com.rlk.mi.ACCOUNT");
                startActivity(intent);
            } else {
                View titleView = LayoutInflater.from(this).inflate(R.layout.tudc_dialog_title_view, null);
                TextView titleTxt = titleView.findViewById(R.id.dialog_title_view);
                titleTxt.setText(this.getString(R.string.choose_picture));
                int styleId = R.style.quick_option_dialog_normal;
                // The item index picks the source: 0 is the gallery and 1 is the camera.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, styleId)
                        .setCustomTitle(titleView)
                        .setItems(new String[]{this.getString(R.string.from_gallery), this.getString(R.string.take_photo)}, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == 0) {
                                    // The source is recorded before any request, so a later
                                    // storage grant in onRequestPermissionsResult can open the
                                    // gallery. Request code 1 is shared by every permission
                                    // request here.
                                    pendingPickSource = 0;
                                    if (ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ToastUtil.show(ProfileActivity.this.getString(R.string.storage_permissions));
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                    } else {
                                        openGallery();
                                    }
                                } else if (which == 1) {
                                    // Without storage, storage and camera are asked in one request,
                                    // as a second request while one is pending is dropped. The
                                    // camera opens here only when both are already held. Otherwise
                                    // it opens after the camera grant, and only if storage is held
                                    // by then.
                                    pendingPickSource = 1;
                                    if (ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ToastUtil.show(ProfileActivity.this.getString(R.string.storage_permissions));
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                                    } else if (ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        ToastUtil.show(ProfileActivity.this.getString(R.string.camera_permissions));
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                    }
                                    if (ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                            && ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                        openCamera();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                // The window is adjusted after create() and before show(), so the list sits at the
                // bottom at full screen width.
                AlertDialog dialog = builder.create();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                dialog.show();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tudc_activity_profile);
        // A camera still open when this screen was recreated answers for the path kept here.
        if (savedInstanceState != null) {
            // Restored before any result can arrive, because requestCode 2 in onActivityResult
            // builds a File from this path.
            photoPath = savedInstanceState.getString("photoPath");
        }
        initCardInterface();
        // 清空 VmPolicy，允许传递 file:// Uri
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // The folder is created right away because cropImage later calls createNewFile inside it
        // and does not create parent folders.
        storageDir = Environment.getExternalStorageDirectory() + File.separator + "tudc" + File.separator;
        avatarFileUrl = "file://" + storageDir + avatarFileName;
        cropOutputUri = Uri.parse(avatarFileUrl);
        File dir = new File(storageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        headPortrait = findViewById(R.id.personal_info_headPortrait);
        headPortrait.setOnClickListener(this);

        backButton = findViewById(R.id.personal_info_back);
        backButton.setOnClickListener(this);

        modifyButton = findViewById(R.id.personal_info_modify);
        modifyButton.setOnClickListener(this);

        findViewById(R.id.personal_info_setting).setOnClickListener(this);

        membershipImage = findViewById(R.id.membership_img);
        membershipLayout = findViewById(R.id.personal_info_layout_membership);
        membershipButton = findViewById(R.id.personal_info_membership);
        membershipDivider = findViewById(R.id.personal_info_divider_v2);
        membershipImage.setOnRippleCompleteListener(this);
        membershipButton.setOnRippleCompleteListener(this);

        emailText = findViewById(R.id.personal_info_email);
        phoneText = findViewById(R.id.personal_info_phone);
        genderText = findViewById(R.id.personal_info_gender);
        birthdayText = findViewById(R.id.personal_info_birthday);
        countryText = findViewById(R.id.personal_info_country);
        regionText = findViewById(R.id.personal_info_region);

        TextView tvMembership = findViewById(R.id.tv_info_membership);
        ImageView membershipArrow = findViewById(R.id.navigation_info_membership);
        ImageView settingArrow = findViewById(R.id.navigation_setting);
        // Values align right in LTR, for example RIGHT|CENTER_VERTICAL. In RTL they align left,
        // and the arrows switch to the mirrored drawable.
        int gravity = Gravity.RIGHT;
        if (DeviceUtils.isRtl(this)) {
            gravity = Gravity.LEFT;
            tvMembership.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            membershipArrow.setImageResource(R.drawable.could_press_ar);
            settingArrow.setImageResource(R.drawable.could_press_ar);
        }

        phoneText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        genderText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        birthdayText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        countryText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        regionText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        emailText.setGravity(gravity | Gravity.CENTER_VERTICAL);

        updateProfileViews();

        // The listeners hold only a WeakReference to this activity, so the registration does not
        // keep a finished screen reachable through them.
        syncListener = new SyncCallback(this);
        logoutListener = new LogoutCallback(this);
        TUDCInternal.registerListener(syncListener);
        TUDCInternal.registerListener(logoutListener);
    }

    /**
     * Closes the profile screen once a logout succeeds; a failed logout is ignored.
     */
    static class LogoutCallback implements LogoutListener {
        WeakReference<ProfileActivity> activityRef;

        LogoutCallback(ProfileActivity activity) {
            activityRef = new WeakReference<ProfileActivity>(activity);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
        }

        @Override
        public void onSuccess() {
            ProfileActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * A successful sync refreshes the views and closes the loading dialog; a failed sync only
     * closes the dialog.
     */
    static class SyncCallback implements ProfileSyncListener {
        WeakReference<ProfileActivity> activityRef;

        SyncCallback(ProfileActivity activity) {
            activityRef = new WeakReference<ProfileActivity>(activity);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            ProfileActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.waitingDialog != null) {
                    activity.waitingDialog.dismiss();
                }
            }
        }

        @Override
        public void onSuccess() {
            ProfileActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateProfileViews();
                if (activity.waitingDialog != null) {
                    activity.waitingDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output path so the capture result can still find its file after the
        // activity is recreated.
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed before super.onDestroy so that no sync or logout result
        // reaches a destroyed screen.
        TUDCInternal.unregisterListener(syncListener);
        TUDCInternal.unregisterListener(logoutListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                exitTimer = new Timer();
                exitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ToastUtil.show(R.string.exit_prompt);
                    }
                }, 500);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                if (exitTimer != null) {
                    exitTimer.cancel();
                }
                finish();
            }
            // Back key-downs are consumed here in both cases; all other keys go to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingPickSource == 1
                            && ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    }
                }
            }
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingPickSource == 0) {
                        openGallery();
                    }
                }
            }
        }
        // Re-runs SDK initialization after every permission result, whatever was granted; both
        // callbacks do nothing.
        Tudcsdk.sdkInitialize(AppContext.getContext(), new Tudcsdk.InitializeCallback() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onPermissionError(String[] permissions) {
            }
        });
    }

    @Override
    protected void onResume() {
        refreshMembershipVisibility();
        // 回到前台时刷新会员状态
        try {
            // The reply reaches CardCallbackHandler through the proxy, which may light the
            // membership icon. A missing library or method is ignored silently.
            java.lang.reflect.Method updateMethod = cardInterfaceClass.getDeclaredMethod("updateinformation", cardCallbackClass);
            updateMethod.invoke(cardInterfaceInstance, cardCallbackProxy);
        } catch (Exception e) {
        }
        // Staying on this screen needs a stored TGT ticket or an OS-level account; otherwise the
        // screen closes and the third-party login screen opens.
        if (TUDCSdkInnerManager.getManager().isExistTgt() || Account.getInstance().isOSAccount()) {
            updateProfileViews();
        } else {
            Logger.log("Ticket is not exist, return to login");
            finish();
            Intent intent = new Intent(this, Login3rdActivity.class);
            startActivity(intent);
        }
        super.onResume();
        if (!NetWorkUtil.isAvailable(this)) {
            ToastUtil.show(R.string.network_unavailable);
        } else {
            Profile accountInfo = Account.getInstance().getProfile();
            // The blocking dialog appears only when the cached phone is null or empty; otherwise
            // the sync runs in the background.
            if (accountInfo.getPhone() == null || accountInfo.getPhone().length() == 0) {
                waitingDialog = DeviceUtils.createLoadingDialog(this, getString(R.string.please_wait));
                waitingDialog.show();
            }
            TUDCInternal.syncProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && data != null) {
            // The KitKat path may return document URIs, so it takes a separate handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                handleKitKatPickResult(data);
            } else {
                handleLegacyPickResult(data);
            }
        }
        if (requestCode == 2) {
            File file = new File(photoPath);
            if (file.exists()) {
                cropImage(Uri.fromFile(file));
            }
        }
        // Uploads the cropped picture once the crop is done. On success the returned value becomes
        // the avatar, is saved locally, is pushed to the server, and the views are refreshed.
        // Errors and progress are only logged.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // The upload gets the file name, its full path and the crop size; on completion
            // successResult is stored as the new avatar value.
            TUDCSdkInnerManager.getManager().upLoadProfilePicture(avatarFileName, storageDir + avatarFileName, outputWidth, outputHeight, new TudcInnerListener.OnFileUpLoadListener() {
                @Override
                public void onFileUpLoadCompleled(String successResult) {
                    Logger.log("onFileUpLoadCompleled:" + successResult);
                    Profile accountInfo = Account.getInstance().getProfile();
                    accountInfo.setAvatar(successResult);
                    Account.getInstance().saveProfile(accountInfo);
                    TUDCInternal.updateProfile(accountInfo, null);

                    updateProfileViews();
                }

                @Override
                public void onFileUpLoadError(int errorCode, String errorMsg) {
                    Logger.log("onFileUpLoadError:" + errorMsg);
                }

                @Override
                public void onProgress(final Object tag, final int currentLen) {
                    Logger.log("onProgress:" + currentLen);
                }
            });
        }
    }

    private void openCamera() {
        // Proceeds only when some app can handle the capture intent. The photo goes to a file URI,
        // which the VmPolicy reset in onCreate allows, and the result returns with code 2.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (photoFile != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(cameraIntent, 2);
            }
        }
    }

    /**
     * Builds a path of the form JPEG_ + yyyyMMdd_HHmmss + _.jpg in the public Pictures folder and
     * records it in photoPath. The file itself is not created here. The local storageDir shadows
     * the field, so camera photos do not go into the app folder.
     */
    private File createImageFile() throws Exception {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir + "/" + imageFileName + ".jpg");
        photoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        int viewId = rippleView.getId();

        if (viewId == R.id.personal_info_back) {
            finish();
        }

        if (viewId == R.id.personal_info_modify) {
            Intent intent = new Intent();
            intent.setClass(this, ProfileEditActivity.class);
            startActivity(intent);
        }

        if (viewId == R.id.personal_info_modify) {
            Intent intent = new Intent();
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
        }

        // Both membership views call the library's init with the account's open id, token and the
        // callback proxy; every failure is only printed.
        if (viewId == R.id.membership_img || viewId == R.id.personal_info_membership) {
            try {
                java.lang.reflect.Method initMethod = cardInterfaceClass.getMethod(
                        "init", long.class, String.class, cardCallbackClass);
                initMethod.invoke(cardInterfaceInstance, Account.getInstance().getOpenId(),
                        Account.getInstance().getToken(), cardCallbackProxy);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the card library's supportCard(Context) through reflection. When support is reported,
     * the membership row, icon and divider are shown with the unlit icon; otherwise they are
     * hidden. If the class is missing, the exception is swallowed and the views keep their layout
     * state.
     */
    private void refreshMembershipVisibility() {
        try {
            Class<?> imsiUtilsClass = Class.forName("com.transsion.card_library.utils.IMSIUtils");
            Object imsiUtils = imsiUtilsClass.newInstance();
            java.lang.reflect.Method supportCardMethod = imsiUtilsClass.getDeclaredMethod("supportCard", Context.class);
            boolean supportCard = (Boolean) supportCardMethod.invoke(imsiUtils, this);
            if (supportCard) {
                membershipLayout.setVisibility(View.VISIBLE);
                membershipImage.setVisibility(View.VISIBLE);
                // The icon is reset to unlit on each resume; only CardCallbackHandler lights it,
                // after an active card is reported.
                membershipImage.setBackground(getResources().getDrawable(R.drawable.member_no_light_up));
                membershipDivider.setVisibility(View.VISIBLE);
            } else {
                membershipImage.setVisibility(View.GONE);
                membershipLayout.setVisibility(View.GONE);
                membershipDivider.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates CardInterface(Context) and a dynamic proxy that implements CardCallback, so the
     * library can call back with no compile-time dependency. Any failure leaves the card fields
     * null.
     */
    private void initCardInterface() {
        try {
            cardInterfaceClass = Class.forName("com.transsion.card_library.cache.CardInterface");
            Constructor<?> constructor = cardInterfaceClass.getConstructor(Context.class);
            cardInterfaceInstance = constructor.newInstance(this);

            cardCallbackClass = Class.forName("com.transsion.card_library.model.CardCallback");
            InvocationHandler invocationHandler = new CardCallbackHandler(cardInterfaceInstance, this);
            cardCallbackProxy = java.lang.reflect.Proxy.newProxyInstance(
                    ProfileActivity.class.getClassLoader(),
                    new Class<?>[]{cardCallbackClass},
                    invocationHandler);
        } catch (Exception e) {
        }
    }

    /**
     * Every method called on the proxy lands in invoke, whatever its name. The
     * cardInterfaceInstance argument is not stored; only a weak reference to the activity is kept.
     */
    private static class CardCallbackHandler implements InvocationHandler {
        private final WeakReference<ProfileActivity> activityRef;

        public CardCallbackHandler(Object cardInterfaceInstance, ProfileActivity activity) {
            this.activityRef = new WeakReference<ProfileActivity>(activity);
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            Log.i("lsm", "callback");
            Log.i("lsm", "method name: " + method.getName());
            ProfileActivity activity = activityRef.get();
            // The first argument is treated as a CardInfo. The icon is lit only when isActive() is
            // true, and it is never switched back to unlit here. The proxy returns null for every
            // call.
            if (activity != null && args != null && args.length >= 1) {
                // CardInfo.isActive() 为真时点亮会员图标
                Class<?> cardInfoClass = Class.forName("com.transsion.card_library.model.CardInfo");
                java.lang.reflect.Method isActiveMethod = cardInfoClass.getDeclaredMethod("isActive");
                Object result = isActiveMethod.invoke(args[0]);
                if ((Boolean) result) {
                    activity.membershipImage.setBackground(activity.getResources().getDrawable(R.drawable.member_light_up));
                }
            }
            return null;
        }
    }

    /**
     * From Lollipop on a GET_CONTENT chooser is used; earlier versions pick straight from
     * MediaStore images. Both return with request code 1.
     */
    private void openGallery() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Image "), 1);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Looks up a filesystem path for the picked URI according to its type: media document, numeric
     * downloads document, content URI or file URI. The crop is started with the original imageUri
     * in every case.
     */
    private void handleKitKatPickResult(Intent data) {
        Uri imageUri = data.getData();
        String imgPath = null;
        if (DocumentsContract.isDocumentUri(this, imageUri)) {
            String docId = DocumentsContract.getDocumentId(imageUri);
            if ("com.android.providers.media.documents".equals(imageUri.getAuthority())) {
                // Media document ids look like "image:42", so the part after the colon is the row
                // id, and this gives the selection "_id=42".
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imgPath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(imageUri.getAuthority())
                    // Newer ids such as "msf:42" or "raw:/..." name no public download row.
                    && TextUtils.isDigitsOnly(docId)) {
                // A numeric id such as "17" is appended to the public downloads URI as its row id.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imgPath = queryImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(imageUri.getScheme())) {
            imgPath = queryImagePath(imageUri, null);
        } else if ("file".equalsIgnoreCase(imageUri.getScheme())) {
            imgPath = imageUri.getPath();
        }
        cropImage(imageUri);
    }

    /**
     * Returns the DATA column of the first row, or null when the query returns no cursor or no
     * rows; the cursor is closed in both cases.
     */
    private String queryImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Before KitKat the picked URI goes straight to the cropper without any path lookup.
     */
    private void handleLegacyPickResult(Intent data) {
        Uri imageUri = data.getData();
        cropImage(imageUri);
    }
}
