/*
 * Hosts one WebView in a full screen window with no title and loads the URL passed in the intent.
 */
package com.melvarex.uikit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given by the "URL" string extra in a full screen WebView. Links open in the
 * same WebView; Back closes the activity.
 */
public class FCFullscreenWebAct extends Activity {

	private WebView m_oWebView;

	@Override
	public void onCreate(Bundle a_oSavedInstanceState) {
		super.onCreate(a_oSavedInstanceState);

		// The title feature has to be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_oWebView = new WebView(this);
		m_oWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links in this WebView rather than handing them to
		// another app.
		m_oWebView.setWebViewClient(new WebViewClient());
		setContentView(m_oWebView);

		m_oWebView.loadUrl(getIntent().getExtras().getString("URL"));
	}
}
