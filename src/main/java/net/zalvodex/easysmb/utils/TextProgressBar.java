/*
 * ProgressBar that draws a text string centered over the bar, "HP" in black by default. setText
 * and setTextColor change the text and paint and then request a redraw with postInvalidate, which
 * works from any thread.
 */
package net.zalvodex.easysmb.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

	private String text = "HP";
	private Paint paint = new Paint();
	
	public TextProgressBar(Context context) {
		super(context);
		
		paint.setColor(Color.BLACK);
	}
	
	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint.setColor(Color.BLACK);
	}
	
	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		paint.setColor(Color.BLACK);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = new Rect();
		
		paint.getTextBounds(text, 0, text.length(),  bounds);
		// Text bounds are measured from the baseline origin, so subtracting their center puts the
		// center of the text at the view's center. For width 200 with bounds centerX 30, x is 70;
		// for height 40 with bounds from -14 to 0, centerY is -7 and y is 27.
		int x = (getWidth() / 2) - bounds.centerX();
		int y = (getHeight() / 2) - bounds.centerY();
		canvas.drawText(text, x, y, paint);
	}
	
	/**
	 * Synchronized on the view, like onDraw, so the text is not replaced while a frame draws it.
	 */
	public synchronized void setText(String text) {
		this.text = text;
		drawableStateChanged();
		postInvalidate();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		drawableStateChanged();
		postInvalidate();
	}

}
