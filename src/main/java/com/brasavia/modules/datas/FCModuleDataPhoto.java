/*
 * Manages a module of photo albums. Each album gets a cache directory named
 * "Photos/<Source>_<Id>", built by cacheForAlbum. createDataFiles and updateFromDictionary keep
 * those directories in step with the album list and queue downloads of the normal picture and the
 * thumbnail through FCResourceManager, tagged with this module's id. When an entry is selected, an
 * ImageView scales in and takes the place of the previous content, and the image request is
 * retried while the view stays attached. generateDatalinkForEntry builds per-entry links carrying
 * the social source and the share URL.
 */
package com.brasavia.modules.datas;

import android.graphics.Color;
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
import com.brasavia.modules.datalink.FCModuleDataLinkPhoto;
import com.brasavia.modules.views.FCModuleAlbumSelectedItemView;
import com.brasavia.mosaicButtons.FCMosaicBtnPhoto;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataPhoto extends FCModuleDataAlbum {
	
	public FCModuleDataPhoto() {
		
	}
	
	@Override
	public String headerName() {
		return FCFoloBoxController.instance.appContext.getString(R.string.module_name_photos);
	}
	
	@Override
	public int headerIcon() {
		return R.drawable.cmn_module_header_photos;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton() {
		// The button is bound to this data and to a fresh link, and the link's moduleData
		// back-pointer is set so the link can reach this module.
		FCMosaicBtnPhoto newButton = new FCMosaicBtnPhoto(FCFoloBoxController.instance.appContext);
		newButton.moduleData = this;
		newButton.moduleLink = generateRandomLink();
		newButton.moduleLink.moduleData = this;
		
		return newButton;
	}
	
	@Override
	public FCModuleDataLink generateRandomLink() {
		// The album comes from getUnusedAlbum applied to the current datas().
		FCModuleDataLinkPhoto dl = new FCModuleDataLinkPhoto();
		if(dl != null) {
			dl.album = getUnusedAlbum(datas());
		}
		return dl;
	}

	@Override
	public String cacheForAlbum(final JSONObject album) {
		// For example, Source "facebook" and Id "123" give "Photos/facebook_123". If either key is
		// missing, the JSONException leaves the bare "Photos/" root.
		String result = "Photos/";
		
		try {
			String source = album.getString("Source");
			String albumId = album.getString("Id");
			
			result = "Photos/"+source+"_"+albumId;
		}
		catch(JSONException e)  {}
		
		return result;
	}
	
	//Creates the album cache directories and queues the picture downloads on a separate thread
	@Override
	public void createDataFiles(final JSONObject moduleDatas) {
		// The work runs off the calling thread, so super.createDataFiles at the end may run before
		// the directories exist or the requests are queued. A JSON error stops parsing, but the
		// requests gathered so far are still submitted.
		Thread filesOpThread = new Thread() {
			public void run() {
				ArrayList<String[]> requetes = new ArrayList<String[]>();
				try {
					JSONArray albums = moduleDatas.getJSONArray("Albums");
					int albumCount = albums.length();
					for(int i = 0; i < albumCount; i++) {
						JSONObject album = albums.getJSONObject(i);
						String cache = cacheForAlbum(album);
						FCFileProxy.createDir(cache);
						
						JSONArray entries = album.getJSONArray("Entries");
						int entryCount = entries.length();
						for(int j = 0; j < entryCount; j++) {
							JSONObject entry = entries.getJSONObject(j);
							// Each request holds four strings: file name, URL, cache directory and
							// module id. Here the picture is queued before its thumbnail.
							String[] picture = new String[4];
							picture[0] = entry.getString("PictureNormalName");
							picture[1] = entry.getString("PictureNormalURL");
							picture[2] = cache;
							// The id tags the request so deleteModule can cancel this module's
							// downloads by id.
							picture[3] = id;
							String[] thumb = new String[4];
							thumb[0] = entry.getString("PictureThumbName");
							thumb[1] = entry.getString("PictureThumbURL");
							thumb[2] = cache;
							thumb[3] = id;
							requetes.add(picture);
							requetes.add(thumb);
						}
					}
				}
				catch(JSONException e) {}
				
				FCResourceManager.instance.addFileRequest(requetes);
			}
		};
		
		filesOpThread.start();
		super.createDataFiles(moduleDatas);
	}
	
	@Override
	public void updateFromDictionary(final JSONObject moduleDatas) {
		try {
			ArrayList<String[]> requetes = new ArrayList<String[]>();
			
			JSONArray albums = moduleDatas.getJSONArray("Albums");
			File photosDir = FCFileProxy.getFile("", "Photos/");
			// If "Photos/" is not yet a directory, there is nothing to prune.
			File[] albumCacheDirs = photosDir.isDirectory() ? photosDir.listFiles() : new File[0];
			//Remove the caches of albums that are no longer listed
			for(File albumCache : albumCacheDirs) {
				if(albumCache.isDirectory()) {
					boolean found = false;
					int albumCount = albums.length();
					for(int i = 0; i < albumCount; i++) {
						JSONObject album = albums.getJSONObject(i);
						// Builds the same "<Source>_<Id>" name that cacheForAlbum uses, minus the
						// "Photos/" prefix, so it can be compared with the directory's own name.
						String name = album.getString("Source")+"_"+album.getString("Id");
						if(name.equals(albumCache.getName())) {
							found = true;
							break;
						}
					}
					
					if(found == false) {
						// The whole directory of an unlisted album goes, with every picture in it.
						// Plain files directly under "Photos/" are left alone.
						FCFileProxy.deleteRecursive(albumCache);
					}
				}
			}
			
			int albumCount = albums.length();
			for(int i = 0; i < albumCount; i++) {
				JSONObject album = albums.getJSONObject(i);
				JSONArray entries = album.getJSONArray("Entries");
				String cache = cacheForAlbum(album);
				// A new album only gets its directory. An existing one loses every file whose name
				// matches neither the normal nor the thumb name of any entry. For example, an old
				// "a.jpg" is deleted once no entry names it.
				if(FCFileProxy.fileExists("", cache) == false) {
					FCFileProxy.createDir(cache);
				}
				else {
					//Remove the cached pictures that are no longer part of the album
					File cacheDir = FCFileProxy.getFile("", cache);
					File[] cachedPictures = cacheDir.listFiles();
					for(File cachedPicture : cachedPictures) {
						boolean found = false;
						int entryCount = entries.length();
						for(int j = 0; j < entryCount; j++) {
							JSONObject entry = entries.getJSONObject(j);
							if(cachedPicture.getName().equals(entry.getString("PictureNormalName")) || cachedPicture.getName().equals(entry.getString("PictureThumbName"))) {
								found = true;
								break;
							}
						}
						
						if(found == false) {
							cachedPicture.delete();
						}
					}
				}
				// Every entry is queued whether or not its files are already cached, and the
				// thumbnail goes ahead of the normal picture.
				int entryCount = entries.length();
				for(int j = 0; j < entryCount; j++) {
					JSONObject entry = entries.getJSONObject(j);
					String[] thumb = new String[4];
					thumb[0] = entry.getString("PictureThumbName");
					thumb[1] = entry.getString("PictureThumbURL");
					thumb[2] = cache;
					thumb[3] = id;
					String[] picture = new String[4];
					picture[0] = entry.getString("PictureNormalName");
					picture[1] = entry.getString("PictureNormalURL");
					picture[2] = cache;
					picture[3] = id;
					requetes.add(thumb);
					requetes.add(picture);
				}
			}
			
			if(FCResourceManager.instance != null) {
				FCResourceManager.instance.addFileRequest(requetes);
			}
		}
		catch(JSONException e)  {}
		super.updateFromDictionary(moduleDatas);
	}
	
	@Override
	public void deleteModule() {
		// Cancels the queued downloads carrying this module's id, then deletes the entire
		// "Photos/" tree for all albums.
		FCResourceManager.instance.removeFileDownloadForModule(id);
		FCFileProxy.deleteDir("Photos/");
		super.deleteModule();
	}
	

	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink link) {
		FCMosaicBtnPhoto newButton = new FCMosaicBtnPhoto(FCFoloBoxController.instance.appContext);
		newButton.moduleData = this;
		newButton.moduleLink = link;
		// The caller's link is reused, and its moduleData is overwritten to point at this module.
		newButton.moduleLink.moduleData = this;
		
		return newButton;
	}
	
	
	@Override
	public View setContentForSelectedItem(final FCModuleAlbumSelectedItemView parent, final View content, final JSONObject album, final JSONObject entry) {
		// Timeline: the view starts invisible on black. At 500 ms it scales from 5% to 100% about
		// its centre over 500 ms. At 1000 ms, as the scale ends, the old content is removed from
		// the parent.
		final ImageView v = new ImageView(FCFoloBoxController.instance.appContext);
		v.setVisibility(View.INVISIBLE);
		v.setBackgroundColor(Color.BLACK);
		
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				ScaleAnimation animation = new ScaleAnimation(
						0.05f, 1.0f,
						0.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// The view appears only as the scale begins, so it never shows at full
						// size first.
						v.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
					}
				});
				
				v.startAnimation(animation);
			}
		}, 500);
		
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				parent.removeView(content);
			}
		}, 1000);
		try {
			final String imageName = entry.getString("PictureNormalName");
			final String imageURL = entry.getString("PictureNormalURL");
			// The field holds the strong reference to the listener. setImage only receives a
			// WeakReference, so without the field the listener could be garbage-collected before
			// the result arrives.
			listenerForAlbumView = new FCResourceManager.FCResourceManagerListener() {
				
				@Override
				public void imageHasBeenSet(String localPath) {
					// Once the image is set, the parent's progress indicator is hidden.
					parent.findViewById(R.id.albumselectedprogress).setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void errorSettingImage(String localPath, final View viewToShow) {
					// Every failure schedules another attempt 2 s later with the same listener.
					// This repeats until a load succeeds or the view loses its parent.
					final FCResourceManager.FCResourceManagerListener listener = this;
					//Retry loading the image while the view is still attached
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(v.getParent() != null) {
								if(FCResourceManager.instance != null) {
									FCResourceManager.instance.setImage(imageName, cacheForAlbum(album), new WeakReference<ImageView>(v), new WeakReference<FCResourceManager.FCResourceManagerListener>(listener), imageURL, id,null);
								}
							}
						}
					}, 2000);
				}
			};
	
			FCResourceManager.instance.setImage(imageName, cacheForAlbum(album), new WeakReference<ImageView>(v), new WeakReference<FCResourceManager.FCResourceManagerListener>(listenerForAlbumView), imageURL, id,null);
		}
		catch(JSONException e)  {}
		return v;
	}
	
	@Override
	public boolean supportGesture() {
		return true;
	}
	
	@Override
	public FCModuleDataLinkAlbum generateDatalinkForEntry(JSONObject album, int entryIndex) {
		// Only "facebook" and "twitter" set the social fields; other sources keep the link's
		// defaults. If JSON parsing fails, the fields set before the failure remain, and the
		// common fields below are still filled.
		FCModuleDataLinkPhoto datalink = new FCModuleDataLinkPhoto();
		datalink.social_action_share_menu_title = FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_share_photos);
		try {
			String source = album.getString("Source");
			datalink.item = album.getJSONArray("Entries").getJSONObject(entryIndex);
			
			if(source.equals("facebook")) {
				datalink.canLikeItemOnFacebook = true;
				datalink.facebookIdOfObject = datalink.item.getString("Id");
				datalink.socialSource = FCDefines.SOCIAL_SOURCE_FACEBOOK;
				datalink.twitterIdOfObject = null;
			}
			else if(source.equals("twitter")) {
				datalink.canLikeItemOnFacebook = false;
				datalink.facebookIdOfObject = null;
				datalink.socialSource = FCDefines.SOCIAL_SOURCE_TWITTER;
				datalink.twitterIdOfObject = datalink.item.getString("Id");
			}
			
			datalink.pictureLink = datalink.item.getString("PictureNormalURL");
			
			// The share link falls back to the picture URL when ShareLink is absent or empty.
			if(datalink.item.has("ShareLink") == true && datalink.item.getString("ShareLink").length() > 0) {
				datalink.shareLink = datalink.item.getString("ShareLink");
			}
			else {
				datalink.shareLink = datalink.pictureLink;
			}
		}
		catch(JSONException e)  {} 
		
		datalink.itemIndex = entryIndex;
		datalink.moduleData = this;
		datalink.facebookAlternativeId = null;
		datalink.album = album;
		return datalink;
	}

}
