/*
 * Handles push-messaging callbacks from the GCM base service. Sender IDs are read from an XML
 * properties asset. An incoming message becomes an alert dialog on the UI thread when the main
 * activity is flagged visible, and a system notification otherwise. Registration changes are
 * reported by HTTP GET to endpoints whose URLs come from FCFoloBoxController.foloboxProperties.
 * The last registration ID the server call completed for is kept in shared preferences, so the
 * next registration can send it as the old token.
 */
package com.brasavia.cauet;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCMainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;

public class GCMIntentService extends GCMBaseIntentService
{
	
	public GCMIntentService() 
	{

	}

	public GCMIntentService(String... senderIds) 
	{
		super(senderIds);

	}
	
	@Override
	protected void onError(Context context, String errorId) 
	{
		Log.e("FOLOBOX", errorId);
	}
	
	/**
	 * Reads "GCMSenderID" from the bundled folobox_properties.xml; on a format or IO failure it
	 * falls back to the base class's sender IDs, such as those given to the varargs constructor.
	 * If the key is absent, the returned array holds a single null element.
	 */
	@Override
	protected String[] getSenderIds(Context context)
	{
		
		InputStream inputStream;
		try {
			inputStream = context.getAssets().open("folobox_properties.xml");
			Properties foloboxProperties = new Properties();
			foloboxProperties.loadFromXML(inputStream);
			
			inputStream.close();
			
			
			return new String[] { foloboxProperties.getProperty("GCMSenderID") };
		} catch (InvalidPropertiesFormatException e) {

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		
		return super.getSenderIds(context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		
		// Missing "message", "title", "sound" or "ticker" extras become empty strings; "id" has no
		// default and must parse as an int, and as the notification ID a repeated id replaces the
		// earlier notification.
		final String message = intent.getExtras().getString("message", "");
		final String title = intent.getExtras().getString("title", "");
		String sound = intent.getExtras().getString("sound", "");
		String ticker = intent.getExtras().getString("ticker", "");
		int id = Integer.parseInt(intent.getExtras().getString("id"));
		
		// The dialog needs the activity context and the UI thread, so it is built inside
		// runOnUiThread on the controller's stored appContext rather than on this service's
		// thread.
		if (FCMainActivity.isVisible) //displays popup
		{
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FCFoloBoxController.instance.appContext);  
					// The neutral button has a null listener, so pressing it only dismisses the
					// dialog.
					alertBuilder.setTitle(title).setMessage(message).setCancelable(true).setNeutralButton(FCFoloBoxController.instance.appContext.getString(R.string.push_ok), null);
					AlertDialog alertDialog = alertBuilder.create();
					alertDialog.show();
					
			    }
			});

			
		}
		else //displays notification
		{
			NotificationManager notifMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder notifBuilder = new Notification.Builder(context);
			notifBuilder.setContentText(message);
			notifBuilder.setContentTitle(title);
			notifBuilder.setTicker(ticker);
			notifBuilder.setSmallIcon(R.drawable.ic_launcher);
			// An empty sound string leaves the notification without a custom sound; otherwise the
			// string is parsed as a URI.
			if (sound.length() > 0) notifBuilder.setSound(Uri.parse(sound));
			notifMan.notify(id, notifBuilder.getNotification());
		}

		
	}

	@Override
	protected void onRegistered(Context context, String regId) 
	{
		Log.i("FOLOBOX", "Registering for GCM");
		
		SharedPreferences pref = context.getSharedPreferences("FOLOBOX", Context.MODE_PRIVATE);
		AndroidHttpClient androidClient = AndroidHttpClient.newInstance("Android");
		

		
		// Empty on the first registration, so "oldtoken" is then sent empty.
		String previousGCMRegistrationID = pref.getString("PREVIOUS_GCM_REG_ID", "");
		
		String appVersion = "";
		String locale = Locale.getDefault().getLanguage();
		String deviceUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		TimeZone tz = TimeZone.getDefault();
		
		// Notifications are reported as enabled on every registration.
		String enableNotif = "1";

		// If the package lookup fails, "appversion" is sent as an empty value.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			appVersion = pInfo.versionName; 
		} catch (PackageManager.NameNotFoundException e1) {
			
		}
		
		try {
			// Only the device model and display strings are URL-encoded; the timezone is the raw
			// offset in seconds without daylight saving, e.g. UTC+1 gives 3600000 ms / 1000 =
			// 3600.
			String sURL = FCFoloBoxController.foloboxProperties.getProperty("RegisterPushService") + 
					"?oldtoken=" + previousGCMRegistrationID + 
					"&token=" + regId +
					"&appid=" + FCFoloBoxController.foloboxProperties.getProperty("AppID") +
					"&locale=" + locale +
					"&devicemodel=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
					"&devicename=" + URLEncoder.encode(Build.DISPLAY, "UTF-8") + 
					"&deviceversion=" + Build.VERSION.RELEASE +
					"&deviceid=" + deviceUID +
					"&timezone=" + Integer.toString(tz.getRawOffset() / 1000) +
					"&appversion=" + appVersion +
					"&notif=" + enableNotif;
			
			HttpGet androidClientRequest = new HttpGet(sURL);

			// The new ID is saved only when execute returns without an IOException; the response
			// status is not checked, so any HTTP reply counts as success.
			try {
				androidClient.execute(androidClientRequest);
				SharedPreferences.Editor edit = pref.edit();
		        edit.putString("PREVIOUS_GCM_REG_ID", regId);
		        edit.commit();

				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}

		
		androidClient.close();
	}

	/**
	 * Sends the token and app ID to the unregister endpoint; an IOException is ignored and the
	 * stored previous registration ID is left unchanged.
	 */
	@Override
	protected void onUnregistered(Context context, String regId) 
	{
		Log.i("FOLOBOX", "Unregistering for GCM");
		
		String sURL = FCFoloBoxController.foloboxProperties.getProperty("UnregisterPushService") + 
				"?token=" + regId +
				"&appid=" + FCFoloBoxController.foloboxProperties.getProperty("AppID");
		HttpGet androidClientRequest = new HttpGet(sURL);
		
		AndroidHttpClient androidClient = AndroidHttpClient.newInstance("Android");
		  
		try {
			androidClient.execute(androidClientRequest);
		} catch (IOException e) {

		}

		androidClient.close();
	}

}
