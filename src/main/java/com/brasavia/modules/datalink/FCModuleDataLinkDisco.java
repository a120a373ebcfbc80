/*
 * Builds share content for a disco album chosen through selectedAlbum. The picture methods look up
 * the album's CoverName in the disco module's cache. shareTextForSource fills a per-source string
 * resource with values from the Profil module's Profile object, the album and shareLink. JSON read
 * failures are swallowed, so callers get false, null or an empty string instead of an exception.
 * moduleData must be an FCModuleDataDisco and selectedAlbum must be set before these calls.
 */
package com.brasavia.modules.datalink;

import android.content.Context;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataDisco;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCFileProxy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataLinkDisco extends FCModuleDataLink {
	public JSONObject selectedAlbum = null;
	public int selectedTrack = -1;
	public int selectedAlbumIndex;

	/**
	 * True only when the cover file named by CoverName exists in the disco cache; a missing
	 * CoverName key leaves it false.
	 */
	public boolean hasPictureForSource(int socialSource) {
		boolean exists = false;

		try {
			String pictureName = selectedAlbum.getString("CoverName");
			exists = FCFileProxy.fileExists(pictureName, ((FCModuleDataDisco) moduleData).cache());
		} catch (JSONException e) {
		}
		return exists;
	}

	/**
	 * Returns the cover's File from the disco cache, or null when CoverName is absent.
	 */
	public File pictureFile(int socialSource) {
		File file = null;
		try {
			String pictureName = selectedAlbum.getString("CoverName");
			file = FCFileProxy.getFile(pictureName, ((FCModuleDataDisco) moduleData).cache());
		} catch (JSONException e) {
		}
		return file;
	}

	/**
	 * Formats the disco subject resource with the profile's ArtistName; any missing key yields an
	 * empty subject.
	 */
	public String mailSubject() {
		String mailSubject = "";
		try {
			Context context = FCFoloBoxController.instance.appContext;
			String textSubject = context.getString(R.string.mail_subject_disco);
			JSONObject profile = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile");
			mailSubject = String.format(textSubject, profile.getString("ArtistName"));
		} catch (JSONException e) {
		}
		return mailSubject;
	}

	/**
	 * Looks up the profile module once, then picks one branch per source. Any other source value
	 * falls through the switch and returns an empty string.
	 */
	public String shareTextForSource(int source) {
		String shareText = "";
		FCModuleDataProfile moduleProfile = (FCModuleDataProfile) FCAppDataManager.instance.getModuleDataWithType("Profil");

		switch (source) {
		case FCDefines.SOCIAL_SOURCE_FACEBOOK:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textFacebook = context.getString(R.string.share_text_disco_facebook);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				shareText = String.format(textFacebook, profile.getString("ArtistName"));
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_TWITTER:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textTwitter = context.getString(R.string.share_text_disco_twitter);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				// The Twitter text takes the TwitterName handle and shareLink rather than
				// ArtistName.
				shareText = String.format(textTwitter, profile.getString("TwitterName"), shareLink);
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_MAIL:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				String imageStr = "<img src=\"" + selectedAlbum.getString("CoverURL") + "\" width =\"25%\"><p>";
				String discoLabelTxt = context.getString(R.string.mail_disco_msg_1) + "<a href=\"" + shareLink + "\">"
						+ context.getString(R.string.mail_disco_msg_2) + "</a><br>";
				// Slot order of the mail template: about-us text, AppID icon name, download text,
				// store URL, artist, follow text, type label, album name, an empty slot, then
				// cover image plus link text, and the two signature lines. The mail branches of
				// the other share types pass twelve values in this same order.
				shareText = String.format(getMailBody(), context.getString(R.string.mail_about_us),
						String.format("%s.png", FCFoloBoxController.foloboxProperties.getProperty("AppID")),
						context.getString(R.string.mail_download_app),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"), artist,
						context.getString(R.string.mail_follow_us), context.getString(R.string.mail_disco_type),
						selectedAlbum.getString("Name"), "", imageStr + discoLabelTxt,
						context.getString(R.string.mail_sig_1), context.getString(R.string.mail_sig_2));
			} catch (JSONException e) {

			}
			break;
		case FCDefines.SOCIAL_SOURCE_SMS:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textSMS = context.getString(R.string.share_text_disco_sms);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				shareText = String.format(textSMS, artist, selectedAlbum.getString("Name"),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
			} catch (JSONException e) {

			}
			break;
		}

		return shareText;
	}

}
