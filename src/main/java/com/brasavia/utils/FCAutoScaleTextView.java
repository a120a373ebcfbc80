/*
 * Fits a TextView's text to its box by trying sizes from the largest set one downwards, in 1 px
 * steps. It stops when a StaticLayout of the text fits the width, height and max lines, or when
 * the minimum is reached. The largest size lives in mTextSize and changes only through the
 * overridden setTextSize; the fitted size goes straight to TextView, so the two stay apart. Static
 * helpers format counts and ISO dates for display.
 */
package com.brasavia.utils;

import android.content.Context;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A TextView that shrinks its text until it fits its bounds. The size given by setTextSize is the
 * largest used; the text is refitted at the next layout after the text, the size or the bounds
 * change, or when mNeedsResize is set.
 */
public class FCAutoScaleTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;

	// No initializers: setText and setTextSize already run inside the TextView constructor.
	public boolean mNeedsResize;
	private float mTextSize;

	public FCAutoScaleTextView(Context context) {
		super(context);
		mTextSize = getTextSize();
	}

	public FCAutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = getTextSize();
	}

	public FCAutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextSize = getTextSize();
	}

	/**
	 * Sets the largest size. Setting the same size again keeps the fitted size, so a parent that
	 * sets the size in each of its layouts does not start a new layout every time.
	 */
	@Override
	public void setTextSize(int unit, float size) {
		float px = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		// Compared in pixels, as getTextSize returns them, so the same size given in another unit
		// also counts as unchanged.
		if (px == mTextSize) {
			return;
		}
		super.setTextSize(unit, size);
		mTextSize = getTextSize();
		mNeedsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		mNeedsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Sizes use the box inside the compound padding, which keeps padding and compound
		// drawables out of the fit.
		if (changed || mNeedsResize) {
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// Empty text or an unmeasured view keeps the current size and leaves mNeedsResize set, so
		// the next layout tries again.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mTextSize <= 0) {
			return;
		}

		// Trial sizes go to a copy of the paint, so the view's own paint changes only with the
		// final setTextSize.
		TextPaint paint = new TextPaint(getPaint());
		float size = mTextSize;
		// A 20 px largest size whose text first fits at 14 px tries 20 down to 14, seven layouts;
		// the loop stops once the size is 8 or below, even if the text still overflows.
		while (size > MIN_TEXT_SIZE && !textFits(text, paint, size, width, height)) {
			size -= 1;
		}

		// super keeps mTextSize as the largest size.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		mNeedsResize = false;
	}

	private boolean textFits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		int maxLines = getMaxLines();
		// A positive max lines also caps the line count, whatever height is left.
		if (maxLines > 0 && layout.getLineCount() > maxLines) {
			return false;
		}
		return layout.getHeight() <= height;
	}

	/**
	 * Short form of a count: 999 stays "999", 1234 gives "1.2K", 15600 "15.6K", 2500000 "2.5M".
	 * The decimal is truncated, never rounded up (999999 gives "999.9K").
	 */
	public static String formatCount(int count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		String suffix = "K";
		int divider = 1000;
		if (count >= 1000000) {
			suffix = "M";
			divider = 1000000;
		}
		int whole = count / divider;
		// divider / 10 is one decimal step: 1050 gives 1 whole and 50 / 100 = 0 tenths, so "1K".
		int tenth = (count % divider) / (divider / 10);
		if (tenth == 0) {
			return whole + suffix;
		}
		return whole + "." + tenth + suffix;
	}

	/**
	 * The date part ("YYYY-MM-DD") of an ISO 8601 date and time, in the device's long date format,
	 * e.g. "2013-06-21T20:30:00+0200" gives "June 21, 2013" in English and "21 juin 2013" in
	 * French. The time and the offset are left out, so the day is the one of the event's place.
	 * A string that does not start with a date is returned unchanged.
	 */
	public static String dateFromISO8601(String isoDate) {
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// Parser and formatter both use the default time zone, so the parsed midnight keeps
			// its day.
			Date date = parser.parse(isoDate.substring(0, 10));
			return DateFormat.getDateInstance(DateFormat.LONG).format(date);
		} catch (ParseException e) {
			return isoDate;
		} catch (IndexOutOfBoundsException e) {
			return isoDate;
		}
	}
}
