/*
 * Header view for the pull-to-refresh frame: as a PtrUIHandler it shows an arrow while the user
 * pulls, flips it when the pull offset crosses the refresh threshold, swaps it for an
 * indeterminate progress bar while refreshing and hides both on reset or completion. A
 * self-reposting runnable ticks once a second from prepare until refresh begins or the header
 * resets; its run does nothing beyond reposting itself.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrUIHandler;
import com.chanven.lib.cptr.R;
import com.chanven.lib.cptr.indicator.PtrIndicator;

/**
 * 刷新头部
 */

public class PullToRefreshDefaultHeader extends FrameLayout implements PtrUIHandler {

	/**
	 * The application context is used only to load the progress drawable.
	 */
	private final Context appContext;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private RotateAnimation flipUpAnimation; // 向上的动画
	private RotateAnimation flipDownAnimation;// 向下的动画
	/**
	 * Default flip duration, replaced by styleable attribute index 0 when set.
	 */
	private int animationDuration = 150; // 动画时长

	private final RepeatingRunnable loopTask = new RepeatingRunnable();

	public PullToRefreshDefaultHeader(Context context) {
		super(context);
		appContext = context.getApplicationContext();
		initView(null);
	}

	public PullToRefreshDefaultHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context.getApplicationContext();
		initView(attrs);
	}

	public PullToRefreshDefaultHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appContext = context.getApplicationContext();
		initView(attrs);

	}
	@SuppressLint("NewApi")
	private void initView(AttributeSet attrs) {
		// With the one-argument constructor attrs is null and the default duration is kept.
		TypedArray arr = getContext().obtainStyledAttributes(attrs,R.styleable.PtrClassicHeader, 0, 0);
		if (arr != null) {
			animationDuration = arr.getInt(0,animationDuration);
			arr.recycle();
		}
		// Animations are built after the duration is read, since setDuration captures the value
		// when called.
		initAnimations();
		// Passing this as root attaches the layout, so the returned view is this header itself.
		View view = LayoutInflater.from(getContext()).inflate(com.transsion.fantasyfont.R.layout.refresh_header, this);
		arrowImage = (ImageView) view.findViewById(com.transsion.fantasyfont.R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) view.findViewById(com.transsion.fantasyfont.R.id.pull_to_refresh_progress);
		progressBar.setIndeterminateDrawable(appContext.getDrawable(com.transsion.fantasyfont.R.drawable.reflection_progress_drawable));
	}

	/**
	 * 初始化刷新动画
	 */
	private void initAnimations() {
		// Both rotations pivot on the image centre; fill-after holds the arrow at its end angle
		// until the next flip.
		flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(animationDuration);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(animationDuration);
		flipDownAnimation.setFillAfter(true);
	}

	/**
	 * 重置刷新头
	 */
	private void resetHeader() {
		hideArrow();
		// INVISIBLE rather than GONE keeps the header's layout size unchanged.
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 隐藏图标
	 */
	private void hideArrow() {
		// Clearing the animation drops the held fill-after rotation, so the arrow reappears
		// unrotated.
		arrowImage.clearAnimation();
		arrowImage.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
		resetHeader();
		// A pull let go before the refresh ends here, not in onUIRefreshBegin, so loopTask stops here too.
		loopTask.stop();
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
		// start runs the task immediately, which posts its first repeat one second later.
		loopTask.start();
		progressBar.setVisibility(View.INVISIBLE);
		arrowImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
		hideArrow();
		progressBar.setVisibility(View.VISIBLE);
		loopTask.stop();
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {
		hideArrow();
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
		 // The arrow flips only when the offset crosses the refresh height between two updates,
		 // while touched and with status PTR_STATUS_PREPARE. With height 100, going from 110 to 95 flips it down.
		 // An offset exactly equal to the height matches neither branch.
		 int refreshHeight = frame.getOffsetToRefresh();
		 int y = ptrIndicator.getCurrentPosY();
		 int lastOffsetY = ptrIndicator.getLastPosY();
		 // Down-flip: the offset moved from at or above the threshold to below it.
		 if (y < refreshHeight && lastOffsetY >= refreshHeight) {
			if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
				if (arrowImage != null) {
					arrowImage.clearAnimation();
					arrowImage.startAnimation(flipDownAnimation);
				}
            }
        } else if (y > refreshHeight && lastOffsetY <= refreshHeight) {
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                if (arrowImage != null) {
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipUpAnimation);
                }
            }
        }
	}

    /**
     * Uses the outer view's postDelayed and removeCallbacks, so its callbacks run on the view's
     * message queue.
     */
    private class RepeatingRunnable implements Runnable {
    	private boolean running = false;

    	private void start() {
    		running = true;
    		run();
    	}

    	private void stop() {
    		running = false;
    		// Removing the pending callback stops it at once; clearing running alone would still
    		// let one already-posted run fire, though it would not repost.
    		removeCallbacks(this);
    	}

    	@Override
    	public void run() {
    		if (running) {
    			// Each run schedules the next one second later while running stays true.
    			postDelayed(this, 1000);
    		}
    	}
    }
	
}
