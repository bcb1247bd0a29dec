/*
 * Draws a horizontal dashed line in light grey across the full view width, with dash and gap each
 * about 3 dp and the stroke as thick as the view is tall.
 */
package com.transsion.fantasyfont.fonts.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedView extends View {

	private Paint paint;
	/**
	 * 每个虚线的间距
	 */
	private int dotSpacing;
	private int width;

	public DottedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public DottedView(Context context) {
		super(context);
		initPaint(context);
	}

	private void initPaint(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#D7D6D9"));
		// 3 dp rounded to pixels: at density 2.0, 6.5 becomes 6.
		dotSpacing = (int) (context.getResources().getDisplayMetrics().density * 3 + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(width > 5){ //不超过5个像素不画虚线
			// Each step covers one dash plus one gap; width 30 with spacing 6 draws dashes at 0–6,
			// 12–18 and 24–30.
			for (int i = 0; i < width; i += dotSpacing * 2) {
				canvas.drawLine((float) i, 0.0f, (float) (i + dotSpacing),
						(float) 0, paint);
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		// The stroke is centred on y = 0, so only its lower half falls inside the view.
		paint.setStrokeWidth(h);
		postInvalidate();
	}

}
