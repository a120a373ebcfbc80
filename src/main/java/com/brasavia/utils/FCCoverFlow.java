/*
 * Shows adapter cells in a vertical scroll view as a cover flow: each cell is tilted, scaled and
 * shifted according to its distance from the viewport center. Every scroll change runs
 * updateContent. It binds adapter views only for indexes near the visible window and hides and
 * pools views that leave it. An inner ViewGroup sizes itself so every index can reach the center,
 * and positions and transforms the bound cells on each layout pass. When a gesture ends,
 * snapToCell waits until a polling thread sees scrolling stop, then scrolls to the nearest cell
 * and notifies the listener.
 */
package com.brasavia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ScrollView;

import com.brasavia.FCFoloBoxController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class FCCoverFlow extends ScrollView {

	private Adapter datasource = null;
	private FCCoverFlowContentView contentView = null;
	
	//we cache views between updates.
	private ArrayList<View> unusedCells = new ArrayList<View>();
	
	/**
	 * Rebuilt on each layout pass: pairs every laid-out cell with its absolute distance from
	 * center, in cell units, for z-ordering.
	 */
	private ArrayList<Pair<Float, View>> cellStack = new ArrayList<Pair<Float, View>>();
	
	/**
	 * Maps an adapter index to the view bound to it; views move between this map and unusedCells
	 * as indexes enter and leave range.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, View> usedCells = new HashMap<Integer, View>();
	
	/**
	 * Scroll distance per cell and the vertical pitch between cell centers, in pixels.
	 */
	private int cellSpacing = 35;
	/**
	 * Set in onMeasure to half of (viewport height minus spacing), so cell 0 is centered at
	 * scrollY 0: height 535, spacing 35 gives 250, and cell 0's center is 17.5 + 250 = 267.5, half
	 * of 535.
	 */
	private float centerOffset = 0;
	private int cellWidth = 50;
	private int cellHeight = 50;
	private boolean scrolling = false;
	private boolean touchDown = false;
	/**
	 * When true, onInterceptTouchEvent returns false, so touches reach the children instead of
	 * starting a scroll.
	 */
	private boolean inhibateScroll = false;
	private Thread checkScrollingThread = null;
	private FCCoverFlowListener coverFlowListener = null;

	public FCCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createContentView(context);
	}

	public FCCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		createContentView(context);
	}

	public FCCoverFlow(Context context) {
		super(context);
		createContentView(context);
	}
	
	public void setCoverFlowListener(FCCoverFlowListener listener) {
		
		coverFlowListener = listener;
	}
	
	private void createContentView(Context context) {
		
		//the content view is added to the scrollview later, via post().
		if (contentView == null) {
			
			contentView = new FCCoverFlowContentView(context);
			post(new Runnable() {
				@Override
				public void run() {

					addView(contentView);
				}
				
			});
		}
	}

	public void setTapListener(OnClickListener tapListener) {
		
		// Taps anywhere on the content area go to this listener, with the click sound off.
		contentView.setSoundEffectsEnabled(false);
		contentView.setOnClickListener(tapListener);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Each scroll step rebinds cells for the new visible range.
		updateContent();
		// startScrolling fires only once per gesture, because scrolling is set right after and
		// only cleared when polling sees no movement, once the finger is lifted.
		if (!scrolling && touchDown && coverFlowListener != null) {
			
			coverFlowListener.startScrolling();
		}
		
		if (touchDown) {

			scrolling = true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (inhibateScroll) {
		
			return false;
		} else {
			
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			
			touchDown = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			
			touchDown = false;
			// Release defers the snap; snapToCell either snaps or starts polling if a fling is
			// still moving.
			snapToCell();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Runs on its own thread. It samples scrollY every 200 ms, and two equal samples in a row
	 * clear scrolling and end the loop. Clearing checkScrollingThread lets a later release start a
	 * new poller.
	 */
	private Runnable checkScrolling = new Runnable() {
		@Override
		public void run() {
			int lastScroll = getScrollY();
			while (scrolling) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				if (lastScroll == getScrollY()) {
					scrolling = false;
				} else {
					lastScroll = getScrollY();
				}
			}
			snapToCell();
			checkScrollingThread = null;
		}
	};
	
	private void snapToCell() {
		
		if (datasource != null) {
			
			postDelayed(new Runnable() {
	
				@Override
				public void run() {
					
					if (!scrolling) {
						
						if (coverFlowListener != null) {
							
							coverFlowListener.stopScrolling();
						}
						// Rounds to the nearest cell and caps at the last one. With spacing 35,
						// scrollY 60 gives round(1.71) = 2, so 70. With only 3 cells, scrollY 100
						// gives 3 * 35 = 105, capped to 70.
						FCCoverFlow.this.smoothScrollTo(0, Math.min(Math.round((float) getScrollY() / cellSpacing) * cellSpacing, (datasource.getCount() - 1) * cellSpacing));
					} else {
						
						// A poller starts only after the finger is lifted and when none is
						// running, so one thread polls at a time.
						if (!touchDown && checkScrollingThread == null) {
							
							checkScrollingThread = new Thread(checkScrolling);
							checkScrollingThread.start();
						}
					}
					// Relayout recomputes every cell's transform for the current scroll position.
					contentView.requestLayout();
				}
			}, 200);
		}
	}

	public void setAdapter(Adapter adapter) {
		
		datasource = adapter;
		updateContent();
	}

	private void updateContent() {
		
		if (datasource != null) {
			
			// Funnels the work onto the UI thread through the shared activity, because the view
			// tree may only be changed there.
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					//Set the index range of what we want to show
					final int minScroll = getScrollY();
					final int maxScroll = minScroll + getMeasuredHeight();
					
					//find first and last objects in the list to check for
					//we do a bit of overlap to ensure nothing weird happens when finally viewed.
					final int startIndex = Math.min(Math.max((int) (Math.floor(minScroll / (float) cellSpacing) - 1), 0), datasource.getCount());
					// With spacing 35, scrollY 70 and height 350: start = 2 - 1 = 1 and end = 12 +
					// 1 = 13. Both are clamped to [0, count], and end is used inclusively below.
					final int endIndex = Math.min(Math.max((int) (Math.floor(maxScroll / (float) cellSpacing) + 1), 0), datasource.getCount());

					//prepare views
					for (Integer i = 0, i_end = datasource.getCount(); i < i_end; i++) {
						
						if (i >= startIndex && i <= endIndex) {
							
							View current = usedCells.get(i);
							if (current == null) {
								
								View lastUnused = null;
								if (unusedCells.size() > 0) {
									
									// The most recently pooled view is offered to the adapter as
									// its convertView.
									lastUnused = unusedCells.get(unusedCells.size() - 1);
									unusedCells.remove(lastUnused);
								}
								
								View newView = datasource.getView(i, lastUnused, contentView);
								if (newView != null) {
									
									usedCells.put(i, newView);
									
									//We already added this view - just make it visible.
									if (newView != lastUnused) {
										
										contentView.addView(newView);
									} else {
										
										newView.setVisibility(VISIBLE);
									}
								}
				
							}
						} else {
							
							View current = usedCells.get(i);
							if (current != null) {
								
								// Cells leaving the range stay children of contentView; they are
								// hidden and pooled for reuse.
								usedCells.remove(i);
								unusedCells.add(current);
								current.setVisibility(INVISIBLE);
							}
						}
						contentView.requestLayout();
					}
				}
			});
		}
	}

	public void setCellSize(int width, int height) {
		
		cellWidth = width;
		cellHeight = height;
	}

	public void setCellSpacing(int spacing) {
		
		cellSpacing = spacing;
	}

	public void inhibateScrolling(boolean value) {
		
		inhibateScroll = value;
	}

	public int getSelectedCellIndex() {

		// Nearest cell to the scroll position, capped at the last index; scrollY 50 with spacing
		// 35 gives round(1.43) = 1.
		return Math.min(Math.round((float) getScrollY() / cellSpacing), datasource.getCount() - 1);
	}

	public void setSelection(int selectedAlbumIndex) {

		// Target scrollY is the index times the spacing; snapToCell then corrects the final
		// position once scrolling stops.
		smoothScrollTo(0, cellSpacing * selectedAlbumIndex);
		snapToCell();
	}
	

	/**
	 * The scroll view's only child. Its height sets the scroll range, and it places the bound
	 * cells itself instead of using layout params.
	 */
	private class FCCoverFlowContentView extends ViewGroup {

		public FCCoverFlowContentView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public FCCoverFlowContentView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FCCoverFlowContentView(Context context) {
			super(context);
		}

		@Override
		@SuppressLint("DrawAllocation")
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			
			if (datasource != null) {
				
				int widthDiv2 = (r - l) >> 1;
				int cellWidthDiv2 = cellWidth >> 1;
				int cellHeightDiv2 = cellHeight >> 1;
				
				//Set the index range of what we want to show, based on the outer scrollview
				final int minScroll = FCCoverFlow.this.getScrollY();
				final int maxScroll = minScroll + FCCoverFlow.this.getMeasuredHeight();
				
				//find first and last objects in the list to check for
				final int startIndex = Math.min(Math.max((int) (Math.floor(minScroll / (float) cellSpacing) - 3), 0), datasource.getCount());
				final int endIndex = Math.min(Math.max((int) (Math.floor(maxScroll / (float) cellSpacing) + 3), 0), datasource.getCount());

				cellStack.clear();
				
				for (int i = startIndex; i < endIndex; i++) {
					
					View v = usedCells.get(i);
					// The range reaches past the cells that updateContent created; those are skipped.
					if (v == null) {
						
						continue;
					}
					v.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
					// Distance of cell i's center from the viewport center, in cells. Its content
					// y is (i + 0.5) * spacing + centerOffset. With spacing 35, height 535 and
					// scrollY 0, cell 0 gives 0 and cell 1 gives 1.
					float delta = ((i + 0.5f) * cellSpacing + centerOffset - 0.5f * FCCoverFlow.this.getMeasuredHeight() - minScroll) / cellSpacing;
					// The cell's resting center plus an extra push away from center that grows
					// with distance.
					float position = (i + 0.5f) * cellSpacing + positionInterpolate(delta) + centerOffset;
					v.layout(widthDiv2 - cellWidthDiv2, (int) (position - (float) cellHeightDiv2), widthDiv2 + cellWidthDiv2, (int) (position + (float) cellHeightDiv2));
					float rotation = rotationInterpolate(delta);
					v.setRotationX(rotation);
					float scale = scaleInterpolate(delta);
					v.setScaleX(scale);
					v.setScaleY(scale);

					cellStack.add(new Pair<Float, View>(Math.abs(delta), v));
				}
				
				//cells farthest from the center are brought to front first, so the centered one ends on top
				Collections.sort(cellStack, cellOrderComparator);
	        	Iterator<Pair<Float, View>> iterator = cellStack.iterator();
	        	while (iterator.hasNext()) {

	        		Pair<Float, View> currentPair = iterator.next();
	        		contentView.bringChildToFront(currentPair.second);
	        	}
				
			}
		}

		/**
		 * Full size within half a cell of center, shrinking linearly to 0.9 at one cell and
		 * staying there: delta 0.75 gives 1 - 0.25 / 0.5 * 0.1 = 0.95.
		 */
		private float scaleInterpolate(float delta) {
			
			float returnVal = 0.0f;
			if (delta < -1 || delta > 1) {
				returnVal = 0.9f;
			} else if (delta > -0.5 && delta < 0.5) {
				returnVal = 1.0f;
			} else {
				returnVal = 1.0f + (Math.abs(delta) - 0.5f) / 0.5f * -0.1f;
			}
			return returnVal;
		}

		/**
		 * Tilt grows linearly from 0 to ±50 degrees at half a cell from center, then stays there:
		 * delta -0.25 gives -25.
		 */
		private float rotationInterpolate(float delta) {

			float returnVal = 0.0f;
			if (delta < -0.5f){
				returnVal = -50.0f;
			} else if (delta > 0.5f){
				returnVal = 50.0f;
			} else {
				returnVal = (float) (delta < 0 ? -1 : 1) * (Math.abs(delta) / 0.5f) * 50;
			}
			return returnVal;
		}

		/**
		 * No shift within 0.2 cells of center, then a shift growing to ±2 spacings at one cell,
		 * constant beyond. Spacing 35 and delta 0.6 give (0.4 / 0.8) * 2 * 35 = 35.
		 */
		private float positionInterpolate(float delta) {
			float returnVal = 0.0f;
			if (delta < -1) {
				returnVal = -2 * cellSpacing;
			} else if (delta > 1) {
				returnVal = 2 * cellSpacing;
			} else if (delta > -0.2f && delta < 0.2f) {
				returnVal = 0;
			} else {
				returnVal = ((delta < 0 ? -1 : 1) * ((Math.abs(delta) - 0.2f) / 0.8f)) * 2 * (float) cellSpacing;
			}
			return returnVal;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
			int cellCount = 0;
			
			if (datasource != null) {
				
				cellCount = datasource.getCount();
			}

			// Content height is spacing * count + 2 * centerOffset, so the scroll range is spacing
			// * (count - 1), the last cell's snap position. It is never less than the viewport
			// height.
			centerOffset = (FCCoverFlow.this.getMeasuredHeight() - cellSpacing) * 0.5f;
			int width = FCCoverFlow.this.getMeasuredWidth();
			int height = (int) (cellSpacing * cellCount + 2 * centerOffset);
			height = Math.max(height, FCCoverFlow.this.getMeasuredHeight()); 
			
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		
	}
	
	/**
	 * Orders pairs by descending distance, so the farthest cells come first.
	 */
	private Comparator<Pair<Float, View>> cellOrderComparator = new Comparator<Pair<Float, View>>() {

		@Override
		public int compare(Pair<Float, View> p1, Pair<Float, View> p2) {
			
			return p1.first > p2.first ? -1 : (p1.first < p2.first ? 1 : 0);
		}
		
	};
}
