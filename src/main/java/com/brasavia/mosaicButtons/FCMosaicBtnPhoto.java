/*
 * Fills a mosaic tile with a thumbnail picked from a photo album and swaps thumbnails when asked
 * to animate. animate resolves the module data and the album kept in the FCModuleDataLinkPhoto and
 * inflates the tile layout. It then either starts an asynchronous thumbnail load through
 * FCResourceManager or falls back to a default pattern. While a load is pending, ready is false.
 * imageHasBeenSet and errorSettingImage finish the load: they run doTransition between the old and
 * new layout when a transition was requested, and otherwise set ready. Callbacks are matched
 * against imageFilename, so only the latest request takes effect.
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
import com.brasavia.modules.datalink.FCModuleDataLinkPhoto;
import com.brasavia.modules.datas.FCModuleDataPhoto;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMosaicBtnPhoto extends FCMosaicButton implements FCResourceManagerListener
{
	/**
	 * These three always point into currentView and are replaced whenever a new layout is
	 * inflated.
	 */
	private ImageView    currentImage  = null;
	private ImageView    photoIcon     = null;
	private ProgressBar  photoActInd   = null;
	
	
	public FCMosaicBtnPhoto(Context context)
	{
		super(context);
	}
	
	
	public FCMosaicBtnPhoto(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	public FCMosaicBtnPhoto(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	

	
	/**
	 * Puts the progress indicator in a square at the top right whose side is a quarter of the
	 * width, so width 200 gives bounds 150, 0, 200, 50. The indicator exists only after the first
	 * animate call inflates the layout.
	 */
	@Override public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(false, l, t, r, b);
		
		if (photoActInd != null)
		{
			int width = (r - l);
			
			photoActInd.layout(width * 75 / 100,
					   				0,
					   				width,
					   				width * 25 / 100);
		}
	}
	

	
	@Override public void animate(FCFoloBoxController controller, boolean transition, boolean doRand)
	{
		FCModuleDataLinkPhoto   linkToPhoto = (FCModuleDataLinkPhoto)   moduleLink;
		
		// On random passes, data that the data manager no longer holds is dropped from this tile
		// and from the link, which forces the reselection below.
		if (doRand && !FCAppDataManager.instance.contains(moduleData))
		{
			moduleData   = null;
			linkToPhoto.moduleData = null;
			linkToPhoto.album      = null;
		}
		
		// Reselects when no data or no album is set. If there is no Photos data, the album stays
		// null and the tile ends on the default pattern.
		if ((moduleData == null) || (linkToPhoto.album == null))
		{
			moduleData = FCAppDataManager.instance.getModuleDataWithType("Photos");

			linkToPhoto.moduleData = moduleData;
			
			if(moduleData != null)
			{
				linkToPhoto.album = ((FCModuleDataPhoto) moduleData).getUnusedAlbum(moduleData.datas());
			}
		}
		
		// On the first call only, the layout is inflated without a parent and added with
		// match-parent params so that it fills the tile.
		if (currentView == null)
		{
			LayoutInflater       inflater = controller.appContext.getLayoutInflater();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
							    																ViewGroup.LayoutParams.MATCH_PARENT);

			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnphoto, null);
					
			currentImage = (ImageView)   currentView.findViewById(R.id.photothumb);
			photoIcon    = (ImageView)   currentView.findViewById(R.id.photoiconview);
			photoActInd  = (ProgressBar) currentView.findViewById(R.id.photomosaicprogress);
			
			addView(currentView, layoutParams);
		}

		if (linkToPhoto.album != null)
		{
			try
			{
				// A random pass checks that the linked album is still listed under Albums,
				// matching on both Source and Id. If it is not, an unused album is picked. An item
				// is drawn only when Entries is non-empty, because nextInt rejects a zero bound.
				if (doRand) 
				{
		    		JSONObject      jsonDatas   = moduleData.datas();
		    		JSONArray       albums      = jsonDatas.getJSONArray("Albums");
		    		
					boolean found = false;
					
				    String albumSource = linkToPhoto.album.getString("Source");
				    String albumId    = linkToPhoto.album.getString("Id");
				    
				    int i_end = albums.length();
				    
					for (int i = 0; i < i_end; ++i)
					{
						JSONObject  album    = albums.getJSONObject(i);
				        
						if ( (album.getString("Source").equals(albumSource)) &&
							  album.getString("Id").equals(albumId))
						{
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						linkToPhoto.album = ((FCModuleDataPhoto)moduleData).getUnusedAlbum(jsonDatas);
					}
			        
					if (linkToPhoto.album.getJSONArray("Entries").length() > 0)
					{
						linkToPhoto.itemIndex = FCFoloBoxController.rand.nextInt(linkToPhoto.album.getJSONArray("Entries").length());
					}
				}
				else
				{
					// Non-random passes keep the stored itemIndex and show it letterboxed, while
					// thumbnails inflated for a transition are cropped instead.
					currentImage.setScaleType(ScaleType.FIT_CENTER);
				}
				
			    JSONArray pictures = linkToPhoto.album.getJSONArray("Entries");
					
			    if (pictures.length() > 0)
				{
    				// For a transition, the old layout stays as previousView under a freshly
    				// inflated one until the image callback passes both to doTransition.
    				if (transition)
    				{
						previousView  = currentView;
    					
    					LayoutInflater inflater = controller.appContext.getLayoutInflater();

    					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                                            																ViewGroup.LayoutParams.MATCH_PARENT);
    	    			
    	    			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnphoto, null);
    	        				    					
    					currentImage = (ImageView)   currentView.findViewById(R.id.photothumb);
    					photoIcon    = (ImageView)   currentView.findViewById(R.id.photoiconview);
    					photoActInd  = (ProgressBar) currentView.findViewById(R.id.photomosaicprogress);
    					
                        currentImage.setScaleType(ScaleType.CENTER_CROP);
    					
    					addView(currentView, layoutParams);
    				}
    				else if (previousView != null)
    				{
    					removeView(previousView);
    					previousView = null;
    				}
				
					// An itemIndex outside Entries throws JSONException, and that case ends on the
					// default pattern below.
					JSONObject currentPicture = pictures.getJSONObject(linkToPhoto.itemIndex);
					
					// This name is recorded so that callbacks for older requests are ignored.
					imageFilename = currentPicture.getString("PictureThumbName"); 		
    					
        			ready = false;
    				
    				// Clears the default pattern left by an earlier fallback before the new
    				// thumbnail arrives.
    				currentImage.setBackgroundResource(0);
    				photoIcon.setVisibility(View.INVISIBLE);
    				
    				// The image view and this listener are held weakly, so a pending load does not
    				// keep a removed tile reachable. The target size is the tile's measured size,
    				// which is zero before the first measure.
    				FCResourceManager.instance.setImage(imageFilename, 
                                                         ((FCModuleDataPhoto)moduleData).cacheForAlbum(linkToPhoto.album),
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
		// failed.
		currentImage.setImageBitmap(null);
		currentImage.setBackgroundResource(R.drawable.patterndefault);
		photoIcon.setVisibility(View.VISIBLE);
		
		ready = true;
	}
	
	
	
	/**
	 * Ignores callbacks for any filename other than the latest request. On a match it hides the
	 * progress indicator and photo icon, then runs and clears a pending transition, or else marks
	 * the tile ready.
	 */
	@Override public void imageHasBeenSet(String filename)
	{
    	if (filename.equals(imageFilename))
    	{
    		photoActInd.setVisibility(View.INVISIBLE);
    		photoIcon.setVisibility(View.INVISIBLE);
    		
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
		// post runs the update on this view's UI thread. The default pattern is shown, then the
		// failure is treated like a finished load so any pending transition still completes and
		// the progress indicator stops. A failure for a filename that a later animate call has
		// replaced is ignored.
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
	    		// The icon is shown again after imageHasBeenSet hid it, so a failed load keeps the
	    		// icon over the default pattern.
	    		photoIcon.setVisibility(View.VISIBLE);
	    		photoActInd.setVisibility(View.INVISIBLE);
			}
		});
	}
}
