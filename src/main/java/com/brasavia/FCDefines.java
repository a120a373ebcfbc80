/*
 * Holds the app's shared constants as public static final fields, with no behavior: cache and file
 * names, JSON keys for module payloads, format templates for profile and mosaic keys, analytics
 * event names, integer social-source codes and UI ratios. JSON keys match exactly and
 * case-sensitively. Several distinct constants carry the same string, so such a pair always reads
 * the same field.
 */
package com.brasavia;

public class FCDefines
{

	// FILE & FILE SYSTEM DEFINES
	public static final String		CACHE_FOR_SOURCE_PICS	= "SourcePicCache";
	/**
	 * Differs from CACHE_FOR_SOURCE_PICS, the name FCAppDataManager passes to
	 * FCResourceManager.addFile for source pictures.
	 */
	public static final String		CACHE_FOR_RES_PICS		= "ResPicCache";
	/**
	 * FCAppDataManager saves the module catalog under this name and loadLocalDatas reads it back;
	 * unlike LOCAL_PARAM_FILE, it carries no extension.
	 */
	public static final String		LOCAL_GENERAL_FILE		= "generalDatas";
	public static final String		FILES_TO_DOWNLOAD_FILENAME	= "downloadFileList";
	public static final String		LOCAL_PARAM_FILE		= "localAppParams.json";
	public static final String		FILE_SYSTEM_ROOT		= ".brasavia";

	// JSON DEFINES
	public static final String	MODULES				= "Modules";
	/**
	 * The MODULE_TYPE_* type values match exactly. MODULE_TYPE_PROFILE is "Profil" while the
	 * PROFILE key is "Profile", so the two are not interchangeable.
	 */
	public static final String	MODULE_TYPE			= "Type";
	public static final String	MODULE_TYPE_DISCO	= "Disco";
	public static final String	MODULE_TYPE_VIDEO	= "Videos";
	public static final String	MODULE_TYPE_PLAYER	= "Player";
	public static final String	MODULE_TYPE_PHOTO	= "Photos";
	public static final String	MODULE_TYPE_EVENT	= "Events";
	public static final String	MODULE_TYPE_PROFILE	= "Profil";
	/**
	 * Same string as PROMO.
	 */
	public static final String	MODULE_TYPE_PROMOTION = "Promo";
	public static final String	MODULE_TYPE_NEWS	= "News";
	/**
	 * Upper-case "ID" for modules, while the news, album and entry ids below use "Id".
	 */
	public static final String	MODULE_ID			= "ID";
	/**
	 * Read at the payload top level and inside each module entry. FCAppDataManager compares these
	 * values as plain strings, so any textual change counts as new data.
	 */
	public static final String	DATETIME			= "DateTime";
	public static final String	PROMO				= "Promo";
	public static final String	PROMO_ANIMATION		= "Animation";
	public static final String	PROMO_LINK			= "PromotionLink";
	public static final String	PROMO_TITLE			= "PromoTitle";

	/**
	 * NEWS_ID, ALBUM_ID and ALBUM_ENTRY_ID all hold "Id".
	 */
	public static final String	NEWS_ID				= "Id";
	public static final String	NEWS_ALTERNATIVE_ID	= "AlternativeId";

	/**
	 * Same string as MODULE_TYPE_EVENT.
	 */
	public static final String	EVENTS				= "Events";
	public static final String	EVENT_TITLE			= "Title";
	public static final String	EVENT_CITY			= "City";
	public static final String	EVENT_LOCATION		= "Location";
	public static final String	EVENT_PRESENTATION	= "Presentation";
	public static final String	EVENT_DATETIME		= "EventDateTime";
	public static final String	EVENT_SHARE_LINK	= "ShareLink";
	/**
	 * FCAppDataManager reads this key, together with SOURCE, from each SourcePics entry.
	 */
	public static final String	URL					= "URL";

	public static final String	ALBUMS				= "Albums";
	public static final String	ALBUM_ID			= "Id";
	public static final String	ALBUM_NAME			= "Name";
	public static final String	ALBUM_LEGEND		= "Legend";

	public static final String	ALBUM_ENTRIES		= "Entries";
	public static final String	ALBUM_ENTRY_ID		= "Id";
	public static final String	ALBUM_ENTRY_SHARE	= "ShareLink";

	public static final String	DISCS				= "Discs";
	public static final String	DISC_NAME			= "Name";
	public static final String	DISC_TITLES			= "Titles";
	public static final String	DISC_SHARE_LINK		= "ShareLink";

	public static final String	PICTURE_THUMB_URL		= "PictureThumbURL";
	public static final String	PICTURE_THUMB_NAME		= "PictureThumbName";
	public static final String	PICTURE_NORMAL_URL		= "PictureNormalURL";
	public static final String	PICTURE_NORMAL_NAME		= "PictureNormalName";

	public static final String	PROFILE						= "Profile";
	public static final String	SOURCE						= "Source";
	public static final String	TWITTER 					= "Twitter";
	public static final String 	FACEBOOK					= "Facebook";
	public static final String	PROFILE_WEB 				= "Website";
	/**
	 * Same string as FACEBOOK.
	 */
	public static final String	PROFILE_FACEBOOK_PAGE_URL	= "Facebook";
	public static final String	PROFILE_FACEBOOK_PAGE_ID	= "FacebookPageID";
	public static final String	PROFILE_TWITTER_ID			= "TwitterId";
	public static final String	PROFILE_TWITTER_NAME		= "TwitterName";
	/**
	 * Example: String.format(PROFILE_KEY, "42") yields "Profile_42".
	 */
	public static final String 	PROFILE_KEY 				= "Profile_%s";
	public static final String  PROFILE_TEXT		 		= "Text";
	public static final String	PROFIL_PHOTO_NAME			= "PhotoName";
	public static final String	PROFIL_PHOTO_URL			= "PhotoURL";

	/**
	 * Read on every FCAppDataManager.updateFromDictionary call, changed DateTime or not. Each
	 * picture is queued under SOURCE_PICS_MODULE_ID, a fixed id rather than a module's own.
	 */
	public static final String SOURCE_PICS					= "SourcePics";
	public static final String SOURCE_PICS_MODULE_ID		= "SOURCE_PIC_MODULE";

	public static final String PRESENTATION 				= "Presentation";

	public static final String MODULE_TAG_ID 	= "MODULE_FRAGMENT";
	public static final String MOSAIC_TAG_ID 	= "MOSAIC_FRAGMENT";
	/**
	 * Lower-case, so these are unequal to the TWITTER and FACEBOOK keys above.
	 */
	public static final String FACEBOOK_SOURCE 	= "facebook";
	public static final String TWITTER_SOURCE 	= "twitter";

	/**
	 * Consecutive codes from 0 to 7 with no repeats.
	 */
	public static final int	SOCIAL_SOURCE_NONE 		        = 0;
	public static final int	SOCIAL_SOURCE_FACEBOOK 		    = 1;
	public static final int	SOCIAL_SOURCE_TWITTER 		    = 2;
	public static final int	SOCIAL_SOURCE_YOUTUBE 		    = 3;
	public static final int	SOCIAL_SOURCE_DAILYMOTION 	    = 4;
	public static final int	SOCIAL_SOURCE_INSTAGRAM		    = 5;
	public static final int	SOCIAL_SOURCE_MAIL 		    	= 6;
	public static final int	SOCIAL_SOURCE_SMS 		    	= 7;

	public static final String HIDE_PLAYER = "HidePlayer";

	// AD
	public static final int PREDEFINED_MOSAIC_MODEL_NUM = 5;
	public static final String INTERSTICIAL_SYSTEM	= "AdIntersticialSystem_Android";

	/**
	 * Four names cover the 4-line counts and four the 5-line ones, one for each mix of the EXT and
	 * NO_DISCO markers.
	 */
	public static final String MOSAIC_NO_DISCO_4_LINE_COUNT     = "MOSAIC_NO_DISCO_4_LINE_COUNT";
	public static final String MOSAIC_4_LINE_COUNT              = "MOSAIC_4_LINE_COUNT";
	public static final String MOSAIC_EXT_NO_DISCO_4_LINE_COUNT = "MOSAIC_EXT_NO_DISCO_4_LINE_COUNT";
	public static final String MOSAIC_EXT_4_LINE_COUNT          = "MOSAIC_EXT_4_LINE_COUNT";

	public static final String MOSAIC_NO_DISCO_5_LINE_COUNT     = "MOSAIC_NO_DISCO_5_LINE_COUNT";
	public static final String MOSAIC_5_LINE_COUNT              = "MOSAIC_5_LINE_COUNT";
	public static final String MOSAIC_EXT_NO_DISCO_5_LINE_COUNT = "MOSAIC_EXT_NO_DISCO_5_LINE_COUNT";
	public static final String MOSAIC_EXT_5_LINE_COUNT          = "MOSAIC_EXT_5_LINE_COUNT";

	/**
	 * Each template takes a string, then two ints. String.format(MOSAIC_MODEL_FORMAT, "_NO_DISCO",
	 * 4, 2) yields "MOSAIC_NO_DISCO_4_LINE_2", and the EXT template with "_NO_DISCO", 5, 3 yields
	 * "MOSAIC_EXT_NO_DISCO_5_LINE_3".
	 */
	public static final String MOSAIC_MODEL_FORMAT     		= "MOSAIC%s_%d_LINE_%d";
	public static final String MOSAIC_EXT_MODEL_FORMAT 		= "MOSAIC_EXT%s_%d_LINE_%d";

	public static final String CHECK_INSTALL                = "CHECK_INSTALL";

	// PLAYER
	public static final String PLAYER					= "Player";
	/**
	 * PLAYER above equals MODULE_TYPE_PLAYER, and PLAYER_TITLE below shares "Title" with
	 * EVENT_TITLE.
	 */
	public static final String PLAYER_PLAYLIST 			= "Playlists";
	public static final String PLAYER_TRACKS 			= "Tracks";
	public static final String COVER_NAME				= "CoverName";
	public static final String COVER_URL				= "CoverURL";
	public static final String ARTIST_NAME				= "ArtistName";
	public static final String PLAYER_TITLE				= "Title";
	public static final String PLAYER_STREAM_URL		= "StreamURL";
	public static final String PLAYER_TRACK_COVER		= "Cover";

	// SOUNDCLOUD
	public static final String PLAYER_SOUNDCLOUD_CLIENT_ID     = "ClientId";
	/**
	 * These four are JSON key names, not credential values.
	 */
	public static final String PLAYER_SOUNDCLOUD_CLIENT_SECRET = "ClientSecret";
	public static final String PLAYER_SOUNDCLOUD_USERNAME      = "Username";
	public static final String PLAYER_SOUNDCLOUD_PASSWORD      = "Password";

	// JSON DATA DEFINES
	public static final String ALBUM_TUTORIAL = "ALBUM_TUTORIAL";

	// FLURRY DEFINES
	public static final String	FLURRY_KEY 					= "FlurryAndroid";
	public static final String FLURRY_INSTALL_EVENT 		= "Application_Install";
	public static final String FLURRY_LAUNCH_EVENT 			= "Application_Launch";

	public static final String FLURRY_TWEET_EVENT 			= "Twitter_Tweet";
	public static final String FLURRY_RETWEET_EVENT 		= "Twitter_Retweet";

	public static final String FLURRY_FACEBOOK_LIKE 		= "Facebook_Like";
	public static final String FLURRY_FACEBOOK_NOT_LIKE 	= "Facebook_DoNotLike";
	public static final String FLURRY_FACEBOOK_COMMENT 	    = "Facebook_Comment";
	public static final String FLURRY_SHARE_FACEBOOK_EVENT  = "Facebook_Share";

	// IAB DEFINES
	public static final String FCAD_SYSTEM = "FCAd";
	public static final String FCAD_ID = "FCAdID_Android";

	public static final int END_FCAD_CODE = 1001;

	// TWEETER DEFINES
	public static final String TWITTER_FRIENDSHIP_SERVICE = "https://api.twitter.com/1.1/friendships/lookup.json?user_id=";

	// FACEBOOK DEFINES
	public static final String FACEBOOK_GRAPH_API = "https://graph.facebook.com/";

	// SOUNDCLOUD DEFINES
	public static final String SOUNDCLOUD_TOKEN_SERVICE = "https://api.soundcloud.com/oauth2/token";

	public static final float SOCIAL_ANIM_RATIO = 0.9f;
	// DEFINES UI
	public static final float SOCIAL_PICT_RATIO = 1.26f;

	public static final float SOCIAL_VERTICAL_BUTTON_RATIO = 0.79f;
	public static final float SOCIAL_HORIZONTAL_BUTTON_RATIO = 2.54f;
	public static final float SOCIAL_HORIZONTAL_BUTTON_RATIO_LANDSCAPE = 2.5806f;
	/**
	 * ARGB ints with a 0xFF alpha byte, so they are fully opaque as Android colors.
	 */
	public static final int TWITTER_COLOR = 0xFF009ED1;
	public static final int FACEBOOK_COLOR = 0xFF3b5999;

	/**
	 * Width over height, 640 / 88 ≈ 7.27: dividing a width by it gives the matching height, so
	 * 1280 px wide gives 176 px.
	 */
	public static final float HEADER_BACK_IMG_RATIO = 640f / 88f;
	/**
	 * These repeat the ratio's numerator and denominator, so change them together.
	 */
	public static final float HEADER_BACK_IMG_WIDTH = 640f;
	public static final float HEADER_BACK_IMG_HEIGHT = 88f;
	/**
	 * 2048 / 88 ≈ 23.27, so a 1024 px width maps to 44 px.
	 */
	public static final float HEADER_BACK_IMG_RATIO_LANDSCAPE = 2048f / 88f;
	public static final float HEADER_BACK_IMG_WIDTH_LANDSCAPE = 2048f;
	public static final float HEADER_BACK_IMG_HEIGHT_LANDSCAPE = 88f;

	public static final float PROFIL_ACTION_BUTTON_RATIO =  2.44898f;
	public static final float PROFIL_ACTION_BUTTON_RATIO_LANDSCAPE =  2.4861f;

	public static final float PLAYER_TOP_BACKGROUND_RATIO = 0.2515625f;
	public static final float PLAYER_TOP_LANDSCAPE_BACKGROUND_RATIO = 0.291667f;

	public static final float CREDITS_BACK_RATIO = 0.71936f;

	public static final float PHYSICAL_SIZE_THRESHOLD_TABLET_MODE = 6.5f;

}
