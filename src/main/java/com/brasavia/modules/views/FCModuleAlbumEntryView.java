/*
 * A label for an album: a small source picture followed by the album's name, sized to fit the text
 * but no wider than a third of the screen. onMeasure works out the width from the text bounds and
 * the picture size, and onLayout places the picture and title using the same picture size. setData
 * stores the album JSON, sets the title and loads the source picture named by the album's Source
 * from "SourcePicCache" with no URL. select and unselect keep a selected flag and switch the
 * title's highlight and colour on the UI thread.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleAlbumEntryView extends ViewGroup implements FCResourceManager.FCResourceManagerListener
{
	private ImageView sourcePic = null;
	private TextView title = null;
	public JSONObject albumData = null;
	private Rect textBounds = new Rect();
	private Point screenSize = new Point();
	private boolean selected = false;
	
	public FCModuleAlbumEntryView(Context context)
	{
		super(context);
	}
		
	public FCModuleAlbumEntryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FCModuleAlbumEntryView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private void init()
	{
		if (sourcePic == null)
		{
			sourcePic = (ImageView) findViewById(R.id.albumentrysourcepicture);
			title = (TextView) findViewById(R.id.albumentrytitle);
		}
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		init();
		
		// In the layout editor the app controller isn't used and the default measurement applies.
		if (!isInEditMode())
		{		
			// We get screen size to know which width is acceptable (no need for respect parameters size here)
			Display display = FCFoloBoxController.instance.appContext.getWindowManager().getDefaultDisplay();
			display.getSize(this.screenSize);
			
			// Getting max height dimension
	    	int height = MeasureSpec.getSize(heightMeasureSpec);
	        // The source picture is two thirds of the smaller of 44 and the height; a 60 px height
	        // gives 29.
	        int sourcePicDim = Math.min(44, height) * 2 / 3;
	        	        
	        // We accept to take 33% of width for name and the source picture, in regard of the name length
	        TextPaint tp = title.getPaint();
	        if (FCFoloBoxController.instance.isLandscapeMode)
	        	tp.setTextSize(FCFoloBoxController.instance.mainViewLayout.headerAppTitle.getTextSize());
	        else
	        	tp.setTextSize(height/3);
	        tp.getTextBounds(title.getText().toString(), 0, title.getText().length(), this.textBounds);
	        // The width is the text width plus two picture widths, capped at a third of the
	        // screen: 120 px of text and a 29 px picture give 178, cut to 160 on a 480 px screen.
	        int viewWidth = this.textBounds.width() + sourcePicDim*2;
	        if (viewWidth > this.screenSize.x / 3)
	        	viewWidth = this.screenSize.x / 3;
	        this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	        
	        // We measure the text in regard of the total dimensions of the view - picture width - margin
	        title.measure(MeasureSpec.makeMeasureSpec(viewWidth-sourcePicDim-(sourcePicDim>>1), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else
        {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		init();
		
        int width = r - l;
        int height = b - t;
        
        int sourcePicDim = Math.min(44, height) * 2 / 3;

        sourcePic.layout(0, (height-sourcePicDim)>>1, sourcePicDim, (height+sourcePicDim)>>1);
		// The title starts a quarter picture after the picture, at 36 for a 29 px picture, and
		// stops a quarter picture short of the right edge.
		title.layout(sourcePicDim+(sourcePicDim>>2), 0, width-(sourcePicDim>>2), height);
		if (FCFoloBoxController.instance.isLandscapeMode)
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FCFoloBoxController.instance.mainViewLayout.headerAppTitle.getTextSize());
		else
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, height/3);
	}
	
		
	public void setData(JSONObject album)
	{
		init();
			
		albumData = album;
		
		// We unset the previous image associated with this view to avoid bugs
		FCResourceManager.instance.unsetImageRequestForView(sourcePic);
		
		try
		{		
			// The title colour comes from the "CustomColor" property, and unselect restores the
			// same colour.
			title.setTextColor(Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor")));
			title.setText(albumData.getString("Name"));			
			// The album's Source names the cached source picture; no URL or module id is passed.
			FCResourceManager.instance.setImage(albumData.getString("Source"), "SourcePicCache", new WeakReference<ImageView>(sourcePic), new WeakReference<FCResourceManager.FCResourceManagerListener>(this), null, null, null);
        }
        catch (JSONException e)
        {
        }
	}

    @Override
    public void imageHasBeenSet(String filename)
    {
	
	}
    
    @Override
	public void errorSettingImage(String filename, View view)
	{

	}
    
    /**
     * Returns the previous state: true if already selected, with nothing changed, false if it has
     * just become selected.
     */
    public boolean select()
    {
    	if(this.selected)
    	{
    		return selected;
    	}
    	else
    	{
    		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
        	{
    			@Override
    			public void run()
    			{
		    		title.setSelected(true);
		    		title.setTextColor(0xFFFFFFFF);
				}
        	});
    		
    		this.selected = true;
    		
    		return false;
    	}
    }
    
    public void unselect()
    {
    	// The flag is cleared at once, while the visual change is posted to the UI thread.
    	this.selected = false;
    	FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
	    		title.setSelected(false);
	    		title.setTextColor(Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor")));
			}
    	});
    }

}
