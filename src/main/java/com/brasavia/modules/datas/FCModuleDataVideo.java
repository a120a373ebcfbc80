/*
 * Video module data built on the album module: it turns the module's JSON "Albums" array into one
 * cache folder per album under "Videos/" and queues thumbnail downloads with the shared resource
 * manager, tagged with the module id. createDataFiles queues those downloads from a background
 * thread, while updateFromDictionary runs in the caller's thread, first deleting album folders and
 * thumbnail files the JSON no longer names and then requesting the thumbnails. Both hand on to the
 * superclass afterwards. Every folder and file name goes through pathComponent, and cacheForAlbum
 * builds each album folder from its Source and Name, so cleanup and requests agree on names. The
 * selected-item view animates the thumbnail in and opens the entry's PictureNormalURL when tapped,
 * and generateDatalinkForEntry builds the sharing link for one entry.
 */
package com.brasavia.modules.datas;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkAlbum;
import com.brasavia.modules.datalink.FCModuleDataLinkVideo;
import com.brasavia.modules.views.FCModuleAlbumSelectedItemView;
import com.brasavia.mosaicButtons.FCMosaicBtnVideo;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataVideo extends FCModuleDataAlbum
{

	////////////////////////////////////////////
	// SOCIAL DATAS HANDLING
	///////////////////////////////////////////
	
	public FCModuleDataVideo()
	{
		super();
		this.buttonWidth = 2;
	}
	
	public void createDataFiles(final JSONObject moduleData)
	{
		// Create the thread that will request the thumb pictures of all the videos to display them in the page
		Thread createFileThread = new Thread()
        {
			public void run()
        	{
				// Requests are collected and submitted in one batch; because the catch sits inside
				// run, a JSONException partway through still submits every request gathered before
				// it.
				ArrayList<String[]> requests = new ArrayList<String[]>();
		        try
		        {
					// Get each album and create a cache sub folder for it
		        	JSONArray albums = moduleData.getJSONArray("Albums");
		        	int albumsCount = albums.length();
		        	for (int i = 0; i < albumsCount; i++)
		        	{
		        		JSONObject album = albums.getJSONObject(i);
		        		
		        		// Create Album folder to cache the picture
		        		String albumCachePath = cacheForAlbum(album);
		        		FCFileProxy.createDir(albumCachePath);
		        		
		        		// Request all the thumb pictures in Album folder
		        		JSONArray entries = album.getJSONArray("Entries");
		            	int entriesCount = entries.length();
		            	for (int k = 0; k < entriesCount; k++)
			        	{
			        		JSONObject entry = entries.getJSONObject(k);
			        		// Each request is four strings in this order: sanitized file name,
			        		// download URL, album cache folder, module id.
			        		String [] thumbRequest = new String[] { pathComponent(entry.getString("PictureThumbName")), entry.getString("PictureThumbURL"), albumCachePath, id };
			        		requests.add(thumbRequest);
			        	}
		        	}
		        }
		        catch (JSONException e)
		        {
		        }

		        // Adding all the request for current module to the resource manager
		        FCResourceManager.instance.addFileRequest(requests);
        	}
		};
		// The superclass call below runs right after start(), alongside the thread, not after it
		// finishes.
		createFileThread.start();
		
		super.createDataFiles(moduleData);
	}
	
	public void updateFromDictionary(JSONObject moduleData)
	{
		try
		{
			ArrayList<String[]> requests = new ArrayList<String[]>();
			JSONArray albums = moduleData.getJSONArray("Albums");
			
			// First, we remove all unused albums
			File videosDir = FCFileProxy.getFile("", "Videos/");
			// When "Videos/" is missing or not a directory, the empty array skips cleanup
			// entirely.
			File[] listOfAlbums = videosDir.isDirectory() ? videosDir.listFiles() : new File[0];
			for (File albumCache : listOfAlbums)
			{
				if (albumCache.isDirectory())
				{
					boolean isAlbumFound = false;
					int albumsCount = albums.length();
					for (int i = 0; i < albumsCount; i++)
			    	{
						JSONObject album = albums.getJSONObject(i);
						// A folder is kept if any album maps to its name; for example Source
						// "facebook" and Name "Trip/2" give "facebook_Trip_2".
						String dirName = pathComponent(album.getString("Source") + "_" + album.getString("Name"));
						if (dirName.equals(albumCache.getName()))
							isAlbumFound = true;
			    	}
					if (!isAlbumFound)
						FCFileProxy.deleteRecursive(albumCache);
				}
			}
	
			// Then we update all albums content
			int albumsCount = albums.length();
        	for (int i = 0; i < albumsCount; i++)
        	{
        		JSONObject album = albums.getJSONObject(i);
        		
        		// Get Entries for this album of current module
            	JSONArray entries = album.getJSONArray("Entries");
        		
        		// In first deletes all unused picture from cache folder
        		String albumFolder = cacheForAlbum(album);
        		// A new album only needs its folder; files are pruned only in folders that already
        		// exist.
        		if (FCFileProxy.fileExists("", albumFolder) == false)
        			FCFileProxy.createDir(albumFolder);
        		else
        		{
        			File cacheDir = FCFileProxy.getFile("", albumFolder);
        			File[] pictureList = cacheDir.listFiles();
        			for(File photoFile : pictureList)
        			{
        				// Checks if this file is still used by an entry
        				boolean isdeletable = true;
        				int entriesCount = entries.length();
        				for (int k = 0; k < entriesCount; k++)
        				{
        					JSONObject photoEntry = entries.getJSONObject(k);
        					// A file survives only if some entry's sanitized PictureThumbName
        					// equals its name; any other file in the album folder is deleted.
        					if (photoFile.getName().equals(pathComponent(photoEntry.getString("PictureThumbName"))))
        						isdeletable = false;
        				}
        				
        				// If file is not anymore used, delete it
        				if(isdeletable)
        					photoFile.delete();
        			}
        		}
        		
            	// Then we request the thumb pictures of all entries
            	int entriesCount = entries.length();
            	for (int k = 0; k < entriesCount; k++)
            	{
            		JSONObject entry = entries.getJSONObject(k);
            		String [] thumbRequest = new String[] { pathComponent(entry.getString("PictureThumbName")), entry.getString("PictureThumbURL"), albumFolder, id };
            		requests.add(thumbRequest);
            	}
        	}
        	// This submission is inside the try, so a JSONException anywhere above submits no
        	// requests at all, yet the superclass update below still runs.
        	FCResourceManager.instance.addFileRequest(requests);
		}
		catch(JSONException e)
		{
		}
		
		super.updateFromDictionary(moduleData);
	}
	
	

	////////////////////////////////////////////
	// LIFE CYCLE REDEFINITION
	///////////////////////////////////////////

	public void deleteModule()
	{
		// Cancel all image download for current module
		FCResourceManager.instance.removeFileDownloadForModule(id);
		
		// Remove all the stored files of the module
		FCFileProxy.deleteDir("Videos/");
		
		// Downloads for this module id are removed from the manager before the whole "Videos/"
		// tree is deleted.
		super.deleteModule();
	}
	
	
	
	////////////////////////////////////////////
	// MOSAIC BUTTONS LINKED FUNCTIONS
	///////////////////////////////////////////

	public FCMosaicButton instanciateMosaicButton()
	{
		FCMosaicBtnVideo result = new FCMosaicBtnVideo(FCFoloBoxController.instance.appContext);
		result.moduleData = this;
		result.moduleLink = this.generateRandomLink();
		// The link points back to this module as well, so the button and its link share the same
		// module data.
		result.moduleLink.moduleData = this;
		return result;
	}
	
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink datalink)
	{
		FCMosaicBtnVideo result = new FCMosaicBtnVideo(FCFoloBoxController.instance.appContext);
		result.moduleData = this;
		result.moduleLink = datalink;
		result.moduleLink.moduleData = this;
		return result;
	}

	public FCModuleDataLink generateRandomLink()
	{
		FCModuleDataLinkVideo result = new FCModuleDataLinkVideo();
		if (result != null)
			result.album = this.getUnusedAlbum(this.datas());
		return result;
	}
	

	
	////////////////////////////////////////////
	// ALBUM HANDLING
	///////////////////////////////////////////

	public String cacheForAlbum(JSONObject album)
	{
		// Falls back to the bare "Videos/" folder when Source or Name is missing.
		String result = "Videos/";
		try
		{
			result = "Videos/" + pathComponent(album.getString("Source") + "_" + album.getString("Name"));
		}
		catch (JSONException e)
		{
		}
		return result;
	}

	private static String pathComponent(String name)
	{
		// Slashes become underscores so a name can't reach into subfolders, and "." or ".." become
		// "_" or "__" so they can't mean the current or parent folder; a name like "a..b" is left
		// unchanged.
		String component = name.replace('/', '_');
		if (component.equals("..") || component.equals("."))
			component = component.replace('.', '_');
		return component;
	}
	
	
	
	///////////////////////////
	// MODULE APPREARANCE
	///////////////////////////
	
	public String headerName()
	{
		return FCFoloBoxController.instance.appContext.getString(R.string.module_name_videos);
	}
	
	public int headerIcon()
	{
		return R.drawable.cmn_module_header_videos;
	}



	////////////////////////////////////////////////////
	// Album Selected View 
	////////////////////////////////////////////////////

	public View setContentForSelectedItem(final FCModuleAlbumSelectedItemView parent, View content, JSONObject album, JSONObject entry)
	{
		// Returns null when any of the entry's URL or thumbnail fields is missing, since the
		// JSONException skips the rest.
		View v = null;
		final String videoURL;
		try
		{
			videoURL = entry.getString("PictureNormalURL");

			final ImageView iv = new ImageView(FCFoloBoxController.instance.appContext);

			final String imageName = pathComponent(entry.getString("PictureThumbName"));
			final String imageURL = entry.getString("PictureThumbURL");
			iv.setVisibility(View.INVISIBLE);
			iv.setBackgroundColor(Color.BLACK);
			// Timeline: at 500 ms the image scales from 5% to full size around its centre over 500
			// ms, becoming visible as the animation starts and revealing the play button when it
			// ends, at about 1000 ms.
			iv.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ScaleAnimation scaleAnim = new ScaleAnimation(0.05f, 1.0f, 0.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setDuration(500);
					scaleAnim.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation a)
						{
							iv.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation a)
						{

						}

						@Override
						public void onAnimationEnd(Animation a)
						{
							parent.findViewById(R.id.albumselectedvideoplay).setVisibility(View.VISIBLE);
						}
					});
					iv.startAnimation(scaleAnim);
				}
			}, 500);
			// At 1000 ms the previously shown content is removed from the parent, once the new
			// image has grown to full size.
			iv.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					parent.removeView(content);
				}
			}, 1000);
			
			// The field keeps a strong reference, because setImage only receives a WeakReference
			// to this listener and nothing else would keep it from being collected.
			listenerForAlbumView = new FCResourceManager.FCResourceManagerListener()
			{
				@Override
				public void imageHasBeenSet(String filename)
				{
					parent.findViewById(R.id.albumselectedprogress).setVisibility(View.INVISIBLE);
				}
				@Override
				public void errorSettingImage(final String filename, final View view)
				{
					FCResourceManager.FCResourceManagerListener listener = this;
					
					// On failure the load is retried after 2 s with the same listener, so failures
					// keep retrying every 2 s until the image view is detached from its parent.
					iv.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (iv.getParent() != null)
								FCResourceManager.instance.setImage(imageName, cacheForAlbum(album), new WeakReference<ImageView>(iv), new WeakReference<FCResourceManager.FCResourceManagerListener>(listener), imageURL, id, null);		
						}
					}, 2000);
				}
			};
			FCResourceManager.instance.setImage(imageName, cacheForAlbum(album), new WeakReference<ImageView>(iv), new WeakReference<FCResourceManager.FCResourceManagerListener>(listenerForAlbumView), imageURL, id, null);
			v = iv;
			
			// Deactivate sound effect
			v.setSoundEffectsEnabled(false);
			
			// On Click Action, play the video
			v.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					// ACTION_VIEW with the video URL leaves it to the system to pick the app that
					// opens it.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
					FCFoloBoxController.instance.appContext.startActivity(browserIntent);
	            }
	        });
		}
		catch (JSONException e)
		{
		}
		
		return v;
	}
    
    
    
    ///////////////////////////
    // SHARING DATAS
    ///////////////////////////
    
    public boolean supportGesture()
    {
    	return false;
    }
    
    public FCModuleDataLinkAlbum generateDatalinkForEntry(JSONObject album, int selectedEntryIndex)
    {
		FCModuleDataLinkVideo result = new FCModuleDataLinkVideo();
		
		// Defines sharing title
		result.social_action_share_menu_title = FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_share_videos);
		
		// Set social datas for current selected item
		try
		{
			String source = album.getString("Source");
			result.item = album.getJSONArray("Entries").getJSONObject(selectedEntryIndex);
			
			// Only "facebook" and "twitter" set ids and a social source; any other source leaves
			// those fields at their defaults.
			if (source.equals("facebook"))
			{
				result.canLikeItemOnFacebook = true;
				result.facebookIdOfObject = result.item.getString("Id");
				result.socialSource = FCDefines.SOCIAL_SOURCE_FACEBOOK;
				result.twitterIdOfObject = null;
			}
			else if (source.equals("twitter"))
			{
				result.canLikeItemOnFacebook = false;
				result.facebookIdOfObject = null;
				result.socialSource = FCDefines.SOCIAL_SOURCE_TWITTER;
				result.twitterIdOfObject = result.item.getString("Id");
			}
			
			result.pictureLink = result.item.getString("PictureNormalURL");
			
			// A missing or empty ShareLink falls back to the full picture URL.
			if (result.item.has("ShareLink") && result.item.getString("ShareLink").length() > 0)	
				result.shareLink = result.item.getString("ShareLink");
			else	
				result.shareLink = result.pictureLink;
		}
		catch (JSONException e)
		{
		}
		// These fields are set even when the JSON above failed, including an out-of-range index,
		// which getJSONObject reports as a JSONException.
		result.itemIndex = selectedEntryIndex;
		result.moduleData = this;
		result.facebookAlternativeId = null;
		result.album = album;
		return result;
    }

}
