/*
 * Adds to the base detector the vector from finger 0 to finger 1, in the baseline and in the
 * latest event, refreshed on each updateStateByEvent. Also gives subclasses an edge test that
 * holds back gestures starting near the screen border. The edge slop is read once at construction;
 * the screen size is read at each test, so it follows rotation.
 */
package com.brasavia.gesturedetectors;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Base of the detectors that follow the first two fingers. The finger diffs are the vector from
 * the first finger to the second, in the previous and the current event.
 */
public abstract class TwoFingerGestureDetector extends BaseGestureDetector {

  private final float mEdgeSlop;

  protected float mPrevFingerDiffX;
  protected float mPrevFingerDiffY;
  protected float mCurrFingerDiffX;
  protected float mCurrFingerDiffY;

  public TwoFingerGestureDetector(Context context) {
    super(context);
    mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
  }

  @Override
  protected void updateStateByEvent(MotionEvent curr) {
    super.updateStateByEvent(curr);

    final MotionEvent prev = mPrevEvent;

    // Both events need at least two pointers, since getX(1) on a one-finger event throws; fingers
    // at (100,200) and (160,120) give (60,-80).
    mPrevFingerDiffX = prev.getX(1) - prev.getX(0);
    mPrevFingerDiffY = prev.getY(1) - prev.getY(0);

    mCurrFingerDiffX = curr.getX(1) - curr.getX(0);
    mCurrFingerDiffY = curr.getY(1) - curr.getY(0);
  }

  /**
   * A gesture is sloppy when either of the first two fingers lies within the edge slop of a
   * screen edge, where touches are unreliable. A missing second finger counts as sloppy.
   */
  protected boolean isSloppyGesture(MotionEvent event) {
    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
    final float rightSlopEdge = metrics.widthPixels - mEdgeSlop;
    final float bottomSlopEdge = metrics.heightPixels - mEdgeSlop;

    // getRawX without an index is the first pointer's screen position; the second finger's is
    // derived below.
    final float x0 = event.getRawX();
    final float y0 = event.getRawY();
    final float x1 = getRawX(event, 1);
    final float y1 = getRawY(event, 1);

    boolean p0sloppy = x0 < mEdgeSlop || y0 < mEdgeSlop || x0 > rightSlopEdge || y0 > bottomSlopEdge;
    boolean p1sloppy = x1 < mEdgeSlop || y1 < mEdgeSlop || x1 > rightSlopEdge || y1 > bottomSlopEdge;

    return p0sloppy || p1sloppy;
  }

  /**
   * Screen X of a pointer, from the offset between the first pointer's raw and view coordinates.
   * Returns 0 for a missing pointer.
   */
  protected static float getRawX(MotionEvent event, int pointerIndex) {
    if (pointerIndex < event.getPointerCount()) {
      // Pointer 0 at raw 500 and view 100 gives an offset of 400, so pointer 1 at view 180 is at
      // screen 580.
      return event.getX(pointerIndex) + event.getRawX() - event.getX();
    }
    return 0f;
  }

  protected static float getRawY(MotionEvent event, int pointerIndex) {
    if (pointerIndex < event.getPointerCount()) {
      return event.getY(pointerIndex) + event.getRawY() - event.getY();
    }
    return 0f;
  }
}
