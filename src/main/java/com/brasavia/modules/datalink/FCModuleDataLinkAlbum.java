/*
 * Share payload for one album item, located by album, index and item.
 */
package com.brasavia.modules.datalink;

import org.json.JSONObject;

public abstract class FCModuleDataLinkAlbum extends FCModuleDataLink {
	public JSONObject album = null;
	public int itemIndex = -1;
	public JSONObject item = null;

	public abstract String getIdKey();
}
