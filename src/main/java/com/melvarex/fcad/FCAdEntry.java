/*
 * Plain mutable record of one ad's settings; only m_bAvailable has a default, false, and it is
 * volatile so a write on one thread is seen by another.
 */
package com.melvarex.fcad;

/**
 * One ad of a campaign, as parsed by FCAdView from the "campaign" and "media" objects.
 */
public class FCAdEntry {

	public String m_sStartDate;
	public String m_sEndDate;

	public boolean m_bEnabled;
	public boolean m_bOrientationHandled;
	// "P" for portrait, anything else for landscape
	public String m_sOrientationLocked;

	public String m_sContentIsAnURL;

	public String m_sFileURL_Portrait;
	public String m_sFileURL_Landscape;

	public boolean m_bAutoClose;
	public String m_sCloseUrl;
	public boolean m_bOpenURL;

	// Seconds the ad stays, -1 for the default
	public int m_nDuration;
	public String m_sClickURL;
	// "image" or "webview"
	public String m_sContentType;

	// Written on the UI thread (drawn, page loaded, closed) and polled by the ad thread
	public volatile boolean m_bAvailable = false;
}
