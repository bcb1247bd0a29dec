/*
 * Lists the fonts passed in the launching intent under "font_payment" in a two-column grid and
 * opens a tapped font in FontActivity. loadContent inflates the local stub, then initContentView
 * reads the list, builds the adapter and attaches a touch-based click listener whose taps go to
 * openPaymentFont. Nothing is loaded here, so the progress bar is hidden at once and refreshFonts
 * does nothing.
 */
package com.transsion.fantasyfont.fonts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.cloudfont.CloudFontFile;
import com.transsion.fantasyfont.fonts.RecyclerItemClickListener;
import com.transsion.fantasyfont.fonts.reflection.FontListAdapter;
import com.transsion.fantasyfont.fonts.reflection.ItemHolder;
import com.transsion.fantasyfont.fonts.ui.AlternatingOffsetDecoration;
import com.transsion.fantasyfont.fonts.ui.FixVScrollerRecyclerView;
import com.transsion.fantasyfont.fonts.ui.MyGridLayoutManager;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class PaymentActivity extends EntryActivity implements View.OnClickListener{
	private TextView titleText;
	/**
	 * Replaced by the intent extra in initContentView; the empty list only holds until then.
	 */
	private List<CloudFontFile> paymentFonts = new ArrayList<CloudFontFile>();
	private FontListAdapter paymentAdapter;

	@Override
	protected void loadContent() {
		ViewStub viewStub = (ViewStub)findViewById(R.id.viewstub_local);
		if(viewStub != null) {
			viewStub.inflate();
		}
		initContentView();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(paymentAdapter != null) {
			paymentAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void initViews() {
		// Unlike the online view, the title bar is shown here with the payment title, and its back
		// button finishes the activity.
		loadingView = findViewById(R.id.title_view);
		menuButton = (ImageButton)findViewById(R.id.titlebar_back);
		View viewContent = findViewById(R.id.content_view);
		if (viewContent != null) {
			// A click on the content view reaches onClick but falls to the default case and does
			// nothing.
			viewContent.setOnClickListener(this);
		}
		titleText = (TextView)findViewById(R.id.titlebar_content);
		closeButton = (ImageButton)findViewById(R.id.delete_btn);
		logoView = (ImageView)findViewById(R.id.dragdown_view);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (titleText != null) {
			titleText.setText(getString(R.string.payment));
		}
		if(logoView != null) {
			logoView.setVisibility(View.GONE);
		}
		if(menuButton != null){
			menuButton.setOnClickListener(this);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void initContentView() {
		// The cast is unchecked; the extra is expected to be a serialized List of CloudFontFile.
		paymentFonts = (List<CloudFontFile>)getIntent().getSerializableExtra("font_payment");
		fontList = (FixVScrollerRecyclerView) findViewById(R.id.fonts_show_container);
		hideProgress();
		paymentAdapter = new FontListAdapter(this,paymentFonts);
		MyGridLayoutManager manager = new MyGridLayoutManager(PaymentActivity.this,2);
		if(fontList != null){
			fontList.setLayoutManager(manager);
			fontList.setAdapter(paymentAdapter);
			fontList.addItemDecoration(new AlternatingOffsetDecoration(PaymentActivity.this));
			// Taps are detected by a touch listener on the list rather than by the adapter; a long
			// press does nothing.
			fontList.addOnItemTouchListener(new RecyclerItemClickListener(PaymentActivity.this, fontList, new RecyclerItemClickListener.ItemClickListener() {
				
				@Override
				public void onItemClick(View view, int position) {
					openPaymentFont(view, position);
				}
				
				@Override
				public void onItemLongClick(View view, int position) {
					
				}
			}));
		}
	}
	
	private void hideProgress(){
		if (progressBarView != null) {
			progressBarView.setVisibility(View.GONE);
		}
		
	}
	private void openPaymentFont(View v, int position) {
		ItemHolder viewHolder = (ItemHolder) v.getTag();
		// resumed is set once a tap opens FontActivity, after the path check. Later taps are
		// ignored while it stays true.
		if (viewHolder != null && !resumed) {
			CloudFontFile item = viewHolder.file;
			Log.v("momo","path = -->"+item);
			// Same rule as the online view: only files in the download folder, the free system
			// fonts folder or the system Roboto file open, and a null item is skipped.
			if (item != null && (item.getFile().getAbsolutePath().contains("/MagicFonts/download/fonts")
					|| item.getFile().getAbsolutePath().contains("/system/fonts/free")
					|| item.getFile().getAbsolutePath().contains("/system/fonts/Roboto-Regular.ttf"))) {
				if(paymentAdapter != null ){
					resumed = true;
					Intent intent = new Intent(this, FontActivity.class);
					int color = -1;
					if(item.getFileName() != null){
						// The colour key is the file name up to its first hyphen; -1 is kept when
						// the name is null.
						color = SharedPrefsUtil.getInt(getApplicationContext(), item.getFileName().split("-")[0]);
					}
					Bundle bundle = new Bundle();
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
	@Override
	protected void refreshFonts() {
		
	}
}
