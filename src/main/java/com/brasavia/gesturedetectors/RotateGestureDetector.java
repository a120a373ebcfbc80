/*
 * Reports turns of the line between the first two fingers to an OnRotateGestureListener. A second
 * finger going down clears state and takes that event as the baseline. If neither finger is near
 * an edge, onRotateBegin is asked at once; otherwise each MOVE checks again. While tracking, each
 * MOVE refreshes the finger vectors, and a true answer from onRotate moves the baseline. A finger
 * going up, or CANCEL, ends the gesture.
 */
package com.brasavia.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Tracks the turn of the line between two fingers. As with the pinch, a sloppy start is held back
 * until a MOVE makes it non-sloppy.
 */
public class RotateGestureDetector extends TwoFingerGestureDetector {

  public static interface OnRotateGestureListener {
    /**
     * Responds to a rotation; returning true makes the next delta start from this event.
     */
    public boolean onRotate(RotateGestureDetector detector);
    /**
     * Responds to the beginning of a rotation; returning true starts tracking.
     */
    public boolean onRotateBegin(RotateGestureDetector detector);
    /**
     * Responds to the end of a rotation, reported by a finger going up.
     */
    public void onRotateEnd(RotateGestureDetector detector);
  }

  private final OnRotateGestureListener mListener;
  private boolean mSloppyGesture;

  public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
    super(context);
    mListener = listener;
  }

  @Override
  protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
    switch (actionCode) {
    case MotionEvent.ACTION_POINTER_DOWN:
      // Ensure deltas are 0 when start tracking
      resetState();

      mPrevEvent = MotionEvent.obtain(event);
      mTimeDelta = 0;

      // prev equals curr here, so the first rotation delta is 0.
      updateStateByEvent(event);

      // If the gesture is not sloppy but onRotateBegin returns false, the flag stays false, so
      // later MOVEs skip the begin check until another POINTER_DOWN.
      mSloppyGesture = isSloppyGesture(event);
      if (!mSloppyGesture) {
        mGestureInProgress = mListener.onRotateBegin(this);
      }
      break;

    case MotionEvent.ACTION_MOVE:
      if (mSloppyGesture) {
        mSloppyGesture = isSloppyGesture(event);
        if (!mSloppyGesture) {
          mGestureInProgress = mListener.onRotateBegin(this);
        }
      }
      break;
    }
  }

  @Override
  protected void handleInProgressEvent(int actionCode, MotionEvent event) {
    switch (actionCode) {
    case MotionEvent.ACTION_POINTER_UP:
      // Update before onRotateEnd so the listener sees the final finger positions.
      updateStateByEvent(event);

      if (!mSloppyGesture) {
        mListener.onRotateEnd(this);
      }
      resetState();
      break;

    case MotionEvent.ACTION_CANCEL:
      if (!mSloppyGesture) {
        mListener.onRotateEnd(this);
      }
      resetState();
      break;

    case MotionEvent.ACTION_MOVE:
      updateStateByEvent(event);
      if (mCurrPressure / mPrevPressure > PRESSURE_THRESHOLD) {
        if (mListener.onRotate(this)) {
          mPrevEvent.recycle();
          mPrevEvent = MotionEvent.obtain(event);
        }
      }
      break;
    }
  }

  @Override
  public void resetState() {
    super.resetState();
    // Cleared so the next POINTER_DOWN starts without a leftover flag.
    mSloppyGesture = false;
  }

  /**
   * Angle from the current finger line to the previous one, in degrees. On screen (y down) a
   * clockwise turn of the fingers gives a negative value: 0 degrees before and 10 after gives -10.
   */
  public float getRotationDegreesDelta() {
    // Each atan2 lies in (-pi, pi], so the result lies between -360 and 360 degrees; fingers going
    // from (100,0) to (100,100) give 0 - 45 = -45.
    double diffRadians = Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX) - Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX);
    return (float) (diffRadians * 180 / Math.PI);
  }
}
