/*
 * Shows the locally stored fonts in a two-column grid where a tap opens a font for preview and a
 * long press on a downloaded font starts selecting fonts for deletion. Visible UI changes go
 * through a main-looper Handler keyed by small integer codes, so lifecycle callbacks and the
 * background purchase-record fetch only post messages. isEditMode, hasSelected and the adapter's
 * selected-font list are shared state: a long press sets them, taps change the selection, and
 * delete, back or the used-font dialog reset them and send code 4. The payment entry is shown only
 * when the account is logged in and the purchase list is non-empty, and tapping it opens the
 * payment screen or offers a login.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontCallback;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.cloudfont.PaymentRecordRequest;
import com.transsion.fantasyfont.fonts.RecyclerItemClickListener;
import com.transsion.fantasyfont.fonts.reflection.FontGridAdapter;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DensityUtils;
import com.transsion.fantasyfont.fonts.util.RegionUtil;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.ui.AlternatingOffsetDecoration;
import com.transsion.fantasyfont.fonts.ui.FixVScrollerRecyclerView;
import com.transsion.fantasyfont.fonts.ui.MaterialDialog;
import com.transsion.fantasyfont.fonts.ui.MyGridLayoutManager;
import com.transsion.tudcui.TUDCInternal;
import com.transsion.tudcui.listeners.LoginListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Acts as the grid adapter's CloudFontCallback and as the click listener for the title bar, the
 * delete button, the payment entry and the select-all popup entry.
 */
public class LocalViewActivity extends EntryActivity implements View.OnClickListener, CloudFontCallback {
    private TextView titleView;
    /**
     * True from the first long press on a downloaded font until delete, back or the used-font
     * dialog resets it; it decides whether taps select fonts or open the preview.
     */
    private boolean isEditMode = false;
    private TextView selectAllView;
    private AlertDialog deleteDialog;
    private PopupWindow selectAllPopup;
    private FontGridAdapter adapter;
    private TextView paymentView;
    public MaterialDialog loginDialog;
    /**
     * Set by selectFont and deselectFont and cleared only by code 4; the content-view tap and the
     * delete button do nothing while it is false.
     */
    private boolean hasSelected = false;
    /**
     * Purchase records from the last successful background fetch; it is replaced wholesale by code
     * 5 and decides whether the payment entry is visible.
     */
    private List<CloudFontFile> cloudFonts = new ArrayList<>();
    /**
     * Created at most once, on the first payment tap while logged out, and unregistered in
     * onDestroy.
     */
    public LoginListener loginListener;

    // 1: show content, 2: hide list, 3: reload adapter, 4: leave edit mode, 5: purchased fonts loaded
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread because the handler is bound to the main looper, so every view
        // change below is safe to make even when the message was posted from a worker thread.
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Code 1 is the only path that swaps in the content background and reveals the
                    // list that codes 2 and 3 left hidden.
                    getWindow().setBackgroundDrawable(getDrawable(R.color.view_background));
                    if (progressBarView != null) progressBarView.setVisibility(View.GONE);
                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
                    if (fontList != null) fontList.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    if (fontList != null) fontList.setVisibility(View.GONE);
                    break;
                case 3:
                    if (adapter != null) {
                        // Pending adapter work is cleared before the grid is redrawn, so the
                        // redraw reflects only the current data.
                        adapter.clearPending();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 4:
                    // A long press hides the payment entry, and leaving edit mode restores it only
                    // when the user is logged in and at least one purchase record is held.
                    if (TUDCInternal.isLogin()) {
                        if (paymentView != null) {
                            if (cloudFonts != null && cloudFonts.size() > 0) {
                                paymentView.setVisibility(View.VISIBLE);
                            } else {
                                paymentView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (paymentView != null) {
                            paymentView.setVisibility(View.GONE);
                        }
                    }
                    hasSelected = false;
                    if (closeButton != null) closeButton.setVisibility(View.INVISIBLE);
                    if (logoView != null) logoView.setVisibility(View.GONE);
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(getString(R.string.my_font));
                    }
                    if (adapter != null) {
                        // Emptying the adapter's list is what actually drops the selection;
                        // callers that post code 4 rely on this and do not clear it themselves.
                        adapter.getSelectedFonts().clear();
                    }
                    break;
                case 5:
                    // The background result replaces the whole list; a null result leaves
                    // cloudFonts null, and the check below then hides the entry.
                    cloudFonts = (List<CloudFontFile>) (msg.obj);
                    if (cloudFonts != null && cloudFonts.size() > 0 && TUDCInternal.isLogin()) {
                        paymentView.setVisibility(View.VISIBLE);
                    } else {
                        paymentView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Posts a grid reload before the superclass resumes, so the grid is rebuilt every time the
        // activity comes back to the foreground.
        sendUiMessage(3);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The handler's pending messages are removed and its field nulled, so sendUiMessage and
        // the background fetch turn into no-ops after this point.
        super.onDestroy();

        if (selectAllView != null) {
            selectAllView = null;
        }
        if (deleteDialog != null) {
            deleteDialog = null;
        }
        if (selectAllPopup != null) {
            selectAllPopup = null;
        }
        if (adapter != null) {
            // The adapter is released before the reference is dropped so that it can free its own
            // resources.
            adapter.release();
            adapter = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (loginListener != null) {
            // Unregistering stops login results from reaching this destroyed activity through the
            // account SDK.
            TUDCInternal.unregisterListener(loginListener);
            loginListener = null;
        }
    }

    @Override
    protected void loadContent() {
        // Once inflated, the stub is replaced in the layout and this lookup returns null, so a
        // repeated call skips inflation and only rebuilds the list wiring.
        ViewStub stub = (ViewStub) findViewById(R.id.viewstub_local);
        if (null != stub) {
            stub.inflate();
        }
        initContentView();
    }

    private void initContentView() {
        fontList = (FixVScrollerRecyclerView) this.findViewById(R.id.fonts_show_container);
        // The activity is passed both as context and as the CloudFontCallback whose
        // onPurchasedFontsLoaded later reveals the list.
        adapter = new FontGridAdapter(this, this);
        showProgress();
        // A span count of 2 gives the two-column grid that the alternating offset decoration is
        // laid out for.
        MyGridLayoutManager manager = new MyGridLayoutManager(this, 2);
        if (fontList != null) {
            fontList.setLayoutManager(manager);
            fontList.setAdapter(adapter);
            fontList.addItemDecoration(new AlternatingOffsetDecoration(this));
            // Taps and long presses are routed through a touch listener to the private handlers
            // below; a long press hides the payment entry first because edit mode replaces it.
            fontList.addOnItemTouchListener(new RecyclerItemClickListener(this, fontList, new RecyclerItemClickListener.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    LocalViewActivity.this.onItemClick(v, position);
                }

                @Override
                public void onItemLongClick(View v, int position) {
                    if (paymentView != null) {
                        paymentView.setVisibility(View.GONE);
                    }
                    LocalViewActivity.this.onItemLongClick(v, position);
                }
            }));
        }
    }

    /**
     * Codes 2 and 3 are handled in the order they are posted: the list is hidden, then reloaded,
     * and it stays hidden until code 1 arrives.
     */
    private void showProgress() {
        sendUiMessage(2);
        sendUiMessage(3);
    }

    @Override
    protected void initViews() {
        // The title-bar views are bound here; fields such as loadingView, menuButton, closeButton
        // and logoView are inherited and are assumed to be null when the layout lacks them.
        loadingView = this.findViewById(R.id.title_view);
        menuButton = (ImageButton) this.findViewById(R.id.titlebar_back);
        View contentView = this.findViewById(R.id.content_view);
        if (contentView != null) {
            contentView.setOnClickListener(this);
        }
        titleView = (TextView) this.findViewById(R.id.titlebar_content);
        closeButton = (ImageButton) this.findViewById(R.id.delete_btn);
        logoView = (ImageView) this.findViewById(R.id.dragdown_view);
        paymentView = this.findViewById(R.id.tv_payment);
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        if (paymentView != null) paymentView.setOnClickListener(this);
        if (titleView != null) {
            titleView.setText(getString(R.string.my_font));
        }
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        if (closeButton != null) {
            // The delete button starts hidden and becomes visible only once a font is selected or
            // the select-all entry is used.
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(this);
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        // Purchase records are requested as soon as the views exist, so the payment entry can
        // appear without any user action.
        fetchPaymentRecords();
    }

    private void fetchPaymentRecords() {
        // getPaymentRecords runs off the main thread, and its result reaches the UI only through
        // message code 5; if the handler was already nulled in onDestroy, the result is dropped.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PaymentRecordRequest paymentRecordRequest = new PaymentRecordRequest();
                try {
                    List<CloudFontFile> cfFonts = paymentRecordRequest.getPaymentRecords(LocalViewActivity.this);
                    if (uiHandler != null) {
                        Message msg = Message.obtain();
                        msg.obj = cfFonts;
                        msg.what = 5;
                        uiHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // On failure nothing is posted, so the payment entry keeps whatever visibility
                    // it had.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each UI code goes through this null check so that calls made after onDestroy are ignored.
     */
    private void sendUiMessage(int what) {
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(what);
        }
    }


    @Override
    public void onFontsLoaded(List<CloudFontFile> cloudFonts) {

    }

    @Override
    public void onPurchasedFontsLoaded(List<CloudFontFile> cloudFonts) {
        // The list passed in is not used; it only triggers code 1, while the purchase list shown
        // on the payment screen comes from fetchPaymentRecords.
        sendUiMessage(1);
    }

    @Override
    public void onErrorCode(int errorCode) {

    }

    @Override
    public void onException(Exception e) {

    }

    private void selectFont(CloudFontFile cloudFont) {
        // Adds without a duplicate check, so callers test contains first; with two fonts already
        // selected, the title becomes "3 " followed by the selected string.
        hasSelected = true;
        if (closeButton != null) {
            closeButton.setEnabled(true);
            closeButton.setVisibility(View.VISIBLE);
        }
        if (logoView != null) logoView.setVisibility(View.VISIBLE);
        if (adapter == null) return;
        adapter.getSelectedFonts().add(cloudFont);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(adapter.getSelectedFonts().size() + " " + getString(R.string.selected));
        }
    }

    private void deselectFont(CloudFontFile cloudFont) {
        // Removes every entry with the same file name and steps the index back after each removal
        // so the shifted element is checked too: for [A, B, A], removing A leaves [B, A], then
        // [B].
        hasSelected = true;
        if (adapter != null) {
            for (int i = 0; i < adapter.getSelectedFonts().size(); i++) {
                if (adapter.getSelectedFonts().get(i).getFileName().equals(cloudFont.getFileName())) {
                    adapter.getSelectedFonts().remove(i);
                    i--;
                }
            }
        }
        if (logoView != null) {
            logoView.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            if (adapter != null) {
                titleView.setText(adapter.getSelectedFonts().size() + " " + getString(R.string.selected));
                // Disabling instead of hiding keeps the delete button in place but inert once the
                // last font is deselected; hasSelected stays true until code 4.
                if (adapter.getSelectedFonts().size() < 1) {
                    closeButton.setEnabled(false);
                } else {
                    closeButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * UI controlling.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_view:
                // The select-all popup is offered only after at least one font has been selected.
                if (hasSelected) {
                    selectAllView = new TextView(this);
                    selectAllView.setBackgroundResource(R.drawable.back_click_bg);
                    // id 1 marks the "select all" popup entry handled below
                    selectAllView.setId(1);
                    selectAllView.setTextColor(Color.parseColor("#444444"));
                    selectAllView.setTextSize(16);
                    selectAllView.setGravity(Gravity.CENTER_VERTICAL);
                    selectAllView.setText(getString(R.string.all_select));
                    selectAllView.setOnClickListener(this);
                    selectAllView.setLines(1);
                    // The 10 dp text inset sits on the start side, which is the right edge in
                    // right-to-left layouts.
                    if (RegionUtil.isRtlLayout()) {
                        selectAllView.setPadding(0, 0, DensityUtils.dp2px(this, 10), 0);
                    } else {
                        selectAllView.setPadding(DensityUtils.dp2px(this, 10), 0, 0, 0);
                    }
                    // The popup is 160 dp by 40 dp, and its settings are applied before it is
                    // shown.
                    selectAllPopup = new PopupWindow(selectAllView, DensityUtils.dp2px(this, 160), DensityUtils.dp2px(this, 40));
                    if (selectAllPopup != null) {
                        updatePopupWindow();
                        // In right-to-left layouts the x offset is measured from the right: at
                        // density 3 on a 1080 px screen it is 1080 - 150 - 450 = 480 px, against
                        // 150 px in left-to-right layouts, with y at 210 px in both.
                        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
                        if (RegionUtil.isRtlLayout()) {
                            selectAllPopup.showAtLocation(titleView, 174762, screenWidth - DensityUtils.dp2px(this.getApplicationContext(), 50) - DensityUtils.dp2px(this, 150), DensityUtils.dp2px(this.getApplicationContext(), 70));

                        } else {
                            selectAllPopup.showAtLocation(titleView, 174762, DensityUtils.dp2px(this.getApplicationContext(), 50), DensityUtils.dp2px(this.getApplicationContext(), 70));
                        }
                    }
                }
                break;
            case 1:
                if (adapter != null) {
                    // After the adapter's startSelection the title reports however many fonts the
                    // adapter now lists as selected, or 0 when there is no adapter.
                    adapter.startSelection();
                }
                if (logoView != null) {
                    logoView.setVisibility(View.VISIBLE);
                }
                if (titleView != null) {
                    titleView.setText((adapter != null ? adapter.getSelectedFonts().size() : 0) + " " + getString(R.string.selected));
                }
                if (selectAllPopup != null) {
                    selectAllPopup.dismiss();
                }
                if (closeButton != null) {
                    closeButton.setEnabled(true);
                    closeButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.delete_btn:
                // Both a prior selection and an adapter are required before the confirmation
                // dialog appears.
                if (hasSelected) {
                    if (adapter != null) {
                        showDeleteConfirmDialog();
                    }
                }
                break;
            case R.id.tv_payment:

                if (TUDCInternal.isLogin()) {
                    Intent intent = new Intent(this, PaymentActivity.class);
                    // The purchase records are sent to the payment screen as a Serializable extra
                    // under the key font_payment.
                    intent.putExtra("font_payment", (ArrayList<CloudFontFile>) cloudFonts);
                    startActivity(intent);
                } else {
                    // When not logged in, the user is offered login, and a listener reports the
                    // result in a toast.
                    showLoginDialog();
                    // Checking the field first keeps repeated payment taps from registering more
                    // than one login listener.
                    if (loginListener == null) registerLoginListener();
                }
                break;
            case R.id.titlebar_back:
                handleBack();
                break;
        }
    }


    private void showLoginDialog() {
        // Only the positive button has an action, which starts the SDK login flow; the result
        // arrives through the registered LoginListener.
        loginDialog = new MaterialDialog(this)
                .setTitle(getResources().getString(R.string.use_font_title))
                .setMessage(getResources().getString(R.string.login_message_dialog))
                .setPositiveButton(getResources().getString(R.string.login_account), new MaterialDialog.PositiveListener() {
                    @Override
                    public void onClick(View v) {
                        TUDCInternal.login(true);
                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.cancel), null);
        loginDialog.show();
    }

    private void registerLoginListener() {
        loginListener = new LoginListener() {
            @Override
            public void onSuccess(long userId, String accessToken) {
                // On success the user id is stored as a string and the purchase records are
                // fetched again, which can reveal the payment entry without reopening the screen.
                SharedPrefsUtil.putString(LocalViewActivity.this, "sp_login_userid_key", String.valueOf(userId));
                fetchPaymentRecords();
                if (toast != null) {
                    toast.setText(getString(R.string.login_success));
                    toast.show();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // On failure only a log line and a toast are produced; the payment entry is left
                // unchanged.
                Log.d("LocalViewActivity", "result_code: " + errCode + ",errMsg: " + errMsg);
                if (toast != null) {
                    toast.setText(getString(R.string.login_fail));
                    toast.show();
                }
            }
        };
        TUDCInternal.registerListener(loginListener);
    }

    /**
     * Called between creating the popup and showing it; update() applies the animation, focus and
     * touch settings to the popup.
     */
    private void updatePopupWindow() {
        if (selectAllPopup != null) {
                selectAllPopup.setAnimationStyle(R.style.PopupWindow);
                selectAllPopup.setOutsideTouchable(true);
                selectAllPopup.setFocusable(true);
                selectAllPopup.setTouchable(true);
                selectAllPopup.update();
        }
    }


    private void onItemClick(View view, int position) {
        // Each grid cell carries an ItemHolder as its tag; a cell without one is ignored.
        ItemHolder holder = (ItemHolder) view.getTag();
        if (holder == null) return;
        CloudFontFile cloudFont = holder.file;
        if (isEditMode) {
            if (cloudFont != null) {
                // Bundled system fonts cannot be selected for deletion; tapping one in edit mode
                // only shows a warning toast.
                if (cloudFont.getFile().getAbsolutePath().contains("/system/fonts/free/") || cloudFont.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf")) {
                    if (toast != null) {
                        toast.setText(getString(R.string.system_font_warning)).show();
                    }
                } else {
                    if (adapter != null) {
                        // The font currently in use cannot be selected, so a tap on it opens a
                        // dialog that leaves edit mode.
                        if (cloudFont.getFileName().contains(DefaultFontHelper.getCurrentFontName())) {
                            showDeleteUsedFontDialog();
                        } else {
                            // Any single-font tap clears the adapter's select-all flag before the
                            // selection is toggled.
                            adapter.setSelectAll(false);
                            if (adapter.getSelectedFonts().size() > 0) {
                                // Membership is checked with the list's contains, while
                                // deselectFont matches entries by file name.
                                if (adapter.getSelectedFonts().contains(cloudFont)) {
                                    deselectFont(cloudFont);
                                    holder.longPressBackground.setSelected(false);
                                } else {
                                    if (holder.longPressBackground != null) {
                                        holder.longPressBackground.setSelected(true);
                                    }
                                    selectFont(cloudFont);
                                }
                            } else {
                                if (holder.longPressBackground != null) {
                                    holder.longPressBackground.setSelected(true);
                                }
                                selectFont(cloudFont);
                            }
                        }
                    }
                }
            }
        } else {
            // The flag is set once the path check passes. While it stays true, every later tap
            // outside edit mode returns here, which blocks double launches from quick taps.
            if (resumed) {
                return;
            }
            // Only downloaded fonts and the two system font locations open the preview; a tap on
            // any other font does nothing.
            if (cloudFont != null && (cloudFont.getFile().getAbsolutePath().contains("/MagicFonts/download/fonts") || cloudFont.getFile().getAbsolutePath().contains("/system/fonts/free") || cloudFont.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf"))) {
                resumed = true;
                int colorId = -1;
                if (cloudFont.getFileName() != null) {
                    // The text before the first hyphen of the file name is the preferences key, so
                    // "Sunset-Bold.ttf" reads the value under "Sunset"; colorId stays -1 when the
                    // name is null.
                    colorId = SharedPrefsUtil.getInt(getApplicationContext(), cloudFont.getFileName().split("-")[0]);
                }

                Intent intent = new Intent(this, FontActivity.class);
                Bundle data = new Bundle();
                if (!TextUtils.isEmpty(fromPackage)) {
                    data.putString("frompack", fromPackage);
                }
                data.putSerializable("tag", cloudFont);
                data.putInt("ColorId", colorId);
                data.putInt("view_position", position);
                // Together with the font, color, caller package and grid position, local_type 0 is
                // passed to FontActivity.
                data.putInt("local_type", 0);
                intent.putExtras(data);
                startActivity(intent);
            }
        }
    }

    private void onItemLongClick(View view, int position) {
        // Files outside the download directory, including system fonts, never enter edit mode.
        ItemHolder holder = (ItemHolder) view.getTag();
        if (holder == null) return;
        CloudFontFile cloudFont = holder.file;
        if (cloudFont == null || cloudFont.getFile() == null) return;
        if (cloudFont.getFile().getAbsolutePath().contains("/MagicFonts/download/fonts")) {
            if (!isEditMode) {
                // Edit mode is set before the used-font check, so a long press on the current font
                // still enters edit mode, and that dialog's button or cancel then resets it.
                isEditMode = true;
                if (cloudFont.getFileName().contains(DefaultFontHelper.getCurrentFontName())) {
                    showDeleteUsedFontDialog();
                } else {
                    if (adapter != null) {
                        adapter.setSelectionEnabled(true);
                    }
                    selectFont(cloudFont);
                }
            }
            if (adapter != null) {
                // Runs on every long press of a downloaded font, so the adapter is told the mode
                // again even when edit mode was already on.
                adapter.setEditMode(isEditMode);
            }
        }
    }


    private void showDeleteUsedFontDialog() {
        // A layout of this activity's own is used in place of the dialog's stock title and
        // message.
        View deleteDialogView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.dialog_view, null);
        TextView messageTitle = (TextView) deleteDialogView.findViewById(R.id.dialog_title);
        TextView messageContent = (TextView) deleteDialogView.findViewById(R.id.dialog_content);
        messageTitle.setText(getString(R.string.delete_usedfont_title));
        messageContent.setText(getString(R.string.delete_usedfont_massage));
        TextView confirm = (TextView) deleteDialogView.findViewById(R.id.dialog_button);
        confirm.setText(getString(R.string.yes));
        deleteDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
        if (deleteDialog != null) {
            deleteDialog.show();
            // The custom view is put into the dialog's window after show(), and the button is then
            // looked up on that window.
            deleteDialog.getWindow().setContentView(deleteDialogView);
            deleteDialog.getWindow().findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming and cancelling both run the same reset: edit mode off, select-all
                    // off, then code 4 clears the selection and the title.
                    isEditMode = false;
                    if (adapter != null) {
                        adapter.setEditMode(isEditMode);
                        adapter.setSelectAll(false);
                    }
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(4);
                    }
                    deleteDialog.dismiss();
                }
            });
            deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isEditMode = false;
                    if (adapter != null) {
                        adapter.setEditMode(isEditMode);
                        adapter.setSelectAll(false);
                    }
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(4);
                    }
                }
            });
        }

    }

    private void showDeleteConfirmDialog() {
        // This local dialog is separate from the deleteDialog field, which holds only the
        // used-font dialog.
        AlertDialog deleteDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_dialog_title)
                .setMessage(R.string.delete_dialog_content)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected file is deleted by path and the result of delete() is
                        // ignored; the count passed on is the size of the selection.
                        for (int i = 0; i < adapter.getSelectedFonts().size(); i++) {
                            String path = adapter.getSelectedFonts().get(i).getFile().getAbsolutePath();
                            new File(path).delete();
                        }
                        onFontsDeleted(adapter.getSelectedFonts().size());
                    }
                })
                .setNegativeButton(R.string.login_cancel, null)
                .create();
        deleteDialog.show();
    }

    private void onFontsDeleted(int delCount) {
        // The adapter is synchronised and redrawn only when something was selected; the cleanup
        // below runs either way.
        if (delCount > 0) {
            if (adapter != null) {
                adapter.syncSelection();
                adapter.notifyDataSetChanged();
            }
        }
        if (adapter != null) {
            adapter.setEditMode(false);
            // Code 4 is queued here, so the selected list is cleared on a later main-thread pass,
            // after this method has returned.
            sendUiMessage(4);
            isEditMode = false;
            adapter.setSelectionEnabled(false);
            adapter.setSelectAll(false);
        }

    }


    private void handleBack() {
        // Back first leaves edit mode and closes the screen only when edit mode is already off.
        if (isEditMode) {
            if (adapter != null) {
                adapter.setEditMode(false);
            }
            sendUiMessage(4);
            isEditMode = false;
        } else {
            finish();
        }
        // The adapter's selection flags are reset on both paths, so the next long press starts
        // from a clean state.
        if (adapter != null) {
            adapter.setSelectionEnabled(false);
            adapter.setSelectAll(false);
        }
    }

    /**
     * Handles the hardware back key the same way as the title bar back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes only through handleBack, and the superclass is not called for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }


    @Override
    protected void refreshFonts() {
        // Refreshing uses the same hide-then-reload order as showProgress, so the list stays
        // hidden until code 1 reveals it.
        sendUiMessage(2);
        sendUiMessage(3);
    }

}
