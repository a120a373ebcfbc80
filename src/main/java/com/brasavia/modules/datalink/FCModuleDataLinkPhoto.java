/*
 * Builds share content for one photo of an album. The picture methods read the item's
 * PictureNormalName and resolve it in the cache that the album module keeps for the current album.
 * shareTextForSource fills per-source string resources with profile values, shareLink and the
 * item's PictureNormalURL. moduleData must be an FCModuleDataAlbum, and album and item must be set
 * before use; JSON failures yield false, null or an empty string.
 */
package com.brasavia.modules.datalink;

import android.content.Context;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataAlbum;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCFileProxy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataLinkPhoto extends FCModuleDataLinkAlbum {

	/**
	 * Names the JSON key that identifies a photo item.
	 */
	public String getIdKey() {
		return "Id";
	}

	/**
	 * True only when the PictureNormalName file exists in this album's cache; a missing key leaves
	 * it false.
	 */
	public boolean hasPictureForSource(int socialSource) {
		boolean exists = false;

		try {
			String pictureName = item.getString("PictureNormalName");
			exists = FCFileProxy.fileExists(pictureName, ((FCModuleDataAlbum) moduleData).cacheForAlbum(album));
		} catch (JSONException e) {
		}
		return exists;
	}

	/**
	 * Resolves the same name and cache as hasPictureForSource, returning null when the key is
	 * absent.
	 */
	public File pictureFile(int socialSource) {
		File file = null;
		try {
			String pictureName = item.getString("PictureNormalName");
			file = FCFileProxy.getFile(pictureName, ((FCModuleDataAlbum) moduleData).cacheForAlbum(album));
		} catch (JSONException e) {
		}
		return file;
	}

	/**
	 * Fills the photo subject resource with ArtistName; any JSON failure gives an empty subject.
	 */
	public String mailSubject() {
		String mailSubject = "";
		try {
			Context context = FCFoloBoxController.instance.appContext;
			String textSubject = context.getString(R.string.mail_subject_photos);
			JSONObject profile = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile");
			mailSubject = String.format(textSubject, profile.getString("ArtistName"));
		} catch (JSONException e) {
		}
		return mailSubject;
	}

	@Override
	public String shareTextForSource(int source) {
		String shareText = "";
		// Only the mail branch reads from item; Facebook, Twitter and SMS use profile values,
		// shareLink and the store URL.
		FCModuleDataProfile moduleProfile = (FCModuleDataProfile) FCAppDataManager.instance.getModuleDataWithType("Profil");

		switch (source) {
		case FCDefines.SOCIAL_SOURCE_FACEBOOK:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textFacebook = context.getString(R.string.share_text_photo_facebook);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				shareText = String.format(textFacebook, profile.getString("ArtistName"));
			} catch (JSONException e) {

			}
			break;
		case FCDefines.SOCIAL_SOURCE_TWITTER:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textTwitter = context.getString(R.string.share_text_photo_twitter);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				shareText = String.format(textTwitter, profile.getString("TwitterName"), shareLink);
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_MAIL:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				// The image comes first, then a paragraph whose link points at shareLink; both go
				// into the content slot of the template.
				String photoImg = "<img src=\"" + item.getString("PictureNormalURL") + "\" width=\"25%\" /><br>";
				String photoLabelTxt = "<p>" + context.getString(R.string.mail_msg_photo_1) + "<a href=\"" + shareLink + "\">"
						+ context.getString(R.string.mail_msg_photo_2) + "</a><br><p>";
				// Photo mail puts the artist in slot eight as well as slot five and leaves slot
				// nine empty.
				shareText = String.format(getMailBody(), context.getString(R.string.mail_about_us),
						String.format("%s.png", FCFoloBoxController.foloboxProperties.getProperty("AppID")),
						context.getString(R.string.mail_download_app),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"), artist,
						context.getString(R.string.mail_follow_us), context.getString(R.string.mail_photo_type), artist, "",
						photoImg + photoLabelTxt, context.getString(R.string.mail_sig_1),
						context.getString(R.string.mail_sig_2));
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_SMS:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textSMS = context.getString(R.string.share_text_photo_sms);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				// Unlike the other SMS texts, this one carries shareLink between the artist and
				// the store URL.
				shareText = String.format(textSMS, artist, shareLink,
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
			} catch (JSONException e) {

			}
			break;
		}

		return shareText;
	}

}
