/*
 * Positions the children of a news tile at fixed percentages of the tile's own width and height,
 * and sizes their text from that height. Child views are looked up by id on the first measure or
 * layout pass. Both passes then use the children without null checks, so the inflated layout has
 * to provide every id. The tile always takes the full size its parent offers, whatever the measure
 * mode.
 */
package com.brasavia.mosaicButtons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brasavia.cauet.R;
import com.brasavia.utils.FCAutoScaleTextView;

public class FCMosaicBtnNewsContent extends RelativeLayout
{
	/**
	 * All six are set together in init, and a non-null value here marks that lookup as done.
	 */
	private ImageView             iconView    = null;
	private ImageView             sourceIcon  = null;
	private FCAutoScaleTextView   timeLabel   = null;
	private FCAutoScaleTextView   news        = null;
	private View                  topView     = null;
	private View                  bottomView  = null;
	
	
	public FCMosaicBtnNewsContent(Context context)
	{
		super(context);
	}
	
	
	public FCMosaicBtnNewsContent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	public FCMosaicBtnNewsContent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Looks up the six children only once. Only iconView is tested, so all six are assumed to be
	 * found in the same pass.
	 */
	private void init()
	{
		if (iconView == null)
		{
			iconView   = (ImageView)            findViewById(R.id.newsiconview);
			sourceIcon = (ImageView)            findViewById(R.id.sourceicon);
			timeLabel  = (FCAutoScaleTextView)  findViewById(R.id.timelabel);
			news       = (FCAutoScaleTextView)  findViewById(R.id.newslabel);
			topView    = findViewById(R.id.topView);
			bottomView = findViewById(R.id.bottomView);
		}
	}
	
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		init();
		
		int width  = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// The size modes are dropped, so an AT_MOST or UNSPECIFIED spec still gives its size as an
		// exact dimension.
		this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(width,  MeasureSpec.EXACTLY),
						    	   MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	
		// Only the two text labels are measured here, and the other children get their bounds from
		// onLayout alone. For a 200 x 160 tile the time label is measured at 156 x 30 and the news
		// label at 188 x 102.
		this.timeLabel.measure(MeasureSpec.makeMeasureSpec(78 * width / 100,  MeasureSpec.EXACTLY),
				  	 	        MeasureSpec.makeMeasureSpec(19 * height / 100, MeasureSpec.EXACTLY));
	
		this.news.measure(MeasureSpec.makeMeasureSpec(94 * width / 100,  MeasureSpec.EXACTLY),
        	  	 	       MeasureSpec.makeMeasureSpec((int)(63.75 * height / 100), MeasureSpec.EXACTLY));									
	}
	
	
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		init();

		int width  = (r - l);
		int height = (b - t);
        
		// Every bound is an integer percentage of the tile. For width 200 and height 100 the
		// source icon spans x 3 to 22 and y 3 to 22.
		this.sourceIcon.layout( (int)( 1.5  * width  / 100                ),
						  	          3   * height / 100,
						  	          11  * width  / 100,
						  	          22  * height / 100);
		
		this.timeLabel.layout(14  * width  / 100,
						  	   3   * height / 100,
						  	   92  * width  / 100,
						  	   22  * height / 100);
		
		this.news.layout(     3  * width  / 100,
						  	  30  * height / 100,
						  	  97  * width  / 100,
						  	  (int)(93.75 * height / 100));
		
		// Text sizes are set in pixels from the height on each layout pass, so a 200 px tall tile
		// gets 20 px time text and 25 px news text.
		this.timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						   	       10 * height / 100);
		
		this.news.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							 (float) 12.5 * height / 100);
		
		// The icon side is half the width, capped at 100 px. The shift binds more loosely than +
		// and -, so each bound is the halved sum or difference: width 300 and height 200 give side
		// 100 and bounds 100, 50, 200, 150.
		int iconSize = Math.min(100, width >> 1);
		
		// Icon centred in the button
		this.iconView.layout((width  - iconSize >> 1),
		 		             (height - iconSize >> 1),
				             (width  + iconSize >> 1),
				             (height + iconSize >> 1));

		// The top quarter and the remaining three quarters split the tile with no gap, and the top
		// band is painted black on every layout pass.
		this.topView.layout(0,
				            0,
				            width,
				            25 * height / 100);
		
		this.topView.setBackgroundColor(Color.BLACK);
		
		this.bottomView.layout(0,
							25 * height / 100,
							width,
							height);
	}
}
