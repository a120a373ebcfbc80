/*
 * Shows one event as a list row: a date block (day and short month), title, city, and location
 * with time, plus a description and optional thumbnail that appear when the row is selected and
 * grows. setData binds a JSON event item, starts the thumbnail download through the shared
 * resource manager and schedules the share animation. It must run before measuring, layout or
 * toolbox calls, because those read the views and fields it fills. onMeasure and onLayout size
 * every child as fixed fractions of a base row height taken from the parent, with separate
 * geometry for landscape and portrait. animateOnSelection moves animatedSelectionStep between 0
 * and 1, and each frame re-measures so the row grows by the description height; image callbacks
 * hide the spinner or retry a failed load.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datas.FCModuleDataEvent;
import com.brasavia.modules.datas.FCModuleDataItemList;
import com.brasavia.socialtoolbox.FCSocialToolboxCaller;
import com.brasavia.socialtoolbox.FCSocialToolboxOpenListener;
import com.brasavia.socialtoolbox.FCSocialToolboxView;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCPixelSizeUtils;
import com.brasavia.utils.FCTextViewForListView;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own image-load listener, and as the caller that gives the social toolbox its
 * parent view and data link when it is opened from the share animation.
 */
public class FCModuleEventCellView extends FCModuleItemListCellView implements FCResourceManager.FCResourceManagerListener, FCSocialToolboxCaller {

	// Views
	private ImageView rollOverBack = null;
	private TextView eventDay = null;
	private TextView eventMonth = null;
	private ImageView separator = null;
	private TextView eventName = null;
	private TextView eventLocation = null;
	private FCAnimatableImageView socialAnim = null;
	private TextView eventCity = null;
	private ImageView rollShadow = null;
	private ImageView cellSeparator = null;
	private FCTextViewForListView eventDescription = null;
	private ImageView loupe = null;
	private ImageView thumbnail = null;
	private ProgressBar picactind = null;
	private View dateBack = null;

	// State
	private int extendedHeight = -1;
	/**
	 * One movement method instance is reused for every item bound to this cell, so the description
	 * can scroll inside its fixed height.
	 */
	private ScrollingMovementMethod scrollingMovementMethod = new ScrollingMovementMethod();
	/**
	 * Set by setData only when a non-empty thumbnail URL is requested; it switches the landscape
	 * geometry, the minimum extended height and whether the portrait thumbnail fades in.
	 */
	private boolean hasPicture = false;
	/**
	 * Name of the picture requested for the current item; imageHasBeenSet compares callback names
	 * against it, so a finished load for an item bound earlier does not hide the current spinner.
	 */
	private String thumbFilename = "";
	private FCModuleViewItemList moduleView = null;
	private JSONObject item = null;
	private FCModuleDataItemList module = null;
	/**
	 * pictureName and pictureURL are kept so errorSettingImage can repeat the same request later.
	 */
	private String pictureName = null;
	private String pictureURL = null;



	//
	// Constructors
	//

	public FCModuleEventCellView(Context context) {
		super(context);
	}
	public FCModuleEventCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FCModuleEventCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}



	//
	// Utilities
	//

	private void init() {
		// Looks up the child views once; the null check on rollOverBack guards the whole batch, so
		// the later calls from setData, onMeasure and onLayout cost nothing. dateBack is looked up
		// only in landscape mode and is used only by the landscape layout.
		if(rollOverBack == null) {
			rollOverBack = (ImageView)findViewById(R.id.event_rollover_back);
			eventDay = (TextView)findViewById(R.id.event_day_label);
			eventMonth = (TextView)findViewById(R.id.event_month_label);
			separator = (ImageView)findViewById(R.id.event_separator);
			eventName = (TextView)findViewById(R.id.event_name_label);
			eventLocation = (TextView)findViewById(R.id.event_location);
			socialAnim = (FCAnimatableImageView)findViewById(R.id.event_social_animation);
			eventCity = (TextView)findViewById(R.id.event_city);
			rollShadow = (ImageView)findViewById(R.id.event_cell_shadow);
			cellSeparator = (ImageView)findViewById(R.id.event_cell_separator);
			eventDescription = (FCTextViewForListView)findViewById(R.id.event_description);
			loupe = (ImageView)findViewById(R.id.event_loupe);
			thumbnail = (ImageView)findViewById(R.id.event_picture);
			picactind = (ProgressBar)findViewById(R.id.eventpicactind);
			if(FCFoloBoxController.instance.isLandscapeMode) {
				dateBack = findViewById(R.id.event_dateback);
			}
		}
	}

	/**
	 * Rebinds the cell to a new item. It clears the selection state and the cached extended height
	 * so the row measures collapsed again, then parses the fields, starts the picture request and
	 * sets the texts on the UI thread. If EventDateTime or Title is missing, or PictureThumbName
	 * when PictureThumbURL is present, the JSONException is caught and every later step is
	 * skipped, so the views keep what they showed before.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setData(FCModuleDataItemList module, final JSONObject item, final ListView list, final FCModuleViewItemList moduleView) {
		init();
		selected = false;
		animatedSelectionStep = 0;
		extendedHeight =  -1;
		this.moduleView = moduleView;
		this.item = item;
		this.module = module;
		final int month;
		final String day;
		final String name;
		final String city;
		final String location;
		final String presentation;
		try {
			// Compute data
			String eventDate = item.getString("EventDateTime");
			// EventDateTime is read by fixed positions: characters 8–9 give the day, 5–6 the month
			// and 11–15 the time. A month field of "03" parses to 3 and later selects index 2 of
			// the short month names.
			day = eventDate.substring(8, 10);
			month = Integer.parseInt(eventDate.substring(5, 7));
			city = item.optString("City");
			// The time is appended after a dash unless it is the placeholder XX:XX, in which case
			// only the location shows; a location of Hall with time 20:30 gives "Hall - 20:30".
			location = String.format("%s%s", item.optString("Location"), eventDate.substring(11, 16).equals("XX:XX") ? "" : (" - " + eventDate.substring(11, 16)));
			name = item.getString("Title");
			presentation = item.optString("Presentation");
			pictureURL = null;
			pictureName = null;
			// PictureThumbName is read with getString, so it must be present whenever
			// PictureThumbURL is.
			if(item.has("PictureThumbURL")) {
				pictureURL = item.getString("PictureThumbURL");
				pictureName = item.getString("PictureThumbName");
				thumbFilename = pictureName;
			} else {
				thumbFilename = "";
			}
			// Setup social anim view
			socialAnim.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.cmn_anim_partage_001, R.drawable.cmn_anim_partage_076);
			socialAnim.hideOnStop = false;
			socialAnim.loop = false;
			socialAnim.removeOnStop = false;
			// Start loading picture
			FCResourceManager.instance.unsetImageRequestForView(thumbnail);
			if(pictureURL != null && pictureURL.length() > 0) {
				// The listener is passed as a weak reference. hasPicture becomes true only when a
				// request is actually issued, so layout reserves thumbnail space only for items
				// with a non-empty URL.
				FCResourceManager.instance.setImage(pictureName, module.cache(), new WeakReference<ImageView>(thumbnail), new WeakReference<FCResourceManager.FCResourceManagerListener>(this), pictureURL, module.id, new Point(thumbnail.getWidth(), thumbnail.getHeight()));
				hasPicture = true;
			} else {
				hasPicture = false;
			}
			// Setup listener
			final OnClickListener zoomListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					int[] origLocation = new int[2];
					int[] origSize = new int[2];
					thumbnail.getLocationOnScreen(origLocation);
					origSize[0] = thumbnail.getWidth();
					origSize[1] = thumbnail.getHeight();
					moduleView.zoomImage(origLocation, origSize, item, thumbnail);
				}
			};
			socialAnim.setSoundEffectsEnabled(false);
			socialAnim.setOnClickListener(new FCSocialToolboxOpenListener(FCModuleEventCellView.this));
			thumbnail.setSoundEffectsEnabled(false);
			thumbnail.setOnClickListener(zoomListener);
			loupe.setSoundEffectsEnabled(false);
			loupe.setOnClickListener(zoomListener);
			// Start social anim view
			socialAnim.postDelayed(new Runnable() {
				@Override
				public void run() {
					socialAnim.startAnimating(); 
				}
			}, 750);
			// Setting data on UI thread
			final String pictureFinalURL = pictureURL;
			// Views are updated on the UI thread. The values are captured in final locals, so the
			// runnable shows this item's data even if a later setData reassigns the fields before
			// it runs.
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					eventDay.setText(day);
					// month must be 1 to 12 here; a 0 would index -1 and throw inside the
					// runnable, outside the JSON catch.
					eventMonth.setText(new DateFormatSymbols().getShortMonths()[month-1].toUpperCase(Locale.getDefault()));
					eventCity.setText(city);
					eventName.setText(name);
					eventLocation.setText(location);
					eventDescription.setText(presentation);
					eventDescription.setMovementMethod(scrollingMovementMethod);
					eventDescription.list = list;
					// The spinner shows only while a picture is expected; imageHasBeenSet hides it
					// once that picture is set.
					if(pictureFinalURL != null && pictureFinalURL.length() > 0) {
						picactind.setVisibility(VISIBLE);
					} else {
						picactind.setVisibility(INVISIBLE);
					}
					thumbnail.setBackgroundColor(Color.BLACK);
					// The thumbnail and loupe start hidden; onLayout shows them in landscape, and
					// animateOnSelection fades them in for portrait.
					thumbnail.setVisibility(INVISIBLE);
					loupe.setVisibility(INVISIBLE);
					// CustomColor must be a string Color.parseColor accepts, or it throws
					// IllegalArgumentException.
					eventName.setTextColor(Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor")));
				}
			});
		} catch (JSONException e) {
		}
	}

	/**
	 * Caches in extendedHeight the pixel height the description needs when the row is expanded; -1
	 * means not yet computed, and setData resets it to that. The text is laid out with
	 * StaticLayout at the same width onMeasure gives the description in the current orientation,
	 * with the paint size set to 15% of pHeight. The result is capped at twice pHeight and, with a
	 * picture, raised to at least pHeight. With pHeight 144, text needing 400 px becomes 288;
	 * empty text gives 0, or 144 with a picture.
	 */
	private void computeExtendedHeight(int pWidth, int pHeight) {
		// Compute extended text height
		if(extendedHeight == -1) {
			if(eventDescription.getText().length() > 0) {
				TextPaint tp = eventDescription.getPaint();
				tp.setTextSize(15*pHeight/100);
				StaticLayout extendedText;
				if(FCFoloBoxController.instance.isLandscapeMode) {
					// The whole difference is cast before the integer division: pWidth 608 and
					// pHeight 144 give 54720 - 15220.8 = 39499.2, cast to 39499, then 394 px.
					extendedText = new StaticLayout(eventDescription.getText(), tp, (int)(90*pWidth - 105.7*pHeight)/100, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				} else {
					extendedText = new StaticLayout(eventDescription.getText(), tp, (int)(72.5*pWidth/(double)100), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				}
				extendedHeight = extendedText.getHeight();
			} else {
				extendedHeight = 0;
			}
			// Normalize extended heights
			extendedHeight = Math.min(pHeight * 2, extendedHeight);
			if(hasPicture) {
				extendedHeight = Math.max(pHeight, extendedHeight);
			}
		}
	}

	/**
	 * Measures the row at the full parent width, and at the base height pHeight plus the expanded
	 * part scaled by animatedSelectionStep. Every child gets an EXACTLY spec built from fractions
	 * of pHeight or pWidth.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();
		// Compute result size
		int pWidth, pHeight;
		// In edit mode the parent is not read, and fixed sizes of 608 by 144 px apply.
		if(isInEditMode()) {
			pWidth = 608;
			pHeight = 144;
		} else {
			// The base height is a quarter of the parent height in landscape and an eighth in
			// portrait, passed through the helper with 0.65 and 3.0 as its bounds. onLayout
			// repeats this for orgHeight, so both computations must stay in step.
			pWidth = ((View)getParent()).getWidth();
			if(FCFoloBoxController.instance.isLandscapeMode) {
				pHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.65f, 3.0f, ((View)getParent()).getHeight()/4);
			} else {
				pHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.65f, 3.0f, ((View)getParent()).getHeight()/8);
			}
		}
		// Measure all views
		computeExtendedHeight(pWidth, pHeight);
		if(FCFoloBoxController.instance.isLandscapeMode) {
			if(hasPicture) {
				eventDay.measure(MeasureSpec.makeMeasureSpec((int)(25.6*pHeight/(double)100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(17.2*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventMonth.measure(MeasureSpec.makeMeasureSpec((int)(25.9*pHeight/(double)100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(8.7*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventName.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 15.4*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(18.6*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventCity.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 105.7*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(16.8*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventLocation.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 105.7*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(28*pHeight/100, MeasureSpec.EXACTLY));
				eventDescription.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 105.7*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(extendedHeight, MeasureSpec.EXACTLY));
				int thumbSize = 26*pHeight/100;
				int thumbXCenter = (int)(40.8*pHeight/(double)100);
				thumbnail.measure(MeasureSpec.makeMeasureSpec(thumbSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumbSize, MeasureSpec.EXACTLY));
				// The loupe width is the space from the thumbnail's right edge, plus a 4% gap, up
				// to 91% of pHeight, which is where onLayout puts the separator's left edge.
				loupe.measure(MeasureSpec.makeMeasureSpec((91*pHeight/100 - (thumbXCenter + thumbSize + 4*pHeight/100)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((15*pHeight/100), MeasureSpec.EXACTLY));
			} else {
				eventDay.measure(MeasureSpec.makeMeasureSpec((int)(27.35*pHeight/(double)100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(23.15*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventMonth.measure(MeasureSpec.makeMeasureSpec((int)(30.4*pHeight/(double)100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(16.4*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventName.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 15.4*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(18.6*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventCity.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 105.7*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(16.8*pHeight/(double)100), MeasureSpec.EXACTLY));
				eventLocation.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 105.7*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(28*pHeight/100, MeasureSpec.EXACTLY));
				eventDescription.measure(MeasureSpec.makeMeasureSpec((int)(90*pWidth - 105.7*pHeight)/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(extendedHeight, MeasureSpec.EXACTLY));
			}
		} else {
			// Portrait widths are fractions of the row width rather than its height; with pWidth
			// 608 the date labels get 19%, which is 115 px.
			eventDay.measure(MeasureSpec.makeMeasureSpec(19*pWidth/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(46*pHeight/100, MeasureSpec.EXACTLY));
			eventMonth.measure(MeasureSpec.makeMeasureSpec(19*pWidth/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(36*pHeight/100, MeasureSpec.EXACTLY));
			eventName.measure(MeasureSpec.makeMeasureSpec(58*pWidth/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(28*pHeight/100, MeasureSpec.EXACTLY));
			eventCity.measure(MeasureSpec.makeMeasureSpec(58*pWidth/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(28*pHeight/100, MeasureSpec.EXACTLY));
			eventLocation.measure(MeasureSpec.makeMeasureSpec(58*pWidth/100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(28*pHeight/100, MeasureSpec.EXACTLY));
			eventDescription.measure(MeasureSpec.makeMeasureSpec((int)(72.5*pWidth/(double)100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(extendedHeight, MeasureSpec.EXACTLY));
		}
		// The expanded part adds a 10% margin below the description, and stays 0 when there is
		// neither a description nor a picture. With pHeight 144 and extendedHeight 100 it is 114,
		// so at step 0.5 the row is 144 + 57 = 201 px tall.
		int finalExtendedHeight = 0;
		if(extendedHeight > 0) {
			finalExtendedHeight = (extendedHeight + 10*pHeight/100);
		}
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(pWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(pHeight+finalExtendedHeight*animatedSelectionStep), MeasureSpec.EXACTLY));
	}

	/**
	 * Places children using orgHeight, the collapsed row height recomputed from the parent as in
	 * onMeasure, while pWidth and pHeight are the actual bounds, expansion included. Parts
	 * anchored to the real bottom, such as the cell separator and shadow, use pHeight; everything
	 * else uses the org values, so it stays put while the row grows.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		init();
		int pWidth = r - l;
		int pHeight = b - t;
		int orgWidth = pWidth;
		int orgHeight = pHeight;
		if(isInEditMode()) {
			orgHeight = pHeight;
		} else {
			if(FCFoloBoxController.instance.isLandscapeMode) {
				orgHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.65f, 3.0f, ((View)getParent()).getHeight()/4);
			} else {
				orgHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.65f, 3.0f, ((View)getParent()).getHeight()/8);
			}
		}
		// Compute extended height and background
		computeExtendedHeight(orgWidth, orgHeight);
		// The rollover background fills the whole current bounds, expanded area included.
		rollOverBack.layout(0, 0, pWidth, pHeight);
		if(FCFoloBoxController.instance.isLandscapeMode) {
			separator.layout(91*orgHeight/100, 16*orgHeight/100, 96*orgHeight/100, 90*orgHeight/100);
			// The cell separator covers the bottom two pixels, so it moves down as the row
			// expands.
			cellSeparator.layout(0, pHeight-2, orgWidth, pHeight);
			// Layout inner views
			if(hasPicture) {
				// Text sizes are set in pixels from orgHeight, so type scales with the row; with
				// orgHeight 144 the landscape day label is 24 px.
				eventDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17*orgHeight/100);
				eventMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8*orgHeight/100);
				eventName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*orgHeight/100);
				eventCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13*orgHeight/100);
				eventLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*orgHeight/100);
				eventDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11*orgHeight/100);
				eventDay.layout(11*orgHeight/100, (int)(8.8*orgHeight/(double)100), (int)(36.6*orgHeight/(double)100), 26*orgHeight/100);
				eventMonth.layout((int)(38.6*orgHeight/(double)100), 17*orgHeight/100, (int)(64.5*orgHeight/(double)100), (int)(25.7*orgHeight/(double)100));
				eventName.layout((int)(105.7*orgHeight/(double)100), (int)(15.4*orgHeight/(double)100), 90*orgWidth/100, 34*orgHeight/100);
				eventCity.layout((int)(105.7*orgHeight/(double)100), (int)(39.0*orgHeight/(double)100), 90*orgWidth/100, (int)(55.8*orgHeight/(double)100));
				eventLocation.layout((int)(105.7*orgHeight/(double)100), 56*orgHeight/100, 90*orgWidth/100, 84*orgHeight/100);
				// The description starts at 86% of the base height and is exactly extendedHeight
				// tall.
				eventDescription.layout((int)(105.7*orgHeight/(double)100), 86*orgHeight/100, 90*orgWidth/100, 86*orgHeight/100 + extendedHeight);
				int thumbSize = 26*orgHeight/100;
				int thumbXCenter = (int)(40.8*orgHeight/(double)100);
				int thumbYCenter = (int)(58.4*orgHeight/(double)100);
				thumbnail.setVisibility(VISIBLE);
				loupe.setVisibility(VISIBLE);
				// thumbSize is a half-extent here: the thumbnail spans twice thumbSize around its
				// centre, while the spinner spans half of thumbSize around the same centre.
				thumbnail.layout(thumbXCenter - thumbSize, thumbYCenter - thumbSize, thumbXCenter + thumbSize, thumbYCenter + thumbSize);
				// Reads the thumbnail bounds and the separator's left edge set above, so those
				// layouts must come first.
				loupe.layout(thumbnail.getRight() + 4*orgHeight/100, thumbnail.getBottom() - 15*orgHeight/100, separator.getLeft(), thumbnail.getBottom());
				picactind.layout(thumbXCenter-(thumbSize >> 2), thumbYCenter-(thumbSize >> 2), thumbXCenter+(thumbSize >> 2), thumbYCenter+(thumbSize >> 2));
			} else {
				eventDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19*orgHeight/100);
				eventMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11*orgHeight/100);
				eventName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*orgHeight/100);
				eventCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13*orgHeight/100);
				eventLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*orgHeight/100);
				eventDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11*orgHeight/100);
				// Both date labels end at 42% of the height; lifting the month by the difference
				// between the day and month font descents brings the two baselines together.
				float down1 = eventMonth.getPaint().getFontMetrics().descent;
				float down2 = eventDay.getPaint().getFontMetrics().descent;
				int down = (int)(down2 - down1);
				eventDay.layout((int)(17.15*orgHeight/(double)100), (int)(18.85*orgHeight/(double)100), (int)(44.5*orgHeight/(double)100), 42*orgHeight/100);
				eventMonth.layout(47*orgHeight/100, (int)(25.6*orgHeight/(double)100) - down, (int)(77.4*orgHeight/(double)100), 42*orgHeight/100 - down);
				eventName.layout((int)(105.7*orgHeight/(double)100), (int)(15.4*orgHeight/(double)100), 90*orgWidth/100, 34*orgHeight/100);
				eventCity.layout((int)(105.7*orgHeight/(double)100), (int)(39.0*orgHeight/(double)100), 90*orgWidth/100, (int)(55.8*orgHeight/(double)100));
				eventLocation.layout((int)(105.7*orgHeight/(double)100), 56*orgHeight/100, 90*orgWidth/100, 84*orgHeight/100);
				eventDescription.layout((int)(105.7*orgHeight/(double)100), 86*orgHeight/100, 90*orgWidth/100, 86*orgHeight/100 + extendedHeight);
				// dateBack exists only because init looked it up in landscape mode; it gets the
				// same CustomColor as the title.
				dateBack.layout((int)(12.3*orgHeight/(double)100), (int)(14.3*orgHeight/(double)100), (int)(81.15*orgHeight/(double)100), (int)(83.15*orgHeight/(double)100));
				dateBack.setBackgroundColor(Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor")));
			}
			// Social anim
			int socialAnimH = 40*orgHeight/100;
			int socialAnimW = (int)(socialAnimH/(float)0.9);
			socialAnim.layout(99*orgWidth/100 - socialAnimW, 54*orgHeight/100 - socialAnimH, 99*orgWidth/100, 54*orgHeight/100);
		} else {
			// In portrait, the description is placed below the base row, from 103% of orgHeight,
			// only while selected and once its height is known.
			if(selected && extendedHeight >= 0) {
				int textTop = 103*orgHeight/100;
				int textBottom = textTop + extendedHeight;
				int left = (int)(23.5*pWidth/(double)100);
				int right = 96*pWidth/100;
				eventDescription.layout(left, textTop, right, textBottom);
			}
			// Compute layout for all views
			eventDay.layout((int)(1*orgWidth/(double)100), 9*orgHeight/100, 20*orgWidth/100, 55*orgHeight/100);
			eventMonth.layout((int)(1*orgWidth/(double)100), 55*orgHeight/100, 20*orgWidth/100, 91*orgHeight/100);
			// The date separator is a vertical line one pixel wide at 21% of the width.
			separator.layout(21*orgWidth/100, 19*orgHeight/100, 21*orgWidth/100 + 1, 79*orgHeight/100);
			eventName.layout(26*orgWidth/100, 11*orgHeight/100, 84*orgWidth/100, 39*orgHeight/100);
			socialAnim.layout(84*orgWidth/100, 32*orgHeight/100, 99*orgWidth/100, 89*orgHeight/100);
			eventCity.layout(26*orgWidth/100, 39*orgHeight/100, 84*orgWidth/100, 67*orgHeight/100);
			// The shadow is anchored to the actual bottom and covers the last 22% of the current
			// height.
			rollShadow.layout(0, 78*pHeight/100, pWidth, pHeight);
			eventLocation.layout(26*orgWidth/100, 67*orgHeight/100, 84*orgWidth/100, 95*orgHeight/100);
			cellSeparator.layout(0, pHeight-1, orgWidth, pHeight);
			if(hasPicture) {
				int thumbWidth = 16*orgWidth/100;
				int thumbHeight = 65*orgHeight/100;
				// The portrait thumbnail is a square whose side is the smaller of 16% of the width
				// and 65% of the base height. With 608 by 144 that is min(97, 93) = 93 px, centred
				// at 11% of the width and starting just below the base row.
				int thumbSize = Math.min(thumbWidth, thumbHeight);
				thumbnail.layout((11*orgWidth/100 - (thumbSize >> 1)), 110*orgHeight/100, (11*orgWidth/100 + (thumbSize >> 1)), 110*orgHeight/100+thumbSize);
				loupe.layout(thumbnail.getRight() - thumbSize/4, 115*orgHeight/100+thumbSize, thumbnail.getRight(), 115*orgHeight/100+thumbSize+thumbSize/4);
				// The spinner is inset by a quarter of the side on each edge, so it is half the
				// thumbnail's size.
				picactind.layout(11*orgWidth/100 - (thumbSize >> 2), 110*orgHeight/100+(thumbSize >> 2), 11*orgWidth/100 + (thumbSize >> 2), 110*orgHeight/100+thumbSize-(thumbSize >> 2));
			}
			eventDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 29*orgHeight/100);
			eventMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21*orgHeight/100);
			eventName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*orgHeight/100);
			eventCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*orgHeight/100);
			eventLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15*orgHeight/100);
			eventDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15*orgHeight/100);
		}
	}



	//
	// Selection animation
	//

	@Override
	public void animateOnSelection(final boolean selectedState) {
		// All work runs on the UI thread. The step is reset to 0, then a 500 ms animation writes
		// interpolatedTime, or its complement when deselecting, into animatedSelectionStep. Each
		// frame posts a measure and requestLayout, so onMeasure grows or shrinks the row;
		// deselecting therefore runs the step from 1 down to 0.
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selected = selectedState;
				animatedSelectionStep = 0;
				Animation cellAnimation = new Animation(){
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) { 
						if(selected) {
							animatedSelectionStep = interpolatedTime;
						} else {
							animatedSelectionStep = 1.0f - interpolatedTime;
						}
						FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
								requestLayout();
							}
						});
					}
				};
				cellAnimation.setDuration(500);
				startAnimation(cellAnimation);
				// On selection the overlays are made visible before one shared 500 ms fade-in
				// starts on each. In landscape the background, shadow and thumbnail are left
				// alone, because onLayout shows the thumbnail there.
				if(selected) {
					AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
					alphaAnim.setDuration(500);
					if(!FCFoloBoxController.instance.isLandscapeMode) {
						rollOverBack.setVisibility(VISIBLE);
						rollShadow.setVisibility(VISIBLE);
					}
					eventDescription.setVisibility(VISIBLE);
					if(hasPicture && !FCFoloBoxController.instance.isLandscapeMode) {
						thumbnail.setVisibility(VISIBLE);
						thumbnail.startAnimation(alphaAnim);
						loupe.setVisibility(VISIBLE);
						loupe.startAnimation(alphaAnim);
					}
					if(!FCFoloBoxController.instance.isLandscapeMode) {
						rollOverBack.startAnimation(alphaAnim);
						rollShadow.startAnimation(alphaAnim);
					}
					eventDescription.startAnimation(alphaAnim);
				} else {
					AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
					alphaAnim.setDuration(500);
					if(hasPicture && !FCFoloBoxController.instance.isLandscapeMode) {
						thumbnail.startAnimation(alphaAnim);
						loupe.startAnimation(alphaAnim);
					}
					if(!FCFoloBoxController.instance.isLandscapeMode) {
						rollOverBack.startAnimation(alphaAnim);
						rollShadow.startAnimation(alphaAnim);
					}
					eventDescription.startAnimation(alphaAnim);
					// The listener is added after the fades start but still receives their end,
					// and hides the views once they have faded out. In portrait it also hides the
					// thumbnail and loupe when there is no picture.
					alphaAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) { }
						@Override public void onAnimationRepeat(Animation animation) { }
						@Override public void onAnimationEnd(Animation animation) {
							if(!FCFoloBoxController.instance.isLandscapeMode) {
								rollOverBack.setVisibility(INVISIBLE);
								rollShadow.setVisibility(INVISIBLE);
								thumbnail.setVisibility(INVISIBLE);
								loupe.setVisibility(INVISIBLE);
							}
							eventDescription.setVisibility(INVISIBLE);
						}
					});
				}
			}
		});
	}



	//
	// FCResourceManagerListener
	//

	@Override
	public void imageHasBeenSet(final String filename) {
		// Only a callback for this item's current picture hides the spinner, so a late load for an
		// item bound earlier has no effect.
		if(filename.equals(thumbFilename)) {
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					picactind.setVisibility(INVISIBLE);

				}
			});
		}
	}

	@Override
	public void errorSettingImage(String filename, View view) {
		// Retries the same request 2 seconds later when the failure is for this thumbnail and the
		// current picture name. Each further failure of that kind schedules another retry, and a
		// failure for any other name is ignored.
		if(view == thumbnail && pictureName != null && pictureName.equals(filename)) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					FCResourceManager.instance.setImage(pictureName, module.cache(), new WeakReference<ImageView>(thumbnail), new WeakReference<FCResourceManager.FCResourceManagerListener>(FCModuleEventCellView.this), pictureURL, module.id, new Point(thumbnail.getWidth(), thumbnail.getHeight()));
				}
			}, 2000);
		}
	}



	//
	// Social toolbox caller
	//

	@Override
	public ViewGroup getSocialToolboxParentView() { return moduleView; }

	/**
	 * Builds the share data from the current item through the module view's data, which must be an
	 * FCModuleDataEvent or the cast throws ClassCastException.
	 */
	@Override
	public FCModuleDataLink getDataLink() {
		return ((FCModuleDataEvent)moduleView.datalink.moduleData).generateDataLinkForItem(item);
	}

	/**
	 * Stores the open toolbox in the module view's single field, and toolboxClosing sets it back
	 * to null. This and getDataLink need setData to have run first, since moduleView and item are
	 * set there.
	 */
	@Override
	public void setToolbox(FCSocialToolboxView toolbox) {
		moduleView.toolboxView = toolbox;
	}

	@Override
	public void toolboxClosing() {
		moduleView.toolboxView = null;
	}
}
