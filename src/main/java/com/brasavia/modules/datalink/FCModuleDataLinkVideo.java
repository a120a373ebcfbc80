/*
 * Builds the share texts, mail subject and thumbnail picture for one video item of an album
 * module. The artist and Twitter names come from the separate "Profil" module, fetched from
 * FCAppDataManager. The video's own data comes from the inherited item, album and shareLink
 * fields, which must be set before these methods run. The thumbnail is looked up by
 * PictureThumbName in the album's cache folder, as given by cacheForAlbum. Any JSONException is
 * swallowed, leaving "", false or null.
 */
package com.brasavia.modules.datalink;

import android.content.Context;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleData;
import com.brasavia.modules.datas.FCModuleDataAlbum;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCFileProxy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module Data Link pour le module Vidéo<br>
 * Dérivée de la classe FCModuleDataLinkAlbum
 *
 */
public class FCModuleDataLinkVideo extends FCModuleDataLinkAlbum{
	
	@Override
	/**
	 * Cette clef est utilisée pour identifier la vidéo
	 * @see com.brasavia.modules.datalink.FCModuleDataLinkAlbum#getIdKey()
	 */
	public String getIdKey() {
		return "Name";
	}
	
	@Override
	public String shareTextForSource(int socialSource)
	{
		String retValue = "";
		// The profile module is found by the type string "Profil", the same string FCModuleData
		// maps to FCModuleDataProfile; the cast relies on that mapping.
		FCModuleDataProfile moduleProfil = (FCModuleDataProfile)FCAppDataManager.instance.getModuleDataWithType("Profil");

		switch (socialSource) {
		case FCDefines.SOCIAL_SOURCE_FACEBOOK:
			try {
				JSONObject profileData;
				String fmt = FCFoloBoxController.instance.appContext.getString(R.string.share_text_video_facebook);
				profileData = moduleProfil.datas().getJSONObject("Profile");
				String artistName = profileData.getString("ArtistName");
				retValue = String.format(fmt, artistName);
			} catch (JSONException e) {}
			break;
		case FCDefines.SOCIAL_SOURCE_TWITTER:
			try {
				JSONObject profileData;
				String fmt = FCFoloBoxController.instance.appContext.getString(R.string.share_text_video_twitter);
				profileData = moduleProfil.datas().getJSONObject("Profile");
				String twitterName = profileData.getString("TwitterName");
				// The Twitter format takes the Twitter handle, then the video's share link.
				retValue = String.format(fmt, twitterName, shareLink);
			} catch (JSONException e) {}
			break;
		case FCDefines.SOCIAL_SOURCE_SMS:
			try {
				JSONObject profileData;
				String fmt = FCFoloBoxController.instance.appContext.getString(R.string.share_text_video_sms);
				profileData = moduleProfil.datas().getJSONObject("Profile");
				String artistName = profileData.getString("ArtistName");
				// The SMS format takes three arguments in order: the artist name, the share link,
				// then the PlayStoreURL property.
				retValue = String.format(fmt, artistName, shareLink, FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
			} catch (JSONException e) {}
			break;
		case FCDefines.SOCIAL_SOURCE_MAIL:
			try {
				JSONObject profileData;
				Context context = FCFoloBoxController.instance.appContext;
				profileData = moduleProfil.datas().getJSONObject("Profile");
				String artistName = profileData.getString("ArtistName");
				// This is the same positional template as the profile link, with two differences:
				// the type label, and a tenth argument that is an HTML block holding the thumbnail
				// image and a link to shareLink. A missing PictureThumbURL in item throws a
				// JSONException and leaves the whole body empty.
				retValue = String.format(getMailBody(),
						context.getString(R.string.mail_about_us),
						String.format("%s.png", FCFoloBoxController.foloboxProperties.getProperty("AppID")),
						context.getString(R.string.mail_download_app),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"),
						artistName,
						context.getString(R.string.mail_follow_us),
						context.getString(R.string.mail_video_type),
						artistName,
						"",
						"<img src=\""+item.getString("PictureThumbURL")+"\" width=\"25%\" /><br>"+
						"<p>"+context.getString(R.string.mail_msg_video_1)+
						"<a href=\""+shareLink+"\">"+context.getString(R.string.mail_msg_video_2)+"</a><br>"+
								"<p>",
								context.getString(R.string.mail_sig_1),
								context.getString(R.string.mail_sig_2));

			} catch (JSONException e) {}
			break;
		}

		return retValue;
	}

	@Override
	public boolean hasPictureForSource(int socialSource)
	{
		boolean retValue = false;
		try {
			// socialSource is ignored, so every source gets the video thumbnail when it is cached,
			// unlike the profile link, which offers a picture only to Twitter.
			String photoName = item.getString("PictureThumbName");
			if (FCFileProxy.fileExists(photoName, ((FCModuleDataAlbum)moduleData).cacheForAlbum(album)))
			{
				retValue = true;
			}
		} catch (JSONException e) {}
		return retValue;
	}

	@Override
	public File pictureFile(int socialSource)
	{
		File file = null;
		try {
			String photoName = item.getString("PictureThumbName");
			// The thumbnail's File is taken from the album's cache folder for every source.
			file = FCFileProxy.getFile(photoName, ((FCModuleDataAlbum)moduleData).cacheForAlbum(album));
		} catch (JSONException e) {}
		return file;
	}

	@Override
	public String mailSubject()
	{
		String retVal = "";
		try {
			String fmt = FCFoloBoxController.instance.appContext.getString(R.string.mail_subject_videos);
			// The subject also takes the artist name from the Profil module, not from the video
			// item.
			FCModuleData profileModule = FCAppDataManager.instance.getModuleDataWithType("Profil");
			JSONObject profileData = profileModule.datas();
			profileData = profileData.getJSONObject("Profile");
			String artistName = profileData.getString("ArtistName");
			retVal = String.format(fmt, artistName);
		} catch (JSONException e) {}
		return retVal;
	}		
}
