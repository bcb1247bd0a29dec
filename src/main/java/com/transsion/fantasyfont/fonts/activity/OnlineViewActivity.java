/*
 * Shows the online font catalogue as a two-column grid whose header holds a horizontal row of
 * recommended fonts, with pull-to-refresh, a no-network panel and toasts. loadContent inflates the
 * stub, then initFontLists wires the views and builds both adapters, sharing the grid adapter's
 * recommended list with the hot-fonts adapter. Loading results come back through onFontsLoaded,
 * onErrorCode and onException, which post message codes to a main-looper Handler that switches
 * which of the grid, the empty text, the progress bar and the no-network panel is visible. A tap
 * in either list goes through openFont, which starts FontActivity with the font and its position.
 * onDestroy clears view references and the handler, so later sendUiMessage calls send nothing.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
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
import com.transsion.fantasyfont.fonts.ui.NoBugLinearLayoutManager;
import com.transsion.fantasyfont.fonts.ui.PullToRefreshFrameLayout;
import com.transsion.fantasyfont.fonts.ui.SpaceItemDecoration;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class OnlineViewActivity extends EntryActivity implements View.OnClickListener,CloudFontCallback{
	
	private PullToRefreshFrameLayout pullToRefreshLayout;
	private TextView noFontsText, clickRefreshView,recommendText;
	private View noNetworkView;
	private LinearLayout hotFontsLayout;
	private CloudFontGridAdapter mainAdapter;
	private HotFontsAdapter hotFontsAdapter;
	private FixHScrollerRecyclerView hotFontsContainer;
	private List<CloudFontFile> recommendedFonts = new ArrayList<CloudFontFile>();

	/**
	 * Message codes for the handler below; the first four set a whole visibility state, the last
	 * two only show a toast.
	 */
	private static final int MSG_DATA_LOAD_COMPLETE = 0X01;
	private static final int MSG_DATA_LOAD_DISCOMPLETE = 0X02;
	private static final int MSG_REFRESH_FONTS = 0X03;
	private static final int MSG_NO_NETWORK_VIEW = 0X04;
	private static final int MSG_NO_NETWORK = 0X05;
	private static final int MSG_NO_MORE_DATA = 0X06;

	/**
	 * Bound to the main looper, so the view changes in handleMessage run on the UI thread whatever
	 * thread sends the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Loaded state: the refresh layout and grid are shown; the empty text, progress bar
			// and no-network panel are hidden.
			case MSG_DATA_LOAD_COMPLETE:
				if (noFontsText != null) {
					noFontsText.setVisibility(View.GONE);
				}
				if (pullToRefreshLayout != null) {
					pullToRefreshLayout.setVisibility(View.VISIBLE);
				}
				if(fontList != null) {
					fontList.setVisibility(View.VISIBLE);
				}
				if(progressBarView != null){
					progressBarView.setVisibility(View.GONE);
				}
				if(noNetworkView != null) {
					noNetworkView.setVisibility(View.GONE);
				}
				break;
			// Empty state: only the "no fonts" text stays visible.
			case MSG_DATA_LOAD_DISCOMPLETE:
				if (noFontsText != null) {
					noFontsText.setVisibility(View.VISIBLE);
				}
				if(fontList != null) {
					fontList.setVisibility(View.GONE);
				}
				if (pullToRefreshLayout != null) {
					pullToRefreshLayout.setVisibility(View.GONE);
				}
				if (progressBarView != null) {
					progressBarView.setVisibility(View.GONE);
				}
				if(noNetworkView != null) {
					noNetworkView.setVisibility(View.GONE);
				}
				break;
			case MSG_REFRESH_FONTS:
				if(mainAdapter != null) {
					mainAdapter.notifyDataSetChanged();
				}
				if(hotFontsAdapter != null) {
					hotFontsAdapter.notifyDataSetChanged();
				}
				break;
			// Offline state: only the no-network panel, which holds the click-to-refresh view,
			// stays visible.
			case MSG_NO_NETWORK_VIEW:
				if (noFontsText != null) {
					noFontsText.setVisibility(View.GONE);
				}
				if(fontList != null) {
					fontList.setVisibility(View.GONE);
				}
				if (pullToRefreshLayout != null) {
					pullToRefreshLayout.setVisibility(View.GONE);
				}
				if (progressBarView != null) {
					progressBarView.setVisibility(View.GONE);
				}
				if (noNetworkView != null) {
					noNetworkView.setVisibility(View.VISIBLE);
				}
				break;
				
			// The toast cases leave every visibility untouched, so they can fire on top of any
			// state.
			case MSG_NO_NETWORK:
				if (toast != null) {
					toast.setMessage(getString(R.string.check_network)).show();
				}
				break;
				
			case MSG_NO_MORE_DATA:
				if (toast != null) {
					toast.setMessage(getString(R.string.no_more_data)).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Logs a view event and redraws both lists each time the activity returns to the front.
		FontAnalytics.getInstance(MagicFontApp.getAppContext()).logItemClick("FontMainLoginView");
		if(mainAdapter != null) {
			mainAdapter.notifyDataSetChanged();
		}
		if(hotFontsAdapter != null) {
			hotFontsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout = null;
		}
		if (noFontsText != null) {
			noFontsText = null;
		}
		if (noNetworkView != null) {
			noNetworkView = null;
		}
		if (progressBarView != null) {
			progressBarView = null;
		}
		if (clickRefreshView != null) {
			clickRefreshView = null;
		}
		if (mainAdapter != null) {
			mainAdapter = null;
		}
		if(hotFontsAdapter != null) {
			hotFontsAdapter = null;
		}
		// Removing pending messages stops the delayed toasts (1000 ms after a pull, 500 ms at the
		// list bottom) from firing after destroy; the null handler makes sendUiMessage and the
		// scroll listener send nothing.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void loadContent() {
		// Context.getDrawable(int) needs API level 21, which is why the NewApi lint check is
		// suppressed on this method.
		getWindow().setBackgroundDrawable(getDrawable(R.color.view_background));
        	ViewStub viewStub = (ViewStub)findViewById(R.id.viewstub_online);
        	// Once inflated, a ViewStub leaves the hierarchy, so a repeated call finds null here
        	// and only reruns initFontLists.
        	if(viewStub != null) {
        		viewStub.inflate();
        	}
        	initFontLists();
	}

	public void refreshHotAdapter() {
		if(hotFontsAdapter != null) {
			hotFontsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The visibility change is posted to the main thread. An empty list hides the hot-fonts row.
	 * hotFontsLayout must already have been set by initFontLists.
	 */
	public void updateHotFontsVisibility(final List<CloudFontFile> fonts){
		AppExecutors.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if(fonts.isEmpty()){
					hotFontsLayout.setVisibility(View.GONE);
				}else{
					hotFontsLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void initFontLists() {
		initPullToRefresh();
		fontList = (FixVScrollerRecyclerView) findViewById(R.id.fonts_show_container);
		noFontsText = (TextView) findViewById(R.id.no_fonts_reference);
		// The header is inflated without a parent and handed to the grid adapter below, so the hot
		// row scrolls as part of the grid.
		View headView = LayoutInflater.from(this).inflate(R.layout.hot_recycleview_head, null);
		hotFontsContainer = (FixHScrollerRecyclerView) headView.findViewById(R.id.hot_fonts_show_container);
		hotFontsLayout = (LinearLayout) headView.findViewById(R.id.ll_hot_fonts);
		recommendText = (TextView)headView.findViewById(R.id.tv_recommend);
		initNoNetworkView();
		// The offline state is posted, not applied, so it takes effect after this method returns
		// and wins over nothing set here.
		showNoNetworkIfOffline();

		mainAdapter = new CloudFontGridAdapter(this, this);
		// The same list returned here is given to hotFontsAdapter and kept in recommendedFonts,
		// which isAtBottom uses to decide whether a list exists.
		recommendedFonts = mainAdapter.getRecommendedFonts();
		hotFontsAdapter = new HotFontsAdapter(this,recommendedFonts);
		NoBugLinearLayoutManager linearLayoutManager = new NoBugLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		hotFontsContainer.setLayoutManager(linearLayoutManager);
		hotFontsContainer.addItemDecoration(new SpaceItemDecoration(8, 0.0F));
		hotFontsContainer.setAdapter(hotFontsAdapter);
		// The position passed on is the index within the hot row, not within the grid.
		hotFontsAdapter.setOnItemClickListener((v, position) -> onHotFontClick(v, position));
		mainAdapter.setHeaderView(headView);
		MyGridLayoutManager manager = new MyGridLayoutManager(this, 2);
		// Without fontList the grid gets no layout manager, adapter, scroll listener or item
		// clicks, though the header is still attached to the adapter.
		if (fontList != null) {
			fontList.setLayoutManager(manager);
			fontList.addItemDecoration(new AlternatingOffsetDecoration(this));
			fontList.setAdapter(mainAdapter);
			// setOnScrollListener holds a single listener and replaces any set earlier.
			fontList.setOnScrollListener(scrollListener);
			mainAdapter.setItemClickListener((v, position) -> onFontClick(v, position));
		}
	}

	private void onHotFontClick(View v, int position) {
		// The holder comes from the view's tag; a view with no tag opens nothing.
		HotFontsAdapter.HotFontViewHolder viewHolder = (HotFontsAdapter.HotFontViewHolder) v.getTag();
		if (viewHolder != null) {
			openFont(viewHolder.fontFile, position);
		}
	}

	private void onFontClick(View v, int position) {
		ItemHolder viewHolder = (ItemHolder) v.getTag();
		if (viewHolder != null) {
			openFont(viewHolder.file, position);
		}
	}

	@Override
	protected void initViews() {
		// The title bar pieces are all hidden here; the back button still gets the listener whose
		// titlebar_back case finishes the activity.
		loadingView = findViewById(R.id.title_view);
		menuButton = (ImageButton)findViewById(R.id.titlebar_back);
		if (menuButton != null) {
			menuButton.setVisibility(View.GONE);
		}
		logoView = (ImageView) findViewById(R.id.dragdown_view);
		closeButton = (ImageButton) findViewById(R.id.delete_btn);
		
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (menuButton != null) {
			menuButton.setOnClickListener(this);
		}
		if(logoView != null) {
			logoView.setVisibility(View.GONE);
		}
		if(closeButton != null) {
			closeButton.setVisibility(View.GONE);
		}
	    
	}
	
	private void initPullToRefresh(){
		// Called first from initFontLists, after loadContent has inflated the stub.
		pullToRefreshLayout = (PullToRefreshFrameLayout) findViewById(R.id.test_recycler_view_frame);
		pullToRefreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Uses the library's default test of whether the content can be pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				FontAnalytics.getInstance(MagicFontApp.getAppContext()).logItemClick("FontListDropdown");
				// The reload and refreshComplete run 1500 ms after the pull starts, so the header
				// stays shown at least that long; the null checks cover a destroy in between.
				pullToRefreshLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mainAdapter != null) {
							mainAdapter.reload();
						}
						if (pullToRefreshLayout != null) {
							pullToRefreshLayout.refreshComplete();
						}
					}
				}, 1500);
				
				// The reload is still scheduled when offline; the toast comes at 1000 ms, before
				// the 1500 ms refresh finishes.
				if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
					handler.sendEmptyMessageDelayed(MSG_NO_NETWORK, 1000);
				}
			}
		});
    }

    private void initNoNetworkView(){
		noNetworkView = findViewById(R.id.no_network_view);
		clickRefreshView = (TextView) findViewById(R.id.click_refresh);
		// Clicks on this view are handled by the click_refresh case in onClick.
		clickRefreshView.setOnClickListener(this);
    }

    private void sendUiMessage(int what){
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
    }

    private void showNoNetworkIfOffline(){
		if(!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			sendUiMessage(MSG_NO_NETWORK_VIEW);
		}
    }

    @Override
	public void onFontsLoaded(List<CloudFontFile> fonts) {
		// The loaded state is queued first; for an empty list the empty state is queued after it
		// and wins. With zero fonts both messages go out and the screen ends on the "no fonts"
		// text.
		sendUiMessage(MSG_DATA_LOAD_COMPLETE);
		if(fonts.size() == 0 ) {
			sendUiMessage(MSG_DATA_LOAD_DISCOMPLETE);
		}
	}

		@Override
		public void onErrorCode(final int errorCode) {
			// Posted to the main thread because it changes a view. An errorCode of 0 hides the
			// recommendation label; any other value shows it.
			AppExecutors.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					if(errorCode == 0){
						recommendText.setVisibility(View.GONE);
					}else{
						recommendText.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
	public void onException(Exception e) {
		// Any exception from loading shows the offline panel, whatever its cause.
		sendUiMessage(MSG_NO_NETWORK_VIEW);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.click_refresh:
			// When connected, the panel is hidden and the progress bar shown until the load
			// callback's state hides it; when offline, only a toast appears and the panel stays.
			if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
				if(noNetworkView != null) {
	                noNetworkView.setVisibility(View.GONE);
				}
				if (progressBarView != null) {
					progressBarView.setVisibility(View.VISIBLE);
				}
				if(mainAdapter != null) {
				    mainAdapter.reload();
				}
			} else {
				if (toast != null) {
					toast.setMessage(getString(R.string.no_network_massage));
					toast.show();
				}
			}
			break;
		case R.id.titlebar_back:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Purchased fonts are not shown in this view, so this callback does nothing.
	 */
	@Override
	public void onPurchasedFontsLoaded(List<CloudFontFile> fonts){

	}
	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			if (isAtBottom()) {
				// The hasMessages check lets a burst of scroll events at the bottom schedule only
				// one toast; once it has fired, the next scroll at the bottom can schedule
				// another.
				if(handler != null && !handler.hasMessages(MSG_NO_MORE_DATA)) {
					handler.sendEmptyMessageDelayed(MSG_NO_MORE_DATA, 500);
				}
			}
		}
	};

	private boolean isAtBottom() {
		// True once the visible extent plus the scrolled offset reaches the full range. For
		// example, extent 800 plus offset 1200 against range 2000 counts as the bottom. An empty
		// recommendedFonts never counts as the bottom.
		return (recommendedFonts.size() > 0 && fontList != null && (fontList.computeVerticalScrollExtent()+ fontList.computeVerticalScrollOffset() >= fontList.computeVerticalScrollRange()));
	}

	@Override
	protected void refreshFonts() {
		if(mainAdapter != null) {
			mainAdapter.notifyDataSetChanged();
		}
		if(hotFontsAdapter != null)
			hotFontsAdapter.notifyDataSetChanged();
	}
	private void openFont(CloudFontFile item, int position) {
    	    // Taps are ignored while resumed is true; this method sets it just before starting
    	    // FontActivity.
    	    if (!resumed && item != null) {
		
			// A font not yet on disk needs the network to open, so offline it only gets a toast.
			if (!item.exists() && !NetworkUtils.isNetworkConnected(getApplicationContext())) {//no network at online view
				Toast.makeText(getApplicationContext(), getString(R.string.no_network_massage), Toast.LENGTH_SHORT).show();
			}else if (item.getFile().getAbsolutePath().contains("/MagicFonts/download/fonts")
					  || item.getFile().getAbsolutePath().contains("/system/fonts/free")
					  || item.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf")) {
				// Reached only for files whose absolute path contains the download folder, the
				// free system fonts folder or the system Roboto file; any other path opens
				// nothing.
				resumed = true;
				// A font whose isFree value is "0" is logged as a pay click.
				if("0".equals(item.getIsFree())) {
					FontAnalytics.getInstance(this).logFontPayClick(item.getId());
				}
				Intent intent = new Intent(this, FontActivity.class);
				int color = -1;
				if(item.getFileName() != null){
					// The colour key is the file name up to its first hyphen, so
					// "Lobster-Regular.ttf" gives "Lobster" and a name with no hyphen is used
					// whole; -1 is kept when the name is null.
					color = SharedPrefsUtil.getInt(getApplicationContext(), item.getFileName().split("-")[0]);
				}
				Bundle bundle = new Bundle();
				// The source package is added only when it is non-empty.
				if(!TextUtils.isEmpty(fromPackage)){
					bundle.putString("frompack", fromPackage);
				}
				bundle.putSerializable("tag", item);
				bundle.putInt("ColorId", color);
				bundle.putInt("view_position", position);
				bundle.putInt("local_type",1);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
	       } 
	}
}
