/*
 * Shows the module's disc list as a cover flow with a header strip, background images and a social
 * button. prepare() binds the child views through init(), reads the localized array under "Discs"
 * into discoList and sets up the cover flow: FCCoverFlowHorizontal in landscape, FCCoverFlow in
 * portrait, both cast from the same FrameLayout. It then restores the stored album index after 200
 * ms. onMeasure and onLayout size the children as percentages of the area below the shared header,
 * and in landscape also above the player. Scroll callbacks refresh the header from the selected
 * entry, and a tap flips whichever cell last registered through inhibateCoverFlow.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkDisco;
import com.brasavia.modules.datas.FCModuleDataDisco;
import com.brasavia.socialtoolbox.FCSocialToolboxOpenListener;
import com.brasavia.utils.FCBitmapWorkerTask;
import com.brasavia.utils.FCCoverFlow;
import com.brasavia.utils.FCCoverFlowHorizontal;
import com.brasavia.utils.FCCoverFlowListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCModuleViewDisco extends FCModuleView implements FCCoverFlowListener
{
	private ImageView 					discoBackground		= null;
	private FrameLayout					discoCoverFlow		= null;
	private ImageView 					discoListBack		= null;
	private FCModuleDiscoHeaderView		discoHeader			= null;
	private ImageButton					discoSocial			= null;
	/**
	 * Set on the first initImages call, so later layout passes do not start the image tasks again.
	 */
	private boolean						imageInit			= false;
	
	/**
	 * Stays null until prepare parses it; the adapter reports zero items while it is null.
	 */
	private JSONArray					discoList			= null;
	private FCDiscoAdapter				datasource			= new FCDiscoAdapter();
	
	/**
	 * Cell registered by inhibateCoverFlow; tapOnCoverFlow flips it and then clears it.
	 */
	private	FCModuleDiscoCellView		selectedCell		= null;
	
	//
	//	Constructors
	//
	
	public FCModuleViewDisco(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public FCModuleViewDisco(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FCModuleViewDisco(Context context)
	{
		super(context);
	}
	
	//
	//	Init
	//
	
	private void	init()
	{
		// prepare, onMeasure and onLayout all call init, so whichever runs first binds the views,
		// and the null check keeps the lookups to a single pass.
		if (discoBackground == null)
		{			
			discoBackground = (ImageView)findViewById(R.id.disco_background);
			discoCoverFlow = (FrameLayout)findViewById(R.id.disco_coverflow);
			discoHeader = (FCModuleDiscoHeaderView)findViewById(R.id.disco_headerclipping);
			discoSocial = (ImageButton)findViewById(R.id.disco_headersocial);
			discoListBack = (ImageView)findViewById(R.id.disco_list_background);
			
			// init social
			
			discoSocial.setSoundEffectsEnabled(false);
			discoSocial.setOnClickListener(new FCSocialToolboxOpenListener(this));
		}
	}
	
	private void initImages()
	{
		// this one is done asynchronously
		
		if (imageInit == false)
		{
			// The flag is raised before the tasks are created, so a failed or repeated layout
			// never queues a second load.
			imageInit = true;
			
			// init picture
			
			FCBitmapWorkerTask	backgroundTask = new FCBitmapWorkerTask(discoBackground);
			
			backgroundTask.mode = FCBitmapWorkerTask.SCALE_RATIO_CROP;
			// The view's own measured size is already valid here because initImages runs at the
			// end of onLayout.
			backgroundTask.targetW = getMeasuredWidth() ;
			backgroundTask.targetH = getMeasuredHeight() ;
	
			FCBitmapWorkerTask listBackTask = new FCBitmapWorkerTask(discoListBack);
	
			listBackTask.mode = FCBitmapWorkerTask.SCALE;
			// The list background's bounds come from the layout call made earlier in the same
			// onLayout pass.
			listBackTask.targetW = discoListBack.getRight() - discoListBack.getLeft() ;
			listBackTask.targetH = discoListBack.getBottom() - discoListBack.getTop() ;
			
			if (FCFoloBoxController.instance.isLandscapeMode == true)
			{
				backgroundTask.execute(R.drawable.tbt_background_d);
				listBackTask.execute(R.drawable.tbt_module_background);
			}
			else
			{
				backgroundTask.execute(R.drawable.smt_background_d);
				listBackTask.execute(R.drawable.smt_bio_background);
			}
		}
	}

	//
	//	Data
	//
	
	public	void	prepare()
	{
		init();
		
		// data
		
		FCModuleDataDisco	dataModuleDisco = (FCModuleDataDisco)datalink.moduleData;
		// If "Discs" or the localized key is missing, the JSONException is swallowed and discoList
		// keeps its previous value, null on the first call, so the cover flow shows no cells.
		String				key = dataModuleDisco.getLocalizedKeyForDisc();
		
		try
		{
			JSONObject disco = dataModuleDisco.datas().getJSONObject("Discs");
			discoList = disco.getJSONArray(key);
		}
		catch (JSONException e) {}
		
		// Cell size and spacing follow the measured size. In landscape a height of 600 gives
		// 300x300 cells spaced 80 apart. In portrait a width of 500 gives 300x300 cells spaced 66
		// apart. The layout must supply the matching cover flow class for each orientation, or the
		// casts fail.
		if (FCFoloBoxController.instance.isLandscapeMode == true)
		{
			((FCCoverFlowHorizontal)discoCoverFlow).setCellSize(getMeasuredHeight() >> 1, getMeasuredHeight() >> 1);
			((FCCoverFlowHorizontal)discoCoverFlow).setCellSpacing((int)((float)getMeasuredHeight() / 7.5f));
			((FCCoverFlowHorizontal)discoCoverFlow).setCoverFlowListener(this);
			((FCCoverFlowHorizontal)discoCoverFlow).setAdapter(datasource);
			((FCCoverFlowHorizontal)discoCoverFlow).setTapListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {	tapOnCoverFlow();	}	});
			
			// this performs selection after scroller has been updated
			
			discoCoverFlow.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					((FCCoverFlowHorizontal)discoCoverFlow).setSelection(((FCModuleDataLinkDisco)datalink).selectedAlbumIndex);
				}
			}, 200);
		}
		else
		{
			((FCCoverFlow)discoCoverFlow).setCellSize((int)(getMeasuredWidth() * 0.6f), (int)(getMeasuredWidth() * 0.6f));
			((FCCoverFlow)discoCoverFlow).setCellSpacing((int)((float)getMeasuredWidth() / 7.5f));
			((FCCoverFlow)discoCoverFlow).setCoverFlowListener(this);
			((FCCoverFlow)discoCoverFlow).setAdapter(datasource);
			((FCCoverFlow)discoCoverFlow).setTapListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {	tapOnCoverFlow();	}	});
			
			// this performs selection after scroller has been updated
			
			discoCoverFlow.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					((FCCoverFlow)discoCoverFlow).setSelection(((FCModuleDataLinkDisco)datalink).selectedAlbumIndex);
				}
			}, 200);
		}
	}
	
	/**
	 * Asks the module data to build a datalink for the cover flow's currently selected cell index.
	 */
	public	FCModuleDataLink	getDataLink()
	{
		if (FCFoloBoxController.instance.isLandscapeMode == true)
			return ((FCModuleDataDisco)datalink.moduleData).generateDatalinkForEntry(((FCCoverFlowHorizontal)discoCoverFlow).getSelectedCellIndex());
		else
			return ((FCModuleDataDisco)datalink.moduleData).generateDatalinkForEntry(((FCCoverFlow)discoCoverFlow).getSelectedCellIndex());
	}
	
	public	void	unprepare()
	{
		// nothing to free...
	}
	
	//
	// Before executing measure and layout we check the init as it has not been called
	// before in the F.B. view life cycle
	//
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measure can run before prepare, so the child views are bound here first.
		init();
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		int headerSize	= 0;
		
		// In the layout editor the controller is not available, so a fixed 44 px header height is
		// used.
		if (isInEditMode() == true)
			headerSize = 44;
		else
			headerSize = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
		
		if (FCFoloBoxController.instance.isLandscapeMode == true)
		{
			int 		bottomHeight = 0;
		
			if (isInEditMode() == false && FCFoloBoxController.instance.mainViewLayout.playerView != null)
				bottomHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
			
			// In landscape the player's fixed height is removed first. For example, w 1000, h 800,
			// header 100 and player 100 give h 700, so the cover flow is measured at 980 x 521 and
			// the header strip at 983 x 69.
			h -= bottomHeight;
			
			discoCoverFlow.measure(MeasureSpec.makeMeasureSpec((int)(98 * w / 100.0), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(86.9 * (h - headerSize) / 100.0), MeasureSpec.EXACTLY));
			discoHeader.measure(MeasureSpec.makeMeasureSpec((int)(98.3 * w / 100.0), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(11.5 * (h - headerSize) / 100.0), MeasureSpec.EXACTLY));			
		}
		else
		{
			// Integer math in portrait: w 480, h 800 and header 80 give a cover flow of 432 x 684
			// and a header strip of 456 x 118.
			discoCoverFlow.measure(MeasureSpec.makeMeasureSpec(w * 90 / 100, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((h - headerSize) * 95 / 100, MeasureSpec.EXACTLY));
			discoHeader.measure(MeasureSpec.makeMeasureSpec(w * 95 / 100, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(16.5 * (h - headerSize) / 100.0), MeasureSpec.EXACTLY));
		}
		
		// The toolbox overlay gets the full width and the height below the header, already reduced
		// by the player in landscape.
		if (toolboxView != null)
			toolboxView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - headerSize, MeasureSpec.EXACTLY));
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		init();
		
		int headerSize	= 0;
		
		if (isInEditMode() == true)
			headerSize = 44;
		else
			headerSize = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
		
		int 		w = r - l;
		// h is the height below the header; the background laid out next still spans the whole
		// view, header area included.
		int			h = b - t - headerSize;
		
		discoBackground.layout(0, 0, w, headerSize + h);
		if (FCFoloBoxController.instance.isLandscapeMode == true)
		{
			int 		bottomHeight = 0;
		
			if (isInEditMode() == false && FCFoloBoxController.instance.mainViewLayout.playerView != null)
				bottomHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
			
			// Removes the player height so the list and the cover flow stop above it.
			h -= bottomHeight;
			
			discoListBack.layout(0, headerSize, w, headerSize + h);

			// The header runs from 1.4% to 12.9% of h, and the cover flow starts at 12.9%, so the
			// two abut. With w 1000 and h 600 the header spans x 9 to 992 and y header+8 to
			// header+77, and the cover flow spans x 10 to 990 and y header+77 to header+598.
			discoHeader.layout((int)(0.9 * w / 100), headerSize + (int)(1.4 * h / 100), (int)(99.2 * w / 100), headerSize + (int)(12.9 * h / 100));
			discoCoverFlow.layout((int)(1 * w / 100), headerSize + (int)(12.9 * h / 100), (int)(99 * w / 100), headerSize + (int)(99.8 * h / 100));
		}
		else
		{
			discoCoverFlow.layout(w * 5 / 100, headerSize + (int)(2.75 * h / 100), w * 95 / 100, headerSize + (int)(97.75 * h / 100));
			discoListBack.layout(0, headerSize, w, headerSize + h);
			
			discoHeader.layout((int)(2.5 * w / 100), headerSize + (int)(1.8 * h / 100), (int)(97.5 * w / 100), headerSize + (int)(18.3 * h / 100));
		}
		
		// Uses the same reduced h as the list background.
		if (toolboxView != null)
			toolboxView.layout(0, headerSize, w, headerSize + h);
		
		// init images the last one!
		
		initImages();
	}
	
	//
	//	Adapter
	//
	
	private class FCDiscoAdapter extends BaseAdapter
	{
		/**
		 * The adapter reads discoList directly, so its count and items follow the latest prepare
		 * call.
		 */
		@Override
		public int getCount()
		{
			return (discoList == null) ? 0 : discoList.length();
		}

		@Override
		public Object getItem(int index)
		{
			// Returns null when the list is unset or the index is out of range; that null is then
			// passed on to the cell or header setData.
			Object item = null; 
						
			if (discoList != null)
			{
				try { item = discoList.get(index); } catch (JSONException e) {}
			}
			
			return item;
		}

		@Override
		public long getItemId(int index)
		{
			// Ids are simply positions, so they are not stable if discoList is replaced.
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView)
		{
			// set view if no recycled one
			
			FCModuleDiscoCellView	result;
			
			// A recycled view is reused as is; otherwise a cell is inflated without a parent.
			// Either way it is refilled with this view, the module data and the entry at position.
			if (convertView != null)
				result = (FCModuleDiscoCellView)convertView ;
			else
				result = (FCModuleDiscoCellView)FCFoloBoxController.instance.appContext.getLayoutInflater().inflate(R.layout.fcmodule_discocell, null);
			
			// feeds cell
			
			result.setData(FCModuleViewDisco.this, (FCModuleDataDisco)datalink.moduleData, (JSONObject)getItem(position));

			return result;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Every cell stays enabled, so taps reach the cover flow.
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}
	}
	
	//
	// 	Coverflow
	// 
	
	public void	inhibateCoverFlow(boolean inhibates, FCModuleDiscoCellView cell)
	{
		// Turns scrolling of the active cover flow on or off and remembers the given cell, which
		// may be null, for the next tap.
		if (FCFoloBoxController.instance.isLandscapeMode == true)
			((FCCoverFlowHorizontal)discoCoverFlow).inhibateScrolling(inhibates);
		else
			((FCCoverFlow)discoCoverFlow).inhibateScrolling(inhibates);
			
		selectedCell = cell;
	}
	
	public	void	tapOnCoverFlow()
	{
		// Flips the remembered cell only once, then forgets it, so further taps do nothing until a
		// cell registers again.
		if (selectedCell != null)
		{
			selectedCell.flipCell();
			selectedCell = null;
		}
	}
	
	@Override
	public void startScrolling()
	{
		// Animates the header strip out as soon as scrolling begins.
		discoHeader.animate(true);
	}

	@Override
	public void stopScrolling()
	{
		// When scrolling ends, the header is loaded with the entry at the final selected index
		// before it animates back in.
		if (FCFoloBoxController.instance.isLandscapeMode == true)
			discoHeader.setData((JSONObject)datasource.getItem(((FCCoverFlowHorizontal)discoCoverFlow).getSelectedCellIndex()));
		else
			discoHeader.setData((JSONObject)datasource.getItem(((FCCoverFlow)discoCoverFlow).getSelectedCellIndex()));
		
		discoHeader.animate(false);
	}
	
	public	void	removeTutorialView()
	{}
	
	public	boolean	onBackHandled()
	{
		// Back is never consumed by this module.
		return false;
	}

	public	void		toolboxClosing()
	{
		// Clearing the reference makes measure and layout skip the toolbox from then on.
		toolboxView = null;
	}
}
