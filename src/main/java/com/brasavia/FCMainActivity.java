/*
 * Hosts the app's main screen and wires its shared singletons to the activity lifecycle. onCreate
 * locks the orientation from the screen's physical diagonal, then creates the social, app-data,
 * controller and resource singletons, sizes the bitmap budget from the heap and inflates the
 * matching layout. onResume and onPause toggle the static isVisible flag and controller.canUpdate,
 * bind or unbind the player service and draw a new random sessionId per visible stretch. An
 * interstitial can be fetched on resume; its JSON launches FCFoloBoxAd for a result, and the
 * fcadShown and hadNewIntent flags carry state between these callbacks.
 */
package com.brasavia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.facebook.Session;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.fcad.FCAdGetter;
import com.melvarex.fcad.FCAdGetterListener;
import com.melvarex.fcad.FCAdView;
import com.google.android.gcm.GCMRegistrar;
import com.brasavia.cauet.R;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.utils.FCAnimatableImageView;

import java.util.Random;

import org.json.JSONException;

/**
 * Main class to manage FoloBox applications.
 * 
 */
public class FCMainActivity extends Activity implements FCAdGetterListener {
	/**
	 * Static so other classes can read it; set true in onCreate and on a return after onPause,
	 * false in onPause.
	 */
	static public boolean isVisible = false;
	/**
	 * Filled from the default display in onCreate; FCMainViewLayout reads its density to scale the
	 * header image.
	 */
	static public DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Zero only after onDestroy or before the first onCreate; volatile so a new value is seen by
	 * readers on other threads.
	 */
	static public volatile long sessionId = 0;

	// pour détecter quand l'intent arrive par un coté autre que onResume (en cours de resume)
	private boolean hadNewIntent = false;

	// pour éviter de mettre une fullad quand on revient de la pub
	private boolean fcadShown = true;

	@Override
	public void onResume() {
		super.onResume();
		// onCreate already sets isVisible, so this block skips the first resume and runs on
		// returns after onPause; it also needs the controller, which is null after onDestroy or
		// when onCreate returned early to change orientation.
		if (!isVisible && FCFoloBoxController.instance != null) {
			isVisible = true;
			sessionId = new Random(System.currentTimeMillis()).nextLong();
			FCFoloBoxController.instance.canUpdate = true;
			if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
				FCFoloBoxController.instance.mainViewLayout.playerView.serviceBind();
			FCFoloBoxController.instance.restartTasks();

			// Coming back from the ad, onActivityResult has set fcadShown, so this resume skips
			// the interstitial and clears the flag; the next return with no module open requests
			// one.
			if (!fcadShown && FCFoloBoxController.instance.moduleView == null) {
				fcadShown = false;
				checkAndSetIntersticial();
			} else
				fcadShown = false;
		}

		// onNewIntent runs before onResume, so no new intent here means a scheduled Twitter
		// connection got no callback and is marked failed.
		if (!hadNewIntent) {
			if (FCSocialManager.instance != null) {
				if (FCSocialManager.instance.twitterConnexionTaskScheduled)
					FCSocialManager.instance.twitterConnexionFailed = true;
				
				FCSocialManager.instance.twitterConnexionTaskScheduled = false;
			}
		}
		// The intent counts for this resume only.
		hadNewIntent = false;
	}

	/**
	 * Proceeds only when AdIntersticialSystem_Android is "FCAd", then reads FCAdID_Android; a
	 * missing or non-string value returns quietly. The getter reports back through onJSONReceived
	 * or onError on this activity.
	 */
	public void checkAndSetIntersticial() {
		if (FCFoloBoxController.instance.appParams.has("AdIntersticialSystem_Android")) {
			String adParam;
			try {
				adParam = FCFoloBoxController.instance.appParams.getString("AdIntersticialSystem_Android");
			} catch (JSONException e) {
				return;
			}
			if (adParam.equals("FCAd")) {
				try {
					adParam = FCFoloBoxController.instance.appParams.getString("FCAdID_Android");
				} catch (JSONException e) {
					return;
				}
				FCAdGetter adGetter = new FCAdGetter(adParam, FCFoloBoxController.foloboxProperties.getProperty("FCAd_ServerUrl"), this);
				adGetter.start();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
		if (FCFoloBoxController.instance != null) {
			FCFoloBoxController.instance.canUpdate = false;
			if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
				FCFoloBoxController.instance.mainViewLayout.playerView.serviceUnbind();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (FCFoloBoxController.instance != null)
			if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
				FCFoloBoxController.instance.mainViewLayout.playerView.serviceUnbind();
	}

	@Override
	public void onDestroy() {
		// stop is set on the resource manager before its singleton reference is dropped, since
		// afterwards it can no longer be reached from here.
		sessionId = 0;
		FCAnimatableImageView.interruptAllAnimations();
		if (FCResourceManager.instance != null) {
			FCResourceManager.instance.stop = true;
		}
		FCFoloBoxController.instance = null;
		FCAppDataManager.instance = null;
		FCSocialManager.instance = null;
		FCResourceManager.instance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FCAdView.CLOSE_RES_ID = R.drawable.cmn_close_fcad;

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// get screen size in inches
		float screenWidth = (float) dm.widthPixels / dm.xdpi;
		float screenHeight = (float) dm.heightPixels / dm.ydpi;
		float screenSize = (float) Math.sqrt(screenHeight * screenHeight + screenWidth * screenWidth);

		// force an orientation state due to the macro size of the screen
		if (screenSize > FCDefines.PHYSICAL_SIZE_THRESHOLD_TABLET_MODE) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				super.onCreate(savedInstanceState);
				return;
			}
		} else {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				super.onCreate(savedInstanceState);
				return;
			}
		}

		isVisible = true;
		sessionId = new Random(System.currentTimeMillis()).nextLong();
		// Zero marks "no session" after onDestroy, so a random zero becomes 1.
		if (sessionId == 0)
			sessionId = 1;

		FCSocialManager.instance = new FCSocialManager();
		FCAppDataManager.instance = new FCAppDataManager();
		FCFoloBoxController.instance = new FCFoloBoxController(this);
		FCResourceManager.instance = new FCResourceManager();

		if (screenSize > FCDefines.PHYSICAL_SIZE_THRESHOLD_TABLET_MODE)
			FCFoloBoxController.instance.isLandscapeMode = true;
		else
			FCFoloBoxController.instance.isLandscapeMode = false;

		super.onCreate(savedInstanceState);

		// Initialize the bitmapManager
		FCBitmapManager.g_oInstance.m_nMaxSize = (int) (Runtime.getRuntime().maxMemory() - 8000000L);
		FCBitmapManager.g_oInstance.m_nAvailable = FCBitmapManager.g_oInstance.m_nMaxSize;
		FCBitmapManager.g_oInstance.m_oContext = this;

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (FCFoloBoxController.instance.isLandscapeMode) {
			super.setContentView(R.layout.fcmainview_landscape);
		} else {
			super.setContentView(R.layout.fcmainview);
		}

		FCFoloBoxController.instance.init();

		// make sure we're registered to GCM
		if (GCMRegistrar.getRegistrationId(this).equals(""))
			GCMRegistrar.register(this, FCFoloBoxController.foloboxProperties.getProperty("GCMSenderID"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// END_FCAD_CODE is the request code used in onJSONReceived for the ad activity. Any other result
		// goes to the Facebook session.
		if (requestCode == FCDefines.END_FCAD_CODE) // fcad ret
			FCFoloBoxController.instance.scheduleSplashEnd();
		else
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		// Set after any result, so the following onResume does not request another interstitial.
		fcadShown = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Tells the onResume that follows that an intent arrived during this resume.
		hadNewIntent = true;

		if (intent != null && intent.getDataString() != null && intent.getDataString().startsWith("twitter-callback"))
			FCSocialManager.instance.dealWithTwitterResponse(intent);

	}

	@Override
	public void onBackPressed() {
		// Back goes to the first match: a module that handles it, an open tutorial, visible
		// credits (closed through the info button), the player overlay (closed by its slide), then
		// the toolbox or the return to the mosaic; only if none applies does the default finish
		// run.
		if (FCFoloBoxController.instance != null) {
			if (FCFoloBoxController.instance.moduleView != null && FCFoloBoxController.instance.moduleView.onBackHandled())
				return;

			else if (FCFoloBoxController.instance.moduleView != null && FCFoloBoxController.instance.moduleView.tutorialShown) {
				FCFoloBoxController.instance.moduleView.removeTutorialView();
				return;
			} else if (FCFoloBoxController.instance.mainViewLayout.creditView != null && FCFoloBoxController.instance.mainViewLayout.creditView.getVisibility() == View.VISIBLE) {
				FCFoloBoxController.instance.mainViewLayout.headerInfoButton.performClick();
				return;
			} else if (FCFoloBoxController.instance.mainViewLayout.playerView != null && FCFoloBoxController.instance.mainViewLayout.playerBackInhibitor.getVisibility() == View.VISIBLE) {
				FCFoloBoxController.instance.mainViewLayout.playerView.playerSlide.performClick();
				return;
			} else if (FCFoloBoxController.instance.moduleView != null) {
				if (FCFoloBoxController.instance.moduleView != null && FCFoloBoxController.instance.moduleView.toolboxView != null) {
					FCFoloBoxController.instance.moduleView.toolboxView.menuClose.performClick();
					return;
				} else {
					FCFoloBoxController.instance.mainViewLayout.backToMenu.performClick();
					return;
				}
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onError() {
	}

	@Override
	public void onJSONReceived(String jsonAd) {
		// Set before launching so the resume after the ad skips the interstitial.
		fcadShown = true;
		Intent oFcAdIntent = new Intent(FCMainActivity.this, FCFoloBoxAd.class);
		oFcAdIntent.putExtra("ADJSON", jsonAd);
		startActivityForResult(oFcAdIntent, FCDefines.END_FCAD_CODE);
	}
}
