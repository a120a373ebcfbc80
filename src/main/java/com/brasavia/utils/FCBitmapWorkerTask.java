/*
 * Decodes a drawable resource off the UI thread to the size and scaling mode set in its public
 * fields, then places it in an ImageView held through a weak reference. Results are cached as PNG
 * files keyed by resource id, mode and requested size, so later requests decode the cached file
 * instead. A static lock serializes the decoding and cache writing of all tasks. The listener is
 * told only when a bitmap has reached a view that still exists.
 */
package com.brasavia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brasavia.FCFoloBoxController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FCBitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
{
	/**
	 * NO_SCALE keeps the decoded size and SCALE stretches to exactly the target; the RATIO modes
	 * keep the aspect ratio, CROP covering the target and FIT staying inside it.
	 */
	public static final int NO_SCALE = 0, SCALE_RATIO_CROP = 1, SCALE_RATIO_FIT = 2, SCALE = 3;
	
	public FCBitmapWorkerTask(ImageView imageView)
	{
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

	// Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params)
    {
    	// Targets must be set before execute; a zero dimension yields null and leaves the view
    	// unchanged.
    	if(targetH == 0 || targetW == 0)
    		return null;
    	
    	Bitmap result = null;
    	
    	synchronized(LOCK)
    	{
    		data = params[0];
    		
    		// The key is built before the RATIO modes change targetW or targetH, so it records the
    		// requested size: resource 5, mode 1 and 300x200 give 5_1_300_200.
    		final String filename = Integer.toString(data) + "_" + Integer.toString(mode)+ 
    				"_" + Integer.toString(targetW) + "_" + Integer.toString(targetH);
    		
    		if(FCFileProxy.fileExists(filename, "ResPicCache"))
    		{
    			result = BitmapFactory.decodeFile(FCFileProxy.getPath(filename, "ResPicCache"), null);
    		}	
    		else
    		{
    			if(mode == NO_SCALE)
    				result = BitmapFactory.decodeResource(FCFoloBoxController.instance.appContext.getResources(), data, null);
    			else
    			{
    				BitmapFactory.Options opts = new BitmapFactory.Options();
        			Bitmap bmp = null;
    			
    				// Reads only the dimensions, without allocating pixels.
    				opts.inJustDecodeBounds = true;
    				BitmapFactory.decodeResource(FCFoloBoxController.instance.appContext.getResources(), data, opts);
    			
    				int orgWidth = opts.outWidth;
    				int orgHeight = opts.outHeight;
	    			result = null;
	    			
	    			// Fresh options, so the next decode returns pixels and not just bounds.
	    			opts = new BitmapFactory.Options();
	    			
	    			if(mode == SCALE_RATIO_CROP)
	    			{
	    				// Cover example: a 300x200 target (1.5) against a 400x400 original (1.0).
	    				// 1.5 is larger, so targetH becomes 400*300/400 = 300, giving 300x300.
	    				if((float)targetW / (float)targetH > (float)orgWidth / (float)orgHeight)
	    					targetH = (orgHeight * targetW) / orgWidth;
	    				else
	    					targetW = (orgWidth * targetH) / orgHeight;
	    			
	    				bmp = BitmapFactory.decodeResource(FCFoloBoxController.instance.appContext.getResources(), data, opts);
	    				result = Bitmap.createScaledBitmap(bmp, targetW, targetH, false);
	    				// createScaledBitmap can return the source itself when the size already
	    				// matches, and it must not be recycled then.
	    				if(result != bmp)
	    					bmp.recycle();
	    			}
	    			else if(mode == SCALE_RATIO_FIT)
	    			{
	    				// Fit example with the same sizes: 1.5 is not smaller, so targetW becomes
	    				// 400*200/400 = 200, giving 200x200 inside the target.
	    				if((float)targetW / (float)targetH < (float)orgWidth / (float)orgHeight)
	    					targetH = (orgHeight * targetW) / orgWidth;
	    				else
	    					targetW = (orgWidth * targetH) / orgHeight;
	    			
	    				bmp = BitmapFactory.decodeResource(FCFoloBoxController.instance.appContext.getResources(), data, opts);
	    				result = Bitmap.createScaledBitmap(bmp, targetW, targetH, false);
	    				if(result != bmp)
	    					bmp.recycle();
	    			}
	    			else if(mode == SCALE)
	    			{
	    				bmp = BitmapFactory.decodeResource(FCFoloBoxController.instance.appContext.getResources(), data, opts);
	    				result = Bitmap.createScaledBitmap(bmp, targetW, targetH, false);
	    				if(result != bmp)
	    					bmp.recycle();
	    			}
	    			
	    			if(result != null)
	    			{
	    				final Bitmap resultForThread = result;
	    				// The cache write runs on a low-priority thread so the result is returned
	    				// without waiting. It holds LOCK, so no task reads the file half written. A
	    				// failed write is ignored and the image is simply decoded again next time.
	    				Thread writeBmpThread = new Thread()
	    				{
	    					public void run()
	    					{
	    						synchronized(LOCK)
	    						{
	    							try
	    							{
	    								FileOutputStream out = FCFileProxy.getFileOutputStream(filename, "ResPicCache");
	    								resultForThread.compress(Bitmap.CompressFormat.PNG, 90, out);
	    								out.close();
	    							}
	    							catch(IOException e)
	    							{
	    								
	    							}
	    						}
	    					}
	    				};
	    				writeBmpThread.setPriority(Thread.MIN_PRIORITY);
	    				writeBmpThread.start();
	    			}
	    		}	
    		}
    	}
        
        return result;
    }
    
	@Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // Runs on the UI thread; a null bitmap or a collected view means nothing is shown and the
        // listener is not called.
        if (imageViewReference != null && bitmap != null)
        {
            final ImageView imageView = imageViewReference.get();
            
            if (imageView != null)
            {
            	imageView.setImageBitmap(bitmap);
            
            	if(listener != null)
            		listener.workDone();
            }
        }
    }
    
    /**
     * Set before execute; the RATIO modes overwrite them with the scaled size.
     */
    public int targetW = 0;
    public int targetH = 0;
    public int mode = 0;
    public FCBitmapWorkerTaskListener listener = null;
    
    private int data = 0;
    private static Object LOCK = new Object();
	
	private final WeakReference<ImageView> imageViewReference;
}
