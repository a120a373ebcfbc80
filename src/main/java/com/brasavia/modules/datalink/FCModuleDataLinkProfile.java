/*
 * Builds the share texts, mail subject and optional picture used to share the artist profile on
 * Facebook, Twitter, SMS and mail. Each method reads the "Profile" object from the linked module's
 * decrypted JSON through moduleData.datas(). It then fills a localized format string from the app
 * resources, or, for mail, the HTML template from getMailBody(). Only Twitter gets a picture,
 * which is the profile photo from the profile module's cache. A JSONException from a missing key
 * is swallowed, so callers get "" for texts and false or null for the picture.
 */
package com.brasavia.modules.datalink;

import android.content.Context;

import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCFileProxy;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module Data Link pour les données de profil<br>
 * Dérivée de la classe FCModuleDataLink
 *
 */
public class FCModuleDataLinkProfile extends FCModuleDataLink{
	
	/**
	 * Initialisation
	 */
	public FCModuleDataLinkProfile() {
		super();
		
		// A profile link has no social source and cannot be liked on Facebook; only its share menu
		// title is set.
		socialSource = FCDefines.SOCIAL_SOURCE_NONE;
		canLikeItemOnFacebook = false;
		social_action_share_menu_title =  FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_share_profil);
	}

	@Override
	public String shareTextForSource(int socialSource)
	{
		// Sources other than the four cases below fall through the switch with this empty string,
		// which is also what any JSONException leaves.
		String retValue = "";

		switch (socialSource) {
		case FCDefines.SOCIAL_SOURCE_FACEBOOK:
			try {
				JSONObject profileData;
				String fmt = FCFoloBoxController.instance.appContext.getString(R.string.share_text_profile_facebook);
				profileData = moduleData.datas().getJSONObject("Profile");
				String artistName = profileData.getString("ArtistName");
				retValue = String.format(fmt, artistName);
			} catch (JSONException e) {}
			break;
		case FCDefines.SOCIAL_SOURCE_TWITTER:
			try {
				JSONObject profileData;
				String fmt = FCFoloBoxController.instance.appContext.getString(R.string.share_text_profile_twitter);
				profileData = moduleData.datas().getJSONObject("Profile");
				String twitterName = profileData.getString("TwitterName");
				retValue = String.format(fmt, twitterName);
			} catch (JSONException e) {}
			break;
		case FCDefines.SOCIAL_SOURCE_SMS:
			try {
				JSONObject profileData;
				String fmt = FCFoloBoxController.instance.appContext.getString(R.string.share_text_profile_sms);
				profileData = moduleData.datas().getJSONObject("Profile");
				String artistName = profileData.getString("ArtistName");
				// The SMS format takes two arguments in order: the artist name, then the
				// PlayStoreURL property.
				retValue = String.format(fmt, artistName, FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
			} catch (JSONException e) {}
			break;
		case FCDefines.SOCIAL_SOURCE_MAIL:
			try {
				JSONObject profileData;
				Context context = FCFoloBoxController.instance.appContext;
				profileData = moduleData.datas().getJSONObject("Profile");
				String artistName = profileData.getString("ArtistName");
				// The arguments are positional, so their order must match the specifiers in
				// getMailBody(). The artist name is passed twice, and the message argument is
				// itself pre-formatted with the store URL and the artist name.
				retValue = String.format(getMailBody(),
						context.getString(R.string.mail_about_us),
						String.format("%s.png", FCFoloBoxController.foloboxProperties.getProperty("AppID")),
						context.getString(R.string.mail_download_app),
						FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"),
						artistName,
						context.getString(R.string.mail_follow_us),
						context.getString(R.string.mail_profile_type),
						artistName,
						"",
						String.format(context.getString(R.string.mail_msg_profile), FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"), artistName),
						context.getString(R.string.mail_sig_1),
						context.getString(R.string.mail_sig_2));

			} catch (JSONException e) {}
			break;
		}

		return retValue;
	}

	@Override
	public File pictureFile(int socialSource)
	{
		File file = null;

		// Only Twitter gets a picture; any other source returns null without reading the data.
		if (socialSource == FCDefines.SOCIAL_SOURCE_TWITTER)
		{
			try {
				// The cast assumes the linked module is a FCModuleDataProfile, whose cache() names
				// the folder that holds PhotoName.
				FCModuleDataProfile moduleProfil = (FCModuleDataProfile)moduleData;
				JSONObject profileData;
				profileData = moduleProfil.datas().getJSONObject("Profile");
				String photoName = profileData.getString("PhotoName");
				file = FCFileProxy.getFile(photoName, moduleProfil.cache());
			} catch (JSONException e) {}
		}

		return file;
	}

	@Override
	public boolean hasPictureForSource(int socialSource)
	{
		boolean retValue = false;

		if (socialSource == FCDefines.SOCIAL_SOURCE_TWITTER)
		{
			try {
				JSONObject profileData;
				profileData = moduleData.datas().getJSONObject("Profile");
				String photoName = profileData.getString("PhotoName");
				// True only when the file named by PhotoName exists in the profile module's cache
				// folder.
				if (FCFileProxy.fileExists(photoName, ((FCModuleDataProfile)moduleData).cache()))
				{
					retValue = true;
				}
			} catch (JSONException e) {}
		}

		return retValue;
	}

	@Override
	public String mailSubject()
	{
		String retVal = "";
		try {
			JSONObject profileData;
			// This uses the same lookup as the share texts, so a missing Profile object or
			// ArtistName key leaves the subject empty.
			String fmt = FCFoloBoxController.instance.appContext.getString(R.string.mail_subject_profile);
			profileData = moduleData.datas().getJSONObject("Profile");
			String artistName = profileData.getString("ArtistName");
			retVal = String.format(fmt, artistName);
		} catch (JSONException e) {}
		return retVal;
	}	
}
