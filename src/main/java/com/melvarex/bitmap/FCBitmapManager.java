/*
 * Keeps downloaded bitmaps in one access-ordered map, charged against the byte budget in
 * m_nAvailable. getBitmapFromURL answers from the map, or downloads on a new thread and waits for
 * it. It then evicts from the least recently used end until the new bitmap fits. The method is
 * synchronized, so calls on the same manager run one download at a time.
 */
package com.melvarex.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Downloads bitmaps by URL and keeps them in memory. The host activity sets m_nMaxSize,
 * m_nAvailable (bytes) and m_oContext before use. When the cache is full, the least recently used
 * bitmaps are dropped until the new one fits.
 */
public class FCBitmapManager {

	public static FCBitmapManager g_oInstance = new FCBitmapManager();

	public int m_nMaxSize = 0;
	public int m_nAvailable = 0;
	public Context m_oContext = null;

	// Access ordered, so the first entry is the least recently used
	private LinkedHashMap<String, FCBitmap> m_oCache = new LinkedHashMap<String, FCBitmap>(16, 0.75f, true);

	/**
	 * Returns the bitmap of the URL, downloading it the first time. The download runs on its own
	 * thread (network access is refused on the UI thread) and this call waits for it, so a view
	 * calling from onDraw gets the bitmap on its first draw. Returns null when the download or
	 * the decoding fails; the next call tries again.
	 */
	public synchronized FCBitmap getBitmapFromURL(final String a_sURL) {
		// Because the map is access ordered, get also moves a hit to the most recently used end.
		FCBitmap oBitmap = m_oCache.get(a_sURL);
		if (oBitmap != null)
			return oBitmap;

		final Bitmap[] aResult = new Bitmap[1];
		Thread oDownload = new Thread() {
			@Override
			public void run() {
				aResult[0] = downloadBitmap(a_sURL);
			}
		};
		oDownload.start();
		try {
			oDownload.join();
		} catch (InterruptedException e) {
		}

		if (aResult[0] == null)
			return null;

		oBitmap = new FCBitmap(aResult[0]);
		int nSize = oBitmap.getSize();

		Iterator<FCBitmap> oIterator = m_oCache.values().iterator();
		// Each evicted bitmap gives its bytes back: with 100 KB free and a 300 KB bitmap, entries
		// go until 300 KB are free or the map is empty.
		while (m_nAvailable < nSize && oIterator.hasNext()) {
			m_nAvailable += oIterator.next().getSize();
			oIterator.remove();
		}

		// A bitmap bigger than the whole cache is returned without being kept.
		if (nSize <= m_nAvailable) {
			m_oCache.put(a_sURL, oBitmap);
			m_nAvailable -= nSize;
		}

		return oBitmap;
	}

	private static Bitmap downloadBitmap(String a_sURL) {
		try {
			InputStream oStream = new URL(a_sURL).openStream();
			try {
				return BitmapFactory.decodeStream(oStream);
			} finally {
				oStream.close();
			}
		} catch (Exception e) {
			System.out.println("Bitmap download failed : " + a_sURL + " " + e.getMessage());
			return null;
		}
	}
}
