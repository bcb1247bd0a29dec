/*
 * Android widget for a font detail screen that shows download, pause/resume, progress and purchase
 * controls and drives them from the DownloadState of a DownloadInfo. The inner DownloadViewHolder
 * handles clicks through xUtils @Event methods. Its download callbacks call refreshState, which
 * re-reads DownloadManager's DownloadInfo for the same font path and switches views by state. A
 * download passes network, mobile-data, permission and free-space checks before startDownloadTask
 * hands the info and the holder to DownloadManager. Paying needs a TUDCInternal login; then an
 * order number is generated and ZePay is started on a background thread.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontConfig;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.cloudfont.OrderGenerator;
import com.transsion.fantasyfont.fonts.activity.FontActivity;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.callback.LoadListener;
import com.transsion.fantasyfont.fonts.download.DownloadInfo;
import com.transsion.fantasyfont.fonts.download.DownloadManager;
import com.transsion.fantasyfont.fonts.download.DownloadState;
import com.transsion.fantasyfont.fonts.download.DownloadTask;
import com.transsion.fantasyfont.fonts.network.NetworkUtils;
import com.transsion.fantasyfont.fonts.permission.PermissionCallback;
import com.transsion.fantasyfont.fonts.permission.PermissionManager;
import com.transsion.fantasyfont.fonts.resources.LayoutIdHelper;
import com.transsion.fantasyfont.fonts.util.FontAnalytics;
import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.FontFileFinder;
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.StorageChecker;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.listeners.LoginListener;
import com.transsion.zepay.ZePay;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.common.Callback;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class TranphoneDownloadLayout extends DownloadLayout {
    /**
     * Host activity used by the purchase, login and permission flows; startPurchase returns early
     * while it is null, and payment and pay-status queries only run when it is a FontActivity.
     */
    private Activity activity;
    /**
     * Size string that startDownload passes to StorageChecker.isNotEnoughSpace before starting a
     * task.
     */
    private String fileSize;
    private ProgressButton progressButton;
    private ToastHelper toast;
    /**
     * Info used to start tasks in startDownloadTask; the holder keeps its own info, which it swaps
     * for the manager's copy on each sync.
     */
    private DownloadInfo downloadInfo;
    private DownloadViewHolder holder;
    /**
     * Last state read by a holder click handler or refresh; overwritten on every such call.
     */
    private DownloadState state;
    /**
     * While true, download and resume clicks on mobile data show a confirmation dialog first.
     */
    private boolean mobileDataWarning = false;
    /**
     * While true, refreshState shows no failure toast for ERROR; startDownloadTask sets it back to
     * false.
     */
    private boolean activityResume = false;
    /**
     * Once true, onStart no longer calls refreshState; pauseEvent sets it when resuming without
     * mobile data or when the mobile-data dialog is cancelled.
     */
    private boolean mobileDataDeclined = false;
    /**
     * onCancelled refreshes the view only while this is false.
     */
    private boolean userPaused = false;
    /**
     * Result of ZePay.startPay; false makes the FontActivity reset its payment state.
     */
    private boolean payStarted;
    /**
     * Last generated order number, also saved in shared preferences under "font_order".
     */
    private String orderId = "";
    /**
     * Held weakly so the layout does not keep the listener alive; it is told when a task starts
     * and when a download finishes.
     */
    private WeakReference<LoadListener> startDownloadCallback;
    /**
     * Replaced by a new listener each time an unlogged user taps purchase, then registered with
     * TUDCInternal.
     */
    public LoginListener loginListener;
    public MaterialDialog loginDialog;

    public TranphoneDownloadLayout(Context context) {
        super(context);
        mobileDataWarning = true;
    }

    public TranphoneDownloadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mobileDataWarning = true;
    }

    public TranphoneDownloadLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mobileDataWarning = true;
    }

    /**
     * Unlike the other constructors, this one leaves mobileDataWarning false, so clicks on mobile
     * data start without the confirmation dialog.
     */
    @SuppressLint("NewApi")
    public TranphoneDownloadLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only hides the purchase button; the null checks cover a call before initViews or a layout
     * without that view.
     */
    public void setPurchaseButton() {
        if (holder != null && holder.purchaseButton != null) {
            holder.purchaseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        // Inflates the layout id chosen by LayoutIdHelper and attaches it to this view; the
        // holder's annotated fields refer to views in this tree.
        View containerView = LayoutInflater.from(context)
                .inflate(LayoutIdHelper.getInstance().getDownloadLayoutId(context), this, true);
        // On the first call downloadInfo is still null, because only setDownloadInfo assigns it
        // and that method needs holder; the real info arrives later through holder.setInfo.
        holder = new DownloadViewHolder(containerView, downloadInfo);
        // Tagging the root with the holder lets code that has the view get the holder back.
        containerView.setTag(holder);
        toast = new ToastHelper(context);
    }

    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void setProgress(int curProgress) {
        this.progress = curProgress;
        holder.progressButton.setProgress(progress);

    }

    // Sets the text only when the view exists
    private void setTextSafely(TextView target, String text) {
        if (target != null) {
            target.setText(text);
        }
    }

    // Sets the text from a resource id only when the view exists
    private void setTextResSafely(TextView target, int resId) {
        if (target != null) {
            target.setText(resId);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The boxed Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setActivityResume(Boolean resume) {
        this.activityResume = resume;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The layout and the holder get the same object; holder must already exist, so initViews has
     * to run first.
     */
    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        holder.setInfo(downloadInfo);
    }

    /**
     * Inner, non-static holder that reads and writes the layout's fields (activity, toast, state
     * and the flags). Its progressButton field shadows the layout's field of the same name, so
     * inside the holder that name means the injected view.
     */
    public class DownloadViewHolder extends com.transsion.fantasyfont.fonts.download.DownloadViewHolder {

        @ViewInject(R.id.download)
        public Button downloadButton;
        @ViewInject(R.id.pause)
        public ImageView pauseButton;
        @ViewInject(R.id.download_button)
        public ProgressButton progressButton;
        @ViewInject(R.id.purchase)
        public Button purchaseButton;

        public DownloadViewHolder(View view, DownloadInfo info) {
            super(view, info);
        }

        /**
         * Needs an activity and a network connection. A logged-in user goes straight to payment;
         * otherwise a login dialog opens and a listener waits for the result. Each path logs its
         * own analytics event.
         */
        @Event(R.id.purchase)
        private void startPurchase(View view) {
            if (activity == null) {
                return;
            }

            if (!NetworkUtils.isNetworkConnected(context.getApplicationContext())) {
                if (toast != null) {
                    toast.setMessage(activity.getString(R.string.check_network));
                    toast.show();
                }
                return;
            }

            if (TUDCInternal.isLogin()) {
                FontAnalytics.getInstance(MagicFontApp.getAppContext())
                        .logItemClick("FontDetailPayClick");
                startCloudPayment();
            } else {
                FontAnalytics.getInstance(MagicFontApp.getAppContext())
                        .logItemClick("FontDetailNotloginPayClick");
                showLoginDialog();
                registerLoginListener();
            }
        }

        /**
         * Each call builds a new listener, stores it in loginListener and registers it with
         * TUDCInternal; the login started from the dialog reports back here.
         */
        private void registerLoginListener() {
            loginListener = new LoginListener() {
                @Override
                public void onSuccess(final long userId, String userToken) {
                    if (activity == null) {
                        return;
                    }
                    // Saves the user id as a string so later code can read it from shared
                    // preferences under "sp_login_userid_key".
                    SharedPrefsUtil.putString(activity.getApplicationContext(),
                            "sp_login_userid_key", String.valueOf(userId));
                    // A new cached pool runs queryPayStatus(false, userId) off the calling thread,
                    // and only for a FontActivity host; the success toast is shown straight away
                    // without waiting for it.
                    ExecutorService threadPool = Executors.newCachedThreadPool();
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof FontActivity) {
                                ((FontActivity) activity).queryPayStatus(false, String.valueOf(userId));
                            }
                        }
                    });
                    if (toast != null) {
                        toast.setMessage(activity.getString(R.string.login_success));
                        toast.show();
                    }
                }

                @Override
                public void onFail(int result_code, String errMsg) {
                    Log.d("TranphoneDownloadLayout", "result_code: " + result_code + ",errMsg: "
                            + errMsg);
                    if (toast != null) {
                        toast.setMessage(activity.getString(R.string.login_fail));
                        toast.show();
                    }
                }
            };
            TUDCInternal.registerListener(loginListener);
        }

        private void showLoginDialog() {
            // The positive button calls TUDCInternal.login(true); the cancel button has no
            // listener and just closes the dialog.
            loginDialog = new MaterialDialog(activity)
                    .setTitle(getResources().getString(R.string.use_font_title))
                    .setMessage(
                            getResources().getString(
                                    R.string.login_message_dialog))
                    .setPositiveButton(
                            getResources().getString(
                                    R.string.login_account),
                            new MaterialDialog.PositiveListener() {
                                @Override
                                public void onClick(View v) {
                                    TUDCInternal.login(true);
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(
                                    android.R.string.cancel),
                            null);
            loginDialog.show();
        }

        // start pay
        private void startCloudPayment() {
            // The font file and pay-status handling come from FontActivity, so other hosts cannot
            // pay.
            if (!(activity instanceof FontActivity)) {
                return;
            }
            final CloudFontFile cloudFontFile = ((FontActivity) activity).getFontFile();
            ((FontActivity) activity).sendHandlerMessage(4);

            // A non-blank promotion price wins: price "1.99" with promotion "0.99" charges 0.99,
            // and a blank promotion charges 1.99.
            final String price = RegionUtil.isBlank(cloudFontFile.getPromotionPrice()) ? cloudFontFile
                    .getPrice() : cloudFontFile.getPromotionPrice();
            ExecutorService threadPool = Executors.newCachedThreadPool();
            // Order generation and ZePay.startPay run on a new pooled thread, so orderId and
            // payStarted are written off the UI thread.
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    OrderGenerator orderGenerator = new OrderGenerator();
                    try {
                        // The order number is saved under "font_order" before payment starts, so
                        // it is stored even if startPay fails.
                        orderId = orderGenerator.generateOrderNo(context, cloudFontFile);
                        SharedPrefsUtil.putString(context,
                                "font_order", orderId);
                        // Double.valueOf throws NumberFormatException for a non-numeric price,
                        // which the catch below absorbs. The region argument is
                        // MagicFontApp.payResult when it is non-empty, otherwise
                        // CloudFontConfig.getRegion().
                        payStarted = ZePay.startPay(activity,
                                Double.valueOf(price), orderId,
                                TextUtils.isEmpty(MagicFontApp.payResult) ? CloudFontConfig
                                        .getRegion() : MagicFontApp.payResult,
                                cloudFontFile.getCurrency());
                        if (!payStarted) {
                            ((FontActivity) activity).resetPaymentState();
                        } else {
                            FontAnalytics
                                    .getInstance(MagicFontApp.getAppContext())
                                    .logItemClick("FontAccountSuccess");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Checks in order: low storage shows a toast and stops; no network shows a toast; mobile
         * data with the warning on opens the confirmation dialog; otherwise startDownload runs and
         * its exceptions are logged.
         */
        @Event(R.id.download)
        private void startdownloadEvent(View view) {
            if (info == null) {
                return;
            }
            // check if task has been created in downloadmanager
            DownloadInfo taskInfo = DownloadManager.getInstance().getDownloadInfo(info.getFontPath());
            // Swapping in the manager's copy makes state reflect a task that is already running
            // for this font path.
            if (taskInfo != null) {
                info = taskInfo;
            }
            if (CloudFontConfig.isStorageLow()) {
                toast.setMessage(
                        context.getString(R.string.toast_sdcard_insufficient_space))
                        .show();
                return;
            }
            state = info.getState();
            if (!NetworkUtils.isNetworkConnected(context)) {
                toast.setMessage(
                        context.getString(R.string.no_network_massage)).show();
            } else if (mobileDataWarning && NetworkUtils.isMobileConnected(context)) {
                Log.i("DownloadManager", "showMobileDataDialog");
                showMobileDataDialog();
            } else {
                try {
                    startDownload();
                } catch (Exception e) {
                    Log.e("TranphoneDownloadLayout",e.getMessage());
                }
            }
        }

        @Event(R.id.download_button)
        private void downloadEvent(View view) {
            if (info == null) {
                return;
            }
            // check if task has been created in downloadmanager
            DownloadInfo taskInfo = DownloadManager.getInstance().getDownloadInfo(info.getFontPath());
            if (taskInfo != null) {
                info = taskInfo;
            }
            state = info.getState();
            switch (state) {
                case FINISHED:
                case ERROR:
                case WAITING:
                case STOPPED:
                case STARTED:
                default:
                    break;
            }
        }

        @Event(R.id.pause)
        private void pauseEvent(View view) {
            if (info == null) {
                return;
            }
            DownloadInfo taskInfo = DownloadManager.getInstance().getDownloadInfo(info.getFontPath());
            if (taskInfo != null) {
                info = taskInfo;
            }
            state = info.getState();
            switch (state) {
                case FINISHED:
                case ERROR:
                case WAITING:
                    break;
                case STARTED:
                    userPaused = false;
                    // userPaused is false here, so an onCancelled callback for this task still
                    // refreshes the view.
                    DownloadManager.getInstance().stopDownload(info);
                    holder.pauseButton.setVisibility(View.VISIBLE);
                    // Selected means the paused look, the same as refreshState gives a STOPPED
                    // task.
                    pauseButton.setSelected(true);
                    break;
                case STOPPED:
                    // On mobile data the user confirms first: OK runs startDownload with its
                    // permission and space checks, and Cancel keeps the paused look and sets
                    // mobileDataDeclined.
                    if (mobileDataWarning && NetworkUtils.isMobileConnected(context)) {
                        new MaterialDialog(context)
                                .setTitle(getResources().getString(R.string.use_font_title))
                                .setMessage(
                                        getResources().getString(
                                                R.string.confirm_use_mobile_data))
                                .setPositiveButton(
                                        getResources().getString(
                                                android.R.string.ok),
                                        new MaterialDialog.PositiveListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startDownload();
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(
                                                android.R.string.cancel),
                                        new MaterialDialog.NegativeListener() {

                                            @Override
                                            public void onClick(View v) {
                                                holder.pauseButton.setVisibility(View.VISIBLE);
                                                pauseButton.setSelected(true);
                                                mobileDataDeclined = true;
                                                userPaused = false;
                                            }
                                        }).show();
                    } else {
                        // Without mobile data the task restarts directly through
                        // startDownloadTask, without the permission and free-space checks that
                        // startDownload makes.
                        holder.pauseButton.setVisibility(View.VISIBLE);
                        userPaused = false;
                        mobileDataDeclined = true;
                        startDownloadTask();
                        pauseButton.setSelected(false);
                    }
                default:
                    break;
            }
        }

        @Override
        public void onStart() {
            // Once mobileDataDeclined is set, start callbacks leave the view as it is.
            if (!mobileDataDeclined) {
                refreshState();
            }
        }

        @Override
        public void onFinished() {
            refreshState();
        }

        @Override
        public void onProgress(long progress, long total) {
            refreshState();
        }

        @Override
        public void onSuccess(File result) {
            refreshState();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            refreshState();
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            // Skipped while userPaused is true, so the view is not redrawn for that cancellation.
            if (!userPaused) {
                refreshState();
            }
        }

        /**
         * Rebuilds the whole control from the current state and is the common path for all
         * callbacks. It first syncs with DownloadManager; if the manager's info says STARTED but
         * it holds no task for it, startDownloadTask runs again so the view does not show progress
         * for a download that is not running.
         */
        public void refreshState() {
            if (info == null) {
                return;
            }

            // sync with downloadManager
            DownloadInfo taskInfo = DownloadManager.getInstance().getDownloadInfo(info.getFontPath());
            if (taskInfo != null) {
                DownloadTask task = DownloadManager.getInstance().getTask(taskInfo);
                if (taskInfo.getState() == DownloadState.STARTED && task == null) {
                    // The restart uses the layout's downloadInfo, not taskInfo.
                    startDownloadTask();
                }
                info = taskInfo;
            }
            state = info.getState();

            // STARTED and STOPPED show the progress bar, and only the pause button's selection
            // differs; WAITING and ERROR show the download button; FINISHED may notify the
            // listener, then shows the download button.
            switch (state) {
                case STARTED:
                    purchaseButton.setVisibility(View.GONE);
                    pauseButton.setSelected(false);
                    pauseButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    progressButton.setVisibility(View.VISIBLE);
                    // With progress 42 the button reads "42%" and the bar is set to 42.
                    setTextSafely(progressButton, info.getProgress() + "%");
                    setProgress(info.getProgress());
                    break;
                case STOPPED:
                    purchaseButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    progressButton.setVisibility(View.VISIBLE);
                    pauseButton.setSelected(true);
                    progressButton.setText(info.getProgress() + "%");
                    setProgress(info.getProgress());
                    break;
                case WAITING:
                    purchaseButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton
                            .setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(View.GONE);
                    setTextResSafely(progressButton, R.string.download);
                    setProgress(0);
                    break;
                case ERROR:
                    purchaseButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton
                            .setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(View.GONE);
                    setTextResSafely(progressButton, R.string.download);
                    Log.i("DownloadManager", "mResume:" + activityResume);
                    // The failure toast is shown only when activityResume is false, which
                    // startDownloadTask ensures for a download it started.
                    if (!activityResume) {
                        toast.setMessage(
                                context.getString(R.string.download_failed)).show();
                    }
                    break;
                case FINISHED:
                    // Notifies only while the view is still in progress mode; this case then hides
                    // the progress button and shows the download button, so later FINISHED
                    // refreshes do not notify again.
                    if ((progressButton.getVisibility() == View.VISIBLE)
                            && (downloadButton.getVisibility() == View.GONE)) {
                        if (startDownloadCallback != null) {
                            LoadListener loadListener = startDownloadCallback.get();
                            // The weak reference may already be cleared, in which case nobody is
                            // notified.
                            if (loadListener != null) {
                                loadListener.onDownloadFinished();
                            }
                        }
                    }
                    pauseButton.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                    purchaseButton.setVisibility(View.GONE);
                    downloadButton
                            .setText(getResources().getString(R.string.download));
                    progressButton.setVisibility(View.GONE);
                    progressButton.setClickable(true);
                    setProgress(info.getProgress());
                    break;
                default:
                    break;
            }
        }

        /**
         * Resets the controls to the idle look without touching info or the purchase button.
         */
        public void showInitialState() {
            pauseButton.setVisibility(View.GONE);
            downloadButton
                    .setText(getResources().getString(R.string.download));
            progressButton.setClickable(true);
            progressButton.setVisibility(View.GONE);
            setTextResSafely(progressButton, R.string.download);
            setProgress(0);
        }

        /**
         * Changes only info and the bar; visibility stays as it is until the next refreshState.
         */
        public void markWaiting() {
            if (info != null) {
                info.setState(DownloadState.WAITING);
                info.setProgress(0);
                setProgress(0);
            }
        }

        /**
         * A lighter refresh with no restart: WAITING switches to the download button, and any
         * other state only updates the bar and its percentage text.
         */
        public void updateProgressView() {
            if (info == null) {
                return;
            }
            // sync with download manager
            DownloadInfo taskInfo = DownloadManager.getInstance().getDownloadInfo(info.getFontPath());
            if (taskInfo != null) {
                info = taskInfo;
            }
            if (info.getState() == DownloadState.WAITING) {
                setTextResSafely(progressButton, R.string.download);
                progressButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                progressButton.setProgress(info.getProgress());
                setTextSafely(progressButton, info.getProgress() + "%");
            }
        }

    }

    /**
     * Retries the whole startDownload path, which checks the permission again.
     */
    private void onPermissionGranted() {
        startDownload();
    }

    /**
     * With write-storage permission it checks free space against fileSize, then shows the pause
     * button, sets the bar from downloadInfo and starts the task; without permission it asks for
     * access and retries on success.
     */
    private void startDownload() {
        if (PermissionManager.getInstance().hasPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setTextSafely(progressButton, "");
            // When space is short, data_is_full is shown and no task starts.
            if (StorageChecker.getInstance().isNotEnoughSpace(fileSize)) {
                toast.setMessage(context.getString(R.string.data_is_full))
                        .show();
            } else {
                holder.pauseButton.setVisibility(View.VISIBLE);
                setProgress(downloadInfo.getProgress());
                startDownloadTask();
            }

        } else {
            // Asks for both read and write storage access. The retry depends only on success,
            // which carries PermissionManager's grant result (1: granted; a denial shows the
            // toast); grantResults is not read, and startDownload checks the permission again.
            PermissionManager.getInstance().requestPermissions(
                    activity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                    new PermissionCallback() {

                        @Override
                        public void onPermissionResult(int success,
                                String[] permissions, int[] grantResults) {
                            if (success == 1) {
                                onPermissionGranted();
                            } else {
                                toast.setMessage(
                                        context.getString(R.string.authorize_sd_card_access))
                                        .show();
                            }
                        }
                    });
        }
    }

    /**
     * Rebuilds a missing font path: a null path, or one containing "null" such as
     * "/sdcard/null/Foo.ttf", becomes the font directory for the info's locale plus File.separator
     * plus the file name.
     */
    private void startDownloadTask() {
        if (downloadInfo != null && (downloadInfo.getFontPath() == null || downloadInfo.getFontPath().contains("null"))) {
            downloadInfo.setFontPath(StorageUtil.getFontDirectory(downloadInfo.getLocale()) + File.separator + downloadInfo.getFileName());
        }
        FontFileFinder fontFileFinder = FontFileFinder.getInstance();
        if (downloadInfo != null && downloadInfo.getFileName() != null) {
            fontFileFinder.extractFontName(downloadInfo.getFileName());
        }
        // Cleared so that an ERROR from this task shows the failure toast in refreshState.
        activityResume = false;
        try {
            if (downloadInfo != null) {
                // The holder goes to the manager along with the info's URL, names, id, path and
                // resume/rename flags; the holder's overridden callbacks then refresh the view.
                DownloadManager.getInstance().startDownload(downloadInfo.getFontUrl(), downloadInfo.getFontName(),
                        downloadInfo.getFileName(), downloadInfo.getFontId(),
                        downloadInfo.getFontPath(),
                        downloadInfo.isAutoResume(),
                        downloadInfo.isAutoRename(), holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onDownloadStarted fires even when downloadInfo is null or starting the task threw.
        if (startDownloadCallback != null) {
            LoadListener loadListener = startDownloadCallback.get();
            if (loadListener != null) {
                loadListener.onDownloadStarted();
            }
        }
    }

    public void onClick(View v) {

    }

    /**
     * OK runs startDownload and Cancel does nothing; the choice is not remembered, so the next
     * click asks again.
     */
    public void showMobileDataDialog() {
        new MaterialDialog(context)
                .setTitle(getResources().getString(R.string.use_font_title))
                .setMessage(
                        getResources().getString(R.string.confirm_use_mobile_data))
                .setPositiveButton(
                        getResources().getString(android.R.string.ok),
                        new MaterialDialog.PositiveListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("DownloadManager", "showMobileDataDialog startDownload");
                                startDownload();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(android.R.string.cancel),
                        new MaterialDialog.NegativeListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
    }

    public void setStartDownloadCallback(LoadListener cb) {
        // A null listener gives a reference whose get() returns null, so the notifications are
        // skipped.
        startDownloadCallback = new WeakReference<LoadListener>(cb);
    }
}
