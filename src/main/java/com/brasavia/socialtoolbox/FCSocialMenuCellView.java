/*
 * Lays out one menu row: an icon, a larger animated icon over it, a check mark at the right, and
 * two labels, one leaving room for the icon and one starting near the left edge. Row height is a
 * quarter of the parent's height as first seen by any row, kept in a static that all rows share.
 * For example, a parent 800 px tall gives 200 px rows with 60 px label text. Each child's measured
 * size matches the span it is given in onLayout.
 */
package com.brasavia.socialtoolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.cauet.R;
import com.brasavia.utils.FCAnimatableImageView;

public class FCSocialMenuCellView extends ViewGroup {
	/**
	 * Parent height taken on the first measure of any row; -1 means unset, and later parent
	 * resizes do not change it.
	 */
	public static int orgHeight = -1;
	private ImageView icon = null;
	private FCAnimatableImageView animIcon = null;
	private ImageView check = null;
	private TextView labelWithIcon = null;
	private TextView labelWithoutIcon = null;

	public FCSocialMenuCellView(Context cnt) {
		super(cnt);
	}

	public FCSocialMenuCellView(Context cnt, AttributeSet attrs) {
		super(cnt, attrs);
	}

	public FCSocialMenuCellView(Context cnt, AttributeSet attrs, int defStyle) {
		super(cnt, attrs, defStyle);
	}

	/**
	 * Looks up the children once; a null icon marks the lookup as not yet done.
	 */
	private void init() {
		if (icon == null) {
			icon = (ImageView) findViewById(R.id.socialmenucellicon);
			animIcon = (FCAnimatableImageView) findViewById(R.id.socialmenucelliconanim);
			check = (ImageView) findViewById(R.id.socialmenucellcheck);
			labelWithIcon = (TextView) findViewById(R.id.socialmenucelllabelwithicon);
			labelWithoutIcon = (TextView) findViewById(R.id.socialmenucelllabelwithouticon);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();
		int width = ((View) getParent()).getWidth();
		int height = ((View) getParent()).getHeight();
		if (orgHeight == -1) {
			orgHeight = height;
		}
		// One quarter of the base height, so four rows fill the parent as it first measured.
		int cellHeight = orgHeight >> 2;
		// Label widths of 80% and 87.5% match their layout spans of 15.75%-95.75% and
		// 3.75%-91.25%; the icons are not measured here.
		labelWithIcon.measure(MeasureSpec.makeMeasureSpec(width * 80 / 100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(cellHeight * 80 / 100, MeasureSpec.EXACTLY));
		labelWithoutIcon.measure(MeasureSpec.makeMeasureSpec((int) (width * 87.5 / 100), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(cellHeight * 80 / 100, MeasureSpec.EXACTLY));
		check.measure(MeasureSpec.makeMeasureSpec(width * 5 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight * 36 / 100,
				MeasureSpec.EXACTLY));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		init();
		int width = r - l;
		int height = b - t;
		icon.layout((int) (width * 2.0 / 100), (int) (height * 12.0 / 100), width * 17 / 100, (int) (height * 88.0 / 100));
		// Spans -4.1% to 22.55% across and -21.5% to 121% down, so it reaches past the row's
		// edges; its centre (about 9.2%, 49.75%) sits on the icon's centre (9.5%, 50%).
		animIcon.layout(-(int) (width * 4.1 / 100), (int) (height * -21.5 / 100), (int) (width * 22.55 / 100), height * 121 / 100);
		// The check spans 5% of the width and 36% of the height, the sizes given to it in
		// onMeasure.
		check.layout((int) (width * 92.5 / 100), height * 32 / 100, (int) (width * 97.5 / 100), height * 68 / 100);
		labelWithIcon.layout((int) (width * 15.75 / 100), height * 10 / 100, (int) (width * 95.75 / 100), height * 90 / 100);
		labelWithoutIcon
				.layout((int) (width * 3.75 / 100), height * 10 / 100, (int) (width * 91.25 / 100), height * 90 / 100);
		// Text size is 30% of the row height, for example 60 px in a 200 px row.
		labelWithIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 30 / 100);
		labelWithoutIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 30 / 100);
	}
}
