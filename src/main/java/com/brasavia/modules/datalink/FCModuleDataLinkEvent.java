/*
 * Builds share content for an event selected from an item list. It has no picture for any source.
 * Its share text combines the Profil module's Profile object with the selected item's Location and
 * its EventDateTime passed through FCAutoScaleTextView.dateFromISO8601. selectedItem must be set
 * before shareTextForSource is called; JSON read failures are swallowed and leave an empty string.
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

public class FCModuleDataLinkEvent extends FCModuleDataLinkItemList {

	/**
	 * Every source gets false here, matching pictureFile, which returns null.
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
	 * Fills the event subject resource with ArtistName; a JSON failure returns an empty subject.
	 */
	@Override
	public String mailSubject() {
		String mailSubject = "";
		try {
			Context context = FCFoloBoxController.instance.appContext;
			String textSubject = context.getString(R.string.mail_subject_event);
			JSONObject profile = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile");
			mailSubject = String.format(textSubject, profile.getString("ArtistName"));
		} catch (JSONException e) {
		}
		return mailSubject;
	}

	/**
	 * Unlike the disco and news variants, the Facebook and Twitter texts here also take the event
	 * location and formatted date, and shareLink is not used in any branch.
	 */
	@Override
	public String shareTextForSource(int source) {
		String shareText = "";
		// The profile module is fetched once and cast to FCModuleDataProfile; each branch then
		// reads its Profile object separately.
		FCModuleDataProfile moduleProfile = (FCModuleDataProfile) FCAppDataManager.instance.getModuleDataWithType("Profil");

		switch (source) {
		case FCDefines.SOCIAL_SOURCE_FACEBOOK:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textFacebook = context.getString(R.string.share_text_event_facebook);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				// If Location or EventDateTime is missing, the JSONException drops the whole text,
				// not just that field.
				shareText = String.format(textFacebook, profile.getString("ArtistName"), 
				    selectedItem.getString("Location"),FCAutoScaleTextView.dateFromISO8601(selectedItem.getString("EventDateTime")));
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_TWITTER:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textTwitter = context.getString(R.string.share_text_event_twitter);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				shareText = String.format(textTwitter, profile.getString("TwitterName"),selectedItem.getString("Location"),FCAutoScaleTextView.dateFromISO8601(selectedItem.getString("EventDateTime")));
			} catch (JSONException e) {
			}
			break;
		case FCDefines.SOCIAL_SOURCE_MAIL:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				// The event labels fill template slots eight and nine, one with artist and
				// location and one with the formatted date, leaving slot ten empty.
				String eventLabelTxt = String.format(context.getString(R.string.mail_event_msg_1),artist,selectedItem.getString("Location"));
				String eventLabelTxtDate = String.format(context.getString(R.string.mail_event_msg_2),FCAutoScaleTextView.dateFromISO8601(selectedItem.getString("EventDateTime")));
				shareText = String.format(getMailBody(), context.getString(R.string.mail_about_us),
						String.format("%s.png", FCFoloBoxController.foloboxProperties.getProperty("AppID")),
						context.getString(R.string.mail_download_app),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"), artist,
						context.getString(R.string.mail_follow_us), context.getString(R.string.mail_event_type),eventLabelTxt,eventLabelTxtDate,"",
						context.getString(R.string.mail_sig_1), context.getString(R.string.mail_sig_2));
			} catch (JSONException e) {

			}
			break;
		// The SMS text passes artist, location, formatted date and the PlayStoreURL property, in
		// that order.
		case FCDefines.SOCIAL_SOURCE_SMS:
			try {
				Context context = FCFoloBoxController.instance.appContext;
				String textSMS = context.getString(R.string.share_text_event_sms);
				JSONObject profile = moduleProfile.datas().getJSONObject("Profile");
				String artist = profile.getString("ArtistName");
				shareText = String.format(textSMS, artist, 
				    selectedItem.getString("Location"),FCAutoScaleTextView.dateFromISO8601(selectedItem.getString("EventDateTime")),
				    FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
			} catch (JSONException e) {

			}
			break;
		}

		return shareText;
	}

}
