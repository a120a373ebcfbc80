/*
 * TextView that, whenever it consumes a touch event, asks its assigned ListView not to intercept
 * the rest of the gesture.
 */
package com.brasavia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class FCTextViewForListView extends TextView {
	/**
	 * Set by the owner. While it is null, touches behave as in a plain TextView.
	 */
	public ListView list = null;
	boolean here = false;
	
	public FCTextViewForListView(Context context) {
		super(context);
	}
	
	public FCTextViewForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCTextViewForListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	   
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		// Requested on each consumed event, so the request is renewed throughout the gesture.
		if (ret && list != null) {
			list.requestDisallowInterceptTouchEvent(true);
		}
		return ret;
	}
 }
