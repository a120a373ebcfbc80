/*
 * Fills a mosaic tile with a video thumbnail picked from a video album and swaps thumbnails when
 * asked to animate. animate resolves the module data and the album kept in the
 * FCModuleDataLinkVideo and inflates the tile layout. It then either starts an asynchronous
 * thumbnail load through FCResourceManager or falls back to a default pattern. ready is false
 * while a load is pending. The imageHasBeenSet and errorSettingImage callbacks, matched against
 * imageFilename, show or hide the play icon and finish any transition between the old and new
 * layout.
 */
package com.brasavia.mosaicButtons;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.FCResourceManager.FCResourceManagerListener;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkVideo;
import com.brasavia.modules.datas.FCModuleDataPhoto;
import com.brasavia.modules.datas.FCModuleDataVideo;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMosaicBtnVideo extends FCMosaicButton implements FCResourceManagerListener
{
	/**
	 * These three always point into currentView and are replaced whenever a new layout is
	 * inflated.
	 */
	private ImageView     currentImage = null;
	private ImageView     playIcon     = null;
	private ProgressBar   videoActInd  = null;
	
	
	public FCMosaicBtnVideo(Context context)
	{
		super(context);
	}
	
	
	public FCMosaicBtnVideo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	public FCMosaicBtnVideo(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	
	/**
	 * Puts the progress indicator in a square at the top right whose side is a quarter of the
	 * height, so width 300 and height 200 give bounds 250, 0, 300, 50. The indicator exists only
	 * after the first animate call.
	 */
	@Override public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(false, l, t, r, b);
		
		if (videoActInd != null)
		{
			int height = (b - t);
			int width  = (r - l);

			videoActInd.layout(width  - height * 25 / 100,
					                0,
					                width,
					                height * 25 / 100);
		}
	}
	
	
	@Override public void animate(FCFoloBoxController controller, boolean transition, boolean doRand)
	{
		FCModuleDataLinkVideo   linkToVideo = (FCModuleDataLinkVideo) moduleLink;
		
		// On random passes, data that the data manager no longer holds is dropped from this tile
		// and from the link, which forces the reselection below.
		if (doRand && !FCAppDataManager.instance.contains(moduleData))
		{
			moduleData   = null;
			linkToVideo.moduleData = null;
			linkToVideo.album      = null;
		}
		
		// Reselects when no data or no album is set. If there is no Videos data, the album stays
		// null and the tile ends on the default pattern.
		if ((moduleData == null) || (linkToVideo.album == null))
		{
			moduleData = FCAppDataManager.instance.getModuleDataWithType("Videos");

			linkToVideo.moduleData = moduleData;
			
			if(moduleData != null)
			{
				linkToVideo.album = ((FCModuleDataVideo) moduleData).getUnusedAlbum(moduleData.datas());
			}
		}
		
		// On the first call only, the layout is inflated without a parent and added with
		// match-parent params so that it fills the tile.
		if (currentView == null)
		{
			LayoutInflater       inflater = controller.appContext.getLayoutInflater();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
							    																ViewGroup.LayoutParams.MATCH_PARENT);

			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnvideo, null);
					
			currentImage = (ImageView)   currentView.findViewById(R.id.videothumb);
			playIcon     = (ImageView)   currentView.findViewById(R.id.videoplayimage);
			videoActInd  = (ProgressBar) currentView.findViewById(R.id.videomosaicprogress);

			addView(currentView, layoutParams);
		}
		
		if (linkToVideo.album != null)
		{
			try
			{
				// Albums are matched on Source and Name, not Id. An item is drawn only when Entries
				// is non-empty, because nextInt rejects a zero bound.
				if (doRand) 
				{
		    		JSONObject      jsonDatas   = moduleData.datas();
		    		JSONArray       albums      = jsonDatas.getJSONArray("Albums");
		    		
					boolean found = false;
					
					
				    String albumSource = linkToVideo.album.getString("Source");
				    String albumName    = linkToVideo.album.getString("Name");
				    
				    int i_end = albums.length();
				    
					for (int i = 0; i < i_end; ++i)
					{
						JSONObject  album    = albums.getJSONObject(i);
				        
						if ( (album.getString("Source").equals(albumSource)) &&
							  (album.getString("Name").equals(albumName)))
						{
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						linkToVideo.album = ((FCModuleDataVideo)moduleData).getUnusedAlbum(jsonDatas);
					}
				        
					if (linkToVideo.album.getJSONArray("Entries").length() > 0)
					{
						linkToVideo.itemIndex = FCFoloBoxController.rand.nextInt(linkToVideo.album.getJSONArray("Entries").length());
					}
				}
				else
				{
					// Non-random passes keep the stored itemIndex and show it letterboxed. Layouts
					// inflated for a transition keep the scale type that the layout sets.
					currentImage.setScaleType(ScaleType.FIT_CENTER);
				}
			    
				
				JSONArray videos = linkToVideo.album.getJSONArray("Entries");
				
				if (videos.length() > 0)
				{
					// For a transition, the old layout stays as previousView under a freshly
					// inflated one until the image callback passes both to doTransition.
					if (transition)
    				{
    					previousView = currentView;
    					
    					LayoutInflater inflater = controller.appContext.getLayoutInflater();

    					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                                            																ViewGroup.LayoutParams.MATCH_PARENT);
    	    			
    	    			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnvideo, null);					    					
    					
    	    			currentImage = (ImageView)    currentView.findViewById(R.id.videothumb);
    	    			playIcon     = (ImageView)    currentView.findViewById(R.id.videoplayimage);
    	    			videoActInd  = (ProgressBar) currentView.findViewById(R.id.videomosaicprogress);
    	    			
    	    			addView(currentView, layoutParams);
    				}
					else if (previousView != null)
					{
						removeView(previousView);
						previousView = null;
					}
				
					// An itemIndex outside Entries throws JSONException, and that case ends on the
					// default pattern below.
					JSONObject currentPicture = videos.getJSONObject(linkToVideo.itemIndex);
					
					// This name is recorded so that callbacks for older requests are ignored.
					imageFilename = currentPicture.getString("PictureThumbName"); 						
					
    				ready = false;
    				
    				// Clears the default pattern left by an earlier fallback before the new
    				// thumbnail arrives.
    				currentImage.setBackgroundResource(0);
    			    				
    				// The image view and this listener are held weakly, so a pending load does not
    				// keep a removed tile reachable. The target size is the tile's measured size,
    				// which is zero before the first measure.
    				FCResourceManager.instance.setImage(imageFilename, 
                                                        ((FCModuleDataVideo) moduleData).cacheForAlbum(linkToVideo.album),
    													new WeakReference<ImageView>(currentImage),
                                                        new WeakReference<FCResourceManagerListener>(this),
    													currentPicture.getString("PictureThumbURL"),
    													moduleData.id,
    													new Point(getMeasuredWidth(), getMeasuredHeight()));
    				
    				// Skips the fallback, and ready stays false until a callback runs.
    				return;
				}
				else if (transition && (previousView != null))
				{
					removeView(previousView);
					previousView = null;
				}
			} 
			catch (JSONException e)
			{
			}
		}
		else if (transition && (previousView != null))
		{
			removeView(previousView);
			previousView = null;
		}
		
		// Reached when there is no album, when the album has no entries, or when JSON parsing
		// failed. The play icon is hidden because there is no thumbnail to play.
		currentImage.setImageBitmap(null);
		currentImage.setBackgroundResource(R.drawable.patterndefault);
		playIcon.setVisibility(View.INVISIBLE);
		
		ready = true;		
	}
	
	
	
	/**
	 * Ignores callbacks for any filename other than the latest request. On a match it shows the
	 * play icon and hides the indicator, then runs and clears a pending transition, or else marks
	 * the tile ready.
	 */
	@Override public void imageHasBeenSet(String filename)
	{
    	if (filename.equals(imageFilename))
    	{
      		playIcon.setVisibility(View.VISIBLE);
      		videoActInd.setVisibility(View.INVISIBLE);

      		if (previousView != null)
    		{
    			doTransition(previousView, currentView);
    			previousView = null;
    		}
    		else
    		{
    			ready = true;
    		}
     	}
	}	
	

	
	@Override public void errorSettingImage(final String filename, View view)
	{
		// post runs the update on this view's UI thread. The failure is treated as a finished load
		// so the transition completes, then the play icon is hidden again and the progress
		// indicator stops. A failure for a filename that a later animate call has replaced is
		// ignored.
		post (new Runnable()
		{
			@Override public void run()
			{
				if (!filename.equals(imageFilename))
				{
					return;
				}

				currentImage.setImageBitmap(null);
				currentImage.setBackgroundResource(R.drawable.patterndefault);
	    		
				imageHasBeenSet(filename);
 
	    		videoActInd.setVisibility(View.INVISIBLE);
	    		playIcon.setVisibility(View.INVISIBLE);
			}
		});
	}
}
