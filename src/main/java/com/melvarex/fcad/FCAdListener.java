/*
 * Since onSetAd and onEnd arrive off the UI thread, work on views there has to be posted to it.
 */
package com.melvarex.fcad;

/**
 * Events of an FCAdView campaign. onSetAd and onEnd come from the ad thread, onClick from the UI
 * thread.
 */
public interface FCAdListener {

	public void onClick(FCAdEntry a_oEntry);

	public void onEnd();

	public void onSetAd(FCAdEntry a_oEntry);
}
