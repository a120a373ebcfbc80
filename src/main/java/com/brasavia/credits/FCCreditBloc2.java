/*
 * Lays out a credits "follow" block by percentage: an auto-scaling heading, then a Facebook row
 * and a Twitter row, each with an image button, an overlaid Button of the same bounds and a text
 * label, over a full-size background. As in the share block, children are found by ID on the first
 * measure or layout. After layout, the two labels' paints are set to one shared text size.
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
import com.brasavia.utils.FCAutoScaleTextView;

public class FCCreditBloc2 extends ViewGroup
{
	private FCAutoScaleTextView followText = null;
	private ImageView fond = null;
	
	private TextView creditFollowFacebook = null;
	private TextView creditFollowTwitter = null;
	private ImageView facebookBtn = null;
	private ImageView twitterBtn = null;
	private Button twitterShadowBtn = null;
	private Button facebookShadowBtn = null;
	
	public FCCreditBloc2(Context context) 
	{
		super(context);
		
	}


	public FCCreditBloc2(Context context, AttributeSet attrs) 
	{
		super(context, attrs);	
	}


	public FCCreditBloc2(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	
	}
	
	/**
	 * followText acts as the lookup flag, so all eight fields are resolved together on the first
	 * call.
	 */
	private void init()
	{
		if (followText == null) 
		{
			followText = (FCAutoScaleTextView)findViewById(R.id.credit_follow);
			fond = (ImageView)findViewById(R.id.credit_fond_2);
			creditFollowFacebook = (TextView)findViewById(R.id.credit_follow_facebook_text);
			creditFollowTwitter = (TextView)findViewById(R.id.credit_follow_twitter_text);
			facebookBtn = (ImageView)findViewById(R.id.credit_follow_facebook_button);
			twitterBtn = (ImageView)findViewById(R.id.credit_follow_twitter_button);
			twitterShadowBtn = (Button)findViewById(R.id.credit_follow_shadow_twitter_button);
			facebookShadowBtn = (Button)findViewById(R.id.credit_follow_shadow_facebook_button);
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = MeasureSpec.getSize(widthMeasureSpec); 
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		
		init();
		
		// Measured sizes match the layout boxes below: heading 90% by 19% (5–95%, 3–22%), each
		// label 71% by 27% (25–96%, 28–55% or 66–93%).
		followText.measure(MeasureSpec.makeMeasureSpec(w*90/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h*19/100, MeasureSpec.EXACTLY));
		creditFollowFacebook.measure(MeasureSpec.makeMeasureSpec(w*71/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h*27/100, MeasureSpec.EXACTLY));
		creditFollowTwitter.measure(MeasureSpec.makeMeasureSpec(w*71/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h*27/100, MeasureSpec.EXACTLY));

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		init();
		
		int w = r-l;
		int h = b-t;


		followText.layout(w*5/100, h*3/100, w*95/100, h*22/100);
		
		// Both rows use the left column at 5–21% of the width; Facebook spans 26–57% of the
		// height, Twitter 64–95%, e.g. h=300 gives y 78–171 and 192–285.
		facebookBtn.layout(w*5/100, h*26/100, w*21/100, h*57/100);
		twitterBtn.layout(w*5/100, h*64/100, w*21/100, h*95/100);
		
		facebookShadowBtn.layout(w*5/100, h*26/100, w*21/100, h*57/100);
		twitterShadowBtn.layout(w*5/100, h*64/100, w*21/100, h*95/100);
		
		creditFollowFacebook.layout(w*25/100, h*28/100, w*96/100, h*55/100);
		creditFollowTwitter.layout(w*25/100, h*66/100, w*96/100, h*93/100);
		
		fond.layout(0, 0, w, h);
		
		// The heading size is 11.54% of height; e.g. h=300 gives 34.62, truncated to 34 px.
		followText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(11.54*h/100));
		
		// Integer arithmetic: h=300 gives 30 px, h=199 gives 19 px.
		creditFollowFacebook.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*10/100);
		creditFollowTwitter.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*10/100);
		
		// Sizes are read back from each label's paint after setTextSize, and both paints get the
		// smaller value so the two labels draw at one size.
		float facebookTextSize = creditFollowFacebook.getPaint().getTextSize();
		float twitterTextSize = creditFollowTwitter.getPaint().getTextSize();
		
		float txtSize = Math.min(facebookTextSize, twitterTextSize);
		
		creditFollowFacebook.getPaint().setTextSize(txtSize);
		creditFollowTwitter.getPaint().setTextSize(txtSize);

	}

}
