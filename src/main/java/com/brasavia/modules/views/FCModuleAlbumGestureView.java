/*
 * Turns touches over the album's selected item into rotation, translation and size-factor changes
 * on that item, using three gesture detectors. While a gesture runs, the begin/end callbacks set
 * the rotating, moving and pinching flags, which route later events to the detectors. When the
 * last gesture ends, endGesture picks between animating the item into zoomedRect and animating it
 * back to rest; both animations keep the animating and zoomed flags in step. A tap on the item
 * with no gesture running toggles zoom directly. initDetectors and a non-null albumView are needed
 * before any of this works.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.brasavia.FCFoloBoxController;
import com.brasavia.gesturedetectors.MoveGestureDetector;
import com.brasavia.gesturedetectors.PinchGestureDetector;
import com.brasavia.gesturedetectors.RotateGestureDetector;

public class FCModuleAlbumGestureView extends View {
	/**
	 * Size factors the zoom animation drives toward, computed in zoomAnimation; endGesture
	 * compares against 85% of them to decide whether a zoomed item stays zoomed.
	 */
	private float zoomXFactor;
	private float zoomYFactor;
	private RotateGestureDetector rotateDetector = null;
	private MoveGestureDetector moveDetector = null;
	private PinchGestureDetector pinchDetector = null;
	public FCModuleViewAlbum albumView;
	public FCModuleAlbumSelectedItemView targetView = null;
	public View socialToolboxButtonFullscreen = null;
	/**
	 * Each flag is true between its detector's begin and end callbacks; while any is set, touches
	 * reach the detectors even when they fall outside the item.
	 */
	private volatile boolean rotating = false;
	private volatile boolean moving = false;
	private volatile boolean pinching = false;
	/**
	 * animating blocks new animations and all gesture handling; zoomed records which animation
	 * finished last.
	 */
	public volatile boolean animating = false;
	public volatile boolean zoomed = false;
	/**
	 * Only the width and height of this rectangle are read, to size the zoomed item.
	 */
	public Rect zoomedRect = new Rect();

    public FCModuleAlbumGestureView(final Context context) {
		super(context);
	}
    public FCModuleAlbumGestureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public FCModuleAlbumGestureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With gestureSupport false no detectors exist, so onTouchEvent falls straight through to the
     * default handling; targetView is still set either way.
     */
    public void initDetectors(final FCModuleAlbumSelectedItemView selectedItemView, boolean gestureSupport) {
    	targetView = selectedItemView;
    	if (gestureSupport) {
	    	rotateDetector = new RotateGestureDetector(FCFoloBoxController.instance.appContext, new RotateGestureDetector.OnRotateGestureListener() {
				@Override
				public boolean onRotate(final RotateGestureDetector detector) {
					targetView.setRotation(targetView.getRotation() - detector.getRotationDegreesDelta());
					targetView.postInvalidate();
					return true;
				}
				@Override
				public boolean onRotateBegin(final RotateGestureDetector detector) {
					rotating = true;
					albumView.selectedItemToFront(true);
					return true;
				}
				@Override
				public void onRotateEnd(final RotateGestureDetector detector) {
					rotating = false;
					endGesture();
					// Resets the detector once the gesture ends, after endGesture has chosen an
					// animation.
					if (rotateDetector != null) rotateDetector.resetState();
				}
			});
			moveDetector = new MoveGestureDetector(FCFoloBoxController.instance.appContext, new MoveGestureDetector.OnMoveGestureListener() {
				@Override
				public void onMoveEnd(final MoveGestureDetector detector) {
					moving = false;
					endGesture();
					if (moveDetector != null) moveDetector.resetState();
				}
				@Override
				public boolean onMoveBegin(final MoveGestureDetector detector) {
					return true;
				}
				@Override
				public boolean onMove(final MoveGestureDetector detector) {
					albumView.selectedItemToFront(true);
					moving  = true;
					// While zoomed, horizontal movement is ignored, so a zoomed item can only be
					// dragged vertically.
					if (!zoomed) targetView.setTranslationX(targetView.getTranslationX() + detector.getFocusDelta().x);
					targetView.setTranslationY(targetView.getTranslationY() + detector.getFocusDelta().y);
					targetView.postInvalidate();
					return true;
				}
			});
			pinchDetector = new PinchGestureDetector(FCFoloBoxController.instance.appContext, new PinchGestureDetector.OnPinchGestureListener() {				
				@Override
				public void onPinchEnd(final PinchGestureDetector detector) {
					pinching = false;
					endGesture();
					if (pinchDetector != null) pinchDetector.resetState();
				}
				@Override
				public boolean onPinchBegin(final PinchGestureDetector detector) {
					pinching = true;
					albumView.selectedItemToFront(true);
					return true;
				}
				@Override
				public boolean onPinch(final PinchGestureDetector detector) {
					final PointF delta = detector.getPinchDelta();
					// The item shifts by 0.6 of the pinch delta while its size grows by 1.2 times
					// the delta relative to its current size: a delta.x of 50 on a 500 px wide
					// item shifts it 30 px left and adds 0.12 to sizeXFactor.
					targetView.setTranslationX(targetView.getTranslationX() - delta.x * 0.6f);
					targetView.setTranslationY(targetView.getTranslationY() - delta.y * 0.6f);
					targetView.sizeXFactor = targetView.sizeXFactor + delta.x * 1.2f / targetView.getWidth();
					targetView.sizeYFactor = targetView.sizeYFactor + delta.y * 1.2f / targetView.getHeight();
					// Each axis is clamped on its own to the range 0.25 to 5, so the aspect ratio
					// can drift during a pinch.
					targetView.sizeXFactor = Math.max(targetView.sizeXFactor, 0.25f);
					targetView.sizeYFactor = Math.max(targetView.sizeYFactor, 0.25f);
					targetView.sizeXFactor = Math.min(targetView.sizeXFactor, 5f);
					targetView.sizeYFactor = Math.min(targetView.sizeYFactor, 5f);
					targetView.postInvalidate();
					// The size factors are plain fields, not view properties, so a layout of the
					// album view is requested after they change.
					albumView.requestLayout();
					return true;
				}
			});
    	}
    }

    /**
     * Snapshots the item's current state on the UI thread, then interpolates over 500 ms to zero
     * rotation, a position at the parent's origin and the zoom factors. The animation is started
     * on albumView but writes to targetView.
     */
    private void zoomAnimation() {
    	if (!animating) {
	    	animating = true;
	    	albumView.selectedItemToFront(true);
	    	FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final float startRotation = targetView.getRotation();
			    	final float startTranslationX = targetView.getTranslationX(), startTranslationY = targetView.getTranslationY();
			    	final float startScaleX = targetView.sizeXFactor;
			    	final float startScaleY = targetView.sizeYFactor;
			    	// Negating the item's layout position makes the final translation land its
			    	// top-left corner at the parent's origin.
			    	final float zoomTop = -targetView.getTop();
			    	final float zoomLeft = -targetView.getLeft();
			    	// The zoomedRect size is divided by the item's unscaled size: a 400 px wide
			    	// item at sizeXFactor 2 is 200 px unscaled, so a zoomedRect 1000 px wide gives
			    	// zoomXFactor 5.
			    	zoomXFactor = (float) zoomedRect.width() / ((float) targetView.getWidth() / startScaleX);
			    	zoomYFactor = (float) zoomedRect.height() / ((float) targetView.getHeight() / startScaleY);
			    	final Animation zoomAnimation = new Animation() {
			    		@Override
			    		protected void applyTransformation(final float interpolatedTime, final Transformation t) {
			    			targetView.setRotation(startRotation - startRotation * interpolatedTime);
			    			targetView.setTranslationX(startTranslationX + (zoomLeft - startTranslationX) * interpolatedTime);
			    			targetView.setTranslationY(startTranslationY + (zoomTop - startTranslationY) * interpolatedTime);
			    			targetView.sizeXFactor = startScaleX + (zoomXFactor - startScaleX) * interpolatedTime;
			    			targetView.sizeYFactor = startScaleY + (zoomYFactor - startScaleY) * interpolatedTime;
			    			targetView.postInvalidate();
			    			albumView.requestLayout();
			    	    }
			    	};
			    	zoomAnimation.setDuration(500);
			    	zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(final Animation animation) { }
						@Override
						public void onAnimationRepeat(final Animation animation) { }
						@Override
						public void onAnimationEnd(final Animation animation) {
							// Only here does zoomed become true, so touches during the animation
							// still see the old state.
							animating = false;
							zoomed = true;
							albumView.gestureToFront(true);
						}
					});
			    	albumView.startAnimation(zoomAnimation);
				}
			});
    	}
    }
    /**
     * Interpolates over 500 ms from the current state back to zero rotation, zero translation and
     * size factors of 1.
     */
    public void unzoomAnimation() {
    	if (!animating) {
	    	animating = true;
	    	FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	final float startRotation = targetView.getRotation();
			    	final float startTranslationX = targetView.getTranslationX(), startTranslationY = targetView.getTranslationY();
			    	final float startScaleX = targetView.sizeXFactor;
			    	final float startScaleY = targetView.sizeYFactor;
			    	final Animation unzoomAnimation = new Animation() {
			    		@Override
			    		protected void applyTransformation(final float interpolatedTime, final Transformation t) {
			    			targetView.setRotation(startRotation - startRotation * interpolatedTime);
			    			targetView.setTranslationX(startTranslationX - startTranslationX * interpolatedTime);
			    			targetView.setTranslationY(startTranslationY - startTranslationY * interpolatedTime);
			    			targetView.sizeXFactor = startScaleX + (1f - startScaleX) * interpolatedTime;
			    			targetView.sizeYFactor = startScaleY + (1f - startScaleY) * interpolatedTime;
			    			targetView.postInvalidate();
			    			albumView.requestLayout();
			    	    }
			    	};
			    	unzoomAnimation.setDuration(500);
			    	unzoomAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(final Animation animation) { }
						@Override
						public void onAnimationRepeat(final Animation animation) { }
						@Override
						public void onAnimationEnd(final Animation animation) {
							animating = false;
							zoomed = false;
							// Both front flags are cleared, the reverse of what zoomAnimation
							// sets.
							albumView.selectedItemToFront(false);
							albumView.gestureToFront(false);
						}
					});
			    	albumView.startAnimation(unzoomAnimation);
				}
			});
    	}
    }
    /**
     * Every end callback calls this, but it acts only once all three gestures have ended.
     */
    private synchronized void endGesture() {
    	if (!rotating && !moving && !pinching) {
	    	boolean forceAnimation = false;
	    	// forceAnimation marks a gesture that barely moved the item (under 5 px on both axes).
	    	// When unzoomed, it also requires both size factors to stay under 1.25. Such a gesture
	    	// toggles the zoom state.
	    	if (!zoomed && Math.abs(targetView.getTranslationX()) < 5 && Math.abs(targetView.getTranslationY()) < 5 && targetView.sizeXFactor < 1.25f && targetView.sizeYFactor < 1.25f) forceAnimation =true;
	    	else if (zoomed && Math.abs(targetView.getTranslationX()) < 5 && Math.abs(targetView.getTranslationY()) < 5) forceAnimation = true;
	    	// A zoomed item that was moved stays zoomed only if both size factors are above 85% of
	    	// the zoom factors, for example above 4.25 when zoomXFactor is 5. Otherwise it
	    	// unzooms. An unzoomed item zooms once either factor passes 1.25.
	    	if (zoomed && forceAnimation) {
	    		unzoomAnimation();
	    	} else if (!zoomed && forceAnimation || !zoomed && targetView.sizeXFactor > 1.25f || !zoomed && targetView.sizeYFactor > 1.25f || zoomed && targetView.sizeXFactor > zoomXFactor * 0.85f && targetView.sizeYFactor > zoomYFactor * 0.85f) {
	    		// Zoom in animation
	    		zoomAnimation();
	    	} else {
	    		// Unzoom animation, restore
	    		unzoomAnimation();
	    	}
		}
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	// Without detectors, gesture support is off and the view behaves as a plain View.
    	if (rotateDetector == null && moveDetector == null && pinchDetector == null) return super.onTouchEvent(event);
    	boolean onTarget = false;
    	// The hit test runs only when no gesture is active; mid-gesture the flags route events,
    	// and onTarget stays false.
    	if (!rotating && !moving && !pinching && targetView != null) {
	    	final int targetViewLoc[] = new int[2];
			final int socialToolboxLoc[] = new int[2];
	    	targetView.getLocationOnScreen(targetViewLoc);
	    	if (socialToolboxButtonFullscreen != null) {
	    		socialToolboxButtonFullscreen.getLocationOnScreen(socialToolboxLoc);
	    		// Touches inside the fullscreen social toolbox button are never on target, so they
	    		// fall through to super even when the button lies over the item. All bounds tests
	    		// are strict, so edge pixels count as outside.
	    		if (event.getRawX() > socialToolboxLoc[0] && event.getRawX() < socialToolboxLoc[0] + socialToolboxButtonFullscreen.getWidth() && event.getRawY() > socialToolboxLoc[1] && event.getRawY() < socialToolboxLoc[1] + socialToolboxButtonFullscreen.getHeight()) {
	    			onTarget = false;
	    		} else if (event.getRawX() > targetViewLoc[0] && event.getRawX() < targetViewLoc[0] + targetView.getWidth() && event.getRawY() > targetViewLoc[1] && event.getRawY() < targetViewLoc[1] + targetView.getHeight()) {
	    			onTarget = true;
				}
	    	} else if (event.getRawX() > targetViewLoc[0] && event.getRawX() < targetViewLoc[0] + targetView.getWidth() && event.getRawY() > targetViewLoc[1] && event.getRawY() < targetViewLoc[1] + targetView.getHeight()) {
				onTarget = true;
			}
    	}
    	if (!animating && (rotating || moving || pinching || onTarget) && (rotateDetector != null || moveDetector != null || pinchDetector != null)) {
    		// An ACTION_UP on the item with no gesture active is a tap: it toggles zoom and resets
    		// all detectors instead of feeding them the event.
    		if (rotating || moving || pinching || event.getAction() != MotionEvent.ACTION_UP) {
    			// Rotation is not tracked while zoomed; moves and pinches still are.
    			if (!zoomed && rotateDetector != null) rotateDetector.onTouchEvent(event);
    			if (moveDetector != null) moveDetector.onTouchEvent(event);
    			if (pinchDetector != null) pinchDetector.onTouchEvent(event);
    		} else {
    			if (zoomed) unzoomAnimation();
    			else zoomAnimation();
    			if (rotateDetector != null) rotateDetector.resetState();
	    		if (moveDetector != null) moveDetector.resetState();
	    		if (pinchDetector != null) pinchDetector.resetState();
    		}
    		return true;
    	}
    	// A touch on the item while an animation runs is consumed without any effect.
    	if (onTarget) return true;
		return super.onTouchEvent(event);
	}
}
