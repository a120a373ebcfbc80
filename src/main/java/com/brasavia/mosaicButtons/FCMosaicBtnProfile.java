/*
 * Builds a fixed tile that shows the logo stretched over its whole area and can add a profile
 * pictogram in its bottom-right corner. Views are attached through runOnUiThread on the shared
 * controller's activity, so FCFoloBoxController.instance must be set before a tile is constructed.
 * animate does nothing, so the tile never changes its content.
 */
package com.brasavia.mosaicButtons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;

public class FCMosaicBtnProfile extends FCMosaicButton 
{
	
	public FCMosaicBtnProfile(Context context)
	{
		super(context);
		init();
	}


	public FCMosaicBtnProfile(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	
	public FCMosaicBtnProfile(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	

	/**
	 * The pictogram is sized from the tile's width and height at the moment the runnable runs. A
	 * 200 x 200 tile gets a 70 x 70 icon, and a tile not yet laid out gets zero size. Each call
	 * adds one more pictogram view.
	 */
	public void setBioPicto()
	{
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
		{	
			@Override public void run()
			{
				ImageView bioPicto = new ImageView(getContext());
				
				bioPicto.setImageResource(R.drawable.cmn_icon_profil);
				bioPicto.setScaleType(ScaleType.FIT_CENTER);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(FCMosaicBtnProfile.this.getWidth() * 35 / 100,
						 											FCMosaicBtnProfile.this.getHeight() * 35 / 100);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				FCMosaicBtnProfile.this.addView(bioPicto, layoutParams);
			}
		});
	}

	
	
	/**
	 * Called from every constructor. The logo view is built on the calling thread, but adding it
	 * is posted to the UI thread.
	 */
	public void init()
	{
		final ImageView logo = new ImageView(getContext());
		
		logo.setImageResource(R.drawable.logo);
		logo.setScaleType(ScaleType.FIT_XY);
		
		setBorder();

		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
		{	
			@Override public void run()
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						 											 ViewGroup.LayoutParams.MATCH_PARENT);

				FCMosaicBtnProfile.this.addView(logo, layoutParams);
			}
		});
	}
	
	

	@Override public void animate(FCFoloBoxController controller, boolean transition, boolean doRand)
	{
		return;
	}
	
	
	
}
