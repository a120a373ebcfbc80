package com.brasavia.mosaicButtons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCMosaicScrollContentView;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datas.FCModuleData;

/**
 * Abstract mosaic tile that paints its own black background, pressed shade and optional frame
 * around its child views, and slides between two of its images.
 */
public abstract class FCMosaicButton extends RelativeLayout {

	// Moving animation between two views
	protected RelativeLayout currentView = null;
	protected RelativeLayout previousView = null;
	protected String imageFilename = null;
	/**
	 * Set to true only by doTransition once the outgoing image is removed; popModuleButton waits
	 * on it.
	 */
	public volatile boolean ready = false; // False until completely initialized

	public FCModuleData moduleData = null; // the base module datas
	public FCModuleDataLink moduleLink = null; // null if this node is an end
												// node
												// (ie. no further node)

	// Paint button when dispatchdraw is called
	private Paint paint = new Paint();
	protected volatile boolean border = false;
	private int borderColor = Color.BLACK;
	public volatile boolean lastStatePressed = false;
	private Rect rect;

	public FCMosaicButton(Context context) {
		super(context);
	}

	public FCMosaicButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FCMosaicButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void animate(final FCFoloBoxController controller,
			boolean transition, final boolean doRand);

	/***
	 * Draw a frame around the button if it corresponds to the current view path selected
	 */
	public void setBorder() {
		this.border = true;
		// The "CustomColor" property must be a string Color.parseColor accepts, such as "#FF8800";
		// any other value makes it throw IllegalArgumentException.
		borderColor = Color.parseColor(FCFoloBoxController.foloboxProperties
				.getProperty("CustomColor"));
	}

	/***
	 * Change highlight mode when pressing the button
	 */
	@Override
	public void setPressed(boolean pressed) {
		lastStatePressed = pressed;
		// Only the flag is stored here; the shade itself is drawn in dispatchDraw on the next
		// redraw.
		postInvalidate();
	}

	/***
	 * Draw the background, the pressed highlight and the optional frame
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw a black rectangle to hide the transparent bitmaps
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		// The fill is drawn before the children, so transparent parts of the images show black.
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

		super.dispatchDraw(canvas); // canvas.save, draw children, canvas.restore

		// The shade is drawn after the children so it darkens them; alpha 0x99 is 153 of 255,
		// about 60% opacity.
		if (lastStatePressed) {
			// Button is effectively pushed down
			// Draw semi-transparent black rectangle on top
			paint.setAntiAlias(true);
			paint.setColor(0x99000000);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}

		// The frame is drawn last so it stays visible on top of the pressed shade.
		if (border) {
			paint.setColor(this.borderColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAntiAlias(true);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	/***
	 * Change highlight mode when pressing the button
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base handling runs first so click detection keeps working; its result is returned
		// unchanged.
		boolean ret = super.onTouchEvent(event);

		// user simply puts a finger down to potentially start a click
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastStatePressed = true;

			// ACTION_MOVE reads rect, so it relies on this ACTION_DOWN having set it first.
			rect = new Rect(0, 0, this.getMeasuredWidth(),
					this.getMeasuredHeight());
		}

		// user moves his finger
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// if finger moves off the button consider it not pushed
			if (!rect.contains((int) event.getX(), (int) event.getY())) {
				lastStatePressed = false;
			}
		}

		// finger is lifted
		if (event.getAction() == MotionEvent.ACTION_UP) {
			lastStatePressed = false;
		}

		// cause redraw of button
		this.postInvalidate();

		return ret;
	}

	/***
	 * Display the button animation when it becomes active
	 * 
	 * @param parent
	 */
	public void popModuleButton(final FCMosaicScrollContentView parent) {
		// Until the first transition has finished, this retries every 250 ms.
		if (this.ready) {
			this.postDelayed(new Runnable() {
				public void run() {

					// Grows from 1% to full size around the centre of the button (pivot 0.5, 0.5).
					ScaleAnimation scaleAnim = new ScaleAnimation(0.01f, 1f,
							0.01f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setDuration(500);
					scaleAnim
							.setAnimationListener(new Animation.AnimationListener() {

								public void onAnimationStart(Animation animation) {
									// Made visible only when scaling starts, so the button never
									// flashes at full size first.
									FCMosaicButton.this
											.setVisibility(View.VISIBLE);
								}

								public void onAnimationRepeat(Animation animation) {
								}

								public void onAnimationEnd(Animation animation) {
									parent.buttonHasPopped(FCMosaicButton.this);
								}
							});
					FCMosaicButton.this.startAnimation(scaleAnim);
				}
			}, FCFoloBoxController.rand.nextInt(2000));
		} else {
			this.postDelayed(new Runnable() {
				public void run() {
					popModuleButton(parent);
				}
			}, 250);
		}
	}

	/***
	 * Display a randomly selected transition effect between this button's
	 * images
	 * 
	 * @param from
	 *            initial view displayed
	 * @param to
	 *            view to display over from
	 */
	public void doTransition(final View from, final View to) {

		// nextInt(4) returns 0 to 3, one per case, so both animations are always set before use.
		int random = FCFoloBoxController.rand.nextInt(4);
		TranslateAnimation fromAnim = null;
		TranslateAnimation toAnim = null;

		switch (random) {
		case 0:
			// Right to Left
			fromAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			// The outgoing view slides from 0 to -1 of its width while the incoming one slides
			// from +1 width to 0.
			toAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					1, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			break;
		case 1:
			// Left to Right
			fromAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			toAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					-1, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			break;
		case 2:
			// Bottom to Top
			fromAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1);
			toAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			break;
		case 3:
			// Top to Bottom
			fromAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			toAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			break;
		}

		toAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// The incoming view stays hidden until its slide starts.
				to.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});

		// Initialize and start animations
		fromAnim.setDuration(Long
				.parseLong(FCFoloBoxController.foloboxProperties
						.getProperty("ButtonTransitionDelay")));
		// fillAfter keeps both views at their end positions until the outgoing one is removed.
		fromAnim.setFillAfter(true);

		toAnim.setDuration(Long
				.parseLong(FCFoloBoxController.foloboxProperties
						.getProperty("ButtonTransitionDelay")));
		toAnim.setFillAfter(true);

		from.startAnimation(fromAnim);
		to.startAnimation(toAnim);

		// Launch post-delayed removal of the from (now non-visible) image
		this.postDelayed(new Runnable() {
			public void run() {
				FCMosaicButton.this.removeView(from);
				ready = true;
			}
		}, Long.parseLong(FCFoloBoxController.foloboxProperties
				.getProperty("ButtonTransitionDelay")));
	}
}
