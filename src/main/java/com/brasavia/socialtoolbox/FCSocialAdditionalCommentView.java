/*
 * Lays out a panel for adding a comment: a bubble image with a text field on it, a bar along the
 * bottom with cancel and send buttons, and an optional preview button in the top third.
 * initAdditionalCommentView attaches the two click listeners, builds the preview once from the
 * data link, and fills the field with that link's share text for the given source. onMeasure and
 * onLayout place children by percentages of the view's size, plus a bar height that both methods
 * compute with the same call, so the sizes they produce agree.
 */
package com.brasavia.socialtoolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCMainActivity;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCPixelSizeUtils;

/**
 * Layout is computed by hand from the view's own bounds; children are found by id, so the inflated
 * content must contain all five ids.
 */
public class FCSocialAdditionalCommentView extends ViewGroup {
	
	/**
	 * Created on the first initAdditionalCommentView call and kept; while it is null, both layout
	 * passes skip it.
	 */
	private FCMosaicButton	preview								= null;

	public FCSocialAdditionalCommentView(Context cnt) {
		super(cnt);
	}

	public FCSocialAdditionalCommentView(Context cnt, AttributeSet attrs) {
		super(cnt, attrs);
	}

	public FCSocialAdditionalCommentView(Context cnt, AttributeSet attrs, int defStyle) {
		super(cnt, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Find views
		ImageView bulle = (ImageView) findViewById(R.id.social_addcomment_bulle);
		EditText field = (EditText) findViewById(R.id.social_addcomment_text);
		ImageView bar = (ImageView) findViewById(R.id.social_addcomment_bar);
		Button cancel = (Button) findViewById(R.id.social_addcomment_cancel);
		Button send = (Button) findViewById(R.id.social_addcomment_send);
		// Position
		int width = r - l;
		int height = b - t;
		// Example with a 1000x1600 view and a bar height of 100: the bar spans y 1500-1600, and
		// the bubble spans y 640 to 1600-100-80 = 1420.
		final int barHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.3f, 1, FCMainActivity.dm.heightPixels * 4 / 100);
		bulle.layout(width * 2 / 100, height * 40 / 100, width * 98 / 100, height - barHeight - height * 5 / 100);
		// The field is inset 2% inside the bubble on each side and ends 10% of a bar height
		// higher, so it sits within the bubble image.
		field.layout(width * 4 / 100, height * 42 / 100, width * 96 / 100, height - barHeight * 110 / 100 - height * 5 / 100);
		bar.layout(0, height - barHeight, width, height);
		// Buttons span 10%-90% of the bar height (80 px when the bar is 100) and 30% of the width,
		// matching the sizes onMeasure gives them.
		cancel.layout(width * 2 / 100, height - barHeight * 90 / 100, width * 32 / 100, height - barHeight * 10 / 100);
		send.layout(width * 68 / 100, height - barHeight * 90 / 100, width * 98 / 100, height - barHeight * 10 / 100);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, barHeight * 35 / 100);
		send.setTextSize(TypedValue.COMPLEX_UNIT_PX, barHeight * 35 / 100);
		if (preview != null) {
			preview.layout(width * 20 / 100, height * 5 / 100, width * 80 / 100, height * 35 / 100);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the buttons and the preview are measured here; the bubble, field and bar are laid
		// out without a measure from this class.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		final int barHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.3f, 1, FCMainActivity.dm.heightPixels * 4 / 100);
		Button cancel = (Button) findViewById(R.id.social_addcomment_cancel);
		Button send = (Button) findViewById(R.id.social_addcomment_send);
		cancel.measure(MeasureSpec.makeMeasureSpec(w * 30 / 100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(barHeight * 80 / 100, MeasureSpec.EXACTLY));
		send.measure(MeasureSpec.makeMeasureSpec(w * 30 / 100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(barHeight * 80 / 100, MeasureSpec.EXACTLY));
		if (preview != null) {
			preview.measure(MeasureSpec.makeMeasureSpec(w * 60 / 100, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h * 30 / 100, MeasureSpec.EXACTLY));
		}
	}

	public void initAdditionalCommentView(final FCModuleDataLink datalink,final int source, View.OnClickListener cancelListener,
			View.OnClickListener sendListener) {
		Button cancel = (Button) findViewById(R.id.social_addcomment_cancel);
		Button send = (Button) findViewById(R.id.social_addcomment_send);
		cancel.setSoundEffectsEnabled(false);
		cancel.setOnClickListener(cancelListener);
		send.setSoundEffectsEnabled(false);
		send.setOnClickListener(sendListener);
		
		// The preview is made only once, so later calls with a different data link keep the first
		// preview.
		if (preview == null) {
			preview = datalink.moduleData.instanciateMosaicButton(datalink);
			if (FCFoloBoxController.instance != null) {
				preview.animate(FCFoloBoxController.instance, false, false);
			}
			// Adding the preview is posted to the UI thread, so it is attached after this method
			// returns.
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					addView(preview);
				}
			});
		}
		// Setting the text is also posted to the UI thread, so this method can be called from
		// another thread while all widget changes still run on the UI thread.
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EditText field = (EditText) findViewById(R.id.social_addcomment_text);
				field.setText(datalink.shareTextForSource(source));
			}
		});
	}
}
