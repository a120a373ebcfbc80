package com.brasavia.mosaicButtons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.utils.FCAutoScaleTextView;

/**
 * Automatic static layouts to ensure that the button follows the parent dimensions
 */
public class FCMosaicBtnEventContent extends RelativeLayout {
	/**
	 * The event day label
	 */
	private TextView eventDay = null;
	/**
	 * The event month label
	 */
	private TextView eventMonth = null;
	/**
	 * The event location label
	 */
	private FCAutoScaleTextView eventLocation = null;
	/**
	 * The event city label
	 */
	private FCAutoScaleTextView eventCity = null;
	/**
	 * the white event icon
	 */
	private ImageView eventIcon = null;

	/**
	 * The low alpha layer on the top of the button
	 */
	private View topView = null;
	/**
	 * The low alpha layer on the bottom of the button
	 */
	private View bottomView = null;

	/**
	 * Create a new FCMosaicBtnEventContent
	 * 
	 * @param context
	 *            : The current FCActivity
	 */
	public FCMosaicBtnEventContent(Context context) {
		super(context);
	}

	/**
	 * Create a new FCMosaicBtnEventContent
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 */
	public FCMosaicBtnEventContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Create a new FCMosaicBtnEventContent
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 * @param defStyle
	 *            : The style attribute (<code>0</code> = none)
	 */
	public FCMosaicBtnEventContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initialize the objects. Called before measuring or layouting the objects; the references are only looked up while
	 * they are still null.
	 */
	private void init() {
		// Check if the elements are not yet initialized
		if (eventDay == null) {
			// Get the reference on all element of the layout
			eventDay = (TextView) findViewById(R.id.eventday);
			eventMonth = (TextView) findViewById(R.id.eventmonth);
			eventLocation = (FCAutoScaleTextView) findViewById(R.id.eventlocation);
			eventCity = (FCAutoScaleTextView) findViewById(R.id.eventcity);
			eventIcon = (ImageView) findViewById(R.id.eventiconview);
			topView = findViewById(R.id.topView);
			bottomView = findViewById(R.id.bottomView);
		}
	}

	/**
	 * Gives every label an exact size as a percentage of the size offered, whatever the spec mode.
	 * For a 200 x 200 button, the day label is 69 x 76 and the month label 80 x 42.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Initialize the elements
		init();

		// Get the maximum allocated dimensions
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Apply the dimensions to child
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// Measure the labels relative to the button size
		eventDay.measure(MeasureSpec.makeMeasureSpec((int) (34.75 * width / 100.0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (38.2 * height / 100.0), MeasureSpec.EXACTLY));
		eventMonth.measure(MeasureSpec.makeMeasureSpec((int) (40 * width / 100.0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (21 * height / 100.0), MeasureSpec.EXACTLY));
		eventCity
				.measure(MeasureSpec.makeMeasureSpec((int) (87.5 * width / 100.0), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (22 * height / 100.0), MeasureSpec.EXACTLY));
		eventLocation.measure(MeasureSpec.makeMeasureSpec((int) (87.5 * width / 100.0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (29 * height / 100.0), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Initialize the elements
		init();

		// Fetch the width and height of this view
		int width = right - left;
		int height = bottom - top;

		// Update the text sizes (based on the total height of the button)
		eventDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 30 / 100));
		// Integer percentages of the height: at 200 px the day is 60 px, the month 26 px, and the
		// city and location 24 px.
		eventMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 13 / 100));
		eventCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 12 / 100));
		eventLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 12 / 100));

		// Apply a baseline to the day and month text so they are are the same line (based on the day baseline)
		float monthDescent = eventMonth.getPaint().getFontMetrics().descent;
		float dayDescent = eventDay.getPaint().getFontMetrics().descent;
		// Both labels end at 48.8% of the height, so lifting the month by the difference of the
		// descents aligns its baseline with the day's.
		int baseLine = (int) (dayDescent - monthDescent);

		// Compute the day and month label locations
		eventDay.layout((int) (4.25 * width / 100.0), (int) (10.6 * height / 100.0), 39 * width / 100,
				(int) (48.8 * height / 100.0));
		eventMonth.layout(40 * width / 100, (int) (27.8 * height / 100.0) - baseLine, 80 * width / 100,
				(int) (48.8 * height / 100.0) - baseLine);

		// Compute the city and location label
		eventCity.layout((int) (6.25 * width / 100.0), 50 * height / 100, (int) (93.75 * width / 100.0), 72 * height / 100);
		eventLocation.layout((int) (6.25 * width / 100.0), 69 * height / 100, (int) (93.75 * width / 100.0), 98 * height / 100);

		// Compute the icon location
		int iconSize = Math.min(100, width >> 1);
		// The + and - operators bind tighter than >>, so this is (width - iconSize) >> 1 and centres
		// the icon. For 300 x 200 the icon is 100 px wide, at 100,50 to 200,150.
		eventIcon.layout(width - iconSize >> 1, height - iconSize >> 1, width + iconSize >> 1, height + iconSize >> 1);

		// Compute the top and bottom layers
		topView.layout(0, 0, width, height >> 1);
		bottomView.layout(0, height >> 1, width, height);
		// If in edit mode, apply a standard background color
		if (isInEditMode()) {
			// The layout editor has no controller properties, so a fixed color is used.
			topView.setBackgroundColor(Color.RED);
		} else {
			// CustomColor must be a string that Color.parseColor accepts, or an
			// IllegalArgumentException is thrown during layout.
			topView.setBackgroundColor(Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor")));
		}
		bottomView.setBackgroundColor(0xFF25262B);
	}
}
