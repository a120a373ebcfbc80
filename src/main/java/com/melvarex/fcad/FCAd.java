/*
 * Runs a full-screen, title-less ad screen that builds an FCAdView from the JSON passed in the
 * launching intent and acts as that view's listener. The view reports each ad before showing it so
 * the screen can lock orientation. It forwards taps so a click URL opens in a web screen. It also
 * signals the end of the campaign, after which the screen starts the subclass's next screen, if
 * one is given, and closes itself.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.melvarex.uikit.FCFullscreenWebAct;

public abstract class FCAd extends Activity implements FCAdListener {

	private FCAdView m_oAdView;

	@Override
	public void onCreate(Bundle a_oSavedInstanceState) {
		super.onCreate(a_oSavedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// The launching intent must carry extras holding the ad JSON under ADJSON, which the view
		// parses in its constructor.
		Bundle oExtras = getIntent().getExtras();

		m_oAdView = new FCAdView(this, oExtras.getString("ADJSON"), this);

		m_oAdView.startCampaign();

		ViewGroup.LayoutParams oLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		m_oAdView.setLayoutParams(oLayoutParams);
		setContentView(m_oAdView);

	}

	@Override
	protected void onDestroy() {
		// A screen left before its ad ends stops the ad thread, which would otherwise keep
		// polling and later end this finished screen.
		m_oAdView.stopCampaign();
		super.onDestroy();
	}

	@Override
	public void onClick(FCAdEntry a_oEntry) {
		if (a_oEntry.m_bOpenURL && a_oEntry.m_sClickURL.length() > 0) {
			Intent oIntent = new Intent(this, FCFullscreenWebAct.class);
			Bundle oBundle = new Bundle();
			oBundle.putString("URL", a_oEntry.m_sClickURL);
			oIntent.putExtras(oBundle);
			startActivity(oIntent);
		}
	}

	@Override
	public void onEnd() {
		launchNextActivity();
	}

	/**
	 * The screen finishes whether or not a next class is given, so a null result simply closes the
	 * ad.
	 */
	private void launchNextActivity() {

		if (getNextActivityClass() != null) {
			Intent oIntent = new Intent(this, getNextActivityClass());
			startActivity(oIntent);
		}
		finish();
	}

	public abstract Class<?> getNextActivityClass();

	@Override
	public void onSetAd(FCAdEntry a_oEntry) {
		if (!a_oEntry.m_bOrientationHandled) {
			if (a_oEntry.m_sOrientationLocked.equals("P"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

}
