package com.brasavia.playerservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.brasavia.modules.datas.FCModuleDataPlayer;
import com.brasavia.modules.views.FCModuleViewPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that can be both started and bound, and streams SoundCloud playlist tracks through a
 * single MediaPlayer.
 */
public class FCPlayerService extends Service {
	private String soundcloudToken = null;
	private long soundcloudTokenValidityTime = 0;
	private long soundcloudTokenStartTime = 0;

	public FCModuleDataPlayer playerModule = null;
	public JSONArray playlist = null;
	public MediaPlayer player = null;
	private WifiManager.WifiLock wifiLock = null;

	// Binder is given to client by overloading onBind() method
	private FCPlayerBinder binder = new FCPlayerBinder();
	// Inner class extending binder
	public class FCPlayerBinder extends Binder {
		public FCPlayerService getService() {
			return FCPlayerService.this;
		}
	}

	public FCModuleViewPlayer bindedView = null;
	public int currentTrackIndex = -1;
	private volatile boolean paused = false;

	// Constructor
	public FCPlayerService() {

		// Create media player
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Wraps around: when the last track (index length-1) ends, index 0 plays next.
				// playlist must be set before any track completes.
				int next = currentTrackIndex + 1;
				if (next >= playlist.length()) {
					next = 0;
				}
				play(next);
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keep running until stop() is called
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/***
	 * Check if current token needs to be retrieve
	 */
	private void checkSoundcloudToken() {

		long now = System.currentTimeMillis();
		// A new token is fetched when there is none yet, or when the elapsed time exceeds its
		// validity.
		if (soundcloudToken == null
				|| (now - soundcloudTokenStartTime > soundcloudTokenValidityTime)) {

			AndroidHttpClient httpClient = null;
			try {
				JSONObject playerDatas = playerModule.datas().getJSONObject(
						"Player");

				// Prepare request
				HttpPost httpPost = new HttpPost(
						"https://api.soundcloud.com/oauth2/token");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						5);
				nameValuePairs.add(new BasicNameValuePair("client_id",
						playerDatas.getString("ClientId")));
				nameValuePairs.add(new BasicNameValuePair("client_secret",
						playerDatas.getString("ClientSecret")));
				nameValuePairs.add(new BasicNameValuePair("username",
						playerDatas.getString("Username")));
				nameValuePairs.add(new BasicNameValuePair("password",
						playerDatas.getString("Password")));
				nameValuePairs.add(new BasicNameValuePair("grant_type",
						"password"));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute request
				httpClient = AndroidHttpClient
						.newInstance("ANDROID");
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();

				if (resEntity != null
						&& response.getStatusLine().getStatusCode() == 200) {
					// Process result
					String content = EntityUtils.toString(resEntity);
					JSONObject contentJSON = new JSONObject(content);

					this.soundcloudToken = contentJSON
							.getString("access_token");
					this.soundcloudTokenStartTime = System.currentTimeMillis();
					// expires_in is given in seconds, keep a one minute margin
					this.soundcloudTokenValidityTime = (contentJSON
							.getLong("expires_in") - 60) * 1000L;
				}

			} catch (JSONException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			} finally {
				if (httpClient != null) {
					httpClient.close();
				}
			}
		}

	}

	/***
	 * Return a valid ready-to-play track URL
	 * 
	 * @param soundCloudUrl
	 * @return A URL which can be used directly put in a MediaPlayer. Null if
	 *         unreachable.
	 */
	private String getSoundCloudStreamUrl(String soundCloudUrl) {
		String result = null;

		// Prepare request
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("ANDROID");
		HttpGet httpGet = new HttpGet(soundCloudUrl);
		// With no token this header becomes "OAuth null".
		httpGet.addHeader("Authorization", "OAuth " + this.soundcloudToken);
		httpGet.addHeader("Accept", "application/json"); // mandatory to get a
															// json error
															// message if the
															// token is false
		// Disable redirects so the final resource URL can be read from the
		// Location header
		HttpClientParams.setRedirecting(httpClient.getParams(), false);

		HttpResponse response;
		try {
			// Execute request
			response = httpClient.execute(httpGet);
			Header locationHeader = response.getFirstHeader("Location");
			// With no Location header, getFirstHeader returns null and the call below throws. The
			// catch below takes it, so null is returned.
			result = locationHeader.getValue();
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			httpClient.close();
		}

		return result;

	}

	/***
	 * Play the track at the given playlist index
	 * 
	 * @param selectedCellIndex
	 */
	public void play(int selectedCellIndex) {

		// Resumes only when paused on the same index; any other index restarts streaming in a new
		// thread.
		if (paused && selectedCellIndex == currentTrackIndex) {
			player.start();
			// pause() let the wifi lock go
			if (wifiLock != null && !wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		} else {
			// A new track is streamed: there is no paused one left to resume.
			this.paused = false;
			try {
				FCLaunchSoundCloudURL launchBack = new FCLaunchSoundCloudURL();
				launchBack.urlToPlayer = this.playlist.getJSONObject(
						selectedCellIndex).getString("StreamURL");

				// Save current track number for further next/prev actions
				this.currentTrackIndex = selectedCellIndex;

				// Launch verification of stream url and start play in another thread
				Thread threadBack = new Thread(launchBack);
				threadBack.start();

			} catch (JSONException e) {
			}
		}

	}

	/***
	 * Runnable implementation called from thread processing to launch
	 * soundcloud track
	 */
	public class FCLaunchSoundCloudURL implements Runnable {
		protected String urlToPlayer;

		public void run() {
			// Locking on the service runs play requests one after another and serialises token
			// refreshes.
			synchronized (FCPlayerService.this) {

				// Refresh token
				FCPlayerService.this.checkSoundcloudToken();
				String streamURL = FCPlayerService.this
						.getSoundCloudStreamUrl(this.urlToPlayer);

				if (streamURL != null) {
					// Init player with soundcloud stream
					FCPlayerService.this.player.reset();
					FCPlayerService.this.player.setWakeMode(
							getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
					// Hold a wifi lock so the stream is not interrupted
					if (wifiLock == null) {
						// The lock is created once and reused for later tracks.
						WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						wifiLock = wm.createWifiLock(
								WifiManager.WIFI_MODE_FULL, "foloboxwifilock");
					}
					// Held once however many tracks follow, until pause() lets it go.
					if (!wifiLock.isHeld()) {
						wifiLock.acquire();
					}
					try {
						FCPlayerService.this.player.setDataSource(streamURL);
						// Done finally with streaming preparation
						FCPlayerService.this.player.prepare();
						// And play now ;)
						FCPlayerService.this.player.start();

						// Update title
						if (FCPlayerService.this.bindedView != null) {
							FCPlayerService.this.bindedView
									.setCurrentTitle(currentTrackIndex);
						}

					} catch (IllegalArgumentException e) {
					} catch (SecurityException e) {
					} catch (IllegalStateException e) {
					} catch (IOException e) {
					}
				}

			}
		}
	};

	/***
	 * Pause current track played and keep the player able to play again this
	 * track
	 */
	public void pause() {

		// This flag lets play() resume the same index instead of fetching the stream again.
		this.paused = true;
		if (this.player != null) {
			this.player.pause();
		}
		// Nothing streams while paused, so wifi may sleep; play() takes the lock again.
		if (this.wifiLock != null && this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}
	}
}
