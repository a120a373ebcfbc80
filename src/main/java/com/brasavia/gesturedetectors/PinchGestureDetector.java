package com.brasavia.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;

/**
 * Tracks a two-finger pinch.
 */
public class PinchGestureDetector extends TwoFingerGestureDetector {
  
  public static interface OnPinchGestureListener {
    /**
     * Responds to pinch operation
     *
     * @param detector the detector reporting the event - use this to
     * retrieve extended info about event state.
     * @return True if the event was handled, false otherwise.
     */
    public boolean onPinch(PinchGestureDetector detector);
    /**
     * Responds to the beginning of a pinch operation.
     *
     * @param detector the detector reporting the event - use this to
     * retrieve extended info about event state.
     * @return True if the event was handled, false otherwise.
     */
    public boolean onPinchBegin(PinchGestureDetector detector);
    /**
     * Responds to the end of a pinch operation. Reported by existing
     * pointers going up.
     * 
     * @param detector the detector reporting the event - use this to
     * retrieve extended info about event state.
     */
    public void onPinchEnd(PinchGestureDetector detector);
  }
  /**
   * By default onPinchBegin returns true, so tracking starts. onPinch returns false, so mPrevEvent
   * never advances and deltas stay measured from the begin event.
   */
  public static class SimpleOnPinchGestureListener implements OnPinchGestureListener {

    @Override
    public boolean onPinch(PinchGestureDetector detector) {
      return false;
    }

    @Override
    public boolean onPinchBegin(PinchGestureDetector detector) {
      return true;
    }

    @Override
    public void onPinchEnd(PinchGestureDetector detector) {
      
    }
    
  }
  
  private final OnPinchGestureListener mListener;

  public PinchGestureDetector(Context context, OnPinchGestureListener listener) {
    super(context);
    mListener = listener;
  }

  @Override
  protected boolean onGestureBegin() {
    return mListener.onPinchBegin(this);
  }

  @Override
  protected boolean onGestureStep() {
    return mListener.onPinch(this);
  }

  @Override
  protected void onGestureEnd() {
    mListener.onPinchEnd(this);
  }

  /**
   * Change in absolute finger spacing per axis, positive when the fingers spread. An X spacing of
   * -100 before and 130 now gives 30.
   */
  public PointF getPinchDelta(){
    PointF d = new PointF(Math.abs(mCurrFingerDiffX)-Math.abs(mPrevFingerDiffX),Math.abs(mCurrFingerDiffY)-Math.abs(mPrevFingerDiffY));
    return d;
  }

}
