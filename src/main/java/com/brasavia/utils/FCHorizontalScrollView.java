/*
 * HorizontalScrollView that forwards scroll changes to an optional listener, skipping calls whose
 * previous x matches the one last forwarded.
 */
package com.brasavia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class FCHorizontalScrollView extends HorizontalScrollView {
	private FCScrollViewListener scrollViewListener = null;
	/**
	 * Last oldx passed to the listener. It starts at -1 before anything has been forwarded.
	 */
	private int oldXBackup = -1;
	
	public FCHorizontalScrollView(Context context) {
        super(context);
    }

    public FCHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FCHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(FCScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {    	
        super.onScrollChanged(x, y, oldx, oldy);
        // Filters on oldx, so a second callback from the same starting x (for example 40 to 50,
        // then 40 to 60) is dropped.
        if(scrollViewListener != null && oldXBackup != oldx) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
            oldXBackup = oldx;
        }
    }
}
