/*
 * Shows an artist profile screen: a picture bubble, the artist name, website and social link rows,
 * a scrolling biography and two follow boxes with counts, each placed by hand as a percentage of
 * the view's size. Child views are looked up lazily by init, which each entry point calls first.
 * onMeasure then sizes the text views, and onLayout places everything in one of two geometries: a
 * narrow one when neither in edit mode nor landscape, and a wide one otherwise. prepare fills the
 * views from the module's "Profile" JSON, wires the tap handlers and queues status and count
 * requests on FCSocialManager's worker. Their results come back through the listener callbacks,
 * which switch to the UI thread before touching views. The profile picture is requested through
 * FCResourceManager half a second after prepare, and a new attempt follows two seconds after each
 * reported failure.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datas.FCModuleDataProfile;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.socialtoolbox.FCSocialManagerListener;
import com.brasavia.socialtoolbox.FCSocialToolboxOpenListener;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCAutoScaleTextView;
import com.brasavia.utils.FCBitmapWorkerTask;
import com.brasavia.utils.FCPixelSizeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives image results from FCResourceManager and social status results from FCSocialManager;
 * the toolboxView and datalink fields it reads are inherited from FCModuleView.
 */
public class FCModuleViewProfile extends FCModuleView implements FCResourceManager.FCResourceManagerListener, FCSocialManagerListener {
	private ImageView background = null;
	private ImageView bioBackground = null;
	private ImageView bioPicture = null;
	private ImageView bioBulle = null;
	private TextView artistName = null;
	private ImageView bioFond1 = null;
	/**
	 * Frame-animated button that opens the share toolbox; its frames, tap listener and playback
	 * are all set up in prepare.
	 */
	private FCAnimatableImageView socialToolbox = null;
	private ImageView facebookFollow = null;
	private ImageView twitterFollow = null;
	private ImageView webIcon = null;
	private ImageView facebookIcon = null;
	private ImageView twitterIcon = null;
	private TextView webText = null;
	private TextView facebookText = null;
	private TextView twitterText = null;
	/**
	 * Looked up only in landscape outside edit mode, so it stays null otherwise and onLayout
	 * checks it before use.
	 */
	private ImageView bioFond2 = null;
	private ImageView bioFond3 = null;
	private TextView bioText = null;
	private TextView facebookAction = null;
	private TextView twitterAction = null;
	private TextView facebookFriends = null;
	private TextView twitterFriends = null;
	private TextView facebookCount = null;
	private TextView twitterCount = null;
	private ProgressBar bioPicActInd = null;
	private Button facebookFollowButton = null;
	private Button twitterFollowButton = null;
	/**
	 * Last status reported by isFacebookFan; decides whether a tap on facebookFollowButton queues
	 * a stop-fan task or a become-fan task.
	 */
	private boolean isFanOfFacebook;
	/**
	 * Last status reported by isFollowingTwitter; picks between the stop-follow task and the
	 * follow task on a tap.
	 */
	private boolean isFollowingTwitter;
	/**
	 * One instance is attached to bioText on every layout pass, so a biography longer than its
	 * fixed box can be scrolled inside it.
	 */
	private ScrollingMovementMethod scrollingMovementMethod = new ScrollingMovementMethod();
	/**
	 * Set by the first status callback and never reset in this class; until then taps on the
	 * matching follow button do nothing, so no toggle is sent while the current state is unknown.
	 */
	private boolean hasFacebookInfo = false;
	private boolean hasTwitterInfo = false;
	/**
	 * Guards initImages so the two background decode tasks start only once, on the first layout
	 * pass.
	 */
	private boolean imageInit = false;

    /**
     * Child views are not looked up in any constructor; init does it on first use.
     */
    public FCModuleViewProfile(Context context) {
        super(context);
    }

    public FCModuleViewProfile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FCModuleViewProfile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts asynchronous bitmap decodes for the full-screen background and for the biography
     * panel, using the tbt_ drawables in landscape or edit mode and the smt_ drawables otherwise,
     * the same test as layout. Target sizes are read from the current measure and layout, so this
     * must run after onLayout has placed bioBackground.
     */
    private void initImages() {
	if (!imageInit) {
	    imageInit = true;
	    FCBitmapWorkerTask task = new FCBitmapWorkerTask(background);
	    // The background is decoded in SCALE_RATIO_CROP mode against this view's measured size,
	    // while bioTask below uses SCALE against the panel's laid-out bounds.
	    task.mode = FCBitmapWorkerTask.SCALE_RATIO_CROP;
	    task.targetW = getMeasuredWidth();
	    task.targetH = getMeasuredHeight();
	    if (isInEditMode() || FCFoloBoxController.instance.isLandscapeMode)
		task.execute(R.drawable.tbt_background_d);
	    else
		task.execute(R.drawable.smt_background_d);
	    FCBitmapWorkerTask bioTask = new FCBitmapWorkerTask(bioBackground);
	    bioTask.mode = FCBitmapWorkerTask.SCALE;
	    // Width and height come from the bounds bioBackground received in onLayout; for example
	    // left 0 and right 1080 give a target width of 1080.
	    bioTask.targetW = bioBackground.getRight() - bioBackground.getLeft();
	    bioTask.targetH = bioBackground.getBottom() - bioBackground.getTop();
	    if (isInEditMode() || FCFoloBoxController.instance.isLandscapeMode)
		bioTask.execute(R.drawable.tbt_module_background);
	    else
		bioTask.execute(R.drawable.smt_bio_background);
	}
    }

    /**
     * Looks up every child once, using bioBackground as the done flag; if R.id.biobackground is
     * absent from the layout the lookups repeat on each call. It is called at the start of
     * onMeasure, onLayout, prepare and the image callbacks, so whichever of them runs first fills
     * the fields.
     */
    private void init() {
	if (bioBackground == null) {
	    bioBackground = (ImageView)findViewById(R.id.biobackground);
	    background = (ImageView)findViewById(R.id.biomodulebackground);
	    bioBulle = (ImageView)findViewById(R.id.biobulle);
	    bioPicture = (ImageView)findViewById(R.id.biopicture);
	    artistName = (TextView)findViewById(R.id.artistname);
	    bioFond1 = (ImageView)findViewById(R.id.biofond1);
	    socialToolbox = (FCAnimatableImageView)findViewById(R.id.socialtoolbox);
	    facebookFollow = (ImageView)findViewById(R.id.facebook_follow);
	    twitterFollow = (ImageView)findViewById(R.id.twitter_follow);
	    webIcon = (ImageView)findViewById(R.id.web_icon);
	    facebookIcon = (ImageView)findViewById(R.id.facebook_icon);
	    twitterIcon = (ImageView)findViewById(R.id.twitter_icon);
	    webText = (TextView)findViewById(R.id.web_text);
	    facebookText = (TextView)findViewById(R.id.facebook_text);
	    twitterText = (TextView)findViewById(R.id.twitter_text);
	    bioFond2 = (ImageView)findViewById(R.id.biofond2);
	    bioText = (TextView)findViewById(R.id.bio_text);
	    facebookAction = (TextView)findViewById(R.id.facebookaction);
	    twitterAction = (TextView)findViewById(R.id.twitteraction);
	    facebookFriends = (TextView)findViewById(R.id.facebookfriends);
	    twitterFriends = (TextView)findViewById(R.id.twitterfriends);
	    facebookCount = (TextView)findViewById(R.id.facebookcount);
	    twitterCount = (TextView)findViewById(R.id.twittercount);
	    bioPicActInd = (ProgressBar)findViewById(R.id.biopicactind);
	    facebookFollowButton = (Button)findViewById(R.id.facebook_follow_button);
	    twitterFollowButton = (Button)findViewById(R.id.twitter_follow_button);
	    // The isInEditMode test comes first so the controller singleton is never read in the
	    // layout editor; biofond3 is looked up only in landscape.
	    if (!isInEditMode() && FCFoloBoxController.instance.isLandscapeMode) {
		bioFond3 = (ImageView)findViewById(R.id.biofond3);
	    }
	}
    }

	/**
	 * Lets the superclass measure normally, then re-measures the text views and the toolbox with
	 * EXACTLY specs built from percentages of the available size, because onLayout later derives
	 * text sizes and line counts from these measured heights.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
	    int h = MeasureSpec.getSize(heightMeasureSpec);
	    init();
	    int headerHeight = 0;
	    // In edit mode the controller singleton is not consulted, and a fixed header height of 44
	    // is used instead.
	    if (isInEditMode()) {
	    	headerHeight = 44;
	    } else {
	    	headerHeight = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
	    }
	    // Wide geometry, used in landscape and in edit mode: the player bar height is removed
	    // first and the share box is sized from the height. Example: h 1000 with a 100 player
	    // gives h 900, boxShareHeight 108 and boxShareWidth (int)(2.44898 * 108) = 264, so each
	    // half-height label row is 108 >> 1 = 54.
	    if (isInEditMode() || FCFoloBoxController.instance.isLandscapeMode) {
	    	int bottomPlayerHeight = 0;
	    	if (!isInEditMode() && FCFoloBoxController.instance.mainViewLayout.playerView != null) {
		    	bottomPlayerHeight =  (int) FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
	    	}
		    h = h - bottomPlayerHeight;
	    	int boxShareHeight = (h * 12) / 100;
	    	int boxShareWidth = (int)(2.44898f * boxShareHeight);
		    // Link rows take 39.5% of the width and 5.8% of the height below the header; with w
		    // 1600, h 900 and a 60 header that is 632 by (int)(5.8 * 840 / 100) = 48.
		    webText.measure(MeasureSpec.makeMeasureSpec((int)((w * 39.5) / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((5.8 * (h - headerHeight)) / 100), MeasureSpec.EXACTLY));
		    facebookText.measure(MeasureSpec.makeMeasureSpec((int)((w * 39.5) / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((5.8 * (h - headerHeight)) / 100), MeasureSpec.EXACTLY));
		    twitterText.measure(MeasureSpec.makeMeasureSpec((int)((w * 39.5) / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((5.8 * (h - headerHeight)) / 100), MeasureSpec.EXACTLY));
		    bioText.measure(MeasureSpec.makeMeasureSpec((w * 43) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 76) / 100, MeasureSpec.EXACTLY));
		    artistName.measure(MeasureSpec.makeMeasureSpec((int)((w * 26.5) / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 10) / 100, MeasureSpec.EXACTLY));
		    // Each label gets half the box height: the action label later fills the lower half,
		    // and the count and friends labels share the upper half at 38%, 50% and 26% of the box
		    // width.
		    facebookAction.measure(MeasureSpec.makeMeasureSpec(boxShareWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    twitterAction.measure(MeasureSpec.makeMeasureSpec(boxShareWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    facebookFriends.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 38) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    twitterFriends.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 50) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    facebookCount.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 38) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    twitterCount.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 26) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
	    } else {
			// Narrow geometry derives the box from the width instead: w 1000 gives boxShareWidth
			// 370 and boxShareHeight (int)(370 / 2.44898) = 151, so each label row is 151 >> 1 =
			// 75 high.
			int boxShareWidth = (w * 37) / 100;
			int boxShareHeight = (int)(boxShareWidth / 2.44898f);
			artistName.measure(MeasureSpec.makeMeasureSpec((w * 51) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 7) / 100, MeasureSpec.EXACTLY));
		    webText.measure(MeasureSpec.makeMeasureSpec((w * 75) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 5) / 100, MeasureSpec.EXACTLY));
		    facebookText.measure(MeasureSpec.makeMeasureSpec((w * 75) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 5) / 100, MeasureSpec.EXACTLY));
		    twitterText.measure(MeasureSpec.makeMeasureSpec((w * 75) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 5) / 100, MeasureSpec.EXACTLY));
		    // bioText gets 87% of the width and 43% of the height below the header; onLayout
		    // divides this measured height by the text size to get its maximum line count.
		    bioText.measure(MeasureSpec.makeMeasureSpec((w * 87) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((h - headerHeight) * 43) / 100, MeasureSpec.EXACTLY));
		    facebookAction.measure(MeasureSpec.makeMeasureSpec(boxShareWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    twitterAction.measure(MeasureSpec.makeMeasureSpec(boxShareWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    facebookFriends.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 38) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    twitterFriends.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 50) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    facebookCount.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 38) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
		    twitterCount.measure(MeasureSpec.makeMeasureSpec((boxShareWidth * 26) / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((boxShareHeight >> 1), MeasureSpec.EXACTLY));
	    }
	    // toolboxView is cleared by toolboxClosing; while it is set, it is sized to the full width
	    // and to all the height below the header.
	    if (toolboxView != null) {
		    toolboxView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((h - headerHeight), MeasureSpec.EXACTLY));
	    }
	}

	/**
	 * Places every child in pixels relative to this view, with h meaning the height below the
	 * header, and also sets text sizes. Several of those sizes are read from heights measured in
	 * onMeasure, so this relies on onMeasure having run in the same geometry branch.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    init();
	    int headerHeight = 0;
	    if (isInEditMode()) {
	    	headerHeight = 44;
	    } else {
	    	headerHeight = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();
	    }
	    // w and h are this view's own size; h excludes the header, so the vertical percentages
	    // below apply to the content area and headerHeight is added back to each top and bottom.
	    int w = r - l;
	    int h = b - t - headerHeight;
	    // The narrow geometry is used only outside edit mode and outside landscape; the else
	    // branch covers both landscape and the layout editor, matching the split in onMeasure.
	    if (!isInEditMode() && !FCFoloBoxController.instance.isLandscapeMode) {
			int boxShareWidth = (w * 37) / 100;
			int boxShareHeight = (int)(boxShareWidth / 2.44898f);
		    // Both follow boxes share facebookFollowCenterY. Example with w 1000, h 900 and header
		    // 60: the centres are at x 275 and 715 and y (int)(199.8) + 60 = 259, and the 370-wide
		    // box spans x 90 to 460.
		    int facebookFollowCenterX = (int)((27.5 * w) / 100);
		    int facebookFollowCenterY = (int)((h * 22.2) / 100) + headerHeight;
		    int twitterFollowCenterX = (int)((71.5 * w) / 100);
		    background.layout(0, 0, w, h + headerHeight);
		    bioBackground.layout(0, headerHeight, w, h + headerHeight);
		    // The picture bubble starts at 7% of the width and is capped at 100 wide and 114 tall,
		    // so it stops growing on large screens; with w 1000 its width is min(150, 100) = 100.
		    bioBulle.layout((7 * w) / 100, (int)(headerHeight + (0.5 * h) / 100), (7 * w) / 100 + Math.min((15 * w) / 100, 100), (int)(h / 100 + headerHeight + Math.min((13.5 * h) / 100, 114)));
		    // The picture is inset inside the bubble by 8% on each side, 10% at the top and 24% at
		    // the bottom; a 100 by 114 bubble gives insets of 8, 11 and 27.
		    bioPicture.layout(bioBulle.getLeft() + (((bioBulle.getRight() - bioBulle.getLeft()) * 8) / 100), bioBulle.getTop() + (((bioBulle.getBottom() - bioBulle.getTop()) * 10) / 100), bioBulle.getRight() - (((bioBulle.getRight() - bioBulle.getLeft()) * 8) / 100), bioBulle.getBottom() - (((bioBulle.getBottom() - bioBulle.getTop()) * 24) / 100));
		    // The progress indicator covers exactly the picture's rectangle, so it shows in place
		    // of the picture while that loads.
		    bioPicActInd.layout(bioPicture.getLeft(), bioPicture.getTop(), bioPicture.getRight(), bioPicture.getBottom());
		    bioFond1.layout(((3 * w) / 100), ((14 * h) / 100) + headerHeight, ((97 * w) / 100), ((30 * h) / 100) + headerHeight);
		    bioFond2.layout(((3 * w) / 100), ((52 * h) / 100) + headerHeight, ((97 * w) / 100), ((97 * h) / 100) + headerHeight);
		    socialToolbox.layout(((78 * w) / 100), (int)(headerHeight + (3.5 * h) / 100), ((94 * w) / 100), ((14 * h) / 100) + headerHeight);
		    // Each follow image and its button get the same rectangle, so the button's tap area
		    // matches the drawn box.
		    facebookFollow.layout(facebookFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    facebookFollowButton.layout(facebookFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    twitterFollow.layout(twitterFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    twitterFollowButton.layout(twitterFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    // Action labels fill the lower half of each box, from centerY down; the friends and
		    // count labels below fill the upper half, from centerY minus half the height up to
		    // centerY.
		    facebookAction.layout(facebookFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY, facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    twitterAction.layout(twitterFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY, twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    facebookFriends.layout(facebookFollowCenterX + ((boxShareWidth * 12) / 100), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY);
		    twitterFriends.layout(twitterFollowCenterX, facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY);
		    facebookCount.layout(facebookFollowCenterX - ((boxShareWidth * 28) / 100), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + ((boxShareWidth * 10) / 100), facebookFollowCenterY);
		    twitterCount.layout(twitterFollowCenterX - ((boxShareWidth * 28) / 100), facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX - ((boxShareWidth * 2) / 100), facebookFollowCenterY);
		    webIcon.layout(((9 * w) / 100), headerHeight + ((32 * h) / 100), ((15 * w) / 100), headerHeight + ((36 * h) / 100));
		    facebookIcon.layout(((9 * w) / 100), headerHeight + ((39 * h) / 100), ((15 * w) / 100), headerHeight + ((43 * h) / 100));
		    twitterIcon.layout(((9 * w) / 100), headerHeight + ((46 * h) / 100), ((15 * w) / 100), headerHeight + ((50 * h) / 100));
		    webText.layout(((18 * w) / 100), headerHeight + (int)((31.5 * h) / 100), ((93 * w) / 100), headerHeight + (int)((36.5 * h) / 100));
		    facebookText.layout(((18 * w) / 100), headerHeight + (int)((38.5 * h) / 100), ((93 * w) / 100), headerHeight + (int)((43.5 * h) / 100));
		    twitterText.layout(((18 * w) / 100), headerHeight + (int)((45.5 * h) / 100), ((93 * w) / 100), headerHeight + (int)((50.5 * h) / 100));
		    bioText.layout((int)((6.5 * w) / 100), headerHeight + (h * 53) / 100, (int)((95.5 * w) / 100), headerHeight + (h * 94) / 100);
		    artistName.layout((26 * w) / 100, headerHeight + (int)((3.5 * h) / 100), (77 * w) / 100, headerHeight + (int)((10.5 * h) / 100));
		    // Text sizes are in pixels, taken as percentages of h with integer division, so h 900
		    // gives (2 * 900) / 100 = 18 px.
		    twitterFriends.setTextSize(TypedValue.COMPLEX_UNIT_PX, (2 * h) / 100);
		    facebookCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(2.25 * h / 100));
		    twitterCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(2.25 * h / 100));
		    artistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(3.5 * h / 100));
		    // Link text is half its measured row height, for example 22.5 px for a 45 px row.
		    webText.setTextSize(TypedValue.COMPLEX_UNIT_PX, webText.getMeasuredHeight() * 0.5f);
		    facebookText.setTextSize(TypedValue.COMPLEX_UNIT_PX, facebookText.getMeasuredHeight() * 0.5f);
		    twitterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, twitterText.getMeasuredHeight() * 0.5f);
		    // Must come after the webText.setTextSize call above, because the biography size is
		    // computed from webText's new text size through FCPixelSizeUtils.
		    bioText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FCPixelSizeUtils.getPixelHeightForInchMinMax(0.12f, 0.19f, webText.getTextSize() * 0.8f));
		    // The line count is the measured height over the text size, truncated: 387 / 20 gives
		    // 19 lines.
		    bioText.setMaxLines((int)(bioText.getMeasuredHeight() / bioText.getTextSize()));
		    bioText.setMovementMethod(scrollingMovementMethod);
		    facebookAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, (3 * h) / 100);
		    twitterAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, (3 * h) / 100);
		    facebookFriends.setTextSize(TypedValue.COMPLEX_UNIT_PX, (2 * h) / 100);
		    bioText.setLineSpacing(0, 1.2f);
	    } else {
	    	// The player height is read only outside edit mode and only when playerView exists;
	    	// otherwise it stays 0.
	    	int bottomPlayerHeight = 0;
	    	if (!isInEditMode() && FCFoloBoxController.instance.mainViewLayout.playerView != null) {
		    	bottomPlayerHeight =  (int) FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
	    	}
		    h = h - bottomPlayerHeight;
	    	int boxShareHeight = (h * 12) / 100;
	    	// Example: h 900 after the player gives boxShareHeight 108 and boxShareWidth
	    	// (int)(2.4861 * 108) = 268.
	    	int boxShareWidth = (int)(2.4861f * boxShareHeight);
		    int facebookFollowCenterX = (int)((15.25 * w) / 100);
		    int facebookFollowCenterY = (int)((h * 33.75) / 100) + headerHeight;
		    int twitterFollowCenterX = (int)((36.48 * w) / 100);
		    // Only the background extends under the player bar; bioBackground and the toolbox stop
		    // above it.
		    background.layout(0, 0, w, h + headerHeight + bottomPlayerHeight);
		    bioBackground.layout(0, headerHeight, w, h + headerHeight);
		    bioBulle.layout((int)((2.7 * w) / 100), (int)(headerHeight + (4.6 * h) / 100), (int)((11.4 * w) / 100), (int)(headerHeight + (18.75 * h) / 100));
		    bioPicture.layout(bioBulle.getLeft() + (((bioBulle.getRight() - bioBulle.getLeft()) * 4) / 100), bioBulle.getTop() + (((bioBulle.getBottom() - bioBulle.getTop()) * 14) / 100), bioBulle.getRight() - (((bioBulle.getRight() - bioBulle.getLeft()) * 4) / 100), bioBulle.getBottom() - (((bioBulle.getBottom() - bioBulle.getTop()) * 20) / 100));
		    bioPicActInd.layout(bioPicture.getLeft(), bioPicture.getTop(), bioPicture.getRight(), bioPicture.getBottom());
		    bioFond1.layout((int)(2.4 * w / 100), (int)(headerHeight + (24 * h) / 100), (int)(49.1 * w / 100), (int)(headerHeight + (43.15 * h) / 100));
		    bioFond2.layout((int)(2.4 * w / 100), (int)(headerHeight + (49.15 * h) / 100), (int)(49.1 * w / 100), (int)(headerHeight + (72 * h) / 100));
		    // bioFond3 is set only when init ran in landscape outside edit mode; in edit mode this
		    // branch still runs but the panel is skipped.
		    if (bioFond3 != null) {
			    bioFond3.layout((int)(50.7 * w / 100), (int)(headerHeight + (4.7 * h) / 100), (int)(97.5 * w / 100), (int)(headerHeight + (96 * h) / 100));
		    }
		    facebookFollow.layout(facebookFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    facebookFollowButton.layout(facebookFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    twitterFollow.layout(twitterFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    twitterFollowButton.layout(twitterFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    facebookAction.layout(facebookFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY, facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    twitterAction.layout(twitterFollowCenterX - (boxShareWidth >> 1), facebookFollowCenterY, twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY + (boxShareHeight >> 1));
		    facebookFriends.layout(facebookFollowCenterX + ((boxShareWidth * 12) / 100), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY);
		    twitterFriends.layout(twitterFollowCenterX, facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX + (boxShareWidth >> 1), facebookFollowCenterY);
		    facebookCount.layout(facebookFollowCenterX - ((boxShareWidth * 28) / 100), facebookFollowCenterY - (boxShareHeight >> 1), facebookFollowCenterX + ((boxShareWidth * 10) / 100), facebookFollowCenterY);
		    twitterCount.layout(twitterFollowCenterX - ((boxShareWidth * 28) / 100), facebookFollowCenterY - (boxShareHeight >> 1), twitterFollowCenterX - ((boxShareWidth * 2) / 100), facebookFollowCenterY);
		    socialToolbox.layout((int)(41.5 * w / 100), (6 * h) / 100 + headerHeight, (int)(48.9 * w / 100), (16 * h) / 100 + headerHeight);
		    webIcon.layout((int)(4.3 * w / 100), (int)(49.8 * h / 100) + headerHeight, (int)(8.3 * w / 100), (int)(55.2 * h / 100) + headerHeight);
		    facebookIcon.layout((int)(4.3 * w / 100), (int)(57.4 * h / 100) + headerHeight, (int)(8.3 * w / 100), (int)(62.8 * h / 100) + headerHeight);
		    twitterIcon.layout((int)(4.3 * w / 100), (65 * h) / 100 + headerHeight, (int)(8.3 * w / 100), (int)(70.8 * h / 100) + headerHeight);
		    webText.layout((int)(9.6 * w / 100), (int)(49.6 * h / 100) + headerHeight, (int)(48.1 * w / 100), (int)(55.4 * h / 100) + headerHeight);
		    facebookText.layout((int)(9.6 * w / 100), (int)(57.2 * h / 100) + headerHeight, (int)(48.1 * w / 100), (63 * h) / 100 + headerHeight);
		    twitterText.layout((int)(9.6 * w / 100),(int) (64.8 * h / 100) + headerHeight, (int)(48.1 * w / 100), (71 * h) / 100 + headerHeight);
		    bioText.layout((int)((52.5 * w) / 100), headerHeight + (h * 7) / 100, (int)((95.5 * w) / 100), headerHeight + (h * 94) / 100);
		    artistName.layout((int)((12.9 * w) / 100), headerHeight + (h * 7) / 100, (int)((39.4 * w) / 100), headerHeight + (h * 17) / 100);
		    // In the wide geometry link text uses 65% of the measured row height instead of half.
		    webText.setTextSize(TypedValue.COMPLEX_UNIT_PX, webText.getMeasuredHeight() * 0.65f);
		    facebookText.setTextSize(TypedValue.COMPLEX_UNIT_PX, facebookText.getMeasuredHeight() * 0.65f);
		    twitterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, twitterText.getMeasuredHeight() * 0.65f);
		    // webText's size is already set above, as the biography size depends on it; only the
		    // inch bounds and the 0.9 factor differ from the narrow branch.
		    bioText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FCPixelSizeUtils.getPixelHeightForInchMinMax(0.15f, 0.25f, webText.getTextSize() * 0.9f));
		    bioText.setMaxLines((int)(bioText.getMeasuredHeight() / bioText.getTextSize()));
		    bioText.setMovementMethod(scrollingMovementMethod);
		    bioText.setLineSpacing(0, 1.2f);
		    artistName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (5 * h) / 100);
		    facebookAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, (4 * h) / 100);
		    twitterAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, (4 * h) / 100);
		    facebookFriends.setTextSize(TypedValue.COMPLEX_UNIT_PX, (3 * h) / 100);
		    twitterFriends.setTextSize(TypedValue.COMPLEX_UNIT_PX, (3 * h) / 100);
		    facebookCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(3.25 * h / 100));
		    twitterCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(3.25 * h / 100));
	    }
	    // In landscape h already excludes the player, so the toolbox ends above it.
	    if (toolboxView != null) {
		    toolboxView.layout(0, headerHeight, w, headerHeight + h);
	    }
	    // Runs last because initImages reads bioBackground's laid-out size; its own flag limits it
	    // to the first layout pass.
	    initImages();
	}
	
	@Override
	public void unprepare() {
	}

	/**
	 * Fills the views from the "Profile" object of the module data and starts the social requests.
	 * A missing key throws JSONException, which is caught at the end, so everything after the
	 * failing read is skipped, including the listeners, the requests and the delayed reveal.
	 */
	@Override
	public void prepare() {
		init();
		try {
			JSONObject profile = datalink.moduleData.datas().getJSONObject("Profile");
			artistName.setText(profile.getString("ArtistName"));
			facebookText.setText(profile.getString("Facebook"));
			twitterText.setText(profile.getString("Twitter"));
			// The artist name uses a font loaded from the app's assets on each call to prepare.
			Typeface typeFace = Typeface.createFromAsset(FCFoloBoxController.instance.appContext.getAssets(), "philing.ttf");
			artistName.setTypeface(typeFace);
			// Biography lookup order: Profile_ plus the device language (for example Profile_de),
			// then the key with no language suffix, then Profile_en, then Profile_fr; if none
			// exists, getJSONObject throws and the rest of prepare is skipped.
			String bioKey = String.format("Profile_%s", Locale.getDefault().getLanguage());
			if (!profile.has(bioKey)) {
				bioKey = String.format("Profile_%s", "");
			}
			if (!profile.has(bioKey)) {
				bioKey = String.format("Profile_%s", "en");
			}
			if (!profile.has(bioKey)) {
				bioKey = String.format("Profile_%s", "fr");
			}
			// Both the biography text and the website address come from the chosen language
			// object, not from Profile itself.
			bioText.setText(profile.getJSONObject(bioKey).getString("Text"));
			webText.setText(profile.getJSONObject(bioKey).getString("Website"));

			// Counts and action labels show a dash until the social callbacks replace them.
			facebookCount.setText("-");
			twitterCount.setText("-");
			facebookAction.setText("-");
			twitterAction.setText("-");

			// Toolbox
			socialToolbox.loop = false;
			// With loop false the toolbox plays its frame range once, when startAnimating is
			// called in the delayed reveal below.
			socialToolbox.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.bio_share_001, R.drawable.bio_share_076);
			socialToolbox.setSoundEffectsEnabled(false);
			// A tap opens the share toolbox through FCSocialToolboxOpenListener, which is given
			// this view.
			socialToolbox.setOnClickListener(new FCSocialToolboxOpenListener(this));

			facebookFollowButton.setSoundEffectsEnabled(false);
			// Does nothing until isFacebookFan has reported; after that it queues the opposite of
			// the current state, stop-fan when already a fan and become-fan otherwise.
			facebookFollowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasFacebookInfo) {
						ArrayList<Object> parametersF = new ArrayList<Object>();
						// The parameters are a weak reference to this view plus the data link, the
						// same shape as the status requests at the end of prepare; a queued task
						// therefore does not keep the view reachable.
						parametersF.add(new WeakReference<Object>(FCModuleViewProfile.this));
						parametersF.add(datalink);
						if (isFanOfFacebook) {
							FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookStopFan(parametersF));
						} else {
							FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookBecomeFan(parametersF));
						}
					}
				}
			});

			twitterFollowButton.setSoundEffectsEnabled(false);
			// Same rule as the other follow button, gated by hasTwitterInfo and toggled on
			// isFollowingTwitter.
			twitterFollowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasTwitterInfo) {
						ArrayList<Object> parametersT = new ArrayList<Object>();
						parametersT.add(new WeakReference<Object>(FCModuleViewProfile.this));
						parametersT.add(datalink);
						if (isFollowingTwitter) {
							FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterStopFollow(parametersT));
						} else {
							FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterFollow(parametersT));
						}
					}
				}
			});
			
			webText.setSoundEffectsEnabled(false);
			// Gaining focus opens the link only while no toolbox is shown, whereas a plain click
			// opens it whatever the state; in both cases the row's displayed text is parsed as the
			// URI for ACTION_VIEW.
			webText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && toolboxView == null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webText.getText().toString()));
						FCFoloBoxController.instance.appContext.startActivity(browserIntent);
					}
				}
			});
			webText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webText.getText().toString()));
					FCFoloBoxController.instance.appContext.startActivity(browserIntent);
				}
			});
			
			twitterText.setSoundEffectsEnabled(false);
			// Same focus and click handling as webText, using twitterText's own text as the
			// address.
			twitterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && toolboxView == null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterText.getText().toString()));
						FCFoloBoxController.instance.appContext.startActivity(browserIntent);
					}
				}
			});
			twitterText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterText.getText().toString()));
					FCFoloBoxController.instance.appContext.startActivity(browserIntent);
				}
			});
			
			facebookText.setSoundEffectsEnabled(false);
			// Same focus and click handling again, for facebookText's address.
			facebookText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && toolboxView == null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookText.getText().toString()));
						FCFoloBoxController.instance.appContext.startActivity(browserIntent);
					}
				}
			});
			facebookText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookText.getText().toString()));
					FCFoloBoxController.instance.appContext.startActivity(browserIntent);
				}
			});

			// One parameter list is shared by all four status and count requests below.
			ArrayList<Object> parameters = new ArrayList<Object>();
			parameters.add(new WeakReference<Object>(this));
			parameters.add(datalink);

			// Results arrive through isFacebookFan, facebookFanCount, isFollowingTwitter and
			// twitterFollowerCount; until the two status results arrive, the follow buttons stay
			// inactive.
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCIsFanOfFacebookItem(parameters));
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCGetFacebookFanCount(parameters));

			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCIsFollowingTwitter(parameters));
			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCGetTwitterFollowerCount(parameters));

			// After 500 ms the bubble, picture and spinner become visible and scale from 1% to
			// full size around their centres over one second, then the picture load starts and the
			// biography fades in.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					ScaleAnimation scaleAnim = new ScaleAnimation(0.01f, 1f, 0.01f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnim.setDuration(1000);
					bioPicActInd.setVisibility(View.VISIBLE);
					bioBulle.setVisibility(View.VISIBLE);
					bioPicture.setVisibility(View.VISIBLE);
					bioBulle.startAnimation(scaleAnim);
					// One ScaleAnimation instance drives all three views, so they grow in step.
					bioPicture.startAnimation(scaleAnim);
					bioPicActInd.startAnimation(scaleAnim);

					// A missing PhotoName or PhotoURL only skips the picture request; the toolbox
					// animation and the biography fade still run.
					try {
						// The picture is requested at bioPicture's current size, so layout has to
						// have happened by now; the outcome is reported back to this view through
						// imageHasBeenSet or errorSettingImage.
						FCResourceManager.instance.setImage(profile.getString("PhotoName"), ((FCModuleDataProfile) datalink.moduleData).cache(), new WeakReference<>(bioPicture), new WeakReference<>(FCModuleViewProfile.this), profile.getString("PhotoURL"), datalink.moduleData.id, new Point(bioPicture.getWidth(), bioPicture.getHeight()));
					} catch (JSONException e) {
					}

					socialToolbox.startAnimating();
					AlphaAnimation anim = new AlphaAnimation(0, 1);
					anim.setDuration(1000);
					bioText.setVisibility(View.VISIBLE);
					bioText.startAnimation(anim);
				}
			}, 500);
		} catch (JSONException e) {
		}
	}

	/**
	 * Hides the spinner once the picture is set; INVISIBLE keeps its place in the layout.
	 */
	@Override
	public void imageHasBeenSet(String tag) {
		init();
		bioPicActInd.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the spinner again and repeats the same request two seconds later with fresh size
	 * values; each reported failure schedules one more attempt, so loading keeps retrying until a
	 * request succeeds.
	 */
	@Override
	public void errorSettingImage(String tag, View view) {
		init();
		bioPicActInd.setVisibility(View.VISIBLE);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject profile = datalink.moduleData.datas().getJSONObject("Profile");
					FCResourceManager.instance.setImage(profile.getString("PhotoName"), ((FCModuleDataProfile) datalink.moduleData).cache(), new WeakReference<>(bioPicture), new WeakReference<>(FCModuleViewProfile.this), profile.getString("PhotoURL"), datalink.moduleData.id, new Point(bioPicture.getWidth(), bioPicture.getHeight()));
				} catch (JSONException e) {
				}
			}
		}, 2000);
	}

	@Override
	public void updateStatus() {
	}

	@Override
	public void removeTutorialView() {
	}

	/**
	 * The state change and label update are posted to the UI thread through appContext before any
	 * view is touched; from then on hasFacebookInfo lets the follow button act.
	 */
	@Override
	public void isFacebookFan(final boolean isFan, String facebookIdOfObject) {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run() {
				hasFacebookInfo = true;
				isFanOfFacebook = isFan;
				if (isFan) {
					facebookAction.setText(R.string.social_action_facebook_stop_fan);
				} else {
					facebookAction.setText(R.string.social_action_facebook_become_fan);
				}
			}
		});
	}

	@Override
	public void facebookFanCount(final int resultCount) {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only positive counts are formatted; zero or a negative result shows a dash.
				if (resultCount > 0) {
					facebookCount.setText(FCAutoScaleTextView.formatCount(resultCount));
				} else {
					facebookCount.setText("-");
				}
				((FCAutoScaleTextView)facebookCount).mNeedsResize = true;
				// The mNeedsResize flag set just above and this layout request let the
				// FCAutoScaleTextView refit its new text; facebookCount must be that type or the
				// cast throws.
				requestLayout();
			}
		});
	}

	@Override
	public void isFollowingTwitter(final boolean isFollowing) {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run() {
				hasTwitterInfo = true;
				isFollowingTwitter = isFollowing;
				if (isFollowing) {
					twitterAction.setText(R.string.social_action_twitter_stop_follow);
				} else {
					twitterAction.setText(R.string.social_action_twitter_follow);
				}
			}
		});
	}

	@Override
	public void facebookComments(	String facebookIdOfObject,	ArrayList<HashMap<String, String>> comments) {
	}

	@Override
	public void facebookLikesItem(String facebookIdOfObject, boolean isLiked) {
	}

	@Override
	public void facebookLikeCount(String facebookIdOfObject, int resultCount) {
	}

	@Override
	public void facebookCommentCount(String facebookIdOfObject, int resultComment) {
	}

	@Override
	public void twitterFollowerCount(final int resultCount) {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same rule as facebookFanCount: 0 shows a dash, and a positive count is passed to
				// formatCount.
				if (resultCount > 0) {
					twitterCount.setText(FCAutoScaleTextView.formatCount(resultCount));
				} else {
					twitterCount.setText("-");
				}
				((FCAutoScaleTextView)twitterCount).mNeedsResize = true;
				requestLayout();
			}
		});
	}

	@Override
	public void closeLoader() {
	}

	/**
	 * Mutates and returns the shared data link: socialSource becomes 0 and shareLink becomes the
	 * Profile "Facebook" address, or null when that value cannot be read.
	 */
	@Override
	public FCModuleDataLink getDataLink() {
		datalink.socialSource = 0;
		try {
			datalink.shareLink = datalink.moduleData.datas().getJSONObject("Profile").getString("Facebook");
		} catch (JSONException e) {
			datalink.shareLink = null;
		}
		return datalink;
	}

	@Override
	public boolean onBackHandled() {
		return false;
	}


	/**
	 * Clearing toolboxView makes onMeasure and onLayout skip it and lets the link rows open their
	 * addresses on focus again.
	 */
	@Override
	public void toolboxClosing() {
		toolboxView = null;
	}

}
