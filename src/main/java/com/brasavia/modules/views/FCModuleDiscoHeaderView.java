/*
 * Lays out a header bar with a background, a title and a social button, and slides all three
 * vertically. animationStep sets how far they are shifted up: 1 puts them a full height above the
 * bar's top, and 0 puts them in place. animate runs a 250 ms Animation whose frames move the step
 * and call requestLayout, so onLayout redraws each stage of the slide. setData puts the Name value
 * into the title. Both public methods run their work through runOnUiThread, and the title's text
 * size follows its measured height, so onMeasure must run before onLayout.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class		FCModuleDiscoHeaderView
extends				ViewGroup
{
	private View									background = null;
	private TextView								title = null;
	private ImageButton								social = null;
	
	/**
	 * Starts at 1, so the header is laid out wholly above its own bounds until animate(false)
	 * runs.
	 */
	private float									animationStep = 1.0f;
	
	public	FCModuleDiscoHeaderView(Context context) { super(context); }
	public	FCModuleDiscoHeaderView(Context context, AttributeSet attr) { super(context, attr); }
	public	FCModuleDiscoHeaderView(Context context, AttributeSet attr, int defStyle) { super(context, attr, defStyle); }
	
	private void		init()
	{
		if(this.background == null)
		{
			this.background = this.findViewById(R.id.disco_headerback);
			this.title = (TextView) this.findViewById(R.id.disco_headertitle);
			this.social = (ImageButton) this.findViewById(R.id.disco_headersocial);
		}
	}
	
	@Override
	protected void		onLayout(boolean changed, int l, int t, int r, int b)
	{
		this.init();
		
		int				w, h, s, sh, sw;
		
		w = r - l;
		h = b - t;
		
		// vertical shift driven by the slide animation
		s = -(int) (this.animationStep * h);
		// For h = 80 and a step of 0.25, s is -20 and the background spans -20 to 60.
		this.background.layout(0, s, w, s + h);
		
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			this.title.layout(w * 5 / 100, s, w * 95 / 100, s + h);
			this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (this.title.getMeasuredHeight() * 0.50f));
			
			sh = h * 60 / 100;
			
			this.social.layout(w * 91 / 100, ((h - sh) / 2) + s, w * 98 / 100, ((h + sh) / 2) + s);
		}
		else
		{
			this.title.layout(0, h * 5 / 100 + s, w, h * 40 / 100 + s);
			this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (this.title.getMeasuredHeight() * 0.50f));
			sh = h * 43 / 100;
			sw = (int) (sh * 1.26f);
			// The button is 43% of h tall and 1.26 times that wide, centred across. For w = 400
			// and h = 200, sh = 86 and sw = 108, so it spans 146 to 254 across and 88 to 174 down,
			// plus s.
			this.social.layout(( w - sw) >> 1, h * 44 / 100 + s, (w + sw) >> 1, s + sh + h * 44 / 100);
		}
	}
	
	@Override
	protected void		onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		this.init();
		
		int				w, h;
		
		w = MeasureSpec.getSize(widthMeasureSpec);
		h = MeasureSpec.getSize(heightMeasureSpec);
		
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			// These sizes match the title's layout slots: 90% of the width in landscape, and 35%
			// of the height (5% to 40%) in portrait.
			this.title.measure(MeasureSpec.makeMeasureSpec(w * 90 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
		else
		{
			this.title.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h * 35 / 100, MeasureSpec.EXACTLY));
		}
	}
	
	public void		animate(final boolean up)
	{
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run()
			{
				// Starting from the current step lets a reversed call go on from a mid-slide
				// position instead of jumping.
				final float			start = FCModuleDiscoHeaderView.this.animationStep;
				final float			target = (up) ? 1.0f : 0.0f;
				
				Animation			an = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t)
					{
						FCModuleDiscoHeaderView.this.animationStep = start + ((target - start) * interpolatedTime);
						FCModuleDiscoHeaderView.this.requestLayout();
					}
				};
				
				an.setDuration(250);
				FCModuleDiscoHeaderView.this.startAnimation(an);
			}
		});
	}
	
	public void  setData(final JSONObject item)
	{
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					FCModuleDiscoHeaderView.this.title.setText(item.getString("Name"));
				}
				catch (JSONException jsone) { }
			}
		});
	}
}
