/*
 * Shows one album cell that flips between a cover image and a track list. setData stores the
 * owning FCModuleViewDisco, asks FCResourceManager for the cover and keeps the Titles array, and
 * the inner adapter feeds that array to the track ListView only while the list side is up. A tap
 * on the overlay view calls flipCell, which swaps the two sides with a pair of flip animations and
 * reports the change to the owner through inhibateCoverFlow. The animating flag blocks new flips
 * until the first animation ends. The child views are found lazily by init, which setData and
 * onLayout both call first.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.FCResourceManager.FCResourceManagerListener;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataDisco;
import com.brasavia.utils.FCAnimationFactory;
import com.brasavia.utils.FCAnimationFactory.FlipDirection;
import com.brasavia.utils.FCBitmapWorkerTask;
import com.brasavia.utils.FCPixelSizeUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class		FCModuleDiscoCellView
extends				ViewGroup
implements			FCResourceManagerListener
{
	private ImageView								cover = null;
	private ViewFlipper								flipper = null;
	private View									tapView = null;
	/**
	 * Shares the cover's bounds, so the flip swaps the two sides by visibility rather than by
	 * position.
	 */
	private ListView								tracks = null;
	
	private FCModuleViewDisco						moduleView = null;
	
	/**
	 * Titles array from the last setData. It is null when the key is absent or not an array, and
	 * the adapter then reports no rows.
	 */
	private JSONArray								trackList = null;
	
	/**
	 * Attached to the track list only while the list side is shown, and detached again after
	 * flipping back.
	 */
	private FCDiscoCellAdapter						datasource = new FCDiscoCellAdapter();
	
	/**
	 * Set when a flip starts and cleared when that flip's animations[0] ends. The tap handler will
	 * not flip while it is set.
	 */
	private	volatile	boolean						animating = false;
				
	/**
	 * Cover name from the last setData. errorSettingImage matches failures against it, so errors
	 * left over from earlier data are ignored.
	 */
	private String								coverFilename = null;
	
	public	FCModuleDiscoCellView(Context context) { super(context); }
	public	FCModuleDiscoCellView(Context context, AttributeSet attr) { super(context, attr); }
	public	FCModuleDiscoCellView(Context context, AttributeSet attr, int defStyle) { super(context, attr, defStyle); }

	/**
	 * Flips toward the track list when the cover is visible, otherwise back to the cover. In both
	 * cases the view passed first to flipAnimation gets animations[0], whose end clears animating
	 * and hides that view. The second view gets animations[1], whose start shows it. The listeners
	 * post the visibility changes to the views rather than making them directly.
	 */
	public void		flipCell()
	{
		Animation[]									animations;
		
		this.animating = true;
		if(this.cover.getVisibility() == VISIBLE)
		{
			animations = FCAnimationFactory.flipAnimation(this.cover, this.tracks, FlipDirection.LEFT_RIGHT, 500, new LinearInterpolator());
			
			// With the overlay hidden, touches reach the track list while it is shown.
			this.tapView.setVisibility(View.INVISIBLE);
			
			this.tracks.setAdapter(this.datasource);
			// The owner gets this cell when the list opens and null when it closes.
			this.moduleView.inhibateCoverFlow(true, this);
			
			animations[0].setAnimationListener(new AnimationListener() {
				
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					FCModuleDiscoCellView.this.cover.post(new Runnable() {
						
						@Override
						public void run()
						{
							FCModuleDiscoCellView.this.cover.setVisibility(INVISIBLE);
						}
					});
					FCModuleDiscoCellView.this.animating = false;
				}
			});
			
			animations[1].setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation)
				{
					FCModuleDiscoCellView.this.tracks.post(new Runnable() {
						
						@Override
						public void run()
						{
							FCModuleDiscoCellView.this.tracks.setVisibility(VISIBLE);
						}
					});
				}
				
				@Override public void onAnimationRepeat(Animation animation) { }				
				@Override public void onAnimationEnd(Animation animation) { }
			});
		}
		else
		{
			// The overlay comes back first, so the next tap on the cover side can flip again.
			this.tapView.setVisibility(View.VISIBLE);
			
			animations = FCAnimationFactory.flipAnimation(this.tracks, this.cover, FlipDirection.LEFT_RIGHT, 500, new LinearInterpolator());
			
			this.moduleView.inhibateCoverFlow(false, null);
			
			animations[0].setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation)
				{ }
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{ }
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					FCModuleDiscoCellView.this.tracks.post(new Runnable() {
						
						@Override
						public void run()
						{
							FCModuleDiscoCellView.this.tracks.setVisibility(INVISIBLE);
							// The adapter is dropped only after the list is hidden, so the list
							// holds no rows while the cover shows.
							FCModuleDiscoCellView.this.tracks.setAdapter(null);
						}
					});
					FCModuleDiscoCellView.this.animating = false;
				}
			});
			
			animations[1].setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation)
				{
					FCModuleDiscoCellView.this.cover.post(new Runnable() {
						
						@Override
						public void run()
						{
							FCModuleDiscoCellView.this.cover.setVisibility(VISIBLE);
						}
					});
				}
				
				@Override public void onAnimationRepeat(Animation animation) { }				
				@Override public void onAnimationEnd(Animation animation) { }
			});
		}
		
		// The listeners only post their visibility changes, so the cover's visibility has not
		// changed yet and this takes the same branch as the first test. Opening gives the cover
		// animations[0]; closing gives it animations[1].
		if(this.cover.getVisibility() == VISIBLE)
		{
			this.cover.startAnimation(animations[0]);
			this.tracks.startAnimation(animations[1]);
			
		}
		else
		{
			this.cover.startAnimation(animations[1]);
			this.tracks.startAnimation(animations[0]);
		}
	}
	
	private void		init()
	{
		// The cover field doubles as the done flag, so the lookups and the listener setup happen
		// once however often init runs.
		if(this.cover == null)
		{
			this.cover = (ImageView) findViewById(R.id.discocellcover);
			this.flipper = (ViewFlipper) findViewById(R.id.discocellflipper);
			this.tapView = findViewById(R.id.discocelltapview);
			this.tracks = (ListView) findViewById(R.id.discotracklist);
			
			this.tapView.setSoundEffectsEnabled(false);
			this.tapView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// Flips only when the cell is at unit scale with no rotation, no flip is
					// running and an owner is set. Any other tap is passed to the owner's
					// tapOnCoverFlow.
					if(FCModuleDiscoCellView.this.getScaleX() == 1 && FCModuleDiscoCellView.this.getScaleY() == 1 && 
						FCModuleDiscoCellView.this.getRotationX() == 0 && FCModuleDiscoCellView.this.getRotationY() == 0 && 
						FCModuleDiscoCellView.this.animating == false && FCModuleDiscoCellView.this.moduleView != null)
					{
						FCModuleDiscoCellView.this.flipCell();						
					}
					else
					{
						FCModuleDiscoCellView.this.moduleView.tapOnCoverFlow();
					}
				}
			});
		}
	}
	
	@Override
	protected void		onLayout(boolean changed, int l, int t, int r, int b)
	{
		this.init();
		
		int w = r - l, h = b - t;
		
		// All four children get the full cell area and overlap: the cover and the list swap in
		// place, and the tap overlay lies over both.
		this.flipper.layout(0, 0, w, h);
		this.cover.layout(0, 0, w, h);
		this.tracks.layout(0, 0, w, h);
		this.tapView.layout(0, 0, w, h);
	}
	
	@Override
	protected void		onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		this.flipper.measure(widthMeasureSpec, heightMeasureSpec);
		this.tapView.measure(widthMeasureSpec, heightMeasureSpec);
		this.tracks.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void			setData(FCModuleViewDisco moduleView, FCModuleDataDisco moduleData, JSONObject data)
	{
		this.init();
		this.moduleView = moduleView;
		// Cleared before parsing, so a failed parse leaves no earlier name for errorSettingImage
		// to match.
		this.coverFilename = null;
		this.trackList = null;
		FCResourceManager.instance.unsetImageRequestForView(this.cover); // UNSET IMAGE REQ FOR VIEW
		
		try
		{
			String					coverURL;

			// getString throws if CoverURL or CoverName is missing. The exception is swallowed, no
			// image is requested, and the name stays null.
			coverURL = data.getString("CoverURL");
			this.coverFilename = data.getString("CoverName");
			// optJSONArray returns null instead of throwing, so a cell without Titles still loads
			// its cover and simply lists no tracks.
			this.trackList = data.optJSONArray("Titles");
			
			// The cover's current size is passed as the target size; before the first layout it is
			// 0 by 0.
			FCResourceManager.instance.setImage(this.coverFilename, moduleData.cache(), new WeakReference<ImageView>(this.cover), new WeakReference<FCResourceManagerListener>(this), coverURL, moduleData.id, new Point(this.cover.getWidth(), this.cover.getHeight()));
		}
		catch (JSONException e) { }
	}

	@Override
	public void imageHasBeenSet(String url)
	{
		// DO NOTHING
	}

	/**
	 * Fallback when loading fails: a pattern background plus the logo drawable, decoded by
	 * FCBitmapWorkerTask in NO_SCALE mode at the cover's current size. The url argument is matched
	 * against coverFilename, the name passed to setImage, not against the cover URL.
	 */
	@Override
	public void errorSettingImage(String url, View view)
	{
		// PLACE DEFAULT COVER
		if(this.coverFilename != null && url.equals(this.coverFilename))
		{
			FCBitmapWorkerTask			bmpTask;
			
			this.cover.setBackgroundResource(R.drawable.patterndefault);
			this.cover.setScaleType(ScaleType.FIT_CENTER);
			bmpTask = new FCBitmapWorkerTask(this.cover);
			bmpTask.targetW = this.cover.getWidth();
			bmpTask.targetH = this.cover.getHeight();
			bmpTask.mode = FCBitmapWorkerTask.NO_SCALE;
			bmpTask.execute(R.drawable.logo);
		}
	}
	
    private class FCDiscoCellAdapter
    extends BaseAdapter
    {
        @Override
        public int getCount()
        {
        	// Reads trackList each time it is called, so the row count always follows the array
        	// from the latest setData.
        	return FCModuleDiscoCellView.this.trackList == null ? 0 : FCModuleDiscoCellView.this.trackList.length();
        }

        @Override
        public Object getItem(int position)
        {
            Object  result = null;

            if(FCModuleDiscoCellView.this.trackList != null)
            {
            	// JSONArray.get throws for an index out of range; the row then comes back as null.
            	try { result = FCModuleDiscoCellView.this.trackList.get(position); }
                catch (JSONException e) { }
            }
            return result;
        }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup		result;
            String  		datas;
            TextView 		title;
            int         	w;

            // Recycled rows are reused; new rows are inflated with no parent.
            if (convertView != null) { result = (ViewGroup) convertView; }
            else { result = (ViewGroup) FCFoloBoxController.instance.appContext.getLayoutInflater().inflate(R.layout.fcmodule_discotrackcell, null); }
            // The base size comes from a tenth of the cell's measured height, passed with inch
            // bounds of 0.25 and 0.5 in landscape or 0.1 and 0.2 otherwise.
            w = (FCFoloBoxController.instance.isLandscapeMode) ? FCPixelSizeUtils.getPixelHeightForInchMinMax(0.25f, 0.5f, FCModuleDiscoCellView.this.getMeasuredHeight() / 10) : FCPixelSizeUtils.getPixelHeightForInchMinMax(0.1f, 0.2f, FCModuleDiscoCellView.this.getMeasuredHeight() / 10);
            // Each Titles entry is cast to String for display.
            datas = (String) this.getItem(position);
            title = (TextView) result.findViewById(R.id.disco_tracktitle);
            // w is in pixels, so the size is set in pixels. Integer division gives, for w = 60,
            // size 40 in landscape and 20 otherwise.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FCFoloBoxController.instance.isLandscapeMode ? w * 2 / 3 : w / 3);
            title.setText(datas);

            return result;
        }
    }
}
