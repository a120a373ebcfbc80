/*
 * Builds share content for a selected news item, and never offers a picture for any source. The
 * texts mix the Profil module's ArtistName or TwitterName with the item's Presentation,
 * EventDateTime and optional PictureNormalURL. shareLink goes into the Twitter text and the mail
 * image link. Unknown sources and JSON failures both yield an empty string.
 */
package com.brasavia.modules.datalink;

import android.content.Context;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCAutoScaleTextView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleDataLinkNews extends FCModuleDataLinkItemList {

	/**
	 * Every source gets false, consistent with pictureFile returning null.
	 */
	@Override
	public boolean hasPictureForSource(int socialSource) {
		return false;
	}

	@Override
	public File pictureFile(int socialSource) {
		return null;
	}

	/**
	 * Fills the news subject resource with ArtistName, or returns an empty subject when the
	 * profile keys are missing.
	 */
	@Override
	public String mailSubject() {
		String mailSubject = "";
		try {
			Context context = FCFoloBoxController.instance.appContext;
			String textSubject = context.getString(R.string.mail_subject_news);
			JSONObject profile = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile");
			mailSubject = String.format(textSubject, profile.getString("ArtistName"));
		} catch (JSONException e) {
		}
		return mailSubject;
	}

	@Override
	public String shareTextForSource(int source) {
		String shareText = "";
		FCModuleDataProfile moduleProfile = (FCModuleDataProfile) FCAppDataManager.instance.getModuleDataWithType("Profil");

		switch (source) {
		case FCDefines.SOCIAL_SOURCE_FACEBOOK:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textFacebook = context.getString(R.string.share_text_news_facebook);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				// The Facebook text uses only the artist name; nothing from the selected item goes
				// into it.
				shareText = String.format(textFacebook, profile.getString("ArtistName"));
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_TWITTER:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textTwitter = context.getString(R.string.share_text_news_twitter);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				shareText = String.format(textTwitter, profile.getString("TwitterName"),shareLink);
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_MAIL:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				String newsLabelTxt = String.format(context.getString(R.string.mail_news_msg_1),artist);
				// EventDateTime is required here: without it the JSONException empties the whole
				// mail text.
				String newsLabelTxtDate = String.format(context.getString(R.string.mail_news_msg_2),FCAutoScaleTextView.dateFromISO8601(selectedItem.getString("EventDateTime")));
				String pictImg = "";
				// The has() check makes the picture optional, so an item without PictureNormalURL,
				// or with an empty one, still gets a mail. pictImg then stays empty, and only the
				// Presentation text and a line break fill the content slot.
				if (selectedItem.has("PictureNormalURL") && selectedItem.getString("PictureNormalURL").length() > 0){
				  pictImg = "<p><a href=\"" + shareLink + "\"><img src=\"" + selectedItem.getString("PictureNormalURL") + "\" width=\"25%\"/></a><br>";
				}
				// The content slot gets Presentation, a break and the optional linked image; the
				// type, label and date slots come before it, as in the other share types.
				shareText = String.format(getMailBody(), context.getString(R.string.mail_about_us),
						String.format("%s.png", FCFoloBoxController.foloboxProperties.getProperty("AppID")),
						context.getString(R.string.mail_download_app),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"), artist,
						context.getString(R.string.mail_follow_us), context.getString(R.string.mail_news_type),newsLabelTxt,newsLabelTxtDate,selectedItem.getString("Presentation") + "<br>"+pictImg,
						context.getString(R.string.mail_sig_1), context.getString(R.string.mail_sig_2));
			} catch (JSONException e) {

			}
			break;
		case FCDefines.SOCIAL_SOURCE_SMS:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textSMS = context.getString(R.string.share_text_news_sms);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				// The SMS text passes the artist, the full Presentation text and PlayStoreURL,
				// with no length cut applied here.
				String content = selectedItem.getString("Presentation");
				shareText = String.format(textSMS, artist, content,
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
			} catch (JSONException e) {

			}
			break;
		}

		return shareText;
	}

}
