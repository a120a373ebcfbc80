/*
 * Holds the album's selected entry: a legend bar and its backing, a progress spinner, a video-play
 * icon and a content view supplied by the data module. onMeasure and onLayout size and place these
 * by hand over the view's bounds, and dispatchDraw clips all drawing to the measured size. setData
 * reads the entry's legend from JSON and, on the UI thread, shows or hides the legend and swaps in
 * new content.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataAlbum;
import com.brasavia.utils.FCPixelSizeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleAlbumSelectedItemView extends ViewGroup {
	public View legendBack = null;
	private TextView legend = null;
	private View content = null;
	private ProgressBar progress = null;
	private ImageView videoPlay = null;
	private int legendHeight = 0;
	/**
	 * Scale factors written by the gesture view, 1 at rest; nothing in this class reads them.
	 */
	public float sizeXFactor = 1f, sizeYFactor = 1f;

	public FCModuleAlbumSelectedItemView(final Context context) {
		super(context);
	}
    public FCModuleAlbumSelectedItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public FCModuleAlbumSelectedItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the children by id on the first measure or layout; the null check on legend makes
     * the lookup happen once.
     */
    private void init() {
    	if (legend == null) {
    		legend = (TextView) findViewById(R.id.albumlegend);
    		legendBack = findViewById(R.id.albumlegendback);
		    legend.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    videoPlay = (ImageView)findViewById(R.id.albumselectedvideoplay);
		    progress = (ProgressBar)findViewById(R.id.albumselectedprogress);
    	}
    }
	@Override
    protected synchronized void dispatchDraw(final Canvas canvas)
    {
    	// Clipping to the measured size keeps children from drawing outside the item's own bounds.
    	final Rect mRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
    	canvas.clipRect(mRect);
        super.dispatchDraw(canvas);
    }
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		init();
		final int width = r - l;
		final int height = b - t;
		// legendHeight is computed once and kept, so later size or orientation changes do not
		// resize the legend. In landscape it is 70% of the header height, e.g. 70 px for a 100 px
		// header.
		if (legendHeight == 0) {
			if (FCFoloBoxController.instance.isLandscapeMode) legendHeight = ((int)(FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getHeight() * 3.5 / 5.0));
			else {
				legendHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.2f, 0.5f, height * 15 / 100);
			}
		}
		final int progressSize = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.25f, 0.75f, height / 10);
		final int videoPlaySize = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.25f, 1.5f, height / 5);
		legendBack.layout(0, height - legendHeight, width, height);
		legend.layout(width * 2 / 100, height - legendHeight, width * 98 / 100, height);
		// Shift binds looser than plus and minus, so each bound is (width - size) >> 1 and so on,
		// which centers the view: width 400 with size 60 gives left 170 and right 230.
		progress.layout(width - progressSize >> 1, height - progressSize >> 1, width + progressSize >> 1, height + progressSize >> 1);
		videoPlay.layout(width - videoPlaySize >> 1, height - videoPlaySize >> 1, width + videoPlaySize >> 1, height + videoPlaySize >> 1);
		if (content != null) content.layout(0, 0, width, height);
		// The legend text is half the bar's height, in raw pixels.
		legend.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendHeight >> 1);
	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// super.onMeasure sets this view's own size from the specs; progress and videoPlay are
		// never measured here, only laid out.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (legendHeight == 0) {
			if (FCFoloBoxController.instance.isLandscapeMode) legendHeight = ((int)(FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getHeight() * 3.5 / 5.0));
			else legendHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.2f, 0.5f, height * 15 / 100);
		}
		// 96% width matches the 2% to 98% span used in onLayout.
		legend.measure(MeasureSpec.makeMeasureSpec(width * 96 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(legendHeight, MeasureSpec.EXACTLY));
		if (content != null) content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	/**
	 * The JSON is parsed on the calling thread and the views change on the UI thread. If parsing
	 * throws, the exception is swallowed and no view changes.
	 */
	public void setData(final FCModuleDataAlbum module, final JSONObject albumData, final int selectedEntryIndex) {
		try {
			final JSONArray albumsEntries = albumData.getJSONArray("Entries");
			final JSONObject selectedEntry = albumsEntries.getJSONObject(selectedEntryIndex);
			final String legendStr = selectedEntry.getString("Legend");
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.VISIBLE);
					videoPlay.setVisibility(View.INVISIBLE);
					if (legendStr.length() > 0) {
						legend.setText(legendStr);
						legend.setVisibility(View.VISIBLE);
						legendBack.setVisibility(View.VISIBLE);
					} else {
						legend.setVisibility(View.INVISIBLE);
						legendBack.setVisibility(View.INVISIBLE);
					}
					// With no previous content, contentIndex + 1 is 0, so the new view becomes the
					// first child and is drawn beneath the legend and icons.
					int contentIndex = -1;
					if (content != null) contentIndex = indexOfChild(content);
					content = module.setContentForSelectedItem(FCModuleAlbumSelectedItemView.this, content, albumData, selectedEntry);
					addView(content, contentIndex + 1);
				}
			});
		} catch (final JSONException e) { }
	}
}
