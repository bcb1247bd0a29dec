/*
 * Abstract FrameLayout base for download widgets: it holds a status, an integer progress and an
 * optional listener, and every constructor stores the context and then calls initViews so
 * subclasses build their children.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class DownloadLayout extends FrameLayout{

	protected STATUS status = STATUS.NORMAL;
	final Context context;
	int progress = 0;
	
	public void setDownloadListener(DownloadListener downloadListener){
		this.downloadListener = downloadListener;
	}
	public DownloadLayout(Context context) {
		super(context);
		this.context = context;
		// initViews runs inside the superclass constructor, before a subclass's own field
		// initializers run, so a subclass must not rely on those fields in initViews.
		initViews();
	}

    public DownloadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public DownloadLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews();
	}

	public DownloadLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		initViews();
	}

	public  enum STATUS{
		NORMAL,DOWNLOADING,DOWNLOADPAUSE,DOWNLOADSUCCESS,DOWNLOADFAILED
	}

	public abstract void setProgress(int progress);
	
	protected  DownloadListener downloadListener;

	protected abstract void initViews();
	/**
	 * An empty marker type; subclasses receive it through setDownloadListener.
	 */
	public interface DownloadListener{

	}
}
