/*
 * Button that shows progress behind its text. The foreground attribute becomes a colour or a
 * bitmap that onDraw paints over a width proportional to progress/max. If the background is a
 * ClipDrawable, its level is set to the remaining fraction and it is drawn over a full-width
 * foreground, so the uncovered part shows progress. setProgress stores the value and posts a
 * redraw; at zero the clip background is restored to full.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.util.DefaultFontHelper;
import com.transsion.fantasyfont.fonts.util.DensityUtils;

@SuppressLint({"DrawAllocation", "AppCompatCustomView"})
public class ProgressButton extends Button {
	private int progress = 0;
	private int foregroundColor = 0;
	private int max = 100;
	private int cornerRadius = 0;
	private Bitmap foregroundBitmap = null;
	private ClipDrawable clipDrawable = null;
	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(context, attrs);
		
	}
	
	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ProgressButton); 
		// Attributes are read by styleable index: 2 is max, 3 progress, 0 corner radius in dp and
		// 1 the foreground drawable.
		max = typedArray.getInteger(2, 100);
		progress = typedArray.getInteger(3, 0);
		cornerRadius = DensityUtils.dp2px(context, typedArray.getInteger(0,0));
		Drawable foreground = typedArray.getDrawable(1);
		if(foreground != null){
			// A plain colour is painted directly; any other drawable is rasterised once to a
			// bitmap here.
			if(foreground instanceof ColorDrawable){
				foregroundColor = ((ColorDrawable)foreground).getColor();
			}else{
				foregroundBitmap = DefaultFontHelper.drawableToBitmap(foreground);
			}
		}
		if(getBackground() instanceof ClipDrawable){
			clipDrawable = (ClipDrawable) getBackground();
			// ClipDrawable levels run 0 to 10000, and 10000 shows the whole drawable.
			clipDrawable.setLevel(10000);// full
		}
		typedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		if(progress > 0){
			RectF rectFProgressBtn = new RectF(0, 0, this.getWidth(), this.getHeight()); 
			// 刷新剩余区域
			if(clipDrawable != null){
                // Level is the remaining fraction: max 100 and progress 30 give 7000, so 70% of
                // the clip background still shows.
                clipDrawable.setLevel((max - progress) * 10000 / max);
			}
			if(foregroundColor != 0){
				paint.setColor(foregroundColor);
				float ax = 0;
				float ay = 0;
				float bx = 0;
				float by = 0;
				RectF rectFProgress = null;
				if(clipDrawable == null){
					ax = 0;
					ay = 0;
					// Integer arithmetic before the float store: width 300, progress 30, max 100
					// gives 90 px.
					bx = this.getWidth() * progress/max;
					by = this.getHeight();
					rectFProgress = new RectF(ax, ay, bx, by);
				}else{
					ax = 0;
					ay = 0;
					// With a clip background the colour fills nearly the full width, and the clip
					// drawable drawn afterwards covers the part not yet reached.
					bx = this.getWidth() - 3;
					by = this.getHeight();
					rectFProgress = new RectF(ax, ay, bx, by);
				}
				canvas.drawRoundRect(rectFProgress, cornerRadius, cornerRadius, paint);
			}else if(foregroundBitmap != null){
				float ax = 0;
				float ay = 0;
				float bx = 0;
				float by = 0;
				RectF rectFProgress = null;
				if(clipDrawable == null){
					ax = 0;
					ay = 0;
					bx = this.getWidth() * progress/max;
					by = this.getHeight();
					
					 rectFProgress = new RectF(ax, ay, bx, by);
					
				}else{
					ax = 0;
					ay = 0;
					bx = this.getWidth();
					by = this.getHeight();
					rectFProgress = new RectF(ax, ay, bx, by);
				}
				
				canvas.drawBitmap(foregroundBitmap, null,rectFProgress , paint);
			}
			if(clipDrawable != null){
				clipDrawable.draw(canvas);
			}
		}else{
			if(clipDrawable != null){
				clipDrawable.setLevel(10000);// full
			}
		}
		// The superclass draws last, so the button text stays above the progress fill.
		super.onDraw(canvas);
	}
	
	/**
	 * 设置最大值，默认100
	 */
	public void setMax(int max){
		this.max = max;
	}

	public void setForeground(int color){
		this.foregroundColor = color;
	}
	/**
	 * 设置进度
	 */
	public void setProgress(int progress){
		// Values above max are ignored rather than clamped; there is no lower bound check.
		if(progress > max)
			return;
		// Dropping from some progress back to 0 restores the full clip background, matching the
		// reset onDraw does when progress is 0.
		if(clipDrawable != null && (progress == 0 && this.progress != 0)){
			clipDrawable.setLevel(10000);// full
		}
		this.progress = progress;
		// postInvalidate lets this setter be called from a non-UI thread.
		this.postInvalidate();
	}
	
	public int getMax(){
		return max;
	}
	
	public int getProgress(){
		return progress;
	}
}
