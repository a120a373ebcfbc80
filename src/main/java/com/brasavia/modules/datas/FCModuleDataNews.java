/*
 * News-list module data: besides factories for buttons, links and cells, it queues a thumbnail and
 * a full-size picture download for each news item and can group the items by their "Source" field.
 * createDataFiles queues the downloads on a background thread, while updateFromDictionary wipes
 * and recreates the "News/" folder and queues them on the calling thread. Both, like deleteModule,
 * drop the grouping afterwards, so sortNewsBySoure must run again before newsBySource,
 * getNewsForSource or getFirstSource return data. The grouping methods are synchronized on this
 * object so that the map and the source list are rebuilt and read together.
 */
package com.brasavia.modules.datas;

import android.view.LayoutInflater;

import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkNews;
import com.brasavia.modules.views.FCModuleItemListCellView;
import com.brasavia.modules.views.FCModuleNewsCellView;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicBtnNews;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataNews extends FCModuleDataItemList {

	public FCModuleDataNews() {
		super();
		buttonWidth = 2;
	}
	
	@Override
	public void createDataFiles(final JSONObject moduleData) {

		FCFileProxy.createDir(cache());
		//create pictures in a thread
		Thread createFileThread = new Thread() {
			// Runs alongside the superclass call below, so queuing the downloads does not block
			// the caller.
			public void run() {
				ArrayList<String[]> requests = new ArrayList<String[]>();
				try {
					JSONArray news = moduleData.getJSONArray("Events");
					int i_end = news.length();
					// Each request is {file name, URL, cache folder, module id}. An item with an
					// empty thumbnail name gets no requests, so its normal picture is skipped too.
					for(int i=0;i<i_end;i++) {
						JSONObject current = news.getJSONObject(i);
						
						// A missing picture key throws and ends the loop, but requests already
						// built for earlier items are still queued below.
						String thumbName = current.getString("PictureThumbName");
						String thumbURL = current.getString("PictureThumbURL");
						String normalName = current.getString("PictureNormalName");
						String normalURL = current.getString("PictureNormalURL");
							
						if(thumbName.length()>0) {
							String[] thumbRequest = new String[] { thumbName, thumbURL, cache(), id };
							String[] normalRequest = new String[] { normalName, normalURL, cache(), id };
								
							requests.add(thumbRequest);
							requests.add(normalRequest);
						}

					}
				} catch (JSONException e) {
				}
				
				FCResourceManager.instance.addFileRequest(requests);
			}
		};

		createFileThread.start();
		
		super.createDataFiles(moduleData);
		
		// The grouping is dropped so per-source lists built from the old data are not returned;
		// sortNewsBySoure rebuilds it from datas().
		newsBySource = null;
		sources = null;
	}
	
	@Override
	public void updateFromDictionary(JSONObject moduleData) {
		//delete current pic
		FCFileProxy.deleteDir(cache());
		// Recreating the folder empty means pictures of items that were removed do not remain on
		// disk.
		FCFileProxy.createDir(cache());
		ArrayList<String[]> requests = new ArrayList<String[]>();
		try {
			JSONArray news = moduleData.getJSONArray("Events");
			int i_end = news.length();
			for(int i=0;i<i_end;i++) {
				JSONObject current = news.getJSONObject(i);
				
				String thumbName = current.getString("PictureThumbName");
				String thumbURL = current.getString("PictureThumbURL");
				String normalName = current.getString("PictureNormalName");
				String normalURL = current.getString("PictureNormalURL");
					
				if(thumbName.length()>0) {
					String[] thumbRequest = new String[] { thumbName, thumbURL, cache(), id };
					String[] normalRequest = new String[] { normalName, normalURL, cache(), id };
						
					requests.add(thumbRequest);
					requests.add(normalRequest);
				}

			}
		} catch (JSONException e) {
		}
		
		// Unlike createDataFiles, the requests are queued on the calling thread before the
		// superclass stores the new data.
		FCResourceManager.instance.addFileRequest(requests);
		
		super.updateFromDictionary(moduleData);
				
		newsBySource = null;
		sources = null;
	}
	
	@Override
	public void deleteModule() {
		// Downloads queued for this module id are removed before its picture folder is deleted.
		FCResourceManager.instance.removeFileDownloadForModule(id);
		FCFileProxy.deleteDir(cache());
		super.deleteModule();
		
		newsBySource = null;
		sources = null;
	}
	
	@Override
	public FCMosaicButton instanciateMosaicButton() {
		FCMosaicBtnNews result = new FCMosaicBtnNews(FCFoloBoxController.instance.appContext);
		result.moduleData = this;
		result.moduleLink = generateRandomLink();
		result.moduleLink.moduleData = this;
		return result;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink datalink) {
		FCMosaicBtnNews result = new FCMosaicBtnNews(FCFoloBoxController.instance.appContext);
		result.moduleData = this;
		result.moduleLink = datalink;
		result.moduleLink.moduleData = this;
		return result;
	}
	
	@Override
	public FCModuleDataLink generateRandomLink() {
		return new FCModuleDataLinkNews();
	}
	
	@Override
	public boolean hasPicHeader() {
		return true;
	}
	
	@Override
	public String cache() {
		return "News/";
	}
	
	/***** news by source *****/
	private HashMap<String, ArrayList<JSONObject>> newsBySource = null;
	private ArrayList<String> sources = null;


	/**
	 * Returns the live map, which is null until sortNewsBySoure has run after the last data
	 * change.
	 */
	public synchronized HashMap<String, ArrayList<JSONObject>> newsBySource() {
		return newsBySource;
	}
	
	public synchronized ArrayList<JSONObject> getNewsForSource(String source) {
		// Null before grouping, and also when the source has no items.
		return newsBySource != null ? newsBySource.get(source) : null;
	}
	
	/**
	 * Rebuilds both the map and the source list from the "Events" array. Sources keep the order in
	 * which they first appear: items from A, B, A give sources [A, B], and A's list holds two
	 * items. A JSON error stops the loop and leaves the partial grouping in place.
	 */
	public synchronized void sortNewsBySoure() {
		//prepare news by source
		newsBySource = new HashMap<String, ArrayList<JSONObject>>();
		//prepare source list
		sources = new ArrayList<String>();
		
		try {
			JSONArray news = datas().getJSONArray("Events");
			int i_end = news.length();
			for(int i=0;i<i_end;i++) {
				JSONObject current = news.getJSONObject(i);
				String source = current.getString("Source");
				ArrayList<JSONObject> newsForSource = newsBySource.get(source);
				if(newsForSource == null) {
					newsForSource = new ArrayList<JSONObject>();
					newsBySource.put(source, newsForSource);
					sources.add(source);
				}
				newsForSource.add(current);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Rotates the source list by returning the first source and moving it to the end, so [A, B, C]
	 * returns A and becomes [B, C, A]. It returns null before grouping, and an empty list makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	public synchronized String getFirstSource() {
		String s = null;
		if(sources != null) {
			s = sources.get(0);
			sources.remove(0);
			sources.add(s);
		}
		return s;
	}
	
	@Override
	public String headerName() {
		return FCFoloBoxController.instance.appContext.getString(R.string.module_name_news);
	}

	@Override
	public int headerIcon() {
		return R.drawable.cmn_module_header_news;
	}
	
	@Override
	public FCModuleItemListCellView generateCellView() {
		LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
		return FCFoloBoxController.instance.isLandscapeMode ? 
				(FCModuleNewsCellView) inflater.inflate(R.layout.fcmodule_newscell_landscape, null)
				:
				(FCModuleNewsCellView) inflater.inflate(R.layout.fcmodule_newscell, null);
	}
	
	public FCModuleDataLink generateDataLinkForItem(JSONObject item) {
		FCModuleDataLinkNews datalink = new FCModuleDataLinkNews();
		datalink.selectedItem = item;
		datalink.moduleData = this;
		
		datalink.social_action_share_menu_title = FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_share_news);
		datalink.pictureLink = null;
		// Any missing key throws and skips the rest of this block, so fields assigned after that
		// point, such as shareLink, are not set here.
		try
		{
			// Facebook items get their id, an alternative id (empty if the key is absent) and the
			// like option; Twitter items get a Twitter id; any other source gets neither.
			datalink.socialSource = FCModuleData.getSocialSource(item.getString("Source"));
			if(datalink.socialSource == FCDefines.SOCIAL_SOURCE_FACEBOOK)
			{
				datalink.facebookIdOfObject = item.getString("Id");
				if(item.has("AlternativeId"))
					datalink.facebookAlternativeId = item.getString("AlternativeId");
				else
					datalink.facebookAlternativeId = "";
				datalink.canLikeItemOnFacebook = true;
			}
			else
			{
				datalink.canLikeItemOnFacebook = false;
				datalink.facebookIdOfObject = null;
			}
			
			if(datalink.socialSource == FCDefines.SOCIAL_SOURCE_TWITTER)
			{
				datalink.twitterIdOfObject = item.getString("Id");
			}
			else
			{
				datalink.twitterIdOfObject = null;				
			}
			
			datalink.shareLink = item.getString("ShareLink");
		}
		catch(JSONException e)
		{
			
		}
		
		return datalink;
	}
	
	@Override
	public FCModuleView instantiateModuleView() {
		// Only landscape has a news-specific layout; portrait falls back to the shared item-list
		// view.
		return FCFoloBoxController.instance.isLandscapeMode ? 
				(FCModuleView) FCFoloBoxController.instance.appContext.getLayoutInflater().inflate(R.layout.fcmodule_news_landscape, null)
				:
				super.instantiateModuleView();
	}
	
	public JSONArray getNewsForSourceAsJSONArray(String source)
	{
		// getNewsForSource returns null before grouping or for an unknown source, and the iterator
		// call below then throws NullPointerException.
		ArrayList<JSONObject> news = getNewsForSource(source);
		JSONArray result = new JSONArray();
		
		// Copies the item references into a new JSONArray in list order.
		for(Iterator<JSONObject> i = news.iterator();i.hasNext();)
		{
			result.put(i.next());
		}
		
		return result;
	}
}
