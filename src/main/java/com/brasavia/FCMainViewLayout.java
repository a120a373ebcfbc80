/*
 * Lays out the whole main screen by hand inside one ViewGroup. Two full-size containers, mosaic
 * and module, slide horizontally by the controller's mosaicStep and moduleStep, and the header
 * controls attached to each slide with it. Header height comes from inch bounds capped by a tenth
 * of the screen; below it sit the credits panel inflated at runtime, loading and player overlays,
 * and an optional player view docked at the bottom by its state. Child references are fetched
 * lazily by initWidgets, which measure, layout, init and playerShow all call, since any may run
 * first. The info button toggles the credits with scale animations.
 */
package com.brasavia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.cauet.R;
import com.brasavia.credits.FCCreditsView;
import com.brasavia.modules.views.FCModuleViewPlayer;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCPixelSizeUtils;

/**
 * This class implements the main layout (all in one view) used to get all
 * sheets of FoloBox application. This layout contains the header used to access
 * credits and the backgrounds displayed at the top of the activity.
 */
public class FCMainViewLayout extends ViewGroup {
	public ImageView headerBackgroundView = null;
	public ImageView headerInfoButton = null;
	public TextView headerAppTitle = null;
	public TextView moduleName = null;
	public ImageView moduleIcon = null;
	public FCAnimatableImageView backToMenu = null;

	public View playerBackInhibitor = null;

	public View loadingBackInhibitor = null;
	public ProgressBar loadingProgressBar = null;

	private Matrix headerBackMatrix = new Matrix();

	public FCCreditsView creditView = null;
	public FCModuleViewPlayer playerView = null;

	public FCMainViewLayout(Context context) {
		super(context);
	}

	public FCMainViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCMainViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The null check on headerBackgroundView makes the lookups and the credits inflation happen
	 * once. In the layout editor there is no controller, so inflation is skipped there; the
	 * credits height passed here is only provisional, as onMeasure gives it an exact size.
	 */
	private void initWidgets() {
		if (headerBackgroundView == null) {
			headerBackgroundView = (ImageView) findViewById(R.id.headerbackground);
			headerInfoButton = (ImageView) findViewById(R.id.headerInfoButton);
			headerAppTitle = (TextView) findViewById(R.id.headerapptitle);
			moduleName = (TextView) findViewById(R.id.modulename);
			moduleIcon = (ImageView) findViewById(R.id.moduleicon);
			backToMenu = (FCAnimatableImageView) findViewById(R.id.backtomenu);

			playerBackInhibitor = findViewById(R.id.player_back_inhibitor);

			loadingBackInhibitor = findViewById(R.id.loading_data_inhibitor);
			loadingProgressBar = (ProgressBar) findViewById(R.id.loading_data_actind);

			if (!isInEditMode()) {
				LayoutInflater oInflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
				LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, getHeight() - headerBackgroundView.getHeight());
				if (FCFoloBoxController.instance.isLandscapeMode) {
					creditView = (FCCreditsView) oInflater.inflate(R.layout.fccredits_landscape, null);
				} else
					creditView = (FCCreditsView) oInflater.inflate(R.layout.fccredits, null);
				addView(creditView, params);
				creditView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Every header control starts invisible; the info button toggles the credits and backToMenu
	 * asks the controller to return to the mosaic.
	 */
	public void init(Activity appContext) {
		initWidgets();

		headerBackgroundView.setVisibility(View.INVISIBLE);

		headerInfoButton.setBackgroundColor(Color.TRANSPARENT);
		headerInfoButton.setVisibility(View.INVISIBLE);
		headerInfoButton.setSoundEffectsEnabled(false);
		headerInfoButton.setOnClickListener(new FCInfoClickListener());

		headerAppTitle.setText(FCFoloBoxController.foloboxProperties.getProperty("AppNameTitle"));
		headerAppTitle.setVisibility(View.INVISIBLE);

		moduleName.setVisibility(View.INVISIBLE);
		moduleIcon.setVisibility(View.INVISIBLE);
		backToMenu.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.retour_home_001, R.drawable.retour_home_054);
		backToMenu.setVisibility(View.INVISIBLE);
		backToMenu.setSoundEffectsEnabled(false);
		backToMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FCFoloBoxController.instance.backToMosaic();
			}
		});
	}

	/**
	 * Header height is derived by FCPixelSizeUtils from 0.25 to 0.35 inch, bounded by a tenth of
	 * the height; the player gets 1.5 to 3 inches within 75% in landscape, 1.5 to 2.5 within 50%
	 * in portrait. Several header sizes measured here are replaced by the rectangles onLayout
	 * assigns.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		initWidgets();
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		LinearLayout mosaicContainer = (LinearLayout) findViewById(R.id.mosaiccontainer);
		LinearLayout moduleContainer = (LinearLayout) findViewById(R.id.modulecontainer);

		int headerHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.25f, 0.35f, measuredHeight / 10f);
		int playerHeight = 0;
		if (FCFoloBoxController.instance.isLandscapeMode)
			playerHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(1.5f, 3f, 75 * measuredHeight / 100f);
		else
			playerHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(1.5f, 2.5f, 50 * measuredHeight / 100f);
		// Square back button at 57% of the header, e.g. 57 px for a 100 px header.
		int backToMenuSize = 57 * headerHeight / 100;

		mosaicContainer.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		moduleContainer.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		headerBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
		headerInfoButton.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 10 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
		headerAppTitle.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 80 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
		moduleName.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 75 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));

		backToMenu.measure(MeasureSpec.makeMeasureSpec(backToMenuSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backToMenuSize, MeasureSpec.EXACTLY));

		if (creditView != null) {
			int creditWidth = measuredWidth;
			
			if (FCFoloBoxController.instance.isLandscapeMode) {
				// In landscape the credits are narrower, CREDITS_BACK_RATIO times the height below
				// the header; in portrait they span the full width.
				creditWidth = (int)(FCDefines.CREDITS_BACK_RATIO * (measuredHeight - headerHeight));
			}
			creditView.measure(MeasureSpec.makeMeasureSpec(creditWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight - headerHeight, MeasureSpec.EXACTLY));
		}

		if (playerView != null) {
			// Width spec is passed through from the parent unchanged; only the height is forced.
			playerView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(playerHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean p_bChanged, int p_nLeft, int p_nTop, int p_nRight, int p_nBottom) {
		initWidgets();
		final int measuredWidth = p_nRight - p_nLeft;
		final int measuredHeight = p_nBottom - p_nTop;
		int headerHeight = headerBackgroundView.getMeasuredHeight();
		int logoSize, finalX, finalY;

		LinearLayout mosaicContainer = (LinearLayout) findViewById(R.id.mosaiccontainer);
		LinearLayout moduleContainer = (LinearLayout) findViewById(R.id.modulecontainer);

		// Both containers fill the view and are only shifted; e.g. a mosaicStep of -300 puts the
		// mosaic's left edge 300 px off-screen.
		mosaicContainer.layout(0 + FCFoloBoxController.instance.mosaicStep, 0, measuredWidth + FCFoloBoxController.instance.mosaicStep, measuredHeight);
		moduleContainer.layout(0 + FCFoloBoxController.instance.moduleStep, 0, measuredWidth + FCFoloBoxController.instance.moduleStep, measuredHeight);

		// Title spans 2.5% to 82.5% of the width and moves with the mosaic.
		headerAppTitle.layout((int) (2.5 * measuredWidth / 100.0) + FCFoloBoxController.instance.mosaicStep, 0, (int) (82.5 * measuredWidth / 100.0) + FCFoloBoxController.instance.mosaicStep, headerHeight);

		if (FCFoloBoxController.instance.isLandscapeMode) {
			// Square icon at 75% of the header, right edge at 99% of the width, centred vertically
			// by halving the leftover; e.g. header 80 gives size 60 and top 10.
			logoSize = 75 * headerHeight / 100;
			finalX = 99 * measuredWidth / 100;
			finalY = (headerHeight - logoSize) >> 1;
			headerInfoButton.layout(finalX - logoSize + FCFoloBoxController.instance.mosaicStep, finalY, finalX + FCFoloBoxController.instance.mosaicStep, finalY + logoSize);

			finalX = 80 * measuredWidth / 100;
			finalY = 0;

			// Module name spans 80% to 95% of the width here, 12.5% to 87.5% in portrait, and
			// moves with the module container.
			moduleName.layout(finalX + FCFoloBoxController.instance.moduleStep, finalY, 95 * measuredWidth / 100 + FCFoloBoxController.instance.moduleStep, headerHeight);

			logoSize = 75 * headerHeight / 100;
			finalX = 99 * measuredWidth / 100;
			finalY = (headerHeight - logoSize) >> 1;
			moduleIcon.layout(finalX - logoSize + FCFoloBoxController.instance.moduleStep, finalY, finalX + FCFoloBoxController.instance.moduleStep, finalY + logoSize);

		} else {
			logoSize = 75 * headerHeight / 100;
			finalX = 99 * measuredWidth / 100;
			finalY = (headerHeight - logoSize) >> 1;
			headerInfoButton.layout(finalX - logoSize + FCFoloBoxController.instance.mosaicStep, finalY, finalX + FCFoloBoxController.instance.mosaicStep, finalY + logoSize);

			finalX = (int) (12.5 * measuredWidth / 100.0);
			finalY = 0;

			moduleName.layout(finalX + FCFoloBoxController.instance.moduleStep, finalY, (int) (87.5 * measuredWidth / 100.0) + FCFoloBoxController.instance.moduleStep, headerHeight);

			logoSize = 75 * headerHeight / 100;
			finalX = 99 * measuredWidth / 100;
			finalY = (headerHeight - logoSize) >> 1;
			moduleIcon.layout(finalX - logoSize + FCFoloBoxController.instance.moduleStep, finalY, finalX + FCFoloBoxController.instance.moduleStep, finalY + logoSize);

		}

		logoSize = 57 * headerHeight / 100;
		// Back button sits 2% of the width from the module container's left edge, centred
		// vertically in the header.
		finalX = FCFoloBoxController.instance.moduleStep + 2 * measuredWidth / 100;
		finalY = (headerHeight - logoSize) >> 1;
		backToMenu.layout(finalX, finalY, finalX + logoSize, finalY + logoSize);

		playerBackInhibitor.layout(0, 0, measuredWidth, measuredHeight);

		// Loading params
		loadingBackInhibitor.layout(0, 0, measuredWidth, measuredHeight);
		// Box 10% of the width on each side, centred; e.g. 720x1280 gives x 324 to 396 and y 604
		// to 676.
		loadingProgressBar.layout(45 * measuredWidth / 100, measuredHeight / 2 - 5 * measuredWidth / 100, 55 * measuredWidth / 100, measuredHeight / 2 + 5 * measuredWidth
				/ 100);

		headerBackgroundView.layout(0, 0, measuredWidth, headerHeight);
		// Text is 45% of the header height in pixels.
		headerAppTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * 0.45f);
		moduleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * 0.45f);

		if (headerBackgroundView != null) {
			// If the header is wider than the image's target ratio, the image is scaled to the
			// width and shifted up by its overflow so its bottom stays visible; otherwise it is
			// scaled to the header height and centred horizontally. The scale leaves out the
			// density factor, which is multiplied back in when computing the overflow.
			float ratio = measuredWidth / (float) headerHeight;
			headerBackMatrix.reset();
			float targetRatio;
			float bitmapWidth, bitmapHeight;
			if (FCFoloBoxController.instance.isLandscapeMode) {
				targetRatio = FCDefines.HEADER_BACK_IMG_RATIO_LANDSCAPE;
				bitmapWidth = FCDefines.HEADER_BACK_IMG_WIDTH_LANDSCAPE;
				bitmapHeight = FCDefines.HEADER_BACK_IMG_HEIGHT_LANDSCAPE;
			} else {
				targetRatio = FCDefines.HEADER_BACK_IMG_RATIO;
				bitmapWidth = FCDefines.HEADER_BACK_IMG_WIDTH;
				bitmapHeight = FCDefines.HEADER_BACK_IMG_HEIGHT;
			}
			if (ratio > targetRatio) {
				float scale = measuredWidth / bitmapWidth / FCMainActivity.dm.density;
				float diffHeight = bitmapHeight * scale * FCMainActivity.dm.density - headerHeight;
				headerBackMatrix.setScale(scale, scale);
				headerBackMatrix.postTranslate(0, -diffHeight);
			} else {
				float scale = headerHeight / bitmapHeight / FCMainActivity.dm.density;
				float diffWidth = bitmapWidth * scale * FCMainActivity.dm.density - measuredWidth;
				headerBackMatrix.setScale(scale, scale);
				headerBackMatrix.postTranslate(-diffWidth * 0.5f, 0f);
			}
			headerBackgroundView.setImageMatrix(headerBackMatrix);
		}

		if (creditView != null) {
			if (FCFoloBoxController.instance.isLandscapeMode) {
				// Credits hang below the header, placed so 94% of their width lies left of the
				// info button's centre and 6% right.
				creditView.layout(((headerInfoButton.getRight() + headerInfoButton.getLeft()) / 2) - creditView.getMeasuredWidth() * 94 / 100, headerHeight, ((headerInfoButton.getRight() + headerInfoButton.getLeft()) / 2) + creditView.getMeasuredWidth() * 6 / 100, measuredHeight);
			} else
				creditView.layout(0, headerHeight, measuredWidth, measuredHeight);
		}

		if (playerView != null) {
			// Top starts at the bottom edge and is raised by the visible height. States 0 and 1
			// show closedHeight, plus semiOpenedHeight when state 1 is still; state 2 shows the
			// whole view. While animating, (measured - closed) times animationStep is added, e.g.
			// height 1000, measured 400, closed 80, step 0.5 gives top 760. slideStep then pushes
			// it down, and the view is centred horizontally.
			int top = measuredHeight;
			switch (playerView.state) {
			case 0:
				top -= (int) playerView.closedHeight;
				if (playerView.animating)
					top -= (playerView.getMeasuredHeight() - playerView.closedHeight) * playerView.animationStep;
				break;
			case 1:
				top -= (int) playerView.closedHeight;
				if (playerView.animating)
					top -= (playerView.getMeasuredHeight() - playerView.closedHeight) * playerView.animationStep;
				else
					top -= (int) playerView.semiOpenedHeight;
				break;
			case 2:
				if (playerView.animating) {
					top -= (int) playerView.closedHeight;
					top -= (playerView.getMeasuredHeight() - playerView.closedHeight) * playerView.animationStep;
				} else
					top = measuredHeight - playerView.getMeasuredHeight();
				break;
			}
			top += (int) playerView.slideStep;
			playerView.layout((measuredWidth - playerView.getMeasuredWidth()) >> 1, top, (measuredWidth + playerView.getMeasuredWidth()) >> 1, top + playerView.getMeasuredHeight());
		}
	}

	/**
	 * Posted to the UI thread, so callers on any thread may use it; onBackPressed reads the
	 * inhibitor's visibility to know the player is up.
	 */
	public void playerShow(final boolean visible) {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initWidgets();
				if (visible)
					playerBackInhibitor.setVisibility(View.VISIBLE);
				else
					playerBackInhibitor.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * When visible, the credits shrink over 500 ms to 1% toward a point at 95% of their width on
	 * their top edge and are hidden when the animation ends; otherwise they are shown, prepared,
	 * then grown from that point. An InflateException from prepare leaves them visible with no
	 * animation.
	 */
	public class FCInfoClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (creditView.getVisibility() == View.VISIBLE) {
				ScaleAnimation scale = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.01f, Animation.RELATIVE_TO_SELF, 0.95f, Animation.RELATIVE_TO_SELF, 0.0f);
				scale.setDuration(500);
				scale.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								creditView.setVisibility(View.INVISIBLE);
							}
						});
					}
				});
				creditView.startAnimation(scale);
			} else {
				try {
					creditView.setVisibility(View.VISIBLE);
					creditView.prepare();
					ScaleAnimation scale = new ScaleAnimation(0.01f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF, 0.95f, Animation.RELATIVE_TO_SELF, 0.0f);
					scale.setDuration(500);
					creditView.startAnimation(scale);
				} catch (android.view.InflateException e) {
					// inflation failures while preparing the credits are ignored
				}
			}
		}
	}
}
