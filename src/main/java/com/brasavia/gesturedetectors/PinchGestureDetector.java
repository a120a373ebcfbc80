package com.brasavia.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Tracks a two-finger pinch. A sloppy start is held back until a MOVE makes it non-sloppy, and
 * only then is onPinchBegin called.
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
  private boolean mSloppyGesture;

  public PinchGestureDetector(Context context, OnPinchGestureListener listener) {
    super(context);
    mListener = listener;
  }



  @Override
  protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
    switch (actionCode) {
    case MotionEvent.ACTION_MOVE:
        if (mSloppyGesture) {
            // Initiate sloppy gesture conversion
            mSloppyGesture = isSloppyGesture(event);

            if (!mSloppyGesture) {
                // The listener's return value alone decides whether the gesture goes in progress.
                mGestureInProgress = mListener.onPinchBegin(this);
            }
        }
        break;

    case MotionEvent.ACTION_POINTER_UP:
        if (mSloppyGesture) {
            break;
        }
        
        break;

    case MotionEvent.ACTION_POINTER_DOWN:
        // Ensure deltas are 0 when start tracking
        resetState();
            
        // initialize mPrevEvent to avoid null referencing by reset()
        mPrevEvent = MotionEvent.obtain(event);
        
        mTimeDelta = 0;

        // mPrevEvent is a copy of this same event, so the first deltas come out zero.
        updateStateByEvent(event);

        // See if we have a sloppy gesture
        mSloppyGesture = isSloppyGesture(event);
        
        if (!mSloppyGesture) {
            mGestureInProgress = mListener.onPinchBegin(this);
        }
        break;
    }
    
  }
  
  @Override
  protected void handleInProgressEvent(int actionCode, MotionEvent event) {
    switch (actionCode) {
    case MotionEvent.ACTION_POINTER_UP:
        // Update before onPinchEnd so the listener sees the final finger positions.
        updateStateByEvent(event);

        if (!mSloppyGesture) {
            mListener.onPinchEnd(this);
        }

        resetState();
        break;

    case MotionEvent.ACTION_CANCEL:
        if (!mSloppyGesture) {
            mListener.onPinchEnd(this);
        }
        resetState();
        break;

    case MotionEvent.ACTION_MOVE:
        updateStateByEvent(event);
        // Only accept the event if our relative pressure is within
        // a certain limit - this can help filter shaky data as a
        // finger is lifted.
        if(mCurrPressure/mPrevPressure>PRESSURE_THRESHOLD){
          // Reached only when current pressure is over 0.67 of the previous one; 0.9 falling to
          // 0.5 gives 0.56 and the move is dropped. If onPinch returns false, mPrevEvent is kept
          // and the next deltas span both moves.
          if(mListener.onPinch(this)){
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
    // Cleared after super so the next gesture starts non-sloppy.
    mSloppyGesture = false;
  }
  
  /**
   * Change in absolute finger spacing per axis, positive when the fingers spread. An X spacing of
   * -100 before and 130 now gives 30.
   */
  public PointF getPinchDelta(){
    return new PointF(Math.abs(mCurrFingerDiffX)-Math.abs(mPrevFingerDiffX),Math.abs(mCurrFingerDiffY)-Math.abs(mPrevFingerDiffY));
  }

}
