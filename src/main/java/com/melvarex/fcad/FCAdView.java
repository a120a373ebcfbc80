/*
 * Shows a campaign of ads parsed from JSON, each either a bitmap drawn to fill the view or a web
 * page in a child WebView. startCampaign runs a background thread that walks the entries, and for
 * each enabled one it tells the listener, makes it current and calls updateAd. The thread then
 * polls the entry's m_bAvailable flag, which onDraw or the page-finished callback sets once the
 * content shows, and which the close button or close URL clears. It then waits for that clearing
 * or sleeps for the ad's duration, and calls onEnd after the last entry.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCButtonBitmap;
import com.melvarex.utils.FCHardwareAcc;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FCAdView extends ViewGroup {
	// Customized Close Button
	public static int CLOSE_RES_ID = -1;

	private Context context;
	private String m_sAdJSON;
	/**
	 * parseJSON adds at most one entry, and none when a required key is missing.
	 */
	private ArrayList<FCAdEntry> m_oEntries = new ArrayList<FCAdEntry>();
	/**
	 * Written by the ad thread and read by the drawing, click and WebView callbacks on the UI
	 * thread.
	 */
	private FCAdEntry m_oCurrentAd = null;
	private FCAdListener m_oListener;
	/**
	 * Created once, so later startCampaign calls while it is set start nothing new.
	 */
	private Thread m_oAdThread = null;
	private WebView m_oWebView = null;

	// Private Close Button
	private FCButtonBitmap m_oCloseButton = null;

	/**
	 * Leaves the view with no entries and no listener, so startCampaign on it does nothing.
	 */
	public FCAdView(Context a_oContext) {
		super(a_oContext);
		context = a_oContext;
	}

	public FCAdView(Context a_oContext, String a_sJSON, FCAdListener a_oListener) {
		super(a_oContext);
		context = a_oContext;
		m_sAdJSON = a_sJSON;
		m_oListener = a_oListener;
		parseJSON();

		// Taps are forwarded only while an ad is current and a listener is set.
		this.setOnClickListener(new FCAdView.OnClickListener() {

			@Override
			public void onClick(View a_oSrc) {
				if (a_oSrc == FCAdView.this && m_oCurrentAd != null && m_oListener != null)
					m_oListener.onClick(m_oCurrentAd);
			}

		});

		// ViewGroup skips onDraw by default, and without this an image would never be drawn or
		// become available, so the ad thread would poll forever.
		this.setWillNotDraw(false);
	}

	public void startCampaign() {
		// With no entries the listener's onEnd runs at once, for example after the JSON failed to
		// parse, and with no listener nothing happens.
		if (m_oEntries.size() == 0 | m_oListener == null) {
			if (m_oListener != null)
				m_oListener.onEnd();
		} else {
			if (m_oAdThread == null) {
				m_oAdThread = new Thread() {
					@Override
					public void run() {

						for (FCAdEntry oCurrent : m_oEntries) {
							if (oCurrent.m_bEnabled) {
								m_oListener.onSetAd(oCurrent);
								m_oCurrentAd = oCurrent;

								updateAd();

								while (!oCurrent.m_bAvailable) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										return;
									}
								}

								// An ad that neither closes by itself nor has a positive duration
								// stays until the user closes it through the close button or the
								// close URL.
								if (!oCurrent.m_bAutoClose && oCurrent.m_nDuration <= 0) {
									while (oCurrent.m_bAvailable) {
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
											return;
										}
									}

									continue;
								}

								try {
									// Duration is in seconds, with -1 meaning 3, so a Duration of
									// 5 sleeps 5000 ms and -1 sleeps 3000 ms.
									Thread.sleep(1000 * ((m_oCurrentAd.m_nDuration == -1) ? 3
											: m_oCurrentAd.m_nDuration));
								} catch (InterruptedException e) {
									return;
								}
							}
						}

						// onEnd runs on this background thread, not the UI thread. A thread stopped by
						// stopCampaign returns above without it.
						m_oListener.onEnd();
					}

				};

				m_oAdThread.setPriority(Thread.MAX_PRIORITY);
				m_oAdThread.start();
			}
		}
	}

	/** Stops the ad thread, which then ends without calling onEnd. */
	public void stopCampaign() {
		if (m_oAdThread != null)
			m_oAdThread.interrupt();
	}

	public void updateAd() {

		// The previous ad's page is dropped before each new ad so that only the current one shows.
		if (m_oWebView != null) {
			removeView(m_oWebView);
			m_oWebView = null;
		}

		if (m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("image")) {
			// Images are drawn in onDraw, so a redraw is requested from this thread.
			postInvalidate();

		} else if (m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("webview")) {
			if (m_oWebView == null) {

				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						m_oWebView = new WebView(context);
						m_oWebView.setWebViewClient(new WebViewClient() {

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								// The WebView stays hidden while a page loads, and it appears and
								// marks the ad available only when the load finishes.
								m_oWebView.setVisibility(View.GONE);
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								m_oWebView.setVisibility(View.VISIBLE);
								if (view == m_oWebView) {
									m_oCurrentAd.m_bAvailable = true;
								}
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {

								boolean bHandledUrl = false;

								// Navigating to the ad's close URL ends the ad and returns true so
								// the WebView does not load that URL, while other URLs load
								// normally.
								if (url.equals(m_oCurrentAd.m_sCloseUrl)) {
									m_oCurrentAd.m_bAvailable = false;
									bHandledUrl = true;
								}

								return bHandledUrl;
							}
						});
						m_oWebView.loadUrl(m_oCurrentAd.m_sFileURL_Portrait);

						m_oWebView.getSettings().setJavaScriptEnabled(true);
						m_oWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
						m_oWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
						addView(m_oWebView);
					}
				});
			}
		}

		// The built-in close button shows only when the ad neither closes by itself nor supplies a
		// close URL, and otherwise any existing button is hidden.
		if (m_oCurrentAd.m_bAutoClose || m_oCurrentAd.m_sCloseUrl != null) {
			if (m_oCloseButton != null)
				m_oCloseButton.setVisibility(INVISIBLE);
		} else {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (m_oCloseButton == null) {
						// The button is made once with the CLOSE_RES_ID image and reused for later
						// ads.
						m_oCloseButton = new FCButtonBitmap(getContext(), CLOSE_RES_ID);
						m_oCloseButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View a_oSrc) {
								m_oCurrentAd.m_bAvailable = false;
							}

						});
						addView(m_oCloseButton);
					} else
						m_oCloseButton.setVisibility(VISIBLE);

					// Layout must run again so that onLayout sizes and places a newly added or
					// shown button.
					requestLayout();
				}
			});
		}
	}

	@Override
	public void onDraw(Canvas a_oCanvas) {

		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		if (m_oCurrentAd != null && m_oCurrentAd.m_sContentType.equals("image")) {

			final FCAdEntry oCurrent = m_oCurrentAd;

			String sURL = null;

			// The portrait URL is used in portrait when non-empty; otherwise the landscape URL is
			// used, or the portrait one when the landscape one is empty, and nothing is drawn if both
			// are empty.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && m_oCurrentAd.m_sFileURL_Portrait != null && m_oCurrentAd.m_sFileURL_Portrait.length() > 0)
				sURL = m_oCurrentAd.m_sFileURL_Portrait;
			else if (m_oCurrentAd.m_sFileURL_Landscape != null && m_oCurrentAd.m_sFileURL_Landscape.length() > 0)
				sURL = m_oCurrentAd.m_sFileURL_Landscape;
			else if (m_oCurrentAd.m_sFileURL_Portrait != null && m_oCurrentAd.m_sFileURL_Portrait.length() > 0)
				sURL = m_oCurrentAd.m_sFileURL_Portrait;

			if (sURL != null) {
				FCBitmap oBack = FCBitmapManager.g_oInstance.getBitmapFromURL(sURL);
				if (oBack != null) {
					FCBitmapDrawing.drawRectKeepRatio( a_oCanvas,
													   oBack,
													   new Rect( 0, 0, getWidth(), getHeight() ), 
													   true,
													   bHardwareAcc,
													   null );
					
					// Only a fetched bitmap marks the ad available, so if none is returned the ad
					// thread keeps waiting for a later draw that gets one.
					oCurrent.m_bAvailable = true;
				}
			}

		}

		super.onDraw(a_oCanvas);
	}

	@SuppressWarnings("static-access")
	private void parseJSON() {
		// Tabs are removed from the whole text, including inside string values.
		m_sAdJSON = m_sAdJSON.replaceAll("\t", "");
		try {
			JSONObject oRoot = new JSONObject(m_sAdJSON);

			JSONObject oCampaign = oRoot.getJSONObject("campaign");
			JSONObject oMedia = oRoot.getJSONObject("media");

			FCAdEntry oAdEntry = new FCAdEntry();
			// The dates and every media key read without a has check are required, and a missing
			// one throws, so the handlers below only print the message and no entry is added.
			oAdEntry.m_sStartDate = oCampaign.getString("startDate");
			oAdEntry.m_sEndDate = oCampaign.getString("endDate");

			oAdEntry.m_bEnabled = oMedia.getString("enable").equals("1");
			oAdEntry.m_bOrientationHandled = oMedia.getString("OrientationHandled").equals("1");
			oAdEntry.m_sOrientationLocked = oMedia.getString("OrientationLocked");

			oAdEntry.m_sContentIsAnURL = oMedia.getString("contentIsAnURL");

			oAdEntry.m_sFileURL_Portrait = oMedia.getString("FileURL-Portrait");
			oAdEntry.m_sFileURL_Landscape = oMedia.getString("FileURL-Landscape");
			// Absent optional keys default to closing automatically, no close URL, and not opening
			// the click URL, and an empty closeUrl counts as absent.
			if (oMedia.has("autoClose"))
				oAdEntry.m_bAutoClose = oMedia.getString("autoClose").equals("1");
			else
				oAdEntry.m_bAutoClose = true;
			if (oMedia.has("closeUrl") && oMedia.getString("closeUrl").length() > 0)
				oAdEntry.m_sCloseUrl = oMedia.getString("closeUrl");
			else
				oAdEntry.m_sCloseUrl = null;
			if (oMedia.has("openUrl"))
				oAdEntry.m_bOpenURL = oMedia.getString("openUrl").equals("1");
			else
				oAdEntry.m_bOpenURL = false;

			oAdEntry.m_nDuration = oMedia.getInt("Duration");
			oAdEntry.m_sClickURL = oMedia.getString("clickURL");
			oAdEntry.m_sContentType = oMedia.getString("Type");
			// Nothing would ever set m_bAvailable for another type or for an image without a URL, so
			// such an entry is skipped as a disabled one is, rather than waited for forever.
			if (!oAdEntry.m_sContentType.equals("webview") && !(oAdEntry.m_sContentType.equals("image") && (oAdEntry.m_sFileURL_Portrait.length() > 0 || oAdEntry.m_sFileURL_Landscape.length() > 0)))
				oAdEntry.m_bEnabled = false;

			m_oEntries.add(oAdEntry);
		} catch (JSONException e) {
			System.out.println("JSON Error : " + e.getMessage());
		} catch (Exception e) {
			System.out.println("Exception caught : " + e.getMessage());
		}
	}

	@Override
	protected void onLayout(boolean a_bChanged, int l, int t, int r, int b) {

		if (m_oWebView != null) {
			m_oWebView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			m_oWebView.layout(0, 0, getWidth(), getHeight());
		}

		if (m_oCloseButton != null) {
			m_oCloseButton.measure(MeasureSpec.makeMeasureSpec(32, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(32, MeasureSpec.EXACTLY));

			// The close button is 32 by 32 pixels and sits 16 pixels in from the top right corner,
			// so with a width of 480 it spans 432 to 464 across and 16 to 48 down.
			m_oCloseButton.layout(getWidth() - 32 - 16, 16, getWidth() - 16, 16 + 32);
		}
	}
}
