/*
 * Event-list module data: it builds event mosaic buttons paired with event data links, keeps its
 * files under the "Events/" cache folder, and turns one JSON event item into a data link ready for
 * sharing. createDataFiles makes the cache folder before the superclass writes the data, and
 * deleteModule cancels the module's queued downloads and removes that folder before the superclass
 * deletes the rest. Cell views are inflated from a landscape or portrait layout according to the
 * controller's current mode.
 */
package com.brasavia.modules.datas;

import android.view.LayoutInflater;

import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkEvent;
import com.brasavia.modules.views.FCModuleEventCellView;
import com.brasavia.modules.views.FCModuleItemListCellView;
import com.brasavia.mosaicButtons.FCMosaicBtnEvent;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataEvent extends FCModuleDataItemList {
	
	@Override
	public FCMosaicButton instanciateMosaicButton() {
		FCMosaicBtnEvent result = new FCMosaicBtnEvent(FCFoloBoxController.instance.appContext);
		result.moduleData = this;
		// generateRandomLink returns a new event link here, and the link is then pointed back at
		// this module so the button and its link refer to the same data.
		result.moduleLink = generateRandomLink();
		result.moduleLink.moduleData = this;
		return result;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink datalink) {
		FCMosaicBtnEvent result = new FCMosaicBtnEvent(FCFoloBoxController.instance.appContext);
		result.moduleData = this;
		result.moduleLink = datalink;
		result.moduleLink.moduleData = this;
		return result;
	}
	
	@Override
	public void createDataFiles(JSONObject moduleData) {
		// The folder is created first so it exists before the superclass writes the module files.
		FCFileProxy.createDir(cache());
		
		super.createDataFiles(moduleData);
	}
	
	@Override
	public void deleteModule() {
		// Downloads queued for this module id are removed before its folder is deleted, then the
		// superclass cleans up the rest.
		FCResourceManager.instance.removeFileDownloadForModule(id);
		FCFileProxy.deleteDir(cache());
		super.deleteModule();
	}
	
	@Override
	public FCModuleDataLink generateRandomLink() {
		return new FCModuleDataLinkEvent();
	}

	@Override
	public boolean hasPicHeader() {
		// Event cells show no picture header, while news returns true here.
		return false;
	}
	
	@Override
	public String cache() {
		return "Events/";
	}

	@Override
	public String headerName() {
		return FCFoloBoxController.instance.appContext.getString(R.string.module_name_event);
	}

	@Override
	public int headerIcon() {
		return R.drawable.cmn_module_header_agenda;
	}

	@Override
	public FCModuleItemListCellView generateCellView() {
		LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
		return FCFoloBoxController.instance.isLandscapeMode ? 
				(FCModuleEventCellView) inflater.inflate(R.layout.fcmodule_eventcell_landscape, null)
				:
				(FCModuleEventCellView) inflater.inflate(R.layout.fcmodule_eventcell, null);
	}
	
	public FCModuleDataLink generateDataLinkForItem(JSONObject item) {
		FCModuleDataLinkEvent datalink = new FCModuleDataLinkEvent();
		datalink.selectedItem = item;
		datalink.moduleData = this;
		
		// Events carry no social source, so Facebook liking is off and neither a picture link nor
		// a Twitter id is attached.
		datalink.socialSource = FCDefines.SOCIAL_SOURCE_NONE;
		
		datalink.canLikeItemOnFacebook = false;
		datalink.social_action_share_menu_title = FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_share_news);
		datalink.pictureLink = null;
		datalink.twitterIdOfObject = null;
		// An item without a "ShareLink" string makes getString throw, which leaves shareLink null.
		try {
			datalink.shareLink = item.getString("ShareLink");
		} catch (JSONException e) {
			datalink.shareLink = null;
		}
		
		return datalink;
	}

}
