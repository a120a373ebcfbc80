/*
 * A reusable grid cell that shows one album entry's picture, with a centred progress indicator and
 * a drawn border. init looks up the child views by id once, the first time layout, setData or a
 * callback needs them. setData cancels the image view's previous request and asks the resource
 * manager for a new picture sized to the cell minus its border. The manager answers through
 * imageHasBeenSet or errorSettingImage, which act only when the filename matches the current
 * thumbFilename. In landscape a background view surrounds an inset image and the border is drawn
 * around the image; otherwise the image fills the cell.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataAlbum;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleAlbumCellView extends ViewGroup implements FCResourceManager.FCResourceManagerListener
{
	private ImageView image = null;
	private ProgressBar actInd = null;
	private ImageView back = null;
	public int borderColor = 0xFF000000;
	private Paint paint = new Paint();
	private String thumbFilename = null;
	private String thumbURL = null;
	/**
	 * Must be set before setData, which derives the requested picture size from them; left at 0
	 * they request a 0 by 0 size.
	 */
	public int cellWidth;
	public int cellHeight;

	public FCModuleAlbumCellView(Context context)
	{
		super(context);
	}
		
	public FCModuleAlbumCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FCModuleAlbumCellView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private void init()
	{
		if  (image == null)
		{
			image = (ImageView) findViewById(R.id.albumcellimage);
			actInd = (ProgressBar) findViewById(R.id.albumcellactind);
			
			// Creating background only in landscape mode (background around the picture)
			if (FCFoloBoxController.instance.isLandscapeMode)
				back = (ImageView) findViewById(R.id.albumcellbackground);
		}
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		init();
		
        int width = r - l;
        int height = b - t;
        
        // The indicator is at most 48 px and a third of the height; a 90 px high cell gets 30.
        int actIndSize = Math.min(48, height / 3);
                
        if (FCFoloBoxController.instance.isLandscapeMode == true)
        {
        	// The inset is 7.5% of the width on all four sides; a 200 px wide cell gets 15, so the
        	// image spans 15 to 185.
        	int imgBorder = (int) (width*7.5/100);
        		        	
        	back.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
        				 MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        	back.layout(0, 0, width, height);
        	
        	
        	image.layout(imgBorder, imgBorder, width-imgBorder, height-imgBorder);
        }
        else {
        	image.layout(0, 0, width, height);
        }
        // Halving centres the indicator; width 200 and size 30 give 85 to 115.
        actInd.layout((width-actIndSize)>>1, (height-actIndSize)>>1, (width+actIndSize)>>1, (height+actIndSize)>>1);
	}
	
	/**
	 * The image is hidden and the indicator shown until loaded. Unsetting the old request keeps a
	 * late download for the previous entry from landing in this reused cell.
	 */
	public synchronized void setData(FCModuleDataAlbum module, final JSONObject album, JSONObject cellData)
	{
		init();
				
		image.setVisibility(View.INVISIBLE);
		actInd.setVisibility(View.VISIBLE);
		
		// We unset the previous image associated with this view to avoid bugs
		FCResourceManager.instance.unsetImageRequestForView(image);
		

		// Builds the path of picture to use for the selected album
		try
		{
			// Landscape Photos modules load the normal-size picture, and every other case loads
			// the thumbnail.
			if (FCFoloBoxController.instance.isLandscapeMode && module.type.equals("Photos"))
			{
				this.thumbFilename = cellData.getString("PictureNormalName");
				this.thumbURL = cellData.getString("PictureNormalURL");
				// For a 200 by 160 cell the border is 15, giving a requested size of 170 by 130.
				int imgBorder = (int) (cellWidth*7.5/100);
	        	int imageWidth = cellWidth-(imgBorder<<1);
	        	int imageHeight = cellHeight-(imgBorder<<1);

				FCResourceManager.instance.setImage(this.thumbFilename, module.cacheForAlbum(album), new WeakReference<ImageView>(image), new WeakReference<FCResourceManager.FCResourceManagerListener>(this), this.thumbURL, module.id, new Point(imageWidth, imageHeight));
			}
			else
			{
				this.thumbFilename = cellData.getString("PictureThumbName");
				this.thumbURL = cellData.getString("PictureThumbURL");
				int imgBorder = (int) (cellWidth*7.5/100);
	        	int imageWidth = cellWidth-(imgBorder<<1);
	        	int imageHeight = cellHeight-(imgBorder<<1);

				FCResourceManager.instance.setImage(this.thumbFilename, module.cacheForAlbum(album), new WeakReference<ImageView>(image), new WeakReference<FCResourceManager.FCResourceManagerListener>(this), this.thumbURL, module.id, new Point(imageWidth, imageHeight));
			}
        }
        catch (JSONException e)
        {
        }
	}
	
	protected void dispatchDraw(Canvas canvas)
	{
		// The border is drawn after the children so it lies on top of the image.
		super.dispatchDraw(canvas);
		
		// Set parameters to draw the border around the view
		paint.setColor(this.borderColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		
		if (!FCFoloBoxController.instance.isLandscapeMode)
		{
			canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
		}
		else 
		{
			canvas.drawRect(image.getLeft(), image.getTop(), image.getRight(), image.getBottom(), paint);
		}
             
	}

    @Override
    public void imageHasBeenSet(String filename)
    {
    	// The name check drops callbacks for an entry the cell showed before it was reused.
    	if (filename.equals(this.thumbFilename))
    	{
			init();
			// Visibility changes go through runOnUiThread so they run on the UI thread whatever
			// thread calls back.
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					actInd.setVisibility(View.INVISIBLE);
			    	image.setVisibility(View.VISIBLE);
				}
					});
		}
    }
    
	@Override
	public void errorSettingImage(String filename, View view)
	{
		if (filename.equals(this.thumbFilename))
    	{
			init();
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlphaAnimation animation = new AlphaAnimation(0, 1);
	    	        animation.setDuration(500);

					// On error the picture is cleared and faded in while the indicator stays
					// visible.
					image.setImageBitmap(null);
			    	image.startAnimation(animation);
			    	image.setVisibility(View.VISIBLE);
					actInd.setVisibility(View.VISIBLE);
				}
					});
    	}
	}
}
