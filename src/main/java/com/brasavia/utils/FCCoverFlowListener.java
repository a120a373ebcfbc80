/*
 * Callback pair fired by the cover flow when a touch first moves it and when it settles and snaps.
 */
package com.brasavia.utils;

public interface FCCoverFlowListener {
	// view starts to scroll
	abstract public void startScrolling();
	
	// view stops to scroll and snap on the selected album
	abstract public void stopScrolling();
}
