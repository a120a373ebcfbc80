/*
 * Module data with no content of its own: every override returns null or 0, so it supplies no
 * header, mosaic button, link or module view, and callers receive null.
 */
package com.brasavia.modules.datas;

import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicButton;

public class FCModuleDataPlayer extends FCModuleData {
	
	public FCModuleDataPlayer() {
		super();
	}

	@Override
	public String headerName() {
		return null;
	}

	@Override
	public int headerIcon() {
		return 0;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton() {
		return null;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink link) {
		return null;
	}

	@Override
	public FCModuleDataLink generateRandomLink() {
		return null;
	}

	@Override
	public FCModuleView instantiateModuleView() {
		return null;
	}
}
