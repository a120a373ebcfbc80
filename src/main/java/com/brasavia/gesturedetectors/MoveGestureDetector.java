/*
 * Reports drags of the average point of all fingers to an OnMoveGestureListener. A DOWN clears
 * state and takes a copy of itself as baseline. The first MOVE asks onMoveBegin, and its answer
 * decides whether tracking starts. While tracking, each MOVE measures the focal delta against
 * mPrevEvent, and a true answer from onMove moves the baseline to that event. UP or CANCEL calls
 * onMoveEnd and resets.
 */
package com.brasavia.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Tracks a drag by the focal point (the average) of all fingers. The gesture begins at the first
 * MOVE after DOWN and ends at UP or CANCEL.
 */
public class MoveGestureDetector extends BaseGestureDetector {

  public static interface OnMoveGestureListener {
    /**
     * Responds to a move; returning true makes the next delta start from this event.
     */
    public boolean onMove(MoveGestureDetector detector);
    /**
     * Responds to the beginning of a move; returning true starts tracking.
     */
    public boolean onMoveBegin(MoveGestureDetector detector);
    /**
     * Responds to the end of a move, when the last finger goes up.
     */
    public void onMoveEnd(MoveGestureDetector detector);
  }

  private final OnMoveGestureListener mListener;

  private PointF mFocusDelta = new PointF();

  public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
    super(context);
    mListener = listener;
  }

  @Override
  protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
    switch (actionCode) {
    case MotionEvent.ACTION_DOWN:
      // Ensure deltas are 0 when start tracking
      resetState();

      mPrevEvent = MotionEvent.obtain(event);
      mTimeDelta = 0;

      // With mPrevEvent a copy of this same event, the update yields a zero delta and equal
      // pressures.
      updateStateByEvent(event);
      break;

    case MotionEvent.ACTION_MOVE:
      // A MOVE without a DOWN seen first (e.g. fed after a reset) starts from itself.
      if (mPrevEvent == null) {
        mPrevEvent = MotionEvent.obtain(event);
        updateStateByEvent(event);
      }
      // A false answer keeps the detector in the start phase, so every later MOVE asks onMoveBegin
      // again.
      mGestureInProgress = mListener.onMoveBegin(this);
      break;
    }
  }

  @Override
  protected void handleInProgressEvent(int actionCode, MotionEvent event) {
    switch (actionCode) {
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      mListener.onMoveEnd(this);
      resetState();
      break;

    case MotionEvent.ACTION_MOVE:
      updateStateByEvent(event);
      // Same pressure filter as the other detectors.
      if (mCurrPressure / mPrevPressure > PRESSURE_THRESHOLD) {
        // Returning false keeps the old baseline, so deltas add up: moves of 5 px and then 7 px
        // more report 5 and then 12.
        if (mListener.onMove(this)) {
          mPrevEvent.recycle();
          mPrevEvent = MotionEvent.obtain(event);
        }
      }
      break;
    }
  }

  @Override
  protected void updateStateByEvent(MotionEvent curr) {
    super.updateStateByEvent(curr);

    final MotionEvent prev = mPrevEvent;

    // When a finger goes down or up the focal point jumps, so that step counts as no move.
    if (prev.getPointerCount() != curr.getPointerCount()) {
      mFocusDelta = new PointF();
    } else {
      PointF currFocus = determineFocalPoint(curr);
      PointF prevFocus = determineFocalPoint(prev);
      mFocusDelta = new PointF(currFocus.x - prevFocus.x, currFocus.y - prevFocus.y);
    }
  }

  /**
   * Divides by the pointer count, which is at least one for any MotionEvent: fingers at (0,0) and
   * (100,40) give (50,20).
   */
  private static PointF determineFocalPoint(MotionEvent event) {
    final int count = event.getPointerCount();
    float x = 0f;
    float y = 0f;
    for (int i = 0; i < count; i++) {
      x += event.getX(i);
      y += event.getY(i);
    }
    return new PointF(x / count, y / count);
  }

  /**
   * Move of the focal point since mPrevEvent, in pixels.
   */
  public PointF getFocusDelta() {
    return mFocusDelta;
  }
}
