/*
 * Wraps a Bitmap so its byte size can be charged to a cache: 400 rows of 1,600 bytes take 640,000.
 */
package com.melvarex.bitmap;

import android.graphics.Bitmap;

/**
 * A bitmap held by FCBitmapManager, with the memory it takes.
 */
public class FCBitmap {

	public Bitmap m_oBitmap;

	public FCBitmap(Bitmap a_oBitmap) {
		m_oBitmap = a_oBitmap;
	}

	public int getSize() {
		return m_oBitmap.getRowBytes() * m_oBitmap.getHeight();
	}
}
