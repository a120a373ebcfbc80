/*
 * Shows adapter items as a horizontally scrolling cover flow: the cell nearest the middle is flat
 * and full size, and its neighbours are turned, shrunk and pushed aside. Each scroll change calls
 * updateContent, which binds views for the visible index range into an inner content view and
 * reuses hidden views. That view's onLayout then places, rotates, scales and stacks the cells from
 * the current scroll offset. When a touch ends, snapToCell waits until motion stops, polling on a
 * background thread if needed, then smooth-scrolls to the nearest multiple of cellSpacing and
 * tells the listener. The setters only store values, so they take effect on the next measure or
 * layout pass.
 */
package com.brasavia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.brasavia.FCFoloBoxController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FCCoverFlowHorizontal extends HorizontalScrollView {    
    private Adapter datasource = null;
    private FCCoverFlowContentView contentView = null;
    
    /**
     * Views hidden by updateContent after their index left the visible range. The last one is
     * handed to the adapter as convertView for the next index that needs a view.
     */
    private ArrayList<View> unusedCells = new ArrayList<View>();
    /**
     * Rebuilt on each layout pass. Each laid-out cell is paired with its absolute distance from
     * the centre, measured in cells, and that distance sets the drawing order.
     */
    private ArrayList<Pair<Float, View> > cellStack = new ArrayList<Pair<Float, View> >();
    /**
     * Maps an adapter index to the view currently shown for it. Indices outside the bound range
     * have no entry.
     */
    @SuppressLint("UseSparseArrays") private HashMap<Integer, View> usedCells = new HashMap<Integer, View>();
    
    // CUSTOMIZABLE
    private int cellSpacing = 35;
    /**
     * Left padding, recomputed in onMeasure as half of (view width minus cellSpacing), so index 0
     * sits in the middle when scrollX is 0.
     */
    private float centerOffset = 0.0f;
    /**
     * Exact size each cell is measured and laid out at.
     */
    private int cellWidth = 50;
    private int cellHeight = 50;
    
    /**
     * Set while a finger moves the view. The polling thread clears it once scrollX has stayed the
     * same for 200 ms.
     */
    private boolean scrolling = false;
    private boolean touchDown = false;
    /**
     * When true, onInterceptTouchEvent declines the gesture, so children keep the touches.
     */
    private boolean inhibateScroll = false;
    
    /**
     * Non-null while a polling thread runs. snapToCell checks it so a second thread is not
     * started.
     */
    private Thread checkScrollingThread = null;
    
    private FCCoverFlowListener coverFlowListener = null;
    
    /**
     * Runs on a background thread. It samples scrollX every 200 ms and ends scrolling once two
     * samples match (for example 480 then 480), then calls snapToCell, which posts its work back
     * to the view.
     */
    private Runnable checkScrolling = new Runnable() {		
		@Override
		public void run() {
			int lastScroll = getScrollX();
			while(scrolling) {
				try {
					Thread.sleep(200);
					
				} catch(InterruptedException e) { }
				
				if(lastScroll == getScrollX())
					scrolling = false;
				else
					lastScroll = getScrollX();
			}
			// With scrolling now false, the delayed runnable in snapToCell takes the snap branch.
			snapToCell();
			checkScrollingThread = null;
		}
	};

    // TODO Add Observer for the data changes
    public FCCoverFlowHorizontal(Context ctx)
    {
        super(ctx);
        createContentView(ctx);        
    }
    
    public FCCoverFlowHorizontal(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        createContentView(ctx);
    }
    
    public FCCoverFlowHorizontal(Context ctx, AttributeSet attrs, int defStyle)
    {
        super(ctx, attrs, defStyle);
        createContentView(ctx);
    }

    public void setCoverFlowListener(FCCoverFlowListener listener) {
    	coverFlowListener = listener;
    }
    
    /**
     * addView is deferred through post, so the content view becomes a child only after the current
     * message finishes. The null check keeps it to one content view per instance.
     */
    private void createContentView(Context ctx) {
        if(contentView == null) {
        	contentView = new FCCoverFlowContentView(ctx);
        	post(new Runnable() {
				@Override
				public void run() {
		            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		                ViewGroup.LayoutParams.WRAP_CONTENT,
		                ViewGroup.LayoutParams.WRAP_CONTENT,
		                Gravity.CENTER_VERTICAL);
		            addView(contentView, layoutParams);
				}
			});
        }
    }
    
    /**
     * The listener sits on the content view, so a tap anywhere on the strip reaches it, with no
     * cell index passed.
     */
    public void setTapListener(OnClickListener listener) {
    	contentView.setSoundEffectsEnabled(false);
    	contentView.setOnClickListener(listener);    	
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Rebinding cells on every scroll step keeps the visible range filled as it moves.
        updateContent();
        // startScrolling fires only on the first scroll change of a touch, because scrolling is
        // set right after. Motion after release does not set it.
        if(!scrolling && touchDown && coverFlowListener != null)
        	coverFlowListener.startScrolling();
        if(touchDown)
        	scrolling = true;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(inhibateScroll)
            return false; // If you return false you do NOT want to be a part of this touch-sequence
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// A down or move marks the touch as active. An up or cancel clears it and starts the snap
    	// sequence.
    	if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
    		touchDown = true;
    	} else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
    		touchDown = false;
    		snapToCell();
    	}
    	
    	return super.onTouchEvent(ev);
    }
       
    /**
     * Does nothing until an adapter is set. After 200 ms it either snaps or, if the view is still
     * scrolling, starts the polling thread, which calls back here once motion ends.
     */
    private void snapToCell() {
    	if(datasource != null) {
	    	postDelayed(new Runnable() {
				@Override
				public void run() {
			    	// If motion has settled, this notifies the listener and scrolls to the nearest
			    	// cell, clamped to the last one. With cellSpacing 35 and 5 items, scrollX 122
			    	// gives round(3.49) = 3, so 105. scrollX 200 gives 210, which is clamped to
			    	// 140.
			    	if(!scrolling) {
			    		if(coverFlowListener != null)
			    			coverFlowListener.stopScrolling();

			    		// on snap, scroll to the nearest cell
				        smoothScrollTo(Math.min(Math.round((float)getScrollX()/cellSpacing) * cellSpacing,
				        					(datasource.getCount() - 1) * cellSpacing),
				        					0);
			    	} else {
				    	// While a finger is still down, the later ACTION_UP calls snapToCell
				    	// again, so no thread is started here.
				    	if(!touchDown && checkScrollingThread == null)
				    		(checkScrollingThread = new Thread(checkScrolling)).start();
			    	}
			        // The layout runs in both branches so that rotation and scale follow the
			        // current scroll position.
			        contentView.requestLayout();					
				}
	    	}, 200);
    	}
    }
    
    /**
     * Nothing here watches the adapter for changes. Calling this again rebinds only indices that
     * have no view yet.
     */
    public void setAdapter(Adapter adapter) {
    	datasource = adapter;
    	updateContent();
    }
    
    /**
     * Posts to the UI thread through the shared activity. Cells from one before the left edge to
     * one past the right edge are bound, and all others are hidden and parked in unusedCells.
     */
    private void updateContent() {
    	if(datasource != null) {
    		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        // Get the left and right X bounds of our visible rect
			        int scrollX = getScrollX();
			        int leftX = scrollX;
			        int rightX = scrollX + getMeasuredWidth();
		
			        // Example with cellSpacing 35, width 300 and scrollX 100: fromIndex =
			        // floor(2.86) - 1 = 1 and toIndex = floor(11.43) + 1 = 12, each clamped to
			        // 0..count. The loop tests i <= toIndex, so toIndex itself is bound too.
			        int fromIndex = Math.min(Math.max((int)(Math.floor((float)leftX/cellSpacing) - 1), 0), datasource.getCount());
			        int toIndex = Math.min(Math.max((int)(Math.floor((float)rightX/cellSpacing) + 1), 0), datasource.getCount());
		
			        int adapterCount = datasource.getCount();
			        for(int i = 0; i < adapterCount; ++i) {
			            if(i >= fromIndex && i <= toIndex) {
			                // Do this cell
		                	View currentView = usedCells.get(i);
		                	if(currentView == null) {
		                		View recycledView = null;
		                		if(unusedCells.size() > 0) {
			                		// Takes the most recently hidden view as convertView.
			                		recycledView = unusedCells.get(unusedCells.size() - 1); 
			                		unusedCells.remove(recycledView);
		                		}
		                		currentView = datasource.getView(i, recycledView, contentView);
		                		if(currentView != null) {
		                			usedCells.put(i, currentView);
		                			// A view other than the recycled one is new and must be added
		                			// as a child. A reused view is already a child and only needs
		                			// to be shown again.
		                			if(currentView != recycledView) {
		                				contentView.addView(currentView);
		                				// TODO randomize clipRect right
		                			} else {
		                				currentView.setVisibility(View.VISIBLE);
		                			}
		                		}
		                	}
			            } else {
			                // Don't do this cell
			                View currentView = usedCells.get(i);
			                if(currentView != null) {
			                	usedCells.remove(i);
			                	unusedCells.add(currentView);
			                	// The view is hidden rather than removed, so it stays a child of
			                	// contentView and can be reused without another addView.
			                	currentView.setVisibility(View.INVISIBLE);
			                }
			            }
			            
				        contentView.requestLayout();	
			        }
				}
	    	});
    	}
    }
    
    /**
     * Child container sized to the full scroll range. It measures itself from the item count and
     * positions only the cells in a window around the viewport.
     */
    private class FCCoverFlowContentView extends ViewGroup {
        public FCCoverFlowContentView(Context context)
        {
            super(context);
        }
        
        public FCCoverFlowContentView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
        
        public FCCoverFlowContentView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }
        
        @SuppressLint("DrawAllocation") @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if(datasource == null)
                return;
            
            // Center the gridcells on the Y axis
            int middle = getMeasuredHeight() >> 1;
            // Each cell is centred on the container's vertical midpoint: half of cellWidth sets
            // its horizontal bounds and half of cellHeight its vertical bounds.
            int middleOffset = cellWidth >> 1;
            int middleOffsetCellHeight = cellHeight >> 1;
            
            // Get the left and right X bounds of our visible rect
            int scrollX = FCCoverFlowHorizontal.this.getScrollX();
            int leftX = scrollX;
            int rightX = scrollX + FCCoverFlowHorizontal.this.getMeasuredWidth();
            
            // This window reaches two cells further on each side than the range updateContent
            // binds. The loop stops before toIndex, and indices with no bound view are skipped.
            int fromIndex = Math.min(Math.max((int)(Math.floor((float)leftX/cellSpacing) - 1 - 2), 0), datasource.getCount());
            int toIndex = Math.min(Math.max((int)(Math.floor((float)rightX/cellSpacing) + 1 + 2), 0), datasource.getCount());
            
            cellStack.clear();
            
            for(int i = fromIndex; i < toIndex; i++)  {
                View currentView = usedCells.get(i);
                if(currentView != null) {
                    currentView.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));                    
                    // posX is the cell's centre in content coordinates. offset is its distance
                    // from the viewport centre in cells, negative to the left. With cellSpacing
                    // 35, a 300-pixel view (centerOffset 132.5) and scrollX 70, index 3 gives posX
                    // 255 and offset (255 - 150 - 70) / 35 = 1.
                    float posX = centerOffset + (i + 0.5f) * cellSpacing;
                    float offset = ((posX - FCCoverFlowHorizontal.this.getMeasuredWidth() * 0.5f) - scrollX) / cellSpacing;
                    // At offset 1, positionInterpolate adds 70, which moves that cell's centre to
                    // 325.
                    posX =  posX + positionInterpolate(offset);
                    int posY = middle;
                    
                    currentView.layout((int)(posX - middleOffset), posY - middleOffsetCellHeight, (int)(posX + middleOffset), posY + middleOffsetCellHeight);
                    
                    // The negated offset turns cells on the right by -50 degrees and cells on the
                    // left by +50.
                    float degreesY = rotationInterpolate(-offset);
                    currentView.setRotationY(degreesY);
                    float scale = scaleInterpolate(offset);
                    currentView.setScaleX(scale);
                    currentView.setScaleY(scale);
                    
                    // Distance from the centre decides drawing order.
                    cellStack.add(new Pair<Float, View>(Math.abs(offset), currentView));
                }
            }
            
            // The list is sorted farthest first, so bringing each cell to the front in turn leaves
            // the centre cell on top.
            Collections.sort(cellStack, cellOrderComparator);
            
            for(Pair<Float, View> currentPair : cellStack) {
                contentView.bringChildToFront(currentPair.second);
            }
        }
        /**
         * Full size within half a cell of the centre, 0.9 beyond one cell, and linear in between.
         * For example, offset 0.75 gives 1 - 0.1 * (0.25 / 0.5) = 0.95.
         */
        private float scaleInterpolate(float offset) {
            // Reduce the scale of cells as they get further from the center
            if(offset < -1.0f || offset > 1.0f)
                return 0.9f;
            else if(offset > -0.5f && offset < 0.5f)
                return 1.0f;
            else {
                offset = Math.abs(offset) - 0.5f;
                return -0.1f * (offset / 0.5f) + 1.0f;
            }
        }
        /**
         * Linear from 0 at the centre to ±50 degrees at half a cell, and held there beyond. For
         * example, offset 0.25 gives 25.
         */
        private float rotationInterpolate(float offset) {
            if(offset < -0.5f)
                return -50.0f;
            else if(offset > 0.5f)
                return 50.0f;
            else
                return (offset < 0.0f ? -1.0f : 1.0f) * (Math.abs(offset) / 0.5f) * 50.0f;
        }
        /**
         * No shift within 0.2 cells of the centre, then a linear ramp from 0 at 0.2 to 2 *
         * cellSpacing at 1. For example, offset -0.6 with cellSpacing 35 gives -(0.4 / 0.8) * 70 =
         * -35.
         */
        private float positionInterpolate(float offset) {
            // Push cells beyond +-1 away from their default position by twice the cell spacing
            if(offset < -1.0f)
                return -(cellSpacing * (2.0f));
            else if(offset > 1.0f)
                return cellSpacing * (2.0f);
            else if(offset > -0.2f && offset < 0.2f)
                return 0.0f;
            else {
                offset = offset < 0.0f ? -1.0f * (Math.abs(offset) - 0.2f) / (0.8f) : (Math.abs(offset) - 0.2f) / (0.8f);
                return offset * cellSpacing * (2.0f);
            }
        }
        /**
         * Width is the spacing of every cell plus centerOffset on both sides, so the first and the
         * last cell can each be scrolled to the middle. 10 items, spacing 35 and a 300-pixel view
         * give 350 + 265 = 615, and the maximum scrollX of 315 is 9 * 35. Height matches the outer
         * view.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int childCount = 0;
            if(datasource != null)
                childCount = datasource.getCount();
            // Recomputed on each measure pass, so it follows the outer view's current measured
            // width.
            centerOffset = (FCCoverFlowHorizontal.this.getMeasuredWidth() - cellSpacing) * 0.5f;
            
            int width = (int)((cellSpacing * childCount) + (centerOffset * 2.0f));
            
            int height = FCCoverFlowHorizontal.this.getMeasuredHeight();
            
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(Math.max(width, FCCoverFlowHorizontal.this.getMeasuredWidth()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
    
    /**
     * Sorts by distance, largest first. Collections.sort is stable, so ties keep their order.
     */
    private Comparator<Pair<Float, View> > cellOrderComparator = new Comparator<Pair<Float, View> >() {
        @Override
        public int compare(Pair<Float, View> lhs, Pair<Float, View> rhs) {
        	// Descending order for z-index
            return (lhs.first > rhs.first ? -1 : (lhs.first < rhs.first ? 1 : 0));
        }

    };
    
    /**
     * Stored only; used from the next layout pass.
     */
    public void setCellSize(int width, int height) {
    	cellWidth = width;
    	cellHeight = height;
    }
    
    /**
     * Also changes the snap targets and the index math. No layout is requested here.
     */
    public void setCellSpacing(int spacing) {
    	cellSpacing = spacing;
    }
    
    public void inhibateScrolling(boolean value) {
    	inhibateScroll = value;
    }
    
    /**
     * Uses the same rounding as the snap, so scrollX 122 with spacing 35 is index 3. An adapter
     * must be set, and an empty adapter gives -1.
     */
    public int getSelectedCellIndex() {
    	// 0 relative index
    	return Math.min(Math.round((float)getScrollX()/cellSpacing), datasource.getCount() - 1);
    }
    
    /**
     * The snap that follows runs 200 ms later and calls stopScrolling if no touch scroll is in
     * progress.
     */
    public void setSelection(int selectedAlbumIndex) {
    	smoothScrollTo(selectedAlbumIndex * cellSpacing, 0);
    	snapToCell();
	}
}
