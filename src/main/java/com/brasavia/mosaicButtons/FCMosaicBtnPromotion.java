/*
 * Shows a looping frame animation from promotion module data inside a tile with a black
 * background. Each animate call refreshes the module data, then either starts the animation when
 * its frames are ready or asks the module data to download them.
 */
package com.brasavia.mosaicButtons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataPromotion;
import com.brasavia.utils.FCAnimatableImageView;

public class FCMosaicBtnPromotion extends FCMosaicButton
{
	private FCAnimatableImageView   animImage  = null;
	
	
	public FCMosaicBtnPromotion(Context context)
	{
		super(context);
	}
	
	
	public FCMosaicBtnPromotion(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	public FCMosaicBtnPromotion(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	@Override public void animate(FCFoloBoxController controller, boolean transition, boolean doRand)
	{
		// Stale data is dropped on every pass here, not only on random passes.
		if (!FCAppDataManager.instance.contains(moduleData))
		{
			moduleData = null;
		}
		
		
		if (moduleData == null)
		{
			moduleData = FCAppDataManager.instance.getModuleDataWithType("Promo");
		}
		
		setBackgroundColor(Color.BLACK);
		
		FCModuleDataPromotion modulePromo = (FCModuleDataPromotion) moduleData;
		
		// downloading is a static flag on the class, so a download in progress holds back every
		// promotion tile. ready is set only on this branch.
		if ((modulePromo != null) && !FCModuleDataPromotion.downloading && modulePromo.animationIsPresent())
		{
			if (currentView == null)
			{
				LayoutInflater       inflater = controller.appContext.getLayoutInflater();
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
														ViewGroup.LayoutParams.MATCH_PARENT);

				currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnpromo, null);
				// The animation view is taken from the inflated layout before it is attached, so
				// it can be configured below while addView is still queued on the UI thread.
				animImage = (FCAnimatableImageView) currentView.findViewById(R.id.promoanim);
				
				controller.appContext.runOnUiThread(
						new Runnable()
						{
							@Override public void run()
							{
								addView(currentView, layoutParams);
							}
						});
			}
			
			// Runs on every qualifying pass and restarts the animation from the current frame
			// directory, with looping on and the view kept after a stop.
			animImage.setFrameDirectory(modulePromo.getAnimationDirectory());
			animImage.hideOnStop    = false;
			animImage.loop          = true;
			animImage.removeOnStop  = false;
			animImage.startAnimating();

			ready = true;
		}
		else if (modulePromo != null)
		{
			// The tile passes itself to the download, and ready is not set on this branch.
			modulePromo.downloadAnimation(this);
		}	
	}
}
