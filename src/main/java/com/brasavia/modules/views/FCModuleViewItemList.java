/*
 * Shows a module's items (events or news) as one list, or as two lists in landscape, with an
 * optional profile-bubble header, and lets an item's picture be zoomed to fill the view. prepare()
 * gets the subviews through init(), reads the JSON arrays from datalink's module data, gives each
 * list an adapter and a click listener, schedules the header animation and restores the stored
 * selection. onMeasure and onLayout size and place every child as a percentage of the width and of
 * the height left below the header, and below the player in landscape. zoomImage and unzoomImage
 * run an Animation that rewrites imageZoomPosition and requests a layout on each frame, while
 * imageHasBeenSet chains the thumbnail download to the full-size one. The selection fields are
 * written by the click listeners and read by the adapter's getView, so both sides must keep them
 * consistent.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.FCResourceManager.FCResourceManagerListener;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkItemList;
import com.brasavia.modules.datas.FCModuleDataItemList;
import com.brasavia.modules.datas.FCModuleDataNews;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.utils.FCAutoScaleTextView;
import com.brasavia.utils.FCBitmapWorkerTask;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FCResourceManagerListener so that FCResourceManager can report when the profile photo
 * or the zoom pictures have been set or have failed. The view passes itself to the manager wrapped
 * in a WeakReference.
 */
public class FCModuleViewItemList extends FCModuleView implements FCResourceManagerListener {

	private boolean	hasPictureHeader;							// True si le module a un header sous forme de bulle
	
	/**
	 * Every view field stays null until init() looks it up. landscapeBack, table2, tableBack2,
	 * sourceOne and sourceTwo are looked up only in landscape mode, and the code below treats
	 * table2 == null as the single-list case.
	 */
	private ImageView			profilPicBulle = null;
	private ImageView			profilPic = null;
	private ImageView			background = null;
	private ImageView			landscapeBack = null;
	private ProgressBar			profilPicActInd = null;
	private FCAutoScaleTextView	artistName = null;
	private ImageView			tableBack = null;
	private ListView			table = null;
	private ImageView			tableBack2 = null;					// Eventuellement, cas des News en mode landscape
	private ListView			table2 = null;						// Idem
	private ImageView			imageZoom = null;
	private ImageView			closeZoom = null;
	private ProgressBar			zoomActInd = null;
	private TextView			sourceOne = null;					// Source des news pour la liste 1
	private TextView			sourceTwo = null;					// Source des News pour la liste 2
	/**
	 * Items of the first list, set by prepare(). While it is null, landscape onLayout positions
	 * none of the list or header views.
	 */
	private JSONArray			datalist = null;
	/**
	 * Non-null only in landscape when the news data has more than one source. prepare() uses it to
	 * decide whether the second list, its background and its label are shown.
	 */
	private JSONArray			datalist2 = null;					// Liste eventuelle des second jeu de données
	/**
	 * Cache names and URLs of the zoomed item's thumbnail and full picture. imageHasBeenSet
	 * compares each finished filename against the two names to choose its branch.
	 */
	private String				zoomImageName;
	private String				zoomImageURL;
	private String				zoomThumbName;
	private String				zoomThumbURL;
	/**
	 * Position of the highlighted row in each list, or -1 when there is none. getView compares
	 * every bound position against it.
	 */
	private int					selectedIndex = -1;
	private int					selectedIndex2 = -1;
	/**
	 * Cell that currently shows the selection in each list. Because ListView recycles cells,
	 * getView drops this reference when the cell is reused for another position.
	 */
	private FCModuleItemListCellView	currentSelectedCell = null;
	private FCModuleItemListCellView	currentSelectedCell2 = null;
	
	/**
	 * Blocks zoomImage from restarting. It becomes true when zoomImage starts and becomes false
	 * only in the end callback of the unzoom animation.
	 */
	private volatile boolean	zooming = false;							// Si true, en train de zoomer sur l'image
	private ImageView		imageZoomSource = null;					// Le imageView source de l'image selectionnée	
	private Rect			imageSourcePosition = new Rect();			// La position de l'image source de départ
	private Rect			imageZoomPosition = new Rect();				// La position courrante du zoom en particulier quand il est en transition
	/**
	 * Makes initImages() load the backgrounds once. prepare() resets it to false, so the layout
	 * that follows loads them again.
	 */
	private boolean			imageInit = false;
	
	public FCModuleViewItemList(Context context) {
		super(context);		
	}
	
	public FCModuleViewItemList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	public FCModuleViewItemList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	//				--------------------				//
	//				Methodes Overridées					//
	//				--------------------				//
	
	public void unprepare()
	{
		
	}
	
	/**
	 * Fills the view from datalink. It calls init() first so the subviews exist, then loads the
	 * data, wires up the adapters, sets up the header and finally restores the selection. If the
	 * data fails to parse, the JSONException is swallowed and datalist stays null, so the adapter
	 * reports zero rows.
	 */
	public void prepare()
	{				
		JSONObject profileDatas;
		
		init();
		
		// Chargement des données
		try {
			// table2 exists only in landscape, so portrait always uses the single "Events" array.
			// In landscape the module data is cast to FCModuleDataNews. When there is more than
			// one source, Facebook items fill the first list and Twitter items fill the second.
			if(table2 == null)
				this.datalist = datalink.moduleData.datas().getJSONArray("Events");
			else
			{
				if(((FCModuleDataNews)datalink.moduleData).newsBySource().size() > 1)
				{
					// Cas des news
					this.datalist = ((FCModuleDataNews)datalink.moduleData).getNewsForSourceAsJSONArray("facebook");
					this.datalist2 = ((FCModuleDataNews)datalink.moduleData).getNewsForSourceAsJSONArray("twitter");
				}
				else
				{
					this.datalist = datalink.moduleData.datas().getJSONArray("Events");
					this.datalist2 = null;
				}
			}
		}
		catch (JSONException e) { }
		
		// Preparation du tableau (events)
		table.setAdapter(new FCModuleViewItemListAdapter(datalist, table));
		table.setSoundEffectsEnabled(false);
		// A click animates the previously selected cell back to normal, unless the same view was
		// clicked again, then records the position and animates the new cell. The null check
		// matters because getView's delayed performItemClick passes currentSelectedCell, and that
		// field may be null by the time the click runs.
		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(view != null)
				{
					if(currentSelectedCell != null && currentSelectedCell != view)
						currentSelectedCell.animateOnSelection(false);
					selectedIndex = position;
					FCModuleItemListCellView  cellView = (FCModuleItemListCellView)view;
					cellView.animateOnSelection(true);
					currentSelectedCell = cellView;
				}
			}
		});
		
		// Preparation table events pour News
		if(datalist2 != null)
		{
			// onMeasure and onLayout check table2's visibility to decide whether to use the
			// two-list geometry, so this visibility change also switches the layout.
			table2.setVisibility(View.VISIBLE);
			tableBack2.setVisibility(View.VISIBLE);
			sourceTwo.setVisibility(View.VISIBLE);
			
			table2.setAdapter(new FCModuleViewItemListAdapter(datalist2, table2));
			table2.setSoundEffectsEnabled(false);
			table2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Same null check as the first list: the delayed performItemClick passes
					// currentSelectedCell2, which may have been reset to null meanwhile.
					if(view != null)
					{
						if(currentSelectedCell2 != null && currentSelectedCell2 != view)
							currentSelectedCell2.animateOnSelection(false);
						selectedIndex2 = position;
						FCModuleItemListCellView  cellView = (FCModuleItemListCellView)view;
						cellView.animateOnSelection(true);
						currentSelectedCell2 = cellView;					
					}
				}
			});
			
			// Mise en place des sources
			sourceOne.setText("From Facebook");
			sourceOne.setTextColor(0xFF3B5999);
			sourceTwo.setText("From Twitter");
			sourceTwo.setTextColor(0xFF009ED1);
		}
		else
		{
			// Single-list landscape: the one label names the source that getFirstSource() reports.
			// Any value other than "facebook" is labelled as Twitter.
			if(table2 != null)
			{
				if(((FCModuleDataNews)datalink.moduleData).getFirstSource().equals("facebook"))
				{
					sourceOne.setText("From Facebook");
					sourceOne.setTextColor(0xFF3B5999);
				}
				else
				{
					sourceOne.setText("From Twitter");
					sourceOne.setTextColor(0xFF009ED1);
				}
			}
		}
		
		// Gestion des éléments de header
		if(((FCModuleDataItemList)datalink.moduleData).hasPicHeader())
		{
			hasPictureHeader = true;		
			
			// The header takes the artist name and photo from the "Profil" module's data, not from
			// this module. If the JSON is missing a field, the name is left as it was.
			final FCModuleDataProfile	moduleProfile = (FCModuleDataProfile)FCAppDataManager.instance.getModuleDataWithType("Profil");
			
			try {
				// profileDatas is used only for the artist name here; the delayed runnable reads
				// "Profile" again on its own.
				profileDatas = moduleProfile.datas().getJSONObject("Profile");
	    		artistName.setText(profileDatas.getString("ArtistName"));
			} 
			catch (JSONException e) { }    	
			
			// The font is loaded from the assets on every prepare() call.
			Typeface font = Typeface.createFromAsset(FCFoloBoxController.instance.appContext.getAssets( ), "philing.ttf" ); 
			artistName.setTypeface(font);
			artistName.setVisibility(View.VISIBLE);
			
			// Lancement de l'animation retardée
			postDelayed(new Runnable() {
			    
	            // Runs 500 ms after prepare(). It makes the bubble, the photo and the spinner
	            // visible, then grows them from 1% to full size around their own centres over 1 s,
	            // using one shared ScaleAnimation.
	            public void run() {
                    ScaleAnimation scaleAnim = new  ScaleAnimation(0.01f, 1.0f, 0.01f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(1000);
                    
                    profilPicBulle.setVisibility(View.VISIBLE);
                    profilPic.setVisibility(View.VISIBLE);
                    profilPicActInd.setVisibility(View.VISIBLE);
                    
                	profilPicBulle.startAnimation(scaleAnim);
                    profilPic.startAnimation(scaleAnim);
                    profilPicActInd.startAnimation(scaleAnim);
                    
                    try {
                		JSONObject profileDatas = moduleProfile.datas().getJSONObject("Profile");
                		// The photo is requested at profilPic's size at that moment, with this
                		// view as listener. When it arrives, imageHasBeenSet takes its third
                		// branch, because the filename matches neither zoom name, and hides
                		// profilPicActInd.
                		FCResourceManager.instance.setImage(profileDatas.getString("PhotoName"), moduleProfile.cache(), new WeakReference<ImageView>(profilPic), new WeakReference<FCResourceManagerListener>(FCModuleViewItemList.this), 
                				profileDatas.getString("PhotoURL"), moduleProfile.id, new Point(profilPic.getWidth(), profilPic.getHeight()));
                    } catch (JSONException e) { }
	            }
			}, 500);
		}
		else
		{
			hasPictureHeader = false;
		}
		
		// Selection eventuelle d'un item si on a changé de liste (notamment)
		if(table2 != null)
		{
			// With two lists, the stored item's "Source" field picks the list, and
			// selectedItemIndex is read as an index within that source's list. In the other cases
			// selectedItemIndexAbsolute indexes the single list. A missing "Source" key leaves
			// both indices unchanged.
			if(datalist2 != null)
			{
				try {
					if(((FCModuleDataLinkItemList)datalink).selectedItem.getString("Source").equals("facebook"))
					{
						selectedIndex = ((FCModuleDataLinkItemList)datalink).selectedItemIndex;
						table.setSelection(selectedIndex);
					}
					else
					{
						selectedIndex2 = ((FCModuleDataLinkItemList)datalink).selectedItemIndex;
						table2.setSelection(selectedIndex2);
					}
				} 
				catch (JSONException e) { }
			}
			else
			{
				selectedIndex = ((FCModuleDataLinkItemList)datalink).selectedItemIndexAbsolute;
				table.setSelection(selectedIndex);
			}
		}
		else
		{
			selectedIndex = ((FCModuleDataLinkItemList)datalink).selectedItemIndexAbsolute;
			table.setSelection(selectedIndex);
		}
		
		
		// Clearing the flag makes the next onLayout reload the background bitmaps for the geometry
		// that now applies.
		imageInit = false;
	}
	
	//
	// Mesure du module
	//
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Gives every child an EXACTLY spec computed as a percentage. The view's own size is left
		// as super.onMeasure sets it. init() is called here as well so the child fields are
		// non-null even if measuring happens first.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int header;
		
		init();

		// In edit mode a fixed 44 px header height replaces the height of the real header view.
		if(this.isInEditMode())
			header = 44;
		else
			header = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getHeight();
		
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// h is the height below the header. For an 800 px height spec and a 44 px header, h is
		// 756.
		int h = MeasureSpec.getSize(heightMeasureSpec)-header;
		
		// Mesure des subView:
		// ------------------
		
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			int bottomHeight = 0;
			
			// Retire la hauteur du lecteur si en mode landscape
			if(!this.isInEditMode() && FCFoloBoxController.instance.mainViewLayout.playerView != null)
				bottomHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
			
			// In landscape the player's fixedHeight is also taken off, so every percentage below
			// applies only to the strip between the header and the player.
			h -= bottomHeight;
			
			// Without a picture header only the table is measured, at 76.2% by 93.9%. The header
			// views and the source labels keep their previous measurements.
			if(hasPictureHeader)
			{
				// Two-list landscape: each list gets 47.05% of the width and 84.2% of the height.
				// With w = 1200 and h = 600, both lists measure 564 x 505 px, because the result
				// is computed in double and truncated to int.
				if(table2 != null && table2.getVisibility() == View.VISIBLE)
				{
					// Mise en place plus spécifique dans le cas de deux itemList...
					table.measure(MeasureSpec.makeMeasureSpec((int)((double)w*47.05/100.0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*84.2/100.0), MeasureSpec.EXACTLY));
					table2.measure(MeasureSpec.makeMeasureSpec((int)((double)w*47.05/100.0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*84.2/100.0), MeasureSpec.EXACTLY));
					artistName.measure(MeasureSpec.makeMeasureSpec((int)((double)w*24.95/100.0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*5.95/100.0), MeasureSpec.EXACTLY));
					sourceOne.measure(MeasureSpec.makeMeasureSpec(w*12/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*4.25/100.0), MeasureSpec.EXACTLY));
					sourceTwo.measure(MeasureSpec.makeMeasureSpec(w*12/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*4.25/100.0), MeasureSpec.EXACTLY));
				}
				else
				{
					// Single list with a header: the list is 57.2% wide and 84.7% tall. There is
					// no second list to measure.
					table.measure(MeasureSpec.makeMeasureSpec((int)((double)w*57.2/100.0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*84.7/100.0), MeasureSpec.EXACTLY));
					artistName.measure(MeasureSpec.makeMeasureSpec(w*33/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*5.95/100.0), MeasureSpec.EXACTLY));
					sourceOne.measure(MeasureSpec.makeMeasureSpec(w*14/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*4.25/100.0), MeasureSpec.EXACTLY));
				}
			}
			else
				table.measure(MeasureSpec.makeMeasureSpec((int)((double)w*76.2/100.0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((double)h*93.9/100.0), MeasureSpec.EXACTLY));
		}
		else
		{
			// Worked example for the portrait header: with h = 1000 and header = 50, the bubble
			// bottom is 10 + 50 + min(135, 114) = 174, and the table height is 980 + 50 - 174 - 10
			// = 846 px.
			if(hasPictureHeader)
			{
				// Hauteur de la table: espace restant sous la bulle
				int profilPicTop = (int)(h/100+header+Math.min((double)h*13.5/100.0, 114.0));
				// The table starts 1% of h below the bubble, as in onLayout. Continuing the example,
				// 740 + 44 - 153 - 7 gives a table height of 624 px.
				int tableHeight = h*98/100+header-profilPicTop-h*1/100;
				table.measure(MeasureSpec.makeMeasureSpec(w*95/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tableHeight, MeasureSpec.EXACTLY));
			}
			else
				table.measure(MeasureSpec.makeMeasureSpec(w*95/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h*96/100, MeasureSpec.EXACTLY));
		
			// The artist name is measured in portrait even without a header, at 59% of the width
			// by 7% of the height.
			artistName.measure(MeasureSpec.makeMeasureSpec(w*59/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h*7/100, MeasureSpec.EXACTLY));
		}
		
		// Mesure toolbox
		if(toolboxView != null)
			toolboxView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	/**
	 * Places each child from this view's own bounds. w and h are recomputed here rather than taken
	 * from onMeasure, and h again leaves out the header and, in landscape, the player. The
	 * percentages must stay in step with onMeasure, or children are laid out at sizes other than
	 * their measured ones. The method ends by calling initImages(), which needs these final
	 * bounds.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int header;
		
		init();
		
		if(this.isInEditMode())
			header = 44;
		else
			header = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getHeight();
		
		int w = r-l;
		int h = b-t-header;
		
		// The module background covers the whole view, including the header strip.
		background.layout(0, 0, w, h+header);
		
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			int bottomHeight = 0;
			
			// Retire la hauteur du lecteur si en mode landscape et hors mode édition
			if(!this.isInEditMode() && FCFoloBoxController.instance.mainViewLayout.playerView != null)
				bottomHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
			
			h -= bottomHeight;
			
			// Cas mode landscape.
			// ------------------
			
			// Background
			landscapeBack.layout(0, header, w, h+header);
			
			// Close image
			closeZoom.layout(w*92/100, h*2/100+header, w*98/100, h*5/100+header);
			
			if(datalist != null)			// Seulement si les données sont chargées
			{ 
				// Landscape reads hasPicHeader() from the module data again here instead of using
				// the hasPictureHeader field.
				if(((FCModuleDataItemList)datalink.moduleData).hasPicHeader())
				{
					if(table2 != null && table2.getVisibility() == View.VISIBLE)
					{
						// Reglages spécifique aux deux itemList (en mode H)...
						
						// Utilisation des coordonnées en valeur (relative)
						profilPicBulle.layout((int)((double)w*3.5/100.0), (int)(header+(double)h*2.85/100.0), (int)((double)w*9.9/100.0), (int)(header+(double)h*13.8/100.0));
						
						// Cropping de l'image
						profilPic.layout(profilPicBulle.getLeft()+((profilPicBulle.getRight()-profilPicBulle.getLeft())*4/100), profilPicBulle.getTop()+((profilPicBulle.getBottom()-profilPicBulle.getTop())*14/100), profilPicBulle.getRight()-((profilPicBulle.getRight()-profilPicBulle.getLeft())*4/100), profilPicBulle.getBottom()-((profilPicBulle.getBottom()-profilPicBulle.getTop())*20/100));
						// profilPic above is the bubble inset by 4% on each side, 14% at the top
						// and 20% at the bottom. For a 100 x 120 bubble that is 4, 16 and 24 px,
						// and the spinner reuses that rectangle.
						profilPicActInd.layout(profilPic.getLeft(), profilPic.getTop(), profilPic.getRight(), profilPic.getBottom());
						
						artistName.layout((int)((double)w*10.8/100.0), (int)((double)h*4.55/100.0)+header, (int)((double)w*35.75/100.0), (int)((double)h*10.5/100.0)+header);
						// The text size is given in pixels as 3% of h, computed with integer
						// maths: h = 600 gives 18 px.
						artistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*3/100);
											
						tableBack.layout((int)((double)w*1.15/100.0), (int)((double)h*10.4/100.0)+header, (int)((double)w*51.5/100.0), (int)(header+(double)h*97.8/100.0));
						// Each list sits inside its background with a margin of about 1% of w and
						// 2.4% of h.
						table.layout((int)((double)w*2.15/100.0), (int)((double)h*12.8/100.0)+header, (int)((double)w*49.2/100.0), (h*97/100+header));
						
						tableBack2.layout((int)((double)w*49.8/100.0), (int)((double)h*10.4/100.0)+header, (int)((double)w*100.15/100.0), (int)(header+(double)h*97.8/100.0));
						table2.layout((int)((double)w*50.8/100.0), (int)((double)h*12.8/100.0)+header, (int)((double)w*97.85/100.0), (h*97/100+header));				
						
						sourceOne.layout(w*37/100, (int)(header+(double)h*7.25/100.0), w*49/100, (int)(header+(double)h*11.5/100.0));
						sourceTwo.layout((int)((double)w*85.65/100.0), (int)(header+(double)h*7.25/100.0), (int)((double)w*97.65/100.0), (int)(header+(double)h*11.5/100.0));
						
						// Source text size
						sourceOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((double)h*2.5/100.0));
						sourceTwo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((double)h*2.5/100.0));
					}
					else
					{
						// Single list with a header: the bubble, name, background and list form a
						// centred block that spans about 20% to 81% of the width.
						profilPicBulle.layout(w*23/100, (int)(header+(double)h*2.85/100.0), (int)((double)w*29.4/100), (int)(header+(double)h*13.8/100.0));
						
						// Cropping de l'image
						profilPic.layout(profilPicBulle.getLeft()+((profilPicBulle.getRight()-profilPicBulle.getLeft())*4/100), profilPicBulle.getTop()+((profilPicBulle.getBottom()-profilPicBulle.getTop())*14/100), profilPicBulle.getRight()-((profilPicBulle.getRight()-profilPicBulle.getLeft())*4/100), profilPicBulle.getBottom()-((profilPicBulle.getBottom()-profilPicBulle.getTop())*20/100));
						profilPicActInd.layout(profilPic.getLeft(), profilPic.getTop(), profilPic.getRight(), profilPic.getBottom());
						
						artistName.layout((int)((double)w*30.75/100.0), (int)((double)h*4.55/100.0)+header, (int)((double)w*63.75/100.0), (int)((double)h*10.5/100.0)+header);
						artistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, h*3/100);
											
						tableBack.layout((int)((double)w*20.3/100.0), (int)((double)h*9.9/100.0)+header, (int)((double)w*81.3/100.0), (int)((double)h*97.8/100.0)+header);
						table.layout((int)((double)w*21.4/100.0), (int)((double)h*12.3/100.0)+header, (int)((double)w*78.6/100.0), (h*97/100+header));
						
						sourceOne.layout((int)((double)w*64.4/100.0), (int)(header+(double)h*7.25/100.0), (int)((double)w*78.4/100.0), (int)(header+(double)h*11.5/100.0));
						sourceOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((double)h*2.5/100.0));
					}
				}
				else
				{
					// Without a header the list background fills the whole width, and the list
					// keeps 11.9% margins on each side.
					tableBack.layout(0, header, w, (int)(header+(double)h*99.5/100.0));
					
					table.layout((int)((double)w*11.9/100.0), (int)((double)h*4.1/100.0)+header, (int)((double)w*88.1/100.0), h*98/100+header);
				}
			}
		}
		else
		{
			// Cas mode portrait.
			// -----------------
			
			// Background principal
			tableBack.layout(0, header, w, h+header);
			
			// Close image
			closeZoom.layout(w*92/100, h*2/100+header, w*98/100, h*5/100+header);
			
			// The bubble width is 15% of w, capped at 100 px. Its bottom is h/100 + header +
			// min(13.5% of h, 114), the same formula onMeasure uses for the top of the table. With
			// w = 720 the width is min(108, 100) = 100 px.
			if(hasPictureHeader)
			{
				// Les coordonnées sont calculées directement d'après les widths
				// en prenant ce qui est le plus petit entre les coor relatives (en pixel) et celles en largeur 
				profilPicBulle.layout(w*7/100, (int)(header+(double)h*0.5/100.0), w*7/100+Math.min(w*15/100, 100), (int)(h/100+header+Math.min((double)h*13.5/100.0, 114.0)));
				
				// Cropping de l'image (re-draw image Bulle reduite au millieu de la boite d'image)
				profilPic.layout(profilPicBulle.getLeft()+((profilPicBulle.getRight()-profilPicBulle.getLeft())*8/100), profilPicBulle.getTop()+((profilPicBulle.getBottom()-profilPicBulle.getTop())*10/100), profilPicBulle.getRight()-((profilPicBulle.getRight()-profilPicBulle.getLeft())*8/100), profilPicBulle.getBottom()-((profilPicBulle.getBottom()-profilPicBulle.getTop())*24/100));
				// In portrait the photo is inset by 8% on each side, 10% at the top and 24% at the
				// bottom of the bubble. The spinner covers the same rectangle.
				profilPicActInd.layout(profilPic.getLeft(), profilPic.getTop(), profilPic.getRight(), profilPic.getBottom());
				
				artistName.layout(w*26/100, (int)((double)h*3.5/100.0)+header, w*85/100, (int)((double)h*10.5/100.0)+header);
				artistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((double)h*3.5/100.0));
				
				// The table starts 1% of h below the bubble's actual bottom, which matches the
				// height that onMeasure gave it.
				table.layout((int)((double)w*2.5/100.0), profilPicBulle.getBottom()+h*1/100, (int)((double)w*97.5/100.0), h*98/100+header);
			}
			else
				table.layout((int)((double)w*2.5/100.0), h*2/100+header, (int)((double)w*97.5/100.0), (h*98/100)+header); 
		}
		
		// Mise en place image zoom
		if(zooming)
		{
			// actSize is 5% of the width, capped at 48 px. The spinner is centred in the current
			// zoom rectangle by halving the space left over with >> 1: with w = 720 and a 720 px
			// wide rectangle, it is 36 px and sits 342 px from the left edge.
			final int actSize = Math.min(48, w*5/100);
		
			imageZoom.layout(imageZoomPosition.left, imageZoomPosition.top, imageZoomPosition.right, imageZoomPosition.bottom);
			zoomActInd.layout(imageZoomPosition.left+((imageZoomPosition.width()-actSize) >> 1), imageZoomPosition.top+((imageZoomPosition.height()-actSize) >> 1), imageZoomPosition.left+((imageZoomPosition.width()+actSize) >> 1), imageZoomPosition.top+((imageZoomPosition.height()+actSize) >> 1));
		}
		
		// Chargement des images de fond
		initImages();
		
		// Toolbox
		if(toolboxView != null)
			toolboxView.layout(0, header, w, header+h);
	}

	// *******************************************************************************************************
	// M:							Gestion des animations de transitions des images								 *
	// *******************************************************************************************************
	
	// M: Dezoom l'image courante
	private void unzoomImage()
	{
		// Reverse of zoomImage: the rectangle shrinks from the full area below the header back to
		// imageSourcePosition. The click listener is removed first so that a second tap cannot
		// start another unzoom. zooming stays true until the end callback, so zoomImage ignores
		// calls in the meantime.
		if(this.zooming)
		{
			imageZoom.setOnClickListener(null);
			
			Animation		zoomAnimation = new Animation() {
				
		        protected void applyTransformation(float interpolatedTime, Transformation t) 
		        {
		        	int				header = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getHeight();
           
		        	// At t = 0 the rectangle is (0, header, width, height) and at t = 1 it is the
		        	// source rectangle. With a source left of 40, left goes 0, 20, 40 at t = 0,
		        	// 0.5, 1. The Transformation is left untouched; requestLayout() makes onLayout
		        	// move imageZoom to the stored rectangle.
		        	imageZoomPosition.set((int)(imageSourcePosition.left*interpolatedTime),
		                                  (int)((imageSourcePosition.top-header)*interpolatedTime+header),
		                                  (int)((imageSourcePosition.right-getWidth())*interpolatedTime+getWidth()),
		                                  (int)((imageSourcePosition.bottom-getHeight())*interpolatedTime+getHeight()));
		        	requestLayout();
		        }
		    };

		    // The listener is attached and the animation started inside a UI-thread runnable,
		    // because the animation is started on this view.
		    FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
	            public void run() {
	    			zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							closeZoom.setVisibility(View.INVISIBLE);
							zoomActInd.setVisibility(View.INVISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The source thumbnail becomes visible again, and from this point a
							// new zoomImage call is accepted.
							zooming = false;
							imageZoom.setVisibility(View.INVISIBLE);
							imageZoomSource.setVisibility(View.VISIBLE);
						}
					});
			    	zoomAnimation.setDuration(500);
			    	startAnimation(zoomAnimation);
		        }
	        });
		}
	}
	
	// M: Zoom l'image associée à l'item
	public void zoomImage(int[] fromCoordinates, int[] fromSize, JSONObject item, final ImageView srcImageView)
	{
		// fromCoordinates is read as [x, y] and fromSize as [width, height]. Both are used
		// directly as layout rectangles for imageZoom, so they must be in this view's coordinates
		// and hold at least two entries each. A call made while zooming is ignored.
		if(!this.zooming)
		{
			zooming = true;
			imageZoomSource = srcImageView;
			
			// Positionne l'imageView
	    	imageSourcePosition.set(fromCoordinates[0], fromCoordinates[1], fromCoordinates[0]+fromSize[0], fromCoordinates[1]+fromSize[1]);
	    	// The zoom rectangle starts on the source, so the first layout shows imageZoom exactly
	    	// over the thumbnail.
	    	imageZoomPosition.set(fromCoordinates[0], fromCoordinates[1], fromCoordinates[0]+fromSize[0], fromCoordinates[1]+fromSize[1]);
	    	
	    	// Parse informations
	    	FCResourceManager.instance.unsetImageRequestForView(imageZoom);
	    	
	    	// Any pending request still tied to imageZoom is dropped first. Only the thumbnail is
	    	// requested here; when imageHasBeenSet reports it, the full picture is requested into
	    	// the same ImageView. All four keys must be present, because a missing key skips the
	    	// request.
	    	try {
				zoomThumbURL = item.getString("PictureThumbURL");
		    	zoomImageURL = item.getString("PictureNormalURL");
		    	zoomThumbName = item.getString("PictureThumbName");
		    	zoomImageName = item.getString("PictureNormalName");
	    					    	
	    		// Lance le téléchargement de l'image miniature (celle ci)
	    		FCResourceManager.instance.setImage(zoomThumbName, ((FCModuleDataItemList)datalink.moduleData).cache(), new WeakReference<ImageView>(imageZoom), new WeakReference<FCResourceManagerListener>(this), zoomThumbURL, datalink.moduleData.id, null);
			} catch (JSONException e) { }
	    	
		    FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
	            public void run() {
	            	// Affiche l'indicateur d'activité
					zoomActInd.setVisibility(View.VISIBLE);
					
					// Lance l'animation de déplacement
					Animation		zoomAnimation = new Animation() {
						
				        protected void applyTransformation(float interpolatedTime, Transformation t) 
				        {
				        	int				header = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getHeight();
				        	
				        	// Forward interpolation from the source rectangle at t = 0 to the full
				        	// area below the header, (0, header, getWidth(), getHeight()), at t =
				        	// 1. With a source left of 40, left goes 40, 20, 0 at t = 0, 0.5, 1.
				        	imageZoomPosition.set((int)((-imageSourcePosition.left*interpolatedTime)+imageSourcePosition.left),
				                                  (int)(((header-imageSourcePosition.top)*interpolatedTime)+imageSourcePosition.top),
				                                  (int)(((getWidth()-imageSourcePosition.right)*interpolatedTime)+imageSourcePosition.right),
				                                  (int)(((getHeight()-imageSourcePosition.bottom)*interpolatedTime)+imageSourcePosition.bottom));
				        	requestLayout();
				        }
				    };
				    
					zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							// The source thumbnail is hidden while its enlarged copy moves, and a
							// black background fills the space around the picture.
							srcImageView.setVisibility(View.INVISIBLE);
							imageZoom.setVisibility(View.VISIBLE);
							imageZoom.setBackgroundColor(0xFF000000);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// The close icon appears and a tap on the image starts unzoomImage
							// only once the zoom has completed.
							closeZoom.setVisibility(View.VISIBLE);
							imageZoom.setSoundEffectsEnabled(false);
							imageZoom.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									unzoomImage();
								}
							});
						}
					});
					
			    	zoomAnimation.setDuration(500);
			    	startAnimation(zoomAnimation);			    	
	            }
			});
		}
	}
	
	// ****************************************************************************************************
	// M:								Gestion des ImageView												*
	// ****************************************************************************************************
	
	// M: Charge les images de fond (une seule fois).
	private void initImages()
	{
		// Called from onLayout because the target sizes come from the children's bounds. The first
		// worker crops the module background to this view's measured size. Later layouts skip the
		// method until prepare() clears imageInit.
		if(!imageInit)
		{
			imageInit = true;
			
			FCBitmapWorkerTask		bitWorker;
			
			bitWorker = new FCBitmapWorkerTask(background);
			bitWorker.mode = FCBitmapWorkerTask.SCALE_RATIO_CROP;
			bitWorker.targetW = this.getMeasuredWidth();
			bitWorker.targetH = this.getMeasuredHeight();
			
			if(FCFoloBoxController.instance.isLandscapeMode)
			{
				bitWorker.execute(R.drawable.tbt_background_d);
				
				// News ?
				if(tableBack2 != null)
				{
					// tableBack2 is looked up only in landscape, so a non-null value means the
					// layout contains the second news list. Both list backgrounds then get the
					// news image, and the second one only when its list is visible.
					bitWorker = new FCBitmapWorkerTask(tableBack);
					bitWorker.mode = FCBitmapWorkerTask.SCALE;
					bitWorker.targetW = tableBack.getRight()-tableBack.getLeft();
					bitWorker.targetH = tableBack.getBottom()-tableBack.getTop();
					bitWorker.execute(R.drawable.tbt_news_list_back);
					
					if(tableBack2.getVisibility() == View.VISIBLE)
					{
						bitWorker = new FCBitmapWorkerTask(tableBack2);
						bitWorker.mode = FCBitmapWorkerTask.SCALE;
						bitWorker.targetW = tableBack2.getRight()-tableBack2.getLeft();
						bitWorker.targetH = tableBack2.getBottom()-tableBack2.getTop();
						bitWorker.execute(R.drawable.tbt_news_list_back);
					}
				}
				else
				{
					// Single-list landscape uses the agenda background without scaling.
					bitWorker = new FCBitmapWorkerTask(tableBack);
					bitWorker.mode = FCBitmapWorkerTask.NO_SCALE;
					bitWorker.targetW = tableBack.getRight()-tableBack.getLeft();
					bitWorker.targetH = tableBack.getBottom()-tableBack.getTop();
					bitWorker.execute(R.drawable.tbt_agenda_background);
				}
				
				bitWorker = new FCBitmapWorkerTask(landscapeBack);
				bitWorker.mode = FCBitmapWorkerTask.SCALE;
				bitWorker.targetW = landscapeBack.getRight()-landscapeBack.getLeft();
				bitWorker.targetH = landscapeBack.getBottom()-landscapeBack.getTop();
				bitWorker.execute(R.drawable.tbt_module_background);
			}
			else
			{
				// Portrait reuses the first worker for the module background, then scales the bio
				// background to tableBack.
				bitWorker.execute(R.drawable.smt_background_d);
				
				bitWorker = new FCBitmapWorkerTask(tableBack);
				bitWorker.mode = FCBitmapWorkerTask.SCALE;
				bitWorker.targetW = tableBack.getRight()-tableBack.getLeft();
				bitWorker.targetH = tableBack.getBottom()-tableBack.getTop();
				bitWorker.execute(R.drawable.smt_bio_background);
			}
		}
	}
	
	// M: Appelé après le download d'une image
	@Override
	public void imageHasBeenSet(String filename) {
		// On arrette l'ActInd
		if(filename.equals(zoomThumbName))
		{
			// Relance téléchargement de l'image 
			FCResourceManager.instance.setImage(zoomImageName, ((FCModuleDataItemList)datalink.moduleData).cache(), new WeakReference<ImageView>(imageZoom), new WeakReference<FCResourceManagerListener>(this), zoomImageURL, datalink.moduleData.id, null);
		}
		else
		{
			// The branch depends on the finished filename. The thumbnail name chains the full-size
			// request into imageZoom while the spinner keeps turning. The full-size name hides the
			// zoom spinner. Any other name, such as the profile photo, hides the header spinner.
			// Before any zoom both names are null, so the photo branch is taken.
			if(filename.equals(zoomImageName))
			{
				FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
		            public void run() {
		            	zoomActInd.setVisibility(View.INVISIBLE);
		            }
		        });
			}
			else
			{
				FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
		            public void run() {
		            	profilPicActInd.setVisibility(View.INVISIBLE);
		            }
		        });
			}
		}
	}
	
	// M: Appelé si une erreur survient au download de l'image
	@Override
	public void errorSettingImage(String filename, View imgvu) {
		// On arrette l'ActInd
		if(filename.equals(zoomImageName))
		{
			// Only a failure of the full-size zoom picture is handled. Any other failure changes
			// nothing here.
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
	            public void run() {
	            	zoomActInd.setVisibility(View.INVISIBLE);
	            }
	        });
		}
	}
	
	// ****************************************************************************************************
	// M:						Gestion de l'initialisation du module										*
	// ****************************************************************************************************
	
	// Initialise le module: récupère les sous modules et autre
	private void init()
	{
		// profilPicBulle doubles as the already-done flag, so the lookups happen once, on
		// whichever of prepare, onMeasure or onLayout runs first.
		if(profilPicBulle == null)					// Les subViews ne sont récupérées qu'une seule fois
		{
			// Récupère les subView
			profilPic = (ImageView)this.findViewById(R.id.itemlistpicture);
			profilPicActInd = (ProgressBar)this.findViewById(R.id.itemlistpicactind);
			profilPicBulle = (ImageView)this.findViewById(R.id.itemlistbulle);
			artistName = (FCAutoScaleTextView)this.findViewById(R.id.itemlistartistname);
			background = (ImageView)this.findViewById(R.id.itemlistmodulebackground);
			tableBack = (ImageView)this.findViewById(R.id.itemlist_tablebackground);
			table = (ListView)this.findViewById(R.id.itemlist_table);
			imageZoom = (ImageView)this.findViewById(R.id.itemlist_zoomimage);
			closeZoom = (ImageView)this.findViewById(R.id.itemlist_closezoom);
			zoomActInd = (ProgressBar)this.findViewById(R.id.itemlist_zoomactind);
			
			// These landscape-only views must exist in the landscape layout. In portrait they stay
			// null, and the code checks for that through table2.
			if(FCFoloBoxController.instance.isLandscapeMode)
			{
				landscapeBack = (ImageView)this.findViewById(R.id.itemlist_landscapebackground);
				table2 = (ListView)this.findViewById(R.id.itemlist_table2);
				tableBack2 = (ImageView)this.findViewById(R.id.itemlist_tablebackground2);
				sourceOne = (TextView)this.findViewById(R.id.news_source_one);
				sourceTwo = (TextView)this.findViewById(R.id.news_source_two);
			}
		}
	}
	
	//				------------------------				//
	//				Gestion de l'adapter				//
	//				------------------------				//
	
	public class FCModuleViewItemListAdapter extends BaseAdapter
	{
		/**
		 * Serves one JSONArray to one ListView. getView compares tableView against table to choose
		 * which set of selection fields to use.
		 */
		private JSONArray	datalistSource = null;
		private ListView	tableView = null;
		
		public FCModuleViewItemListAdapter(JSONArray datalist, ListView mainTableView)
		{
			this.datalistSource = datalist;
			this.tableView = mainTableView;
		}
		
		@Override
		public int getCount() {
			// A null array gives zero rows, so a failed load shows an empty list.
			return (datalistSource != null ? datalistSource.length():0);
		}

		@Override
		public Object getItem(int position) {
			JSONObject		object = null;
			
			try {
				// An entry that is out of range or is not an object yields null instead of
				// throwing.
				object = datalistSource.getJSONObject(position);
			} catch (JSONException e) { }
			
			return object;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, which matches the performItemClick calls that pass
			// selectedIndex as both position and id.
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		/**
		 * Reuses convertView or asks the module data for a new cell, binds the JSON item to it,
		 * then syncs the selection. The row at the selected index becomes the current cell and is
		 * marked selected, every other row is animated to unselected, and a recycled cell that
		 * used to be selected is forgotten.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View					result;
			
			if(convertView != null)
				result = convertView;
			else
				result = ((FCModuleDataItemList)datalink.moduleData).generateCellView();
						
			((FCModuleItemListCellView)result).setData((FCModuleDataItemList)datalink.moduleData, (JSONObject)getItem(position), tableView, FCModuleViewItemList.this);
			
			// Gestion de la sélection de l'élément... (si il est selectionné)
			if(tableView == table)
			{
				if(position == selectedIndex)
				{
					// The first time the selected row is bound, a click is simulated 500 ms later
					// so that the click listener plays the selection animation. The runnable reads
					// currentSelectedCell when it runs, and by then the field holds this row.
					// Later binds only update the reference.
					if(currentSelectedCell == null)
					{
						// Déclenche la sélection en différé, une fois la liste chargée
						table.postDelayed( new Runnable() {

			                @Override
			                public void run() {
			                	table.performItemClick(currentSelectedCell, selectedIndex, selectedIndex);
			                }
			            }, 500);
					}
					
					currentSelectedCell = (FCModuleItemListCellView)result;
					currentSelectedCell.selected = true;
				}
				else
				{
					((FCModuleItemListCellView)result).animateOnSelection(false);
				}
				
				// Example: the selected cell scrolls away and ListView hands it back for position
				// 12 while selectedIndex is 3. It has just been animated to unselected, and here
				// the stale reference is dropped, so the next time row 3 is bound a new click is
				// posted.
				if(convertView == currentSelectedCell && position != selectedIndex)
					currentSelectedCell = null;
			}
			else
			{
				// Second list: the same logic as above, using selectedIndex2 and
				// currentSelectedCell2.
				if(position == selectedIndex2)
				{
					if(currentSelectedCell2 == null)
					{
						// Déclenche la sélection en différé, une fois la liste chargée
						table2.postDelayed( new Runnable() {

			                @Override
			                public void run() {
			                	table2.performItemClick(currentSelectedCell2, selectedIndex2, selectedIndex2);
			                }
			            }, 500);
					}
					
					currentSelectedCell2 = (FCModuleItemListCellView)result;
					currentSelectedCell2.selected = true;
				}
				else
				{
					((FCModuleItemListCellView)result).animateOnSelection(false);
				}
				
				if(convertView == currentSelectedCell2 && position != selectedIndex2)
					currentSelectedCell2 = null;
			}
			
			final View  resultForAnim = result;
			
			// Every row returned, new or recycled, fades in from transparent over 500 ms. The
			// animation start is posted to the UI thread.
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
	            public void run() {
	            	AlphaAnimation	alphaAnim = new  AlphaAnimation(0.0f , 1.0f);
	            	alphaAnim.setDuration(500);
	            	resultForAnim.startAnimation(alphaAnim);
	            }
	        });
			
			return result;
		}
	}
	
	//				------------------------				//
	//				Methodes non Implémentées			//
	//				------------------------				//
	
	@Override
	public boolean onBackHandled() {
		// Back presses are reported as not handled.
		return false;
	}
	/**
	 * Always returns null; this class reads the inherited datalink field directly.
	 */
	@Override
	public FCModuleDataLink getDataLink() {
		return null;
	}
	// Gestion du tutorial
	public void removeTutorialView() { }

	public void toolboxClosing() { }
}
