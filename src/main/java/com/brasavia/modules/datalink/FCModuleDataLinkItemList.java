package com.brasavia.modules.datalink;

import org.json.JSONObject;

public abstract class FCModuleDataLinkItemList extends FCModuleDataLink {
	public JSONObject selectedItem;
	public int selectedItemIndex;
  public int selectedItemIndexAbsolute;
}
