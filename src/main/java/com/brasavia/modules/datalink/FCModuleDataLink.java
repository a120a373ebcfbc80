/*
 * Base type for share payloads. Subclasses fill the public fields and build, for each social
 * source, the share text, mail subject and picture file. getMailBody supplies the shared HTML mail
 * template, which their mail branches use as a String.format pattern.
 */
package com.brasavia.modules.datalink;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class FCModuleDataLink {
	public int socialSource;
	public boolean canLikeItemOnFacebook;
	public FCModuleData moduleData = null;
	public String pictureLink = null;
	public String shareLink = null;
	public String twitterIdOfObject = null;
	public String facebookIdOfObject = null;
	public String facebookAlternativeId = null;
	public int commentCount = 0;
	public String social_action_share_menu_title;
	
	public abstract String shareTextForSource(int socialSource);
	public abstract File pictureFile(int socialSource);
	public abstract boolean hasPictureForSource(int socialSource);
	public abstract String mailSubject();
	
	/**
	 * Reads the raw template resource line by line and joins the lines with no separator, so its
	 * line breaks are dropped. On an IOException the result stays the empty string, and the reader
	 * is closed either way.
	 */
	protected String getMailBody() {
    String sResponse = "";
    InputStream inputStream = FCFoloBoxController.instance.appContext.getResources().openRawResource(R.raw.brasavia);
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

    try {
      StringBuilder buf = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        buf.append(line);
      }
      sResponse = buf.toString();

    } catch (IOException e) {
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
      }
    }
    return sResponse;
  }
}
