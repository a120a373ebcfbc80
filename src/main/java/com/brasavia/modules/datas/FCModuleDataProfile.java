/*
 * Profile module that always reports a single element and caches under "Profil". It has no random
 * link and no default button; a button is built only from a supplied link, then initialised and
 * bordered. The module view is inflated from the landscape or portrait layout, following the
 * controller's orientation at the moment of the call.
 */
package com.brasavia.modules.datas;

import android.view.LayoutInflater;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicBtnProfile;
import com.brasavia.mosaicButtons.FCMosaicButton;

public class FCModuleDataProfile extends FCModuleData {
	
	public FCModuleDataProfile() {
		
	}

	public String cache() {
		return "Profil";
	}
	
	@Override
	public int elementCount() {
		return 1;
	}
	
	@Override
	public FCMosaicButton instanciateMosaicButton() {
		return null;
	}
	
	@Override
	public FCModuleDataLink generateRandomLink() {
		return null;
	}
	
	@Override
	public FCModuleView instantiateModuleView() {
		FCModuleView view;
		LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
		if(FCFoloBoxController.instance.isLandscapeMode) {
			view = (FCModuleView)inflater.inflate(R.layout.fcmodule_profil_landscape, null);
		}
		else {
			view = (FCModuleView)inflater.inflate(R.layout.fcmodule_profil, null);
		}
		return view;
	}
	
	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink link) {
		FCMosaicBtnProfile mosaicButton = new FCMosaicBtnProfile(FCFoloBoxController.instance.appContext);
		mosaicButton.moduleLink = link;
		// init runs after the link is assigned, then setBorder. moduleData is never set on this
		// button.
		mosaicButton.init();
		mosaicButton.setBorder();
		return mosaicButton;
	}
	
	@Override
	public String headerName() {
		return FCFoloBoxController.instance.appContext.getString(R.string.module_name_profile);
	}
	
	@Override
	public int headerIcon() {
		return R.drawable.cmn_module_header_profil;
	}
}
