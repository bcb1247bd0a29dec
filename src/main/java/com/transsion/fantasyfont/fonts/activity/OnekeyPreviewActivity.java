/*
 * Shows a horizontal strip of cloud font entries, previews the selected one in a large text view
 * over a blurred card background, and lets the user download it and apply it as the system font.
 * Startup runs onCreate, then the storage permission check, then loadFonts, whose loader calls
 * back into onFontsLoaded; after a 600 ms delay showFirstFont picks an entry and selectFont makes
 * it currentFile. currentFile is the shared state that the download record, preview typeface,
 * buttons and broadcast receivers all read, so it must be set before any of them act. A
 * download-success broadcast checks the file and may press the use button automatically. Applying
 * goes through the typeface manager from Android Q on, and through the font service or a launcher
 * intent below Q.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.cloudfont.CloudFontCallback;
import com.transsion.fantasyfont.cloudfont.DownloadListener;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.reflection.FontGridAdapter;
import com.transsion.fantasyfont.fonts.reflection.CloudFontGridAdapter;
import com.transsion.fantasyfont.fonts.reflection.OneKeyPreviewAdapter;
import com.transsion.fantasyfont.fonts.callback.LoadListener;
import com.transsion.fantasyfont.fonts.download.DownloadInfo;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.permission.PermissionCallback;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.network.NetworkUtils;
import com.transsion.fantasyfont.fonts.resources.RemoteResourceHelper;
import com.transsion.fantasyfont.fonts.util.AppExecutors;
import com.transsion.fantasyfont.fonts.util.FontAnalytics;
import com.transsion.fantasyfont.fonts.service.FontManagerClient;
import com.transsion.fantasyfont.fonts.util.StatusBarHelper;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DensityUtils;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.FontNameReader;
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.StorageChecker;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;
import com.transsion.fantasyfont.fonts.ui.FixHScrollerRecyclerView;
import com.transsion.fantasyfont.fonts.ui.SpaceItemDecoration;
import com.transsion.fantasyfont.fonts.ui.MaterialDialog;
import com.transsion.fantasyfont.fonts.ui.NoBugLinearLayoutManager;
import com.transsion.fantasyfont.fonts.ui.OneKeyPrevTranphoneWordTextView;
import com.transsion.fantasyfont.fonts.ui.StackBlur;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;
import com.transsion.fantasyfont.fonts.ui.TranphoneDownloadLayout;
import com.transsion.util.MeteorServiceGuard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Preview of a few cloud fonts with download and one-tap apply.
 */
public class OnekeyPreviewActivity extends BaseActivity implements View.OnClickListener ,
        CloudFontCallback, LoadListener, PermissionCallback {
    //--- 常量
    private final int refreshDelayMs = 600;
    //--- 控件
    private LinearLayout moreContainer;
    private LinearLayout allContainer;
    private TranphoneDownloadLayout downloadLayout;//下载view
    private RelativeLayout previewBackground;
    private ScrollView scrollLayout;
    private Button useButton;
    private Button deleteButton;
    private TextView noFontsText;
    private View progressView;
    private View noNetworkView;
    private TextView noNetworkRefreshText;
    private OneKeyPrevTranphoneWordTextView wordTextView;
    private FixHScrollerRecyclerView smallPreviewRecycler;
    private OneKeyPreviewAdapter fontListAdapter;
    /**
     * Taken from the download layout's tag in bindViews. Every use null-checks it, so a layout
     * without a tag only loses progress and state refreshes.
     */
    private TranphoneDownloadLayout.DownloadViewHolder downloadCallback;

    //--- 其他资源
    private FontAppiedReceiver fontAppiedReceiver;
    /**
     * Set to the download singleton on each initDownloadInfo call. The download receiver uses it
     * to drop a rejected download's record.
     */
    private DownloadManager downloadManager;
    private FontGridAdapter fontLoader;
    /**
     * The download record for currentFile's target path. initDownloadInfo either looks it up or
     * builds a new WAITING one through createDownloadInfo.
     */
    private DownloadInfo downloadInfo;
    /**
     * The selected font entry. selectFont sets it and every download, preview and apply step reads
     * it.
     */
    private CloudFontFile currentFile;

    private ToastHelper toastHelper;
    /**
     * Target path built in initDownloadInfo from the locale's font directory plus the file name.
     * createDownloadInfo copies it into a new record, so it must be set first. The receiver and
     * applyFontFile use locals of the same name, not this field.
     */
    private String fontPath;

    // 1: finish, 2: show the no-network view
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Message 1 is posted with a 500 ms delay by systemReceiver on a second home-key
                // press.
                case 1:
                    finish();
                    break;
                // Message 2 is sent by initViews when no network is found at creation. It swaps
                // the list and spinner for the offline panel, whose refresh text reruns loadFonts.
                case 2:
                    if (allContainer != null) {
                        allContainer.setVisibility(View.GONE);
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //--- 标志位
    private boolean isStarted;
    /**
     * Set by a list tap and cleared by onDownloadFinished. The download receiver reads it to
     * decide whether to auto-apply.
     */
    private boolean itemClickLocked;
    private boolean homeKeyPressed;  //home key already pressed once?
    /**
     * Replaced by the loader's displayed list in loadFonts and then appended to in onFontsLoaded.
     * Positions passed to selectFont index into this list.
     */
    private List<CloudFontFile> fontFiles = new ArrayList<>();
    private String launcherPackage;//launcher packagename
    /**
     * Offers the store page when no launcher can take the apply intent. onDestroy dismisses it if
     * it is still showing.
     */
    private MaterialDialog jumpDialog;
    private AlertDialog permissionDialog;//permission alertdialog

    public OnekeyPreviewActivity() {
        // Both flags start cleared: receivers stay idle until onStart, and the home-key count
        // starts at zero presses.
        isStarted = false;
        homeKeyPressed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onekeypreview_activity);
        // PermissionManager gets the application context before checkStoragePermission makes its
        // first hasPermission call.
        PermissionManager.getInstance().setContext(getApplicationContext());
        // All three receivers are registered here and unregistered in onDestroy, so the pairs must
        // stay matched. Each one ignores broadcasts while isStarted is false.
        registerDownloadReceiver();
        registerSystemReceiver();
        registerAppliedReceiver();
        setupStatusBar();
        toastHelper = new ToastHelper(getApplicationContext());
        initViews();
        // bindViews must come before checkStoragePermission. loadFonts can run at once and
        // setupFontList uses smallPreviewRecycler, which only bindViews assigns.
        bindViews();
        checkStoragePermission();
        if(downloadLayout != null){
            // The download layout gets this activity as its host and as its start-download
            // callback. It is also told the activity is resumed.
            downloadLayout.setActivity(this);
            downloadLayout.setActivityResume(true);
            downloadLayout.setStartDownloadCallback(this);
        }
    }

    /**
     * 初始化view
     */
    private void initViews(){
        noNetworkView = findViewById(R.id.no_network_view);
        noNetworkRefreshText = findViewById(R.id.click_refresh);
        noNetworkRefreshText.setOnClickListener(this);
        // Being offline at creation only posts message 2. The permission check and font loading in
        // onCreate still go ahead.
        if(!NetworkUtils.isNetworkConnected(getApplicationContext())){
            sendUiMessage(2);
        }
    }

    private void sendUiMessage(int code) {
        // The handler field is initialised at construction, so this check only matters if the
        // field is ever cleared.
        if (handler != null) {
            handler.sendEmptyMessage(code);
        }
    }

    /**
     * check storage permission
     */
    private void checkStoragePermission() {
        // Only write access is checked, but both read and write are requested. The result comes
        // back through this activity's onPermissionResult.
        if (PermissionManager.getInstance().hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadFonts();
        } else {
            PermissionManager.getInstance().requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    this);
        }
    }

    /**
     * load fonts
     */
    private void loadFonts() {
        // Each call builds a new loader with this activity as its LoadListener. The refresh click
        // and the permission paths can all call loadFonts again.
        fontLoader = new FontGridAdapter(this, this);
        fontLoader.cancelLoading();
        fontLoader.clearPending();
        // The list starts from the loader's displayed fonts. onFontsLoaded appends the filtered
        // cloud entries to this same list later.
        fontFiles = fontLoader.getDisplayedFonts();
        setupFontList(fontFiles);
        // On the first load currentFile is still null. This call therefore reaches
        // loadOrDownloadTypeface, which does nothing, and the preview typeface is set later
        // through selectFont.
        loadTypeface();
    }

    /**
     * 申请权限返回
     */
    @Override
    public void onPermissionResult(int success, String[] permissions, int[] grantResult) {
        // A success of 1 is treated as granted and starts loading. Any other value shows the
        // settings dialog for the first permission with request code 200, or finishes when none
        // were listed. A null array does nothing.
        if (success == 1) {
            loadFonts();
        } else {
            if (permissions != null) {
                if (permissions.length > 0) {
                    showPermissionDialog(permissions[0], 200);
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 200 comes from the settings dialog opened by onPermissionResult. Codes 0
        // and 1, from loadTypeface and checkPermissionAndApply, are not handled here.
        if (requestCode == 200) {
            // Back from settings, both read and write must now be granted. The first check in
            // checkStoragePermission looked only at write.
            if (PermissionManager.getInstance().hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionManager.getInstance().hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
                loadFonts();
            } else {
                if (toastHelper != null) {
                    toastHelper.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
                }
                finish();
            }
        }
    }

    /**
     * Uses the full font file when it already exists. Otherwise loadOrDownloadTypeface uses the
     * entry's separate sub-file. A font file that Typeface.createFromFile cannot read is caught
     * and only printed.
     */
    private void loadTypeface() {
        try {
            if (currentFile != null && currentFile.exists()) {
                if (wordTextView != null) {
                    wordTextView.setTypeface(Typeface.createFromFile(currentFile.getFile()));
                }
            } else {
                if (PermissionManager.getInstance().hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    loadOrDownloadTypeface();
                } else {
                    // The same permission pair is requested with an inline callback. A refusal
                    // opens the settings dialog with request code 0.
                    PermissionManager.getInstance().requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                                @Override
                                public void onPermissionResult(int success, String[] permissions, int[] grantResults) {
                                    if (success == 1) {
                                        loadOrDownloadTypeface();
                                    } else {
                                        if (permissions.length > 0) {
                                            showPermissionDialog(permissions[0], 0);
                                        } else {
                                            finish();
                                        }
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadOrDownloadTypeface() {
        // Does nothing when no font is selected or its file name is blank.
        if (currentFile != null && !RegionUtil.isBlank(currentFile.getFileName())) {
            File file = currentFile.getSubFile();
            // A local sub-file that loads ends the method. If loading throws, the code falls
            // through and downloads the sub-file again.
            if (file.exists() ) {
                try {
                    if (wordTextView != null) {
                        wordTextView.setTypeface(Typeface.createFromFile(file));
                    }
                    return;
                } catch (Exception e) {
                    Log.e("OnekeyPreviewActivity", e.toString());
                }
            }
            if (NetworkUtils.isNetworkConnected(this)) {
                // A fresh entry carries only the sub-file target, sub-URL and size. downloadFont
                // therefore fetches the preview sub-file, not the full font.
                final CloudFontFile newFile = new CloudFontFile();
                newFile.setSubFile(file);
                if (currentFile.getSubURL() != null) {
                    newFile.setSubURL(currentFile.getSubURL());
                }
                if (currentFile.getSize() != null) {
                    newFile.setSize(currentFile.getSize());
                }
                CloudFontConfig.downloadFont(newFile, new DownloadListener() {
                    @Override
                    public void onComplete(int result) {
                        // The typeface is set from the downloaded sub-file whatever result code
                        // arrives. Progress and error callbacks are ignored.
                        try {
                            if (wordTextView != null) {
                                wordTextView.setTypeface(Typeface.createFromFile(newFile.getSubFile()));
                            }
                        } catch (Exception e) {
                            Log.e("OnekeyPreviewActivity", e.toString());
                        }
                    }

                    @Override
                    public void onProgress(int id, long progress, long total, int status) {}

                    @Override
                    public void onError(int what, int extra, String detail) {}

                });
            } else {
                // Offline with no local sub-file, the preview keeps its current typeface and only
                // a toast appears.
                if (toastHelper != null) {
                    toastHelper.setMessage(getResources().getString(R.string.check_network)).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same three receivers onCreate registered. unregisterReceiver throws for
        // a receiver that was never registered.
        unregisterReceiver(downloadReceiver);
        unregisterSystemReceiver();
        unregisterAppliedReceiver();
        if (jumpDialog != null && jumpDialog.isShowing()) {
            jumpDialog.dismiss();
        }
        if (downloadLayout != null) {
            // The download layout owns its login dialog, so it is dismissed here to avoid leaking
            // a window tied to this activity.
            MaterialDialog materialDialog = downloadLayout.loginDialog;
            if (materialDialog != null && materialDialog.isShowing()) {
                materialDialog.dismiss();
            }
        }

        // Drops the pending 600 ms showFirstFont runnables and delayed finish messages so none run
        // on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (fontLoader != null) {
            fontLoader.release();
            fontLoader = null;
        }
        if(toastHelper!=null){
            toastHelper.dismiss();
            toastHelper=null;
        }
    }

    /**
     * 下载广播
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive between onStop and onStart are dropped. onResume refreshes
            // the list to catch up.
            if(!isStarted){ return;}
            String action = intent.getAction();
            if ("com.transsion.fantasyfont.downloadsuccess".equals(action)) {
                notifyAdapterChanged();
                Log.i("OnekeyPreviewActivity", "downloadsuccess");
                // Checks only run when a font is selected and its file object exists.
                if(currentFile != null && currentFile.getFile() != null){
                    FontNameReader reader = new FontNameReader();
                    Log.i("OnekeyPreviewActivity", "file exit ? " + currentFile.exists());
                    FontAnalytics.getInstance(MagicFontApp.getAppContext()).logFontDownload(currentFile.getId());
                    String fontPath = currentFile.getFile().getPath();
                    if (DefaultFontHelper.isFontPathValid(fontPath)) {
                        File file = new File(fontPath);
                        try {
                            reader.load(file.getAbsolutePath());
                            // The reader must find a full name and a version in the font, or the
                            // file is rejected.
                            long actualSize = file.length();
                            // The expected size comes from the cloud entry as a decimal string; a
                            // missing or unreadable one skips the checks below.
                            long normalSize = Long.parseLong(currentFile.getSize());
                            Log.d("OnekeyPreviewActivity", "getFontName:" + reader.getFullName());
                            Log.d("OnekeyPreviewActivity", "getVersion:" + reader.getVersion());
                            Log.d("OnekeyPreviewActivity", "actualSize:" + actualSize);
                            Log.d("OnekeyPreviewActivity", "normalSize:" + normalSize);
                            // Rejects the file if a name is missing or it is more than 100 bytes
                            // short of the expected size. With an expected size of 204800, an
                            // actual 204650 is below 204700 and is deleted; 204750 passes.
                            if (reader.getFullName() == null
                                    || reader.getVersion() == null
                                    || actualSize < normalSize - 100) {
                                file.delete();
                                // The record is found by the current downloadInfo's path. Removing
                                // it lets the next tap start a new download instead of reusing a
                                // finished record.
                                DownloadInfo info = downloadManager.getDownloadInfo(downloadInfo.getFontPath());
                                if (info != null) {
                                    try {
                                        downloadManager.removeDownload(info);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // With the file gone, updateButtonVisibility hides the use button
                                // and shows the download layout again. The layout is then reset to
                                // its initial waiting state.
                                updateButtonVisibility();
                                if (downloadCallback != null) {
                                    downloadCallback.showInitialState();
                                    downloadCallback.markWaiting();
                                }
                                if (toastHelper != null) {
                                    toastHelper.setMessage(getString(R.string.file_isnot_exsits)).show();
                                }
                                // The return skips the automatic apply below.
                                return;
                            } else {
                                updateButtonVisibility();
                            }
                        } catch (IOException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // A finished download that was not rejected above presses the use button
                    // automatically only while itemClickLocked is clear. A list tap sets the lock
                    // and onDownloadFinished clears it.
                    if (!itemClickLocked) {
                        useButton.performClick();
                    }
                }
            }else if("com.transsion.fantasyfont.downloadchange".equals(action)){
                // Progress broadcasts only redraw the download layout's progress view.
                Log.i("OnekeyPreviewActivity", "downloadchange");
                if(downloadCallback!=null){
                    downloadCallback.updateProgressView();
                }
            }
        }
    };

    private void registerDownloadReceiver() {
        // These two action strings must match what the download side broadcasts, or no success or
        // progress updates arrive.
        IntentFilter filter = new IntentFilter("com.transsion.fantasyfont.downloadsuccess");
        filter.addAction("com.transsion.fantasyfont.downloadchange");
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * 初始化DownloadInfo
     */
    private void initDownloadInfo() {
        if (currentFile != null) {
            if (downloadLayout != null) {
                // Passes the cloud entry's size string to the download layout for display.
                downloadLayout.setFileSize(currentFile.getSize()); //设置文件大小
            }
        }
        downloadManager = DownloadManager.getInstance();
        if (currentFile != null) {
            // For example, file name F in locale directory D gives D + separator + F. This is also
            // the key the download manager stores records under.
            fontPath = StorageUtil.getFontDirectory(currentFile.getLocale()) + File.separator + currentFile.getFileName();
            downloadInfo = downloadManager.getDownloadInfo(fontPath);
            // An existing record with a file name is reused. When there is no record, a new
            // WAITING one is built.
            if (downloadInfo != null && downloadInfo.getFileName() != null) {
                // The font file is present, so the existing record is kept as it is.
                if (currentFile.exists()) {
                } else {
                    // A FINISHED record whose file has since disappeared is removed and replaced
                    // with a new WAITING one, so the font can be downloaded again.
                    if (downloadInfo.getState() == DownloadState.FINISHED) {
                        //删除下载任务
                        try {
                            downloadManager.removeDownload(downloadInfo);
                            createDownloadInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                createDownloadInfo();
            }
        }
    }

    /**
     * 通知Adapter更新
     */
    public void notifyAdapterChanged() {
        // Called from the receivers, onResume and showFirstFont to redraw the strip after
        // downloads or apply events.
        if (fontListAdapter != null) {
            fontListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置字体列表
     */
    private void setupFontList(List<CloudFontFile> fontFiles) {
        fontListAdapter = new OneKeyPreviewAdapter(this, fontFiles);
        NoBugLinearLayoutManager layoutManager = new NoBugLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        smallPreviewRecycler.setLayoutManager(layoutManager);
        // Spaces the horizontal items with an 8 spacing argument and a zero second argument.
        smallPreviewRecycler.addItemDecoration(new SpaceItemDecoration(8, 0.0F));
        smallPreviewRecycler.setAdapter(fontListAdapter);
        fontListAdapter.setOnItemClickListener((view, position) -> {
            onFontItemClick(view, position);
        });
    }

    /**
     * 字体点击
     */
    private void onFontItemClick(View view, int position){
        // A tap on the already selected item does nothing, so no reload happens.
        if(position == fontListAdapter.getSelectedPosition()){return;}
        // Marks this as a user selection so a later download-success broadcast does not press the
        // use button by itself.
        itemClickLocked = true;
        FontAnalytics.getInstance(getApplicationContext()).logItemClick("FontSwapdetailClick");
        fontListAdapter.setSelectedPosition(position);
        fontListAdapter.notifyDataSetChanged();
        selectFont(position);
    }

    /**
     * 切换字体
     */
    private void selectFont(int position){
        // The order matters: initDownloadInfo needs currentFile, updateDownloadLayout needs the
        // record it produces, and the button state depends on the file existing.
        currentFile = fontFiles.get(position);
        initDownloadInfo();
        updateDownloadLayout();
        loadTypeface();
        updateButtonVisibility();
        // The style key is the file name up to its first hyphen. For example "Roboto-Bold.ttf"
        // gives "Roboto".
        String name = currentFile.getFileName().split("-")[0];
        Drawable drawable;
        int style = SharedPrefsUtil.getInt(this,name);
        // A negative stored style falls back to the position modulo 11. Position 13 therefore uses
        // card background 2.
        if(style>=0){
            drawable = RemoteResourceHelper.getDrawableFromRemote(this,"reflection_grid_item_card_bg" + style);
        }else{
            drawable = RemoteResourceHelper.getDrawableFromRemote(this,"reflection_grid_item_card_bg" + (position % 11));
        }
        // With no remote drawable, the preview background stays as it was.
        if(drawable == null){
            return;
        }
        // The cast assumes the remote drawable is a BitmapDrawable, since its bitmap is needed for
        // blurring.
        BitmapDrawable bg = (BitmapDrawable) drawable;
        loadBackgroundAsync(bg.getBitmap());
    }

    private void loadBackgroundAsync(Bitmap source) {

        // Blurring runs off the main thread. Each call creates a new cached thread pool.
        Executors.newCachedThreadPool().execute(
                () -> {
                    applyBackground(source);
                }
        );
    }

    private void applyBackground(Bitmap source) {
        final Bitmap blurred = StackBlur.downscaleAndBlur(source, TextUtils.isEmpty("2") ? 0 : Integer.parseInt("2"));
        // Views may only be touched on the main thread, so the blurred bitmap is posted there
        // before it is set as the background.
        AppExecutors.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), blurred);
                        previewBackground.setBackground(drawable);
                    }
                }
        );
    }

    /**
     * 切换下载布局
     */
    private void updateDownloadLayout(){
        // Pushes the record chosen by initDownloadInfo into the layout, then asks the view holder
        // to redraw its state.
        if(downloadLayout != null && downloadInfo != null){
            downloadLayout.setDownloadInfo(downloadInfo);
        }
        if(downloadCallback != null){
            downloadCallback.refreshState();
        }
    }

    /**
     * 创建DownloadInfo
     */
    private void createDownloadInfo(){
        // The new record starts WAITING, with auto-rename off and auto-resume on. It reuses
        // fontPath, so initDownloadInfo must have set it first.
        downloadInfo = new DownloadInfo();
        if (currentFile != null) {
            downloadInfo.setLocale(currentFile.getLocale());
            downloadInfo.setFontName(currentFile.getName());
            downloadInfo.setFileName(currentFile.getFileName());
            downloadInfo.setFontUrl(currentFile.getURL());
            downloadInfo.setFontPath(fontPath);
            downloadInfo.setFontId(currentFile.getId());
            downloadInfo.setState(DownloadState.WAITING);
            downloadInfo.setAutoRename(false);
            downloadInfo.setAutoResume(true);
        }

        if(downloadLayout != null && downloadInfo != null){
            downloadLayout.setDownloadInfo(downloadInfo);
        }
    }

    /**
     * 初始化资源
     */
    private void bindViews() {
        allContainer = findViewById(R.id.ll_all);
        useButton = findViewById(R.id.use_onekey_preview);
        deleteButton = findViewById(R.id.delete);
        downloadLayout = findViewById(R.id.download_layout);
        wordTextView = findViewById(R.id.word_text_layout);
        previewBackground = findViewById(R.id.rl_preview_bg);
        smallPreviewRecycler = findViewById(R.id.preview_recycler_view_small);
        progressView = findViewById(R.id.progressbar_view);
        noFontsText = findViewById(R.id.no_fonts_reference);
        moreContainer = findViewById(R.id.ll_more);
        scrollLayout = findViewById(R.id.scroll_layout);
        // Sizes the entry box before its click listener is attached.
        adjustPreviewSize(moreContainer);
        useButton.setOnClickListener(this);
        moreContainer.setOnClickListener(this);
        // The download layout stores its view holder as its tag. The cast fails if the tag is of
        // another type.
        downloadCallback = (TranphoneDownloadLayout.DownloadViewHolder) downloadLayout.getTag();
    }

    private void adjustPreviewSize(View containerView) {
        ViewGroup.LayoutParams containerViewParams = containerView.getLayoutParams();
        // Example on a 1080 px screen at density 3: dp 16 is 48 and dp 56 is 168, so the width is
        // (1080 - 96 - 168) / 2 = 408.
        int containerWidth = (DensityUtils.getScreenWidth(getApplicationContext()) - DensityUtils.dpToPx(getApplicationContext(), 16) * 2 - DensityUtils.dpToPx(getApplicationContext(), 56)) / 2;
        // The height keeps an 80:120 ratio to that width. 240 / 360 * 408 gives 272.
        containerViewParams.height = (int) (((float) DensityUtils.dpToPx(getApplicationContext(), 80) / (float) DensityUtils.dpToPx(getApplicationContext(), 120)) * containerWidth);
        // The width keeps a 46:80 ratio to that height. 138 / 240 * 272 gives 156.4, truncated to
        // 156 px.
        containerViewParams.width = (int) (((float) DensityUtils.dpToPx(getApplicationContext(), 46) / (float) DensityUtils.dpToPx(getApplicationContext(), 80)) * containerViewParams.height);
        containerView.setLayoutParams(containerViewParams);
    }

    private void setupStatusBar(){
        // Window status-bar colour calls need API 21 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Transparent status bar drawn behind the layout
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            StatusBarHelper.setTranslucent(this, true);
            StatusBarHelper.setLightMode(this, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the window in which all three receivers act on broadcasts.
        isStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the strip to catch download or apply changes whose broadcasts were ignored while
        // the activity was stopped.
        notifyAdapterChanged();
        FontAnalytics.getInstance(getApplicationContext()).logItemClick("FontSwapView");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    private void updateUseButton(){
        // The selected font counts as in use when its file name contains the current system font
        // name. The button then turns unclickable and shows the using label.
        if(currentFile != null && !RegionUtil.isBlank(currentFile.getFileName()) && currentFile.getFileName().contains(DefaultFontHelper.getCurrentFontName())){
            if(useButton!=null) {
                useButton.setClickable(false);
                useButton.setText(R.string.useing);
                useButton.setBackgroundResource(R.drawable.used_btn_bg);
            }
            if(deleteButton!=null) {
                deleteButton.setVisibility(View.GONE);
            }
        }else{
            if(useButton!=null) {
                useButton.setClickable(true);
                useButton.setText(R.string.use);
                useButton.setBackgroundResource(R.drawable.download_use_btn_bg);
            }
            if(deleteButton != null){
                if(currentFile != null && currentFile.getFile()!=null
                        && currentFile.getFile().getPath()!=null
                        &&currentFile.getFile().getPath().contains("MagicFonts/download/fonts/")){
                    deleteButton.setVisibility(View.VISIBLE);
                }else{
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
        //不显示delete入口
        if(deleteButton != null){
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * 删除按钮和使用按钮切换
     */
    private void updateButtonVisibility(){
        // Exactly one of the use button or the download layout is visible, depending on whether
        // the selected font's file exists locally.
        if(currentFile != null && currentFile.exists()){
            if(useButton != null){
                useButton.setVisibility(View.VISIBLE);
            }
            if(downloadLayout != null){
                downloadLayout.setVisibility(View.GONE);
            }
            //font file exists, update the use button
            updateUseButton();
        }else{
            if(useButton != null){
                useButton.setVisibility(View.GONE);
            }
            if(deleteButton != null){
                deleteButton.setVisibility(View.GONE);
            }
            if(downloadLayout != null){
                downloadLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFontsLoaded(List<CloudFontFile> fontFiles) {
        // Adds only entries that are free ("1") and not yet on the device, and only while the list
        // holds fewer than five. With three already listed and four eligible, the first two are
        // added.
        if (!fontFiles.isEmpty()) {
            for (int i = 0; i < fontFiles.size(); i++) {
                if (this.fontFiles.size() < 5) {
                    if (!fontFiles.get(i).exists()) {
                        if ("1".equals(fontFiles.get(i).getIsFree())) {
                            this.fontFiles.add(fontFiles.get(i));
                        }
                    }
                }
            }
        }

        // The first entry is shown 600 ms later on the main looper. onDestroy removes this
        // runnable if it is still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstFont();
            }
        },refreshDelayMs);
    }

    private void showFirstFont(){
        notifyAdapterChanged();
        // Defaults to the first entry. The first entry whose extracted name appears in the current
        // system font name replaces it, so an already applied font opens selected.
        int index = 0;
        if (fontFiles != null && !fontFiles.isEmpty()) {
            for (int i = 0; i < fontFiles.size(); ++i) {
                if (DefaultFontHelper.getCurrentFontName().contains(FontFileFinder.getInstance().extractFontName(fontFiles.get(i).getFileName()))){
                    index = i;
                    break;
                }
            }
            currentFile = fontFiles.get(index);
        }
        // Hides the spinner and shows the content before selecting, so the strip is visible when
        // it scrolls to the index.
        progressView.setVisibility(View.GONE);
        allContainer.setVisibility(View.VISIBLE);
        smallPreviewRecycler.scrollToPosition(index);
        selectFont(index);
        if(fontListAdapter != null){
            // The adapter's highlight is set after selectFont, without another redraw here.
            fontListAdapter.setSelectedPosition(index);
        }
    }

    @Override
    public void onPurchasedFontsLoaded(List<CloudFontFile> fontFiles) {
        // With fewer than five fonts, a CloudFontGridAdapter is created with this activity as its
        // listener and is not stored. With five, the first font is shown after the same delay.
        if (this.fontFiles.size() < 5) {
            new CloudFontGridAdapter(this, this);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFirstFont();
                }
            }, refreshDelayMs);
        }
    }

    @Override
    public void onException(Exception e) {
        // The loader may report from another thread, so the view changes are posted to the main
        // thread.
        AppExecutors.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                noFontsText.setVisibility(View.VISIBLE);
                allContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDownloadFinished() {
        itemClickLocked = false;
    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Handles three ids: the more entry opens the online list, refresh reloads when online,
        // and the use button applies the font.
        if (id == R.id.ll_more) {
            FontAnalytics.getInstance(getApplicationContext()).logItemClick("FontSwapMoreClick");
            Intent intent = new Intent(this, OnlineViewActivity.class);
            this.startActivity(intent);
        } else if (id == R.id.click_refresh) {
            // Refresh only reloads when a network is present. Otherwise a toast appears and the
            // offline panel stays.
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                if(noNetworkView != null){
                    noNetworkView.setVisibility(View.GONE);
                }
                if(progressView!=null){
                    progressView.setVisibility(View.VISIBLE);
                }
                loadFonts();
            } else {
                if (toastHelper != null) {
                    toastHelper.setMessage(getString(R.string.no_network_massage));
                    toastHelper.show();
                }
            }
        } else if (id == R.id.use_onekey_preview) {
            // Low storage blocks applying before any permission check.
            if(StorageChecker.getInstance().isStorageLow()){
                if (toastHelper != null) {
                    toastHelper.setMessage(getString(R.string.data_is_full)).show();
                }
                return;
            }
            checkPermissionAndApply();
        }

    }

    /**
     * check and apply font file
     */
    private void checkPermissionAndApply() {
        // Only read access is checked here. A refusal opens the settings dialog with request code
        // 1.
        if (PermissionManager.getInstance().hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            applyFontFile();
        } else {
            PermissionManager.getInstance().requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallback() {
                        @Override
                        public void onPermissionResult(int success, String[] permissions, int[] grantResults) {
                            if (success == 1) {
                                applyFontFile();
                            } else {
                                if (permissions.length > 0) {
                                    showPermissionDialog(permissions[0], 1);
                                } else {
                                    finish();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * apply font file
     */
    private void applyFontFile() {
        // The flag is cleared first. Only the launcher route sets it back to true, once its intent
        // resolves.
        UserFontPrefs.userFontEnabled = false;
        if(currentFile == null){return;}
        String fontPath = currentFile.getFile().getAbsolutePath();
        // From Android Q on, the path goes to setSystemFont without checking that the file exists.
        // Below Q, the file must exist before the font service is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setSystemFont(fontPath);
        } else if(currentFile != null && currentFile.getFile() != null && currentFile.exists()){
            FontManagerClient.getInstance(getApplicationContext()).useFont(fontPath);
            // When the font service is not bound, the launcher intent is the fallback.
            if(!FontManagerClient.bound){
                applyFontViaLauncher(fontPath);
            }
        }
        // Apply analytics are logged for any selected font, whichever route was taken.
        FontAnalytics.getInstance(MagicFontApp.getAppContext()).logFontApply(currentFile.getId());
        FontAnalytics.getInstance(MagicFontApp.getAppContext()).logItemClick("FontSwapdetailApply");
    }

    public void setSystemFont(String fontPath){
        // The path and its SHA-256 go to the typeface manager together. Without a manager, the
        // launcher route is used.
        String sha256 = Sha256Util.computeFileSha256(fontPath);
        if(MagicFontApp.typefaceManager == null){
            applyFontViaLauncher(fontPath);
            return;
        }
        MagicFontApp.typefaceManager.setSystemTypeface(fontPath, sha256, new MeteorServiceGuard.PostCallListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {

                // On success the path is saved as the user font and the applied-font broadcast is
                // sent. This activity's FontAppiedReceiver turns that into the in-use button state
                // and a toast.
                handleSuccess(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failure is only logged. The button and preferences stay unchanged.
                Log.w("OnekeyPreviewActivity", "set font " + fontPath + " failed.", throwable);
            }

            public void handleSuccess(Integer result) {
                Log.d("OnekeyPreviewActivity", "set font " + fontPath + " success.");
                UserFontPrefs.getInstance(OnekeyPreviewActivity.this).setUserFontPath(fontPath);
                Intent intent = new Intent();
                intent.setAction("com.transsion.magicfont.AppiedFontSuccess");
                sendBroadcast(intent);
            }
        });
    }

    private String getLauncherPackage(){
        // Maps the device brand to one of three launcher packages. The last one is used for any
        // other brand.
        if("tecno".equalsIgnoreCase(Build.BRAND)){
            return "com.transsion.hilauncher";
        }else if("itel".equalsIgnoreCase(Build.BRAND)){
            return "com.transsion.itel.launcher";
        }else{
            return "com.transsion.XOSLauncher";
        }
    }

    /**
     * 交由Launcher应用字体
     */
    private void applyFontViaLauncher(String fontPath){
        // The font path travels as the fontPath query parameter of a view intent. The intent
        // starts a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("fontprotocol://font_apply_activity?fontPath=" + fontPath));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The current home package is used only when it is one of two accepted launchers.
        // Otherwise the brand-mapped package is the target.
        String defaultLauncher = getHomePackageName();
        launcherPackage = getLauncherPackage();
        if (TextUtils.isEmpty(defaultLauncher)) {
            intent.setPackage(launcherPackage);
        } else {
            if ("com.transsion.hilauncher".equals(defaultLauncher) || "com.transsion.XOSLauncher".equals(defaultLauncher)) {
                intent.setPackage(defaultLauncher);
            } else {
                intent.setPackage(launcherPackage);
            }
        }
        // Only when an activity resolves is the path saved, the enabled flag set and the local
        // applied broadcast sent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
            UserFontPrefs.peekInstance().setUserFontPath(fontPath);
            UserFontPrefs.userFontEnabled = true;
            final Intent actionIntent = new Intent("com.transsion.fantasyfont.ACTION_FONT_APPLIED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(actionIntent);
        } else {
            // With no resolvable launcher, a dialog offers the store page for the brand-mapped
            // package. Cancel just closes it.
            jumpDialog = new MaterialDialog(this)
                    .setTitle(getResources().getString(R.string.use_font_title))
                    .setMessage(getResources().getString(R.string.jump_launcher_gp))
                    .setPositiveButton(getResources().getString(android.R.string.ok),
                            new MaterialDialog.PositiveListener() {
                                @Override
                                public void onClick(View v) {
                                    openMarket(OnekeyPreviewActivity.this, launcherPackage);
                                }
                            }).setNegativeButton(getResources().getString(android.R.string.cancel), null);
            jumpDialog.show();
        }
    }

    public void openMarket(Context context, String packageName) {
        try {
            // An empty package name does nothing. The intent is pinned to the Play Store app, and
            // any start failure is swallowed.
            if (!TextUtils.isEmpty(packageName)) {
                Uri marketUri = Uri.parse("market://details?id=" + packageName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                marketIntent.setPackage("com.android.vending");
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(marketIntent);
            }
        } catch (Exception e) {

        }
    }

    private void showPermissionDialog(String permission, int code) {
        // When the system advises no rationale, the custom dialog leads to app settings. Otherwise
        // the user gets a toast and the activity finishes.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_material_dialog, null);
            TextView message = dialogView.findViewById(R.id.message);
            message.setText(getString(R.string.permissions));
            TextView title = dialogView.findViewById(R.id.title);
            title.setVisibility(View.GONE);
            Button negativeButton = dialogView.findViewById(R.id.btn_n);
            negativeButton.setText(getString(R.string.permissions_cancel));
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            Button positiveButton = dialogView.findViewById(R.id.btn_p);
            positiveButton.setText(getString(R.string.permissions_ok));
            positiveButton.setAllCaps(false);
            positiveButton.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            permissionDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
            if (permissionDialog != null) {
                permissionDialog.setCancelable(false);
                permissionDialog.show();
                // The custom layout is set after show(), because show() installs the dialog's
                // default content, which would otherwise replace it.
                permissionDialog.getWindow().setContentView(dialogView);
                permissionDialog.getWindow().findViewById(R.id.btn_p).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        // The request code passed in comes back in onActivityResult when the user
                        // returns from settings.
                        startActivityForResult(intent, code);
                        permissionDialog.dismiss();
                    }
                });
                permissionDialog.getWindow().findViewById(R.id.btn_n).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining in a non-cancelable dialog closes the activity.
                        permissionDialog.dismiss();
                        finish();
                    }
                });
            }
        } else {
            if (toastHelper != null) {
                toastHelper.setMessage(getResources().getString(R.string.authorize_sd_card_access)).show();
            }
            finish();
        }
    }

    private void registerSystemReceiver(){
        // Close-system-dialogs carries the home and recents reasons. Locale changes are listened
        // for too.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        this.registerReceiver(systemReceiver,filter);
    }

    /**
     * home键监听广播
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isStarted){ return;}
            if (intent.getAction() != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.i("OnekeyPreviewActivity", "reason:" + reason);
                    // Opening recents resets the home-key count.
                    if (reason.equals("recentapps")) {
                        homeKeyPressed = false;
                    }
                    if (reason.equals("homekey")) {
                        // The first home press only sets the flag. A second press, with no recents
                        // in between, finishes the activity after 500 ms through message 1.
                        if (!homeKeyPressed) {
                            homeKeyPressed = true;
                        } else {
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                    }
                }
            }
            // Any locale change finishes the activity.
            if (intent.getAction() != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                Log.i("OnekeyPreviewActivity", Intent.ACTION_LOCALE_CHANGED);
                finish();
            }
        }
    };

    private void unregisterSystemReceiver(){
        if(systemReceiver != null){
            this.unregisterReceiver(systemReceiver);
        }
    }

    private void registerAppliedReceiver(){
        fontAppiedReceiver = new FontAppiedReceiver();
        IntentFilter filter = new IntentFilter();
        // Listens for both the success action that setSystemFont broadcasts and the default-font
        // action.
        filter.addAction("com.transsion.magicfont.AppiedFontSuccess");
        filter.addAction("com.transsion.magicfont.AppiedDefaultFont");
        registerReceiver(fontAppiedReceiver, filter);
    }

    private void unregisterAppliedReceiver(){
        if(fontAppiedReceiver != null){
            this.unregisterReceiver(fontAppiedReceiver);
        }
    }

    /**
     * 字体应用成功广播接收器
     */
    public class FontAppiedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while stopped, like the other receivers. Intents with no action are also
            // dropped.
            if(!isStarted){ return;}
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // A successful apply sets the button to its in-use state and shows a toast.
            if ("com.transsion.magicfont.AppiedFontSuccess".equals(action)) {
                if(useButton!=null) {
                    useButton.setClickable(false);
                    useButton.setText(R.string.useing);
                    useButton.setBackgroundResource(R.drawable.used_btn_bg);
                }
                if (toastHelper != null) {
                    toastHelper.setMessage(getResources().getString(R.string.used_success)).show();
                }
                notifyAdapterChanged();
            } else if ("com.transsion.magicfont.AppiedDefaultFont".equals(action)) {
                if (useButton != null) {
                    useButton.setClickable(false);
                    useButton.setText(R.string.useing);
                    useButton.setBackgroundResource(R.drawable.used_btn_bg);
                }
                notifyAdapterChanged();
            }
        }
    }

}
