package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns vertical drags into slide deltas for the parent player, and a release without movement
 * into a click.
 */
public class		FCModulePlayerGestureView
extends				View
{
	public FCModuleViewPlayer						parentView = null;
	
	private boolean									lastYInit = false;
	private float									lastY = 0.0f;
	private boolean									moving = false;
	
	public	FCModulePlayerGestureView(Context context)
	{ super(context); }
	
	public	FCModulePlayerGestureView(Context context, AttributeSet attr)
	{ super(context, attr); }
	
	public	FCModulePlayerGestureView(Context context, AttributeSet attr, int defStyle)
	{ super(context, attr, defStyle); }
	
	public void		init(FCModuleViewPlayer parentView)
	{
		this.parentView = parentView;
	}
	
	@Override
	public boolean	onTouchEvent(MotionEvent event)
	{
		if(this.parentView != null)
		{
			// Each gesture starts afresh, even when the last one was cancelled or ended during an
			// animation and so never reached the reset below.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				lastYInit = false;
				moving = false;
			}
			// Events are dropped while the parent animates, though they are still consumed.
			if(!this.parentView.animating)
			{
				if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// ACTION_DOWN only resets the state; the first MOVE sets the baseline, so its
					// delta is 0.
					if(!lastYInit)
					{
						lastYInit = true;
						lastY = event.getRawY();
					}
					
					// Any nonzero movement counts as a drag.
					if(!moving && Math.abs(event.getRawY() - lastY) > 0) { moving = true; }
					
					this.parentView.slide(event.getRawY() - lastY);
					lastY = event.getRawY();
					
					this.parentView.postInvalidate();
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(moving)
					{
						this.parentView.slideEnd();
						moving = false;
					}
					else { this.performClick(); }
					
					lastYInit = false;
				}
			}
		}
		
		// Always consumed, so this view keeps receiving the gesture even with no parent set.
		return true;
	}
}
