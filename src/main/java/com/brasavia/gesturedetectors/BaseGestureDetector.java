/*
 * Splits a touch stream into two phases for subclass detectors. onTouchEvent masks the action and
 * hands each event to the start handler until a subclass sets mGestureInProgress, and to the
 * in-progress handler after that. Subclasses keep mPrevEvent as the baseline and call
 * updateStateByEvent to refresh the latest copy, the time gap and both pressures. resetState
 * recycles both events and returns to the start phase.
 */
package com.brasavia.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the gesture detectors. Events go to handleStartProgressEvent until a subclass sets
 * mGestureInProgress, then to handleInProgressEvent. mPrevEvent is the event deltas are measured
 * from; mCurrEvent is a copy of the latest one.
 */
public abstract class BaseGestureDetector {
  protected final Context mContext;
  protected boolean mGestureInProgress;

  protected MotionEvent mPrevEvent;
  protected MotionEvent mCurrEvent;

  protected float mCurrPressure;
  protected float mPrevPressure;
  protected long mTimeDelta;

  /**
   * Moves are reported only while the current pressure stays above this part of the previous
   * one, which filters the shaky data of a finger being lifted.
   */
  protected static final float PRESSURE_THRESHOLD = 0.67f;

  public BaseGestureDetector(Context context) {
    mContext = context;
  }

  /**
   * Feeds a touch event to the detector. Always returns true.
   */
  public boolean onTouchEvent(MotionEvent event) {
    // The mask drops the pointer index bits, so ACTION_POINTER_DOWN arrives as the same code
    // whichever finger went down.
    final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
    if (!mGestureInProgress) {
      handleStartProgressEvent(actionCode, event);
    } else {
      handleInProgressEvent(actionCode, event);
    }
    return true;
  }

  protected abstract void handleStartProgressEvent(int actionCode, MotionEvent event);

  protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

  /**
   * Stores a copy of curr as mCurrEvent and the time and pressures against mPrevEvent, which must
   * be set.
   */
  protected void updateStateByEvent(MotionEvent curr) {
    final MotionEvent prev = mPrevEvent;

    // The old copy is recycled before a new one is obtained, so each call holds one pooled copy;
    // curr itself stays the caller's.
    if (mCurrEvent != null) {
      mCurrEvent.recycle();
      mCurrEvent = null;
    }
    mCurrEvent = MotionEvent.obtain(curr);

    mTimeDelta = curr.getEventTime() - prev.getEventTime();

    // For a MOVE getActionIndex is 0, so the pressures compared are the first finger's; for
    // POINTER_DOWN or POINTER_UP they are the changed finger's.
    mCurrPressure = curr.getPressure(curr.getActionIndex());
    mPrevPressure = prev.getPressure(prev.getActionIndex());
  }

  /**
   * Drops both events and ends any gesture in progress without telling the listener.
   */
  public void resetState() {
    if (mPrevEvent != null) {
      mPrevEvent.recycle();
      mPrevEvent = null;
    }
    if (mCurrEvent != null) {
      mCurrEvent.recycle();
      mCurrEvent = null;
    }
    mGestureInProgress = false;
  }
}
