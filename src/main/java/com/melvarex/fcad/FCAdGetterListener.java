/*
 * Callback pair for FCAdGetter; each run calls one of the two.
 */
package com.melvarex.fcad;

/**
 * Receives the result of an FCAdGetter, on the getter's own thread.
 */
public interface FCAdGetterListener {

	public void onJSONReceived(String a_sJSON);

	public void onError();
}
