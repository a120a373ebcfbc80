/*
 * Lays out a full-screen mosaic screen. A background image fills the view, a signature, a loader
 * and a logo sit at fixed fractions of the size, and a horizontal scroll view fills the space
 * below the header. Child views are looked up lazily on the first measure or layout pass. Sizes
 * depend on the header height and, in landscape, on the player's fixed height, both read from the
 * shared controller. initImages renders the background off the UI thread, and workDone makes the
 * layout visible once that task reports back.
 */
package com.brasavia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.brasavia.cauet.R;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCBitmapWorkerTask;
import com.brasavia.utils.FCBitmapWorkerTaskListener;

public class FCMosaicViewLayout extends ViewGroup implements FCBitmapWorkerTaskListener
{
	
	
	public ImageView mosaicBackground = null;
	public ImageView foloboxSignature = null;
	public FCAnimatableImageView splashLoader = null;
	public ImageView logoView = null;
	public HorizontalScrollView mosaicScrollView = null;
	public FCMosaicScrollContentView mosaicContentView;
	
	/**
	 * Decodes the background for the current orientation, scaled and cropped to the screen's pixel
	 * size; the task calls workDone on this layout when it finishes.
	 */
	public void initImages()
	{
		//Custom background loading
		ImageView background = (ImageView)findViewById(R.id.mosaicbackground);
		FCBitmapWorkerTask renderTask = new FCBitmapWorkerTask(background);
		renderTask.listener = this;
		renderTask.mode = FCBitmapWorkerTask.SCALE_RATIO_CROP;
		renderTask.targetW = FCMainActivity.dm.widthPixels;
		renderTask.targetH = FCMainActivity.dm.heightPixels;
		
		if(FCFoloBoxController.instance.isLandscapeMode)
		renderTask.execute(R.drawable.tbt_background_g);
		else
			renderTask.execute(R.drawable.smt_background_g);
	}
	
	public FCMosaicViewLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
	}
	
	public FCMosaicViewLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	
		
	}
	
	public FCMosaicViewLayout(Context context)
	{
		super(context);
	
	}

	/**
	 * Looks up the child views once; a non-null scroll view marks the lookup as done, so this must
	 * run after the children have been inflated.
	 */
	void init() 
	{
		//no scrollview => not init
		if(mosaicScrollView == null)
		{
			mosaicBackground = (ImageView)findViewById(R.id.mosaicbackground);
			foloboxSignature = (ImageView)findViewById(R.id.foloboxSignature);
			splashLoader = (FCAnimatableImageView)findViewById(R.id.splashLoader);
			logoView = (ImageView)findViewById(R.id.logoView);
			mosaicScrollView = (HorizontalScrollView)findViewById(R.id.mosaicscrollview);
			mosaicContentView = (FCMosaicScrollContentView)findViewById(R.id.mosaiccontentview);
		}
		
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
		
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		
		int headerSize = isInEditMode() ? 44 : FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
		// A header not yet measured gives 0; the pass then keeps the size from super and leaves
		// the scroll view unmeasured until a later pass.
		if(headerSize == 0)
			return;
		
		int padding = 0;
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			if(FCFoloBoxController.instance.mainViewLayout.playerView!=null)
			{
				padding += (int) FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
				
			}
		}
		
		
		// The scroll view gets the full width and the height less the header and, in landscape,
		// the player: 1080x1920 with a 150 px header and a 200 px player gives 1080x1570. The
		// other children are not measured here.
		mosaicScrollView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight-headerSize-padding,MeasureSpec.EXACTLY));
		
	}
	


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		init();
		
		int headerSize = isInEditMode() ? 44 : FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
		
		int width = right-left;
		int height=bottom-top;
		
		
		mosaicBackground.layout(0,0,width,height);
		
		// The children other than the background are optional, and each is placed as a percentage
		// box: for 1000x2000 the signature spans 250,1660 to 750,1960.
		if(foloboxSignature != null)
		{
			foloboxSignature.layout(width*25/100, height*83/100, width*75/100, height*98/100);
		}
		if(splashLoader != null)
		{
			splashLoader.layout(width*28/100, height*52/100, width*72/100, height*81/100);
		}
		
		if(logoView != null)
		{
			int centerX = width/2;
			int centerY = height*33/100;
			// The logo is a square centred at mid-width and 33% of the height, with its side the
			// smaller of 56% of the width and 38% of the height: for 1000x2000 that is
			// min(560,760)=560, giving 220,380 to 780,940.
			int minimumDimension = Math.min(width*56/100, height*38/100);
			int halfSize = minimumDimension/2;
			logoView.layout(centerX-halfSize, centerY-halfSize, centerX+halfSize, centerY+halfSize);
		}
		
		int padding = 0;
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			if(FCFoloBoxController.instance.mainViewLayout.playerView!=null)
			{
				padding = (int) FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
				
			}
		}
		
		
		
		// Runs from the bottom of the header to the height less the player padding, matching the
		// height onMeasure gave it.
		mosaicScrollView.layout(0, headerSize,width, height-padding);
	}

	@Override
	public void workDone() 
	{
		// Called by the background render task once its bitmap is ready.
		setVisibility(View.VISIBLE);
		
	}
	
	
}
