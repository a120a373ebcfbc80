/*
 * Lays out a credits "share" block by percentage: a text view, Facebook and Twitter image buttons
 * each covered by a Button with the same bounds, and a full-size background image. Children are
 * looked up by ID on the first measure or layout, so they must already be inflated as descendants.
 * Every rectangle and the text size derive from the block's own width and height.
 */
package com.brasavia.credits;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.cauet.R;

public class FCCreditBloc1 extends ViewGroup
{
	private TextView shareText = null;
	private ImageView facebookBtn = null;
	private ImageView twitterBtn = null;
	private ImageView creditFond = null;
	
	private Button twitterShadowBtn = null;
	private Button facebookShadowBtn = null;
	
	public FCCreditBloc1(Context context) 
	{
		super(context);
	}


	public FCCreditBloc1(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}


	public FCCreditBloc1(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
	
		
		int w = MeasureSpec.getSize(widthMeasureSpec); 
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		// Only the share text gets an explicit measure, 90% by 26% of the block, matching its
		// layout box of 5–95% wide and 4–30% high; the other children get no measure call here.
		shareText.measure(MeasureSpec.makeMeasureSpec(w*90/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h*26/100, MeasureSpec.EXACTLY));
		
	}
	
	/**
	 * shareText doubles as the "already looked up" flag, so all six fields are filled in one pass
	 * and never looked up again.
	 */
	private void init()
	{
		
		if (shareText == null) 
		{
			shareText = (TextView)findViewById(R.id.credit_share);
			
			facebookBtn = (ImageView)findViewById(R.id.credit_share_facebook);
			twitterBtn = (ImageView)findViewById(R.id.credit_share_twitter);
			creditFond = (ImageView)findViewById(R.id.credit_fond_1);
			
			twitterShadowBtn = (Button)findViewById(R.id.credit_share_twitter_button);
			facebookShadowBtn = (Button)findViewById(R.id.credit_share_facebook_button);		
		}

	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		
		init();
		
		int w = r-l;
		int h = b-t;


		shareText.layout(w*5/100, h*4/100, w*95/100, h*30/100);
		
		// Each image and its covering Button share one rectangle; e.g. for w=400, h=200 both span
		// x 108–176 and y 90–176.
		facebookBtn.layout(w*27/100, h*45/100, w*44/100, h*88/100);
		facebookShadowBtn.layout(w*27/100, h*45/100, w*44/100, h*88/100);
		
		twitterBtn.layout(w*57/100, h*45/100, w*74/100, h*88/100);
		twitterShadowBtn.layout(w*57/100, h*45/100, w*74/100, h*88/100);	
		
		creditFond.layout(0, 0, w, h);
		
		// Text size is 17.65% of block height in pixels; e.g. h=200 gives 35.3, truncated to 35
		// px.
		shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(17.65*h/100));
	}
	
	

}
