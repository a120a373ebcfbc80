/*
 * Answers whether a view draws through hardware acceleration by asking the view itself.
 */
package com.melvarex.utils;

import android.view.View;

public class FCHardwareAcc {

	/**
	 * True when the view is attached to a hardware accelerated window.
	 */
	public static boolean isHardwareAccelerated(View a_oView) {
		return a_oView.isHardwareAccelerated();
	}
}
