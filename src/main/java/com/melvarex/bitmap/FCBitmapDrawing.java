/*
 * Draws a bitmap scaled to fit a rectangle with its aspect ratio kept, optionally centred, and
 * scales a copy first when a hardware canvas could not take the source.
 */
package com.melvarex.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FCBitmapDrawing {

	/**
	 * Draws the whole bitmap as large as it fits in a_oRect without changing its aspect ratio.
	 * a_bCenter centres it in the rect, otherwise it sits at the rect's top left. a_bHardwareAcc
	 * tells that the canvas is hardware accelerated: such a canvas cannot take a bitmap larger
	 * than its maximum texture size, so a copy scaled to the drawn size is drawn instead. A null
	 * paint draws with bitmap filtering.
	 */
	public static void drawRectKeepRatio(Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oRect, boolean a_bCenter, boolean a_bHardwareAcc, Paint a_oPaint) {
		Bitmap oBitmap = a_oBitmap.m_oBitmap;
		int nBitmapWidth = oBitmap.getWidth();
		int nBitmapHeight = oBitmap.getHeight();

		// For example a 200x100 bitmap in a 400x400 rect is drawn 400x200, at y 100 when centred.
		float fRatio = Math.min((float) a_oRect.width() / nBitmapWidth, (float) a_oRect.height() / nBitmapHeight);
		// Rounding can bring a tiny rect down to 0 px, and then nothing is drawn.
		int nWidth = Math.round(nBitmapWidth * fRatio);
		int nHeight = Math.round(nBitmapHeight * fRatio);
		if (nWidth <= 0 || nHeight <= 0)
			return;

		int nLeft = a_oRect.left;
		int nTop = a_oRect.top;
		if (a_bCenter) {
			// Integer halves put an odd leftover pixel below or to the right.
			nLeft += (a_oRect.width() - nWidth) / 2;
			nTop += (a_oRect.height() - nHeight) / 2;
		}
		Rect oDest = new Rect(nLeft, nTop, nLeft + nWidth, nTop + nHeight);

		Paint oPaint = a_oPaint;
		if (oPaint == null)
			oPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		if (a_bHardwareAcc && (nBitmapWidth > a_oCanvas.getMaximumBitmapWidth() || nBitmapHeight > a_oCanvas.getMaximumBitmapHeight())) {
			// The scaled copy is made at each call and not kept.
			Bitmap oScaled = Bitmap.createScaledBitmap(oBitmap, nWidth, nHeight, true);
			a_oCanvas.drawBitmap(oScaled, null, oDest, oPaint);
		} else {
			a_oCanvas.drawBitmap(oBitmap, null, oDest, oPaint);
		}
	}
}
