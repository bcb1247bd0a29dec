/*
 * Builds an online font list from a layout inflated off-screen and shows it as a window layered
 * onto a host app's window, which the host drives through the binder returned by onBind. The
 * host's onWindowAttach passes its layout params through message 7 to showWindow. showWindow makes
 * a Dialog window tied to the host's token and adds the layout as its content. Load results from
 * the grid adapter, binder calls and user actions mostly become numbered messages on one
 * main-looper handler, which switches views between list, empty, loading and no-network states.
 * The view, adapter and window fields are shared by the handler, the callbacks and the lifecycle
 * methods, and onUnbind and onDestroy null them. Clicking a font opens FontActivity in a new task.
 */
package com.transsion.fantasyfont.fonts.service;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.transsion.fantasyfont.IFontThemeService;
import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontCallback;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.application.MagicFontApp;
import com.transsion.fantasyfont.fonts.network.NetworkUtils;
import com.transsion.fantasyfont.fonts.reflection.CloudFontGridAdapter;
import com.transsion.fantasyfont.fonts.reflection.HotFontsAdapter;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.util.AppExecutors;
import com.transsion.fantasyfont.fonts.util.FontAnalytics;
import com.transsion.fantasyfont.fonts.ui.AlternatingOffsetDecoration;
import com.transsion.fantasyfont.fonts.ui.FixHScrollerRecyclerView;
import com.transsion.fantasyfont.fonts.ui.FixVScrollerRecyclerView;
import com.transsion.fantasyfont.fonts.ui.MyGridLayoutManager;
import com.transsion.fantasyfont.fonts.ui.PullToRefreshFrameLayout;
import com.transsion.fantasyfont.fonts.ui.SpaceItemDecoration;
import com.transsion.fantasyfont.fonts.ui.ToastHelper;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

/**
 * The service is the click listener for the retry view and the CloudFontCallback given to
 * gridAdapter, so load results come back through onFontsLoaded, onErrorCode and onException.
 */
public class ThemeFontService extends Service implements View.OnClickListener, CloudFontCallback {

    private PullToRefreshFrameLayout refreshLayout;
    private TextView noFontsView;
    private TextView recommendView;
    private TextView clickRefreshView;
    private CloudFontGridAdapter gridAdapter;
    private HotFontsAdapter hotAdapter;
    private FixVScrollerRecyclerView fontsRecycler;
    private FixHScrollerRecyclerView hotFontsRecycler;
    /**
     * dialog, window and windowManager are created together in showWindow; while window and
     * windowManager are both non-null, showWindow only re-adds the existing decor view and ignores
     * new layout params.
     */
    private Dialog dialog;
    private Window window;
    private WindowManager windowManager;
    private View progressView;
    private View noNetworkView;
    private LinearLayout hotFontsLayout;
    private ToastHelper toast;
    /**
     * Package name from the last onWindowAttach; passed to FontActivity as "frompack" only when
     * non-empty.
     */
    private String fromPack;
    /**
     * Inflated in onCreate and again in onRebind; it becomes the dialog window's content in
     * showWindow and is nulled in onUnbind.
     */
    private View rootView;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static flag makes this onCreate set up ViewPump with the user's font path, then
        // clears it, so a later onCreate skips the setup unless the flag is set true again.
        if (UserFontPrefs.userFontEnabled) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig
                            .Builder()
                            .setDefaultFontPath(UserFontPrefs.getInstance(this).getUserFontPath())
                            .setFontAttrId(R.attr.fontPath)
                            .build()))
                    .build());
            UserFontPrefs.userFontEnabled = false;
        }
        toast = new ToastHelper(this);
        // Inflated with no parent; it is wired up now but only appears on screen once showWindow
        // adds it to the dialog window.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_online, null, false);
        setupViews(rootView);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump interceptor set up in onCreate apply the
        // configured font to views this service inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new stub whose calls only record fromPack or post to handler, so the
        // window work runs on the main thread.
        return new ThemeBind();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_online, null, false);
        setupViews(rootView);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (window != null) {
            // The store leaves the host's window here, as message 8 finds no window once it runs.
            if (windowManager != null && window.getDecorView().isAttachedToWindow()) {
                windowManager.removeViewImmediate(window.getDecorView());
            }
            // With window and windowManager nulled, the next message 7 builds a new dialog window
            // instead of reusing this one.
            window = null;
        }
        if (windowManager != null) {
            windowManager = null;
        }
        if (rootView != null) {
            rootView = null;
        }
        if (handler != null) {
            handler.sendEmptyMessage(8);
        }
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping these references makes the handler's null checks skip any work that still
        // reaches them.
        if (refreshLayout != null) {
            refreshLayout = null;
        }
        if (noFontsView != null) {
            noFontsView = null;
        }
        if (noNetworkView != null) {
            noNetworkView = null;
        }
        if (progressView != null) {
            progressView = null;
        }
        if (clickRefreshView != null) {
            clickRefreshView = null;
        }
        if (gridAdapter != null) {
            gridAdapter = null;
        }
        if (hotAdapter != null) {
            hotAdapter = null;
        }
        if (handler != null) {
            // Pending messages are dropped first so none runs against the views being released;
            // with handler null, every later postState and binder call does nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (window != null) {
            window = null;
        }
        if (windowManager != null) {
            windowManager = null;
        }
        if (rootView != null) {
            rootView = null;
        }
    }


    /**
     * Binder entry points the host calls. Only onWindowAttach, onResume, onDestroy and
     * onClickOtherAreas act, and each posts to handler so the window work runs on the main looper.
     */
    class ThemeBind extends IFontThemeService.Stub {

        @Override
        public void onStart() throws RemoteException {

        }

        @Override
        public void onCreate() throws RemoteException {

        }

        @Override
        public void onWindowAttach(WindowManager.LayoutParams layoutParams, String packageName) throws RemoteException {
            // Recorded before the handler check, so it is kept even when handler is already null.
            fromPack = packageName;
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 7;
                // The host's layout params travel in msg.obj; showWindow changes their flags,
                // gravity and type before using them.
                msg.obj = layoutParams;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onVisibleToUser() throws RemoteException {

        }

        @Override
        public void onInvisibleToUser() throws RemoteException {

        }

        @Override
        public void onResume() throws RemoteException {
            if (handler != null) {
                handler.sendEmptyMessage(10);
            }
        }

        @Override
        public void onPause() throws RemoteException {

        }

        @Override
        public void onStop() throws RemoteException {

        }

        @Override
        public void onDestroy() throws RemoteException {
            if (handler != null) {
                // Message 9 takes down what showWindow built: it removes the decor view, clears
                // window and windowManager, and dismisses the dialog.
                handler.sendEmptyMessage(9);
            }
        }

        @Override
        public void onRestart() throws RemoteException {

        }

        @Override
        public void onClickOtherAreas() throws RemoteException {
            if (handler != null) {
                // Message 8 only detaches the decor view and keeps window and windowManager, so a
                // later message 7 re-adds the same window through the reuse branch of showWindow.
                handler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * All UI changes run here on the main looper. Codes: 1 list shown, 2 empty result, 3 and 10
     * adapter redraw, 4 no network, 5 and 6 toasts, 7 show window, 8 hide window, 9 tear down
     * window. Each branch null-checks its fields because messages can arrive after onUnbind or
     * onDestroy have cleared them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://fonts loaded
                    if (noFontsView != null)
                        noFontsView.setVisibility(View.GONE);
                    if (refreshLayout != null)
                        refreshLayout.setVisibility(View.VISIBLE);
                    if (fontsRecycler != null)
                        fontsRecycler.setVisibility(View.VISIBLE);
                    if (progressView != null)
                        progressView.setVisibility(View.GONE);
                    if (noNetworkView != null)
                        noNetworkView.setVisibility(View.GONE);
                    break;
                case 2://loaded but no fonts
                    if (noFontsView != null) {
                        noFontsView.setVisibility(View.VISIBLE);
                    }
                    if (fontsRecycler != null) {
                        fontsRecycler.setVisibility(View.GONE);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.GONE);
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (noNetworkView != null)
                        noNetworkView.setVisibility(View.GONE);
                    break;
                case 3://refresh adapters
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                    if (hotAdapter != null) {
                        hotAdapter.notifyDataSetChanged();
                    }
                    break;
                case 4://no network
                    if (noFontsView != null)
                        noFontsView.setVisibility(View.GONE);
                    if (fontsRecycler != null)
                        fontsRecycler.setVisibility(View.GONE);
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.GONE);
                    }
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    if (noNetworkView != null)
                        noNetworkView.setVisibility(View.VISIBLE);
                    break;
                case 5://no network refresh
                    if (toast != null)
                        toast.setMessage(getString(R.string.check_network)).show();
                    break;
                case 6: //show no more data
                    if (toast != null)
                        toast.setMessage(getString(R.string.no_more_data)).show();
                    break;
                case 7: //show window
                    // msg.obj is set by onWindowAttach, the only place in this class that sends
                    // message 7.
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) msg.obj;
                    showWindow(layoutParams);
                    break;
                case 8: //clear window
                    try {
                        // The isAttachedToWindow check turns a repeated message 8 into a no-op,
                        // for example onClickOtherAreas followed by onUnbind.
                        if (windowManager != null && window != null) {
                            if (window.getDecorView().isAttachedToWindow()) {
                                windowManager.removeViewImmediate(window.getDecorView());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ThemeFontService", e.toString());
                    }
                    break;
                case 9://dialog destroy
                    try {
                        if (windowManager != null && window != null) {
                            // If the decor view is already detached, for example after message 8,
                            // this returns before window, windowManager and dialog are cleared, so
                            // showWindow will reuse that dialog later.
                            if (!window.getDecorView().isAttachedToWindow()) {
                                return;
                            }
                            windowManager.removeViewImmediate(window.getDecorView());
                        }
                        // Reached after removing an attached view, or when window or windowManager
                        // is null; in the second case only the dialog is dismissed.
                        window = null;
                        windowManager = null;
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    } catch (Exception e) {
                        Log.e("ThemeFontService", e.toString());
                    }
                    break;
                case 10://onresume refresh
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                    if(hotAdapter!=null){
                        hotAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Order matters: the progress and refresh views are found first, then the separately inflated
     * hot-fonts header is wired and handed to gridAdapter as its header. checkNetworkOnStart posts
     * state 4 through handler, so it only takes effect after this method returns.
     */
    private void setupViews(View view) {
        initProgress(view);
        setupRefresh(view);
        fontsRecycler = view.findViewById(R.id.fonts_show_container);
        noFontsView = view.findViewById(R.id.no_fonts_reference);
        // Inflated without a parent; its horizontal recycler shows the recommended fonts and it
        // sits at the top of the grid through setHeaderView.
        View hotFontsHeadView = LayoutInflater.from(this).inflate(R.layout.hot_recycleview_head,null);
        hotFontsRecycler = hotFontsHeadView.findViewById(R.id.hot_fonts_show_container);
        hotFontsLayout  = hotFontsHeadView.findViewById(R.id.ll_hot_fonts);
        recommendView= hotFontsHeadView.findViewById(R.id.tv_recommend);
        setupNoNetwork(view);
        checkNetworkOnStart();
        gridAdapter = new CloudFontGridAdapter(this,this);
        // hotAdapter is built from gridAdapter's recommended fonts. Nothing in this class gives it
        // a new list, so later refreshes only call notifyDataSetChanged.
        List<CloudFontFile> hotFonts= gridAdapter.getRecommendedFonts();
        hotAdapter = new HotFontsAdapter(this,hotFonts);
        LinearLayoutManager hotFontsManager = new LinearLayoutManager(this);
        hotFontsManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        hotFontsRecycler.setLayoutManager(hotFontsManager);
        hotFontsRecycler.addItemDecoration(new SpaceItemDecoration(8,0.0f));
        hotFontsRecycler.setAdapter(hotAdapter);
        hotAdapter.setOnItemClickListener((itemView, position)->{
            onHotFontClick(itemView,position);
        });
        gridAdapter.setHeaderView(hotFontsHeadView);
        // Two-column grid.
        MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(this, 2);
        // Without the grid recycler, the adapter is still built, but no scroll listener or item
        // click listener is set.
        if (fontsRecycler!=null) {
            fontsRecycler.setLayoutManager(gridLayoutManager);
            fontsRecycler.addItemDecoration(new AlternatingOffsetDecoration(this));
            fontsRecycler.setAdapter(gridAdapter);
            fontsRecycler.setOnScrollListener(scrollListener);
            gridAdapter.setItemClickListener((itemView, position) -> {
                onFontClick(itemView, position);
            });
        }
    }

/**
 * Relies on each hot item view carrying its HotFontViewHolder as its tag; a view without one is
 * ignored.
 */
private void onHotFontClick(View view,int position){
    HotFontsAdapter.HotFontViewHolder hotFontHolder=(HotFontsAdapter.HotFontViewHolder) view.getTag();
    if(hotFontHolder!=null){
        openFontDetail(hotFontHolder.fontFile,position);
    }
}

/**
 * Same tag rule for grid items, using ItemHolder.
 */
private void onFontClick(View view,int position){
    ItemHolder holder = (ItemHolder) view.getTag();
    if (holder != null) {
        openFontDetail(holder.file,position);
    }
}

/**
 * Public hook to redraw the hot list; it touches the adapter directly, so it must be called on the
 * main thread.
 */
public void refreshHotAdapter(){
    if(null!=hotAdapter){
        hotAdapter.notifyDataSetChanged();
    }
}


/**
 * Hides the whole recommended header row when the list is empty and shows it otherwise. The work
 * is posted to the main thread, so callers on other threads can use it. files must be non-null.
 */
public void updateHotLayout(List<CloudFontFile> files){
    Runnable uiRunnable = new Runnable() {
        @Override
        public void run() {
            if(files.isEmpty()){
                hotFontsLayout.setVisibility(View.GONE);
            }else{
                hotFontsLayout.setVisibility(View.VISIBLE);
            }

        }
    };

    AppExecutors.runOnMainThread(uiRunnable);
}

    /**
     * The spinner starts visible on every setup; only states 1, 2 and 4 hide it again.
     */
    private void initProgress(View parent) {
        progressView = parent.findViewById(R.id.progressbar_view);
        ProgressBar bar = parent.findViewById(R.id.show_progressbar);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
    }

    /**
     * On each scroll event at the bottom, it queues the "no more data" toast. hasMessages(6) and
     * the 500 ms delay merge a burst of such events into a single toast.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (isAtBottom()) {
                if (handler != null && !handler.hasMessages(6)) {
                    handler.sendEmptyMessageDelayed(6, 500);
                }
            }
        }
    };

    /**
     * Null data does nothing. A font not on disk while offline shows a toast. Otherwise the detail
     * activity opens only when the file path lies under one of three known font locations; any
     * other path is ignored without feedback.
     */
    private void openFontDetail(CloudFontFile data, int pos) {
        if (data != null) {
            if (!data.exists() && !NetworkUtils.isNetworkConnected(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_network_massage), Toast.LENGTH_SHORT).show();
            } else if (data.getFile().getAbsolutePath().contains("/MagicFonts/download/fonts")
                    || data.getFile().getAbsolutePath().contains("/system/fonts/free")
                    || data.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf")) {
                // Fonts whose isFree is "0" get a pay-click event logged before the detail opens.
                if ("0".equals(data.getIsFree())) {
                    FontAnalytics.getInstance(MagicFontApp.getAppContext()).logFontPayClick(data.getId());
                }
                Intent intent = new Intent();
                // Stays -1 when the file name is null. Otherwise the colour is looked up by the
                // text before the first '-', so "Foo-Bold.ttf" uses the key "Foo", and a name with
                // no '-' uses the whole name.
                int fontColor = -1;
                if (data.getFileName() != null) {
                    fontColor = SharedPrefsUtil.getInt(getApplicationContext(), data.getFileName().split("-")[0]);
                }
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(fromPack)) {
                    bundle.putString("frompack", fromPack);
                }
                bundle.putSerializable("tag", data);
                bundle.putInt("ColorId", fontColor);
                bundle.putInt("view_position", pos);
                bundle.putInt("local_type", 1);
                intent.putExtras(bundle);
                // Started by class name with FLAG_ACTIVITY_NEW_TASK because a Service has no
                // activity task to launch into.
                intent.setClassName(getPackageName(), "com.transsion.fantasyfont.fonts.activity.FontActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }


    /**
     * Bottom means visible extent plus scroll offset reaches the total range, e.g. 800 + 1200 >=
     * 2000; with no grid recycler it is never at the bottom.
     */
    private boolean isAtBottom() {
        boolean result = false;
        if (fontsRecycler != null)
            result = fontsRecycler.computeVerticalScrollExtent()
                    + fontsRecycler.computeVerticalScrollOffset()
                    >= fontsRecycler.computeVerticalScrollRange();
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is not read.
        return START_STICKY;
    }

    /**
     * Pull-down refresh: the content view decides whether it can be pulled. A refresh logs an
     * event, reloads the lists after 1.5 s, then ends the refresh animation.
     */
    private void setupRefresh(View view) {
        refreshLayout = view.findViewById(R.id.test_recycler_view_frame);
        if (refreshLayout == null)
            return;
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                FontAnalytics.getInstance(MagicFontApp.getAppContext()).logItemClick("FontListDropdown");
                if (refreshLayout != null) {
                    // The delayed task runs on the frame's own queue and rechecks each field,
                    // because onDestroy may have nulled them in the meantime.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gridAdapter != null) {
                                gridAdapter.reload();
                            }
                            if(hotAdapter!=null){
                                hotAdapter.notifyDataSetChanged();
                            }
                            if (refreshLayout != null) {
                                refreshLayout.refreshComplete();
                            }
                        }
                    }, 1500);
                }
                // An offline refresh still runs the delayed reload, but also shows the
                // check-network toast after 1 s, before the 1.5 s reload completes.
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    handler.sendEmptyMessageDelayed(5, 1000);
                }
            }
        });
    }

    private void setupNoNetwork(View view) {
        noNetworkView = view.findViewById(R.id.no_network_view);
        clickRefreshView = view.findViewById(R.id.click_refresh);
        clickRefreshView.setOnClickListener(this);
    }

    /**
     * Only the offline case is posted; the online list state comes later from onFontsLoaded.
     */
    private void checkNetworkOnStart() {
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            postState(4);
        }
    }

    private void postState(int state) {
        if (handler != null)
            handler.sendEmptyMessage(state);
    }

    /**
     * Retry from the no-network view. Online, it hides that view, shows the spinner and reloads.
     * Offline, it leaves the screen as is and shows a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == clickRefreshView) {
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                if (noNetworkView != null) {
                    noNetworkView.setVisibility(View.GONE);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                if (gridAdapter != null) {
                    gridAdapter.reload();
                }
            } else {
                if (toast != null) {
                    toast.setMessage(getString(R.string.no_network_massage));
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onFontsLoaded(List<CloudFontFile> fonts) {
        // State 1 is always posted first and state 2 follows for an empty list. The handler
        // applies them in order, so 0 fonts ends with the empty view shown and the grid hidden.
        postState(1);
        if (fonts.size() == 0) {
            postState(2);
        }

    }

    @Override
    public void onErrorCode(final int errorCode) {
        Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                // An errorCode of 0 hides the recommend label and any other code shows it; the
                // change runs on the main thread through AppExecutors.
                if (errorCode == 0) {
                    recommendView.setVisibility(View.GONE);
                } else {
                    recommendView.setVisibility(View.VISIBLE);
                }

            }
        };

        AppExecutors.runOnMainThread(uiRunnable);
    }

    @Override
    public void onPurchasedFontsLoaded(List<CloudFontFile> fonts) {

    }

    @Override
    public void onException(Exception e) {
        // Any load exception is shown as the no-network state.
        postState(4);
    }


    /**
     * Two paths. If a window already exists, it is re-added only when detached and not shown, and
     * the new params are ignored. Otherwise a new Dialog window is tied to the host's token and
     * added with adjusted params.
     */
    private void showWindow(WindowManager.LayoutParams layoutParams) {
        if (window != null && windowManager != null) {
            if (window.getDecorView().isAttachedToWindow()) {
                return;
            }
            try {
                // On this reuse path an add failure is swallowed and the window fields are kept as
                // they are.
                if (!window.getDecorView().isShown()) {
                    windowManager.addView(window.getDecorView(), window.getAttributes());
                    FontAnalytics.getInstance(MagicFontApp.getAppContext()).logItemClick("FontMainLoginView");
                }
            } catch (Exception e) {
            }
            return;
        }
        dialog = new Dialog(this, R.style.Theme_SearchNow);
        window = dialog.getWindow();
        // Passing the host's token puts this window under the host's window; with a null manager,
        // the window gets one from this service's context, and the flattened component name serves
        // as the window's title.
        window.setWindowManager(null, layoutParams.token, new ComponentName(this, getClass()).flattenToShortString());
        windowManager = window.getWindowManager();
        // Not focusable and not touch-modal, so key input stays with the host and touches outside
        // this window pass through to whatever lies behind it.
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP;
        // TYPE_DRAWN_APPLICATION exists only from N_MR1; older releases fall back to
        // TYPE_APPLICATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_DRAWN_APPLICATION;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        try {
            window.setAttributes(layoutParams);
            // rootView can have only one parent, which is why the catch below detaches it if the
            // add fails.
            window.setContentView(rootView);
            windowManager.addView(window.getDecorView(), window.getAttributes());
            FontAnalytics.getInstance(MagicFontApp.getAppContext()).logItemClick("FontMainLoginView");
        } catch (Exception e) {
            // A window that could not be added (e.g. a bad host token) is dropped, so the next
            // show builds a new one from the host's params.
            Log.e("ThemeFontService", e.toString());
            // Detaching rootView from the failed window's decor lets the next setContentView
            // accept it without an already-has-a-parent error.
            if (rootView != null && rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            window = null;
            windowManager = null;
        }
    }

}
