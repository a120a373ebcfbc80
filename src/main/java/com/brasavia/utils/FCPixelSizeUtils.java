/*
 * Converts physical inches to pixels using the main activity's display metrics, separately for
 * each axis.
 */
package com.brasavia.utils;

import com.brasavia.FCMainActivity;

public class FCPixelSizeUtils {
	public static int getPixelHeightForInch(float inch) {
		return (int)(FCMainActivity.dm.ydpi * inch);
	}
	public static int getPixelWidthForInch(float inch) {
		return (int)(FCMainActivity.dm.xdpi * inch);
	}
	/**
	 * Clamps target between the pixel heights of inchMin and inchMax. At 160 dpi, a range of 0.5
	 * to 1 inch clamps 200 to 160.
	 */
	public static int getPixelHeightForInchMinMax(float inchMin, float inchMax, float target) {
		return (int)Math.min(Math.max(target, getPixelHeightForInch(inchMin)), getPixelHeightForInch(inchMax));
	}
}
