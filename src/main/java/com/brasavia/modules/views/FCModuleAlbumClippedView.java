package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose drawing is limited to clippedPath, in view coordinates.
 */
public class FCModuleAlbumClippedView extends ImageView
{
	public Path clippedPath = new Path();
	
	public FCModuleAlbumClippedView(Context context)
	{
		super(context);
		
		// Allow to clip the view with a path
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public FCModuleAlbumClippedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Allow to clip the view with a path
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public FCModuleAlbumClippedView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Allow to clip the view with a path
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	protected void onDraw(Canvas canvas)
	{
		// The clip is set before the image draws, so nothing outside the path is painted.
		canvas.clipPath(clippedPath);
		super.onDraw(canvas);
	}
}
