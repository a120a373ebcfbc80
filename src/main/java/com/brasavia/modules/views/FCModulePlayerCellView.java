/*
 * Draws one row of the player list: a background, a highlight overlay, a title and, in portrait
 * only, a bottom separator. setData and select can be called from any thread. setData sets the
 * title through runOnUiThread, and select posts the highlight change to this view. The row's
 * height comes from a 15% share of its width, not from the height it is offered.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.utils.FCPixelSizeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class		FCModulePlayerCellView
extends				ViewGroup
{
	private ImageView								cellBack = null;
	private ImageView								cellSeparator = null;
	private TextView								cellTitle = null;
	private View									cellHighlight = null;
	
	private JSONObject								data = null;
	
	public	FCModulePlayerCellView(Context context) { super(context); }
	public	FCModulePlayerCellView(Context context, AttributeSet attr) { super(context, attr); }
	public	FCModulePlayerCellView(Context context, AttributeSet attr, int defStyle) { super(context, attr, defStyle); }
	
	private void		init()
	{
		if(this.cellBack == null)
		{
			this.cellBack = (ImageView) this.findViewById(R.id.player_cellback);
			
			// The separator is looked up only in portrait, and onLayout touches it only in
			// portrait, so the two tests must agree.
			if(!FCFoloBoxController.instance.isLandscapeMode) { this.cellSeparator = (ImageView) this.findViewById(R.id.player_cellseparator); }
			
			this.cellTitle = (TextView) findViewById(R.id.player_celltitle);
			this.cellHighlight = findViewById(R.id.player_highlight);
		}
	}
	
	@Override
	protected void		onLayout(boolean changed, int l, int t, int r, int b)
	{
		this.init();
		
		int				w, h;
		
		w = r - l;
		h = b - t;
		
		this.cellBack.layout(0, 0, w, h);
		
		this.cellHighlight.layout(0, 0, w, h);
		
		if(!FCFoloBoxController.instance.isLandscapeMode) { this.cellSeparator.layout(0, h - 2, w , h); }
		
		// The title spans 6.25% to 93.75% of the width, the same 87.5% that onMeasure gives it.
		// Its text is 40% of the row height, so h = 50 gives 20 px.
		this.cellTitle.layout((int) ((6.25 * w) / 100.0), 0, (int) ((93.75 * w) / 100.0), h);
		this.cellTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (h * 40 / 100));
	}
	
	@Override
	protected void		onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		this.init();
		
		int				w, h;
		
		// The width comes from the spec when the row is detached, otherwise from the parent's
		// current width. The height read here is replaced just below.
		if(this.getParent() == null)
		{
			w = MeasureSpec.getSize(widthMeasureSpec);
			h = MeasureSpec.getSize(heightMeasureSpec);
		}
		else
		{
			w = ((View) this.getParent()).getWidth();
			h = ((View) this.getParent()).getHeight();
		}
		// The height is derived from 15% of the width, passed with inch bounds 0.30 and 0.35; for
		// w = 400 that share is 60.
		h = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.30f, 0.35f, w * 15 / 100);
		this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		
		this.cellTitle.measure(MeasureSpec.makeMeasureSpec((int) ((87.5 * w) / 100.0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}
	
	public void			setData(final JSONObject data)
	{
		this.data = data;
		
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				FCModulePlayerCellView.this.init();
				
		        try { FCModulePlayerCellView.this.cellTitle.setText(FCModulePlayerCellView.this.data.getString("Title")); }
		        catch(JSONException e) { }
			}
		});
	}
	
	public void			select(final boolean value)
	{		
		this.post(new Runnable() {
			
			@Override
			public void run()
			{
				FCModulePlayerCellView.this.init();
				
				if(value) { FCModulePlayerCellView.this.cellHighlight.setVisibility(View.VISIBLE); }
				else { FCModulePlayerCellView.this.cellHighlight.setVisibility(View.INVISIBLE); }
			}
		});
	}

}
