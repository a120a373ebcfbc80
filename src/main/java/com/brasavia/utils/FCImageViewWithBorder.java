/*
 * ImageView that draws a 2-pixel anti-aliased rectangle outline over its image in borderColor.
 */
package com.brasavia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brasavia.FCFoloBoxController;

public class FCImageViewWithBorder extends ImageView {
	private Paint paint = new Paint();
	/**
	 * 0 means unset. The first draw replaces it with the CustomColor property, or with red in the
	 * layout editor.
	 */
	public int borderColor = 0;
	
	public FCImageViewWithBorder(Context context) {
		super(context);
	}

	public FCImageViewWithBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCImageViewWithBorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(isInEditMode()) {
			borderColor = Color.RED;
		}
		else if(borderColor == 0) {
			// Parsed only while borderColor is 0, so a colour that callers set is kept and the
			// property is read once.
			borderColor = Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor"));
		}
		paint.setColor(borderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		paint.setAntiAlias(true);
		// The stroke is centred on the view's edges, so only its inner half falls inside the
		// bounds.
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
