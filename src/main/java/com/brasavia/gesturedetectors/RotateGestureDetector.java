package com.brasavia.gesturedetectors;

import android.content.Context;

/**
 * Tracks the turn of the line between two fingers.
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

  public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
    super(context);
    mListener = listener;
  }

  @Override
  protected boolean onGestureBegin() {
    return mListener.onRotateBegin(this);
  }

  @Override
  protected boolean onGestureStep() {
    return mListener.onRotate(this);
  }

  @Override
  protected void onGestureEnd() {
    mListener.onRotateEnd(this);
  }

  /**
   * Angle from the current finger line to the previous one, in degrees. On screen (y down) a
   * clockwise turn of the fingers gives a negative value: 0 degrees before and 10 after gives -10.
   */
  public float getRotationDegreesDelta() {
    double diffRadians = Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX) - Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX);
    return (float) (diffRadians * 180 / Math.PI);
  }
}
