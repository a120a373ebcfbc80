/*
 * Runs a sliding music-player panel: it positions its child views, moves the panel between closed,
 * semi-opened and fully opened, and drives playback through a bound FCPlayerService. init runs
 * once, from onMeasure, onLayout or update. It looks up the children, attaches the list adapter
 * and wires the buttons, the gesture area and a UI update loop. Taps, drags (slide then slideEnd)
 * and closePlayer all set a start and a target opening ratio and run openAnimation. That animation
 * writes animationStep and asks the parent to lay out again, and its listener sets state when it
 * ends. update and onServiceConnected share playlist with the service. servicePlay binds first
 * and, through trackToPlay, plays once the connection arrives. A single-thread worker runs both
 * the cover downloads and a 40 ms loop that polls the player, and that loop stops once
 * FCMainActivity.sessionId changes.
 */
package com.brasavia.modules.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCMainActivity;
import com.brasavia.FCMainViewLayout;
import com.brasavia.cauet.R;
import com.brasavia.modules.datas.FCModuleDataPlayer;
import com.brasavia.playerservice.FCPlayerService;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCPixelSizeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player view.
 */
public class FCModuleViewPlayer extends ViewGroup {
	
	// Main ui
	/** Up background */
	private ImageView playerTopBack												= null;
	/** Play button */
	private ImageButton playerPlay												= null;
	/** Pause button */
	private ImageButton playerPause											= null;
	/** Next button */
	private ImageButton playerNext												= null;
	/** Prev button */
	private ImageButton playerPrev												= null;
	/** Up/down sliding button */
	public ImageButton playerSlide												= null;
	/** Sliding helper (landscape mode only) */
	private Button playerOverSlide												= null;
	/** Vertical separator (portrait mode only) */
	private ImageView playerVSeparator											= null;
	/** Album cover placeholder */
	private ImageView playerCoverBack											= null;
	/** Album cover */
	private ImageView playerCover													= null;
	/** Queue list */
	private ListView playerList													= null;
	/** Player animation */
	private FCAnimatableImageView playerAnim									= null;
	/** Background progress (for time display) */
	private View playerProgressBackBack											= null;
	/** Background progress (for duration display) */
	private View playerProgressBack												= null;
	/** Progress (for time display) */
	private View playerProgressTop												= null;
	/** Progress arrow */
	private ImageView playerProgressArrow										= null;
	/** Current track title background */
	public ImageView playerTitleBack											= null;
	/** Current track title */
	private TextView playerTitle												= null;
	/** Gesture area used to slide and open the player */
	private FCModulePlayerGestureView playerGesture								= null;
	
	// Landscape main ui
	/** Background left of player */
	private ImageView playerLeftBack											= null;
	/** Background right of player */
	private ImageView playerRightBack											= null;
	/** Delimitation between background left and player */
	private ImageView playerLeftFilet											= null;
	/** Delimitation between background right and player */
	private ImageView playerRightFilet											= null;
	
	// Internal
	/** Tasks queue */
	public ScheduledExecutorService worker										= Executors.newSingleThreadScheduledExecutor();
	/** Parent view layout */
	public FCMainViewLayout parentView											= null;
	/** Current state (0 → closed | 1 → semi opened | 2 → fully opened) */
	public int state															= 0;
	/** Slide/player animation locker */
	public volatile boolean animating											= false;
	/** Player ui opening ratio, 0 closed / 1 fully opened */
	public float animationStep													= 0;
	/** Current sliding position, not limited */
	private float internalSlideStep												= 0;
	/** Current sliding position */
	public float slideStep														= 0;
	/** Current time ratio */
	private float playerTime													= 0;
	
	/** Player in open state minimum height in pixels */
	public float fixedHeight;
	/** Player in closed state height in pixels */
	public float closedHeight;
	/** Player in semi opened state height in pixels */
	public float semiOpenedHeight;
	
	// Player animation
	/** Animation start step/position (opening ratio, 0 closed / 1 fully opened) */
	private float animationStepStart;
	/** Animation target step/position (opening ratio, 0 closed / 1 fully opened) */
	private float animationStepTarget;
	/** Animation start rotation */
	private float rotationStart;
	/** Animation target rotation */
	private float rotationTarget;
	
	// Datas
	public FCModuleDataPlayer playerModule										= null;
	/**
	 * Tracks of the first entry in the module's "Player"/"Playlists" data; it stays null until
	 * update parses it. It is shared by reference with the adapter and the service.
	 */
	private JSONArray playlist													= null;
	/**
	 * Adapter over playlist; it is created with the view but only attached to playerList inside
	 * init.
	 */
	private FCModuleViewPlayerAdapter datasource								= new FCModuleViewPlayerAdapter();
	
	// Track list
	/** Current selected cell in queue list */
	private FCModulePlayerCellView selectedCell									= null;
	/** Index of selected cell in queue list */
	private int selectedCellIndex												= -1;
	
	// Member var
	/** true if the selected track must be played once the service is connected */
	private boolean trackToPlay													= false;
	
	// Player service
	/** true if the player service is bind */
	public boolean playerServiceBound											= false;
	/** The player service */
	private FCPlayerService playerService										= null;
	/** true while the player service is playing */
	private volatile boolean playing											= false;
	/** Session id the ui update loop runs for (used on the worker thread only) */
	private long updateSessionId												= 0;
	/** true while the ui update loop is scheduled (used on the worker thread only) */
	private boolean updateRunning												= false;
	
	// Constructors
	public FCModuleViewPlayer(Context context) { super(context); }
	/**
	 * No constructor looks up children; that is left to init, which onMeasure, onLayout and update
	 * call.
	 */
	public FCModuleViewPlayer(Context context, AttributeSet attrs) { super(context, attrs); }
	public FCModuleViewPlayer(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	/**
	 * Synchronized because update may call it from other threads. The playerTopBack==null check
	 * makes the body run once, and it repeats on later calls if that child isn't found.
	 */
	synchronized public void init() {
		// Init
		if( playerTopBack==null ) {
			// Ui elements
			playerTopBack = (ImageView) findViewById(R.id.player_top_back);
			// These lookups expect the ids in the inflated layout; a missing id leaves the field
			// null and a later call on it fails.
			playerPlay = (ImageButton) findViewById(R.id.player_play_btn);
			playerPause = (ImageButton) findViewById(R.id.player_pause_btn);
			playerNext = (ImageButton) findViewById(R.id.player_next_btn);
			playerPrev = (ImageButton) findViewById(R.id.player_prev_btn);
			playerSlide = (ImageButton) findViewById(R.id.player_slide_btn);
			playerCoverBack = (ImageView) findViewById(R.id.player_cover_back);
			playerCover = (ImageView) findViewById(R.id.player_cover);
			playerList = (ListView) findViewById(R.id.player_list);
			playerAnim = (FCAnimatableImageView) findViewById(R.id.player_anim);
			playerProgressBackBack = findViewById(R.id.player_progressbackback);
			playerProgressBack = findViewById(R.id.player_progressback);
			playerProgressTop = findViewById(R.id.player_progresstop);
			playerTitle = (TextView) findViewById(R.id.player_currenttitle);
			playerGesture = (FCModulePlayerGestureView) findViewById(R.id.player_gesture);
			playerProgressArrow = (ImageView) findViewById(R.id.player_progressarrow);
			
			// other element depending on orientation
			if(FCFoloBoxController.instance!=null && FCFoloBoxController.instance.isLandscapeMode) {
				// Landscape ui
				playerLeftBack = (ImageView) findViewById(R.id.player_leftback);
				// Landscape-only children; in portrait they stay null, and only the landscape
				// branch of onLayout touches them.
				playerRightBack = (ImageView) findViewById(R.id.player_rightback);
				playerLeftFilet = (ImageView) findViewById(R.id.player_leftfilet);
				playerRightFilet = (ImageView) findViewById(R.id.player_rightfilet);
				playerOverSlide = (Button) findViewById(R.id.player_overslide_btn);
			} else {
				// Portrait-only children, used only by the portrait branch of onLayout.
				playerVSeparator = (ImageView) findViewById(R.id.player_vseparator);
				playerTitleBack = (ImageView) findViewById(R.id.player_titleback);
			}
			
			// 180 degrees is the closed-panel rotation. Every open or close animation rotates the
			// button to 0 (fully open) or back to 180.
			playerSlide.setRotation(180);
			
			// Queue list
			if(FCFoloBoxController.instance!=null && !isInEditMode()) {
				// runOnUiThread runs the adapter hookup at once on the UI thread, or posts it from
				// any other thread, since init can be reached from update.
				FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playerList.setAdapter(datasource);
					}
				});
			}
			// These two calls sit outside the controller check, so they also run in the layout
			// editor.
			playerList.setSoundEffectsEnabled(false);
			playerList.setOnItemClickListener(playerClickItemListener);
			
			// Everything that needs the controller is skipped in the layout editor. The update
			// loop is started here, once, and only serviceBind hands it on after a resume.
			if(FCFoloBoxController.instance!=null && !isInEditMode()) {
				// Animation
				playerAnim.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.player_centre0001, R.drawable.player_centre0032);
				// Frames player_centre0001..player_centre0032 loop forever, and the view is
				// neither hidden nor removed when stopped.
				playerAnim.hideOnStop = false;
				playerAnim.loop = true;
				playerAnim.removeOnStop = false;
				FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {@Override public void run() { playerAnim.startAnimating(); }});
				
				// Player sliding
				playerSlide.setSoundEffectsEnabled(false);
				// Taps are ignored while an animation runs. Otherwise the current state picks the
				// animation, always with a 500 ms duration.
				View.OnClickListener slideClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(!animating) {
							FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Fully open: animate the ratio from 1 down to 0 and turn the
									// button back to 180.
									if(state==2) {
										animationStepTarget = 0;
										animationStepStart = 1;
										animating = true;
										openAnimation.setDuration(500);
										openAnimation.setAnimationListener(openAnimationListener);
										rotationStart = playerSlide.getRotation();
										rotationTarget = 180;
										startAnimation(openAnimation);
									} else if(state==1) {
										// Semi-open: the start ratio divides by the full measured
										// height. For example, with semi 204, closed 90 and height
										// 1000 the ratio is 0.294, and the panel animates from
										// there to fully open.
										animationStepStart = (semiOpenedHeight + closedHeight) / (float) getMeasuredHeight();
										animationStepTarget = 1;
										animating = true;
										openAnimation.setDuration(500);
										openAnimation.setAnimationListener(openAnimationListener);
										rotationStart = playerSlide.getRotation();
										rotationTarget = 0;
										startAnimation(openAnimation);
									} else {
										// Closed: the button only opens in landscape; in portrait
										// a closed panel opens through the gesture area instead.
										if(FCFoloBoxController.instance.isLandscapeMode) {
											// The parent is told first, so the panel is shown
											// before the animation starts.
											parentView.playerShow(true);
											animationStepStart = 0;
											animationStepTarget = 1;
											animating = true;
											openAnimation.setDuration(500);
											openAnimation.setAnimationListener(openAnimationListener);
											rotationStart = playerSlide.getRotation();
											rotationTarget = 0;
											startAnimation(openAnimation);
										}
									}
								}
							});
						}
					}
				};
				// The landscape over-slide button shares this listener and is laid out over a
				// wider rectangle around the slide button.
				playerSlide.setOnClickListener(slideClickListener);
				if(playerOverSlide!=null) playerOverSlide.setOnClickListener(slideClickListener);
				playerGesture.init(this);
				
				// Buttons
				playerPlay.setSoundEffectsEnabled(false);
				playerPlay.setOnClickListener(playBtnClickListener);
				playerPause.setSoundEffectsEnabled(false);
				playerPause.setOnClickListener(pauseBtnClickListener);
				playerNext.setSoundEffectsEnabled(false);
				playerNext.setOnClickListener(nextBtnClickListener);
				playerPrev.setSoundEffectsEnabled(false);
				playerPrev.setOnClickListener(prevBtnClickListener);
				
				// Starts the update loop on the worker; after a resume, serviceBind queues
				// startUpdateUI again.
				worker.execute(startUpdateUI);
			}
			
			playerGesture.setSoundEffectsEnabled(false);
			// A tap on the gesture area opens a closed panel (see openPlayerListener).
			playerGesture.setOnClickListener(openPlayerListener);
		}
	}
	
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout may run before init has found anything, so every child placement is guarded by
		// playerTopBack.
		init();
		
		if(playerTopBack!=null) {
			int parentWidth = r-l, parentHeight = b-t, topHeight, topWidth;
			
			// In landscape the top bar keeps a width/height ratio of 1/0.291667 (about 3.43). For
			// example, a 1200 px width gives 1200/3*0.291667 = 116 before the FCPixelSizeUtils
			// bound, then topWidth = 397, centred from x=401 to x=798.
			if (FCFoloBoxController.instance.isLandscapeMode) {
				topHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0, 0.6f, (int) (parentWidth/3*0.291667f));
				topWidth = (int) (topHeight/0.291667f);
				
				// Vertical shift of the side parts, relative to the screen bottom
				int[] screenLocation = new int[2];
				// The on-screen position is read at every layout, so it follows the panel as it
				// slides.
				getLocationOnScreen(screenLocation);
				// shift+topHeight equals the screen bottom in this view's coordinates. The side
				// parts drawn with +shift therefore stay anchored to the screen bottom wherever
				// the view sits.
				int shift = (FCMainActivity.dm.heightPixels-screenLocation[1])-(100*topHeight/100);
				
				playerTopBack.layout((parentWidth-topWidth) >> 1, 0,
						(parentWidth+topWidth) >> 1, topHeight);
				playerList.layout((parentWidth-topWidth) >> 1, topHeight,
						(parentWidth+topWidth) >> 1, parentHeight);
				playerGesture.layout((parentWidth-topWidth) >> 1, 0,
						(parentWidth+topWidth) >> 1, 40*topHeight/100);
				
				// Side backgrounds start 23.34% down the bar, the same amount that fixedHeight
				// subtracts from closedHeight.
				playerLeftBack.layout(0, (int) (23.34*topHeight/100)+shift, (parentWidth-topWidth) >> 1, shift+topHeight);
				playerRightBack.layout((parentWidth+topWidth) >> 1, (int) (23.34*topHeight/100)+shift, parentWidth, shift+topHeight);
				playerLeftFilet.layout(((parentWidth-topWidth) >> 1)-(int) (0.2*parentWidth/100), 26*topHeight/100+shift, (parentWidth-topWidth) >> 1, shift+topHeight);
				playerRightFilet.layout((parentWidth+topWidth) >> 1, 26*topHeight/100+shift, ((parentWidth+topWidth) >> 1)+(int) (0.2*parentWidth/100), shift+topHeight);
				playerPlay.layout((parentWidth >> 1)-(3*topWidth/100), (int) (37.5*topHeight/100), (parentWidth >> 1)+(int) (4.5*topWidth/100), (int) (72.5*topHeight/100));
				playerPause.layout((parentWidth >> 1)-(4*topWidth/100), 35*topHeight/100, (parentWidth >> 1)+(4*topWidth/100), 75*topHeight/100);
				playerPrev.layout((parentWidth >> 1)-(int) (32.2*topWidth/100), (int) (47*topHeight/100), (parentWidth >> 1)-(int) (19.3*topWidth/100), 78*topHeight/100);
				playerNext.layout((parentWidth >> 1)+(int) (19.3*topWidth/100), (int) (47*topHeight/100), (parentWidth >> 1)+(int) (32.2*topWidth/100), 78*topHeight/100);
				playerSlide.layout((parentWidth >> 1)+(int) (40.8*topWidth/100), (int) (48*topHeight/100), (parentWidth >> 1)+(int) (46.3*topWidth/100), 77*topHeight/100);
				playerOverSlide.layout((parentWidth >> 1)+(int) (35.8*topWidth/100), (int) (40*topHeight/100), (parentWidth >> 1)+(50*topWidth/100), 85*topHeight/100);
				playerAnim.layout((parentWidth >> 1)-(12*topWidth/100), 12*topHeight/100, (parentWidth >> 1)+(12*topWidth/100), (int) (95.5*topHeight/100));
	
				// The right half is the strip between the centred bar and the right edge; the
				// cover and the progress bar live there.
				int rightHalfLeft = (parentWidth+topWidth) >> 1, rightHalfWidth = (parentWidth-rightHalfLeft);
				playerCoverBack.layout(rightHalfLeft+(int) (rightHalfWidth*3.0/100), (int) (35*topHeight/100)+shift,
						rightHalfLeft+(int) (rightHalfWidth*3.0/100)+(55*topHeight/100), (90*topHeight/100)+shift);
				playerCover.layout(rightHalfLeft+(int) (rightHalfWidth*4.05/100), (40*topHeight/100)+shift,
						rightHalfLeft+(int) (rightHalfWidth*4.05/100)+(45*topHeight/100), (int) (85.5*topHeight/100)+shift);
				// Uses playerCoverBack.getRight() from the layout call just above, so the cover
				// must be placed before the progress bars. The bar is centred between the cover
				// and the right edge and is 20% of the right half shorter than that gap.
				int progColCenter = (playerCoverBack.getRight()+parentWidth) >> 1, progWidth = parentWidth-playerCoverBack.getRight()-(rightHalfWidth*20/100);
				playerProgressBackBack.layout(progColCenter-(progWidth >> 1), (57*topHeight/100)+shift, progColCenter+(progWidth >> 1), (68*topHeight/100)+shift);
				// The inner bars are 2% of the right half narrower than their frame. The filled
				// bar's width is playerTime (0..1) times that width.
				progWidth -= rightHalfWidth*2/100;
				playerProgressBack.layout(progColCenter-(progWidth >> 1), (59*topHeight/100)+shift, progColCenter+(progWidth >> 1), (66*topHeight/100)+shift);
				playerProgressTop.layout(progColCenter-(progWidth >> 1), (59*topHeight/100)+shift, (progColCenter-(progWidth >> 1))+(int) (playerTime*progWidth), (66*topHeight/100)+shift);
				playerTitle.layout(parentWidth*2/100, (int) (38*topHeight/100)+shift, rightHalfWidth*95/100, (87*topHeight/100)+shift);
				// playerList was laid out above, so getWidth() already gives its new width. The
				// title text is 40% of the bounded size.
				int textSize = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.3f, 0.35f, playerList.getWidth()*15/100);
				playerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize*40/100));
				// The arrow is centred on the playhead along playerProgressBack's fresh bounds,
				// with a half-width of 8.75% of topHeight.
				playerProgressArrow.layout(playerProgressBack.getLeft()+(int) ((playerTime*(playerProgressBack.getRight()-playerProgressBack.getLeft()))-(8.75*topHeight/100)),
						playerProgressBack.getTop(),
						playerProgressBack.getLeft()+(int) ((playerTime*(playerProgressBack.getRight()-playerProgressBack.getLeft()))+(8.75*topHeight/100)),
						playerProgressBackBack.getBottom());
				
				// Right filet is drawn mirrored
				playerRightFilet.setScaleX(-1.0f);
				
				// Landscape has no semi-open stop: semiOpenedHeight 0 makes slideEnd pick only
				// close or open. For example, topHeight 116 gives fixedHeight 116 - 27 = 89.
				closedHeight = topHeight;
				fixedHeight = closedHeight-(int) (23.34*topHeight/100);
				semiOpenedHeight = 0;
				
			} else {
				// Portrait sizes everything from topHeight = width*0.2515625; a 720 px width gives
				// 181.
				topHeight = (int) (parentWidth*0.2515625f);
				playerTopBack.layout(0, 0, parentWidth, topHeight);
				playerPlay.layout((int) (46.25*parentWidth/100), (55*topHeight/100), (55*parentWidth/100), 90*topHeight/100);
				playerPause.layout((int) (45.625*parentWidth/100), (55*topHeight/100), (int) (54.375*parentWidth/100), (90*topHeight/100));
				playerNext.layout((int) (68.75*parentWidth/100), (int) (57.5*topHeight/100), (int) (81.5625*parentWidth/100), (int) (86.25*topHeight/100));
				playerPrev.layout((int) (18.75*parentWidth/100), (int) (57.5*topHeight/100), (int) (31.5625*parentWidth/100), (int) (86.25*topHeight/100));
				playerSlide.layout((int) (90.3125*parentWidth/100), (int) (57.5*topHeight/100), (int) (97.5*parentWidth/100), (int) (86.25*topHeight/100));
				playerCoverBack.layout((int) (2.5*parentWidth/100), (int) (52.5*topHeight/100), (int) (12.5*parentWidth/100), (int) (92.5*topHeight/100));
				playerCover.layout((int) (3.4375*parentWidth/100), (55*topHeight/100), (int) (11.5625*parentWidth/100), (int) (87.5*topHeight/100));
				// The list starts at 162.5% of topHeight, right under the title strip
				// (110%..162.5%).
				playerList.layout(0, (int) (162.5*topHeight/100), parentWidth, parentHeight);
				playerAnim.layout((int) (37.5*parentWidth/100), 22*topHeight/100, (int) (62.5*parentWidth/100), 122*topHeight/100);
				playerProgressBackBack.layout(0, topHeight, parentWidth, 110*topHeight/100);
				playerProgressBack.layout(0, (int) (102.5*topHeight/100), parentWidth, (int) (107.5*topHeight/100));
				playerVSeparator.layout((int) (13.4375*parentWidth/100), (55*topHeight/100), 15*parentWidth/100, (90*topHeight/100));
				playerTitleBack.layout(0, 110*topHeight/100, parentWidth, (int) (162.5*topHeight/100));
				// The arrow spans 8.75% of topHeight on each side of playerTime*width, so at 0 or
				// 1 it sticks half out of the view.
				playerProgressArrow.layout((int) ((playerTime*parentWidth)-(8.75*topHeight/100)), (int) (102.5*topHeight/100), (int) ((playerTime*parentWidth)+(8.75*topHeight/100)), 110*topHeight/100);
				playerTitle.layout((int) (3.75*parentWidth/100), (115*topHeight/100), (int) (96.25*parentWidth/100), (int) (156.25*topHeight/100));
				int textSize = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.3f, 0.35f, playerList.getWidth()*15/100);
				playerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize*40/100));
				
				// The gesture area covers everything above the list, down to the title strip's
				// bottom just laid out.
				playerGesture.layout(0, 0, parentWidth, playerTitleBack.getBottom());
				
				// With topHeight 181: closedHeight = 90, fixedHeight = 45, and semiOpenedHeight =
				// 294 - 90 = 204, the extra height the title row shows in the semi-open state.
				closedHeight = 50*topHeight/100;
				fixedHeight = (50*closedHeight/100);
				semiOpenedHeight = (playerTitleBack.getBottom())-closedHeight;
				playerProgressTop.layout(0, (int) (102.5*topHeight/100), (int) (playerTime*parentWidth), (int) (107.5*topHeight/100));
			}
		}
	}
	
	/**
	 * Only the title, gesture and list children are measured, with exact sizes that match what
	 * onLayout gives them. The other children get their bounds only from layout(), and
	 * View.onMeasure sizes this view from the specs.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec), parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		if(playerTitle==null) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else if(!isInEditMode() && !FCFoloBoxController.instance.isLandscapeMode) {
			int topHeight = (int) (parentWidth*0.2515625f);
			
			// The title is 92.5% wide (3.75%..96.25%) and 41.25% of topHeight high, the same box
			// onLayout uses.
			playerTitle.measure(MeasureSpec.makeMeasureSpec((int) (92.5*parentWidth/100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (41.25*topHeight/100), MeasureSpec.EXACTLY));
			playerGesture.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (162.5*topHeight/100), MeasureSpec.EXACTLY));
			playerList.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight-(int) (162.5*topHeight/100), MeasureSpec.EXACTLY));
			super.onMeasure(MeasureSpec.makeMeasureSpec(parentWidth ,MeasureSpec.EXACTLY), heightMeasureSpec);
		} else {
			// Repeats onLayout's landscape topHeight/topWidth formula, so measured and laid-out
			// sizes agree.
			int topHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0, 0.6f, (int) (parentWidth/3*0.291667f));
			int topWidth = (int) (topHeight/0.291667f), right = (parentWidth+topWidth) >> 1, rightHalfWidth = (parentWidth-right);
			// Same width and height as the landscape title box in onLayout (2%..95% of the right
			// half, 38%..87% of topHeight).
			playerTitle.measure(MeasureSpec.makeMeasureSpec((rightHalfWidth*95/100)-(parentWidth*2/100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(49*topHeight/100, MeasureSpec.EXACTLY));
			playerList.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight-topHeight, MeasureSpec.EXACTLY));
			playerGesture.measure(MeasureSpec.makeMeasureSpec(topWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40*topHeight/100, MeasureSpec.EXACTLY));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Slide player ui.
	 * @param step slide offset in pixels to add, negative → opens the panel
	 */
	public void slide(float step) {
		// The raw drag total is kept separately from the shown offset, so a drag can move through
		// the semi-open stop without the finger losing its place.
		internalSlideStep += step;
		if(state==0) {
			// Closed: the offset is clamped to [-(height+semi-closed), 0]. With height 1000, semi
			// 204 and closed 90 the range is [-1114, 0].
			if(internalSlideStep>0) {
				internalSlideStep = 0;
			} else if(internalSlideStep<-(getMeasuredHeight()+semiOpenedHeight-closedHeight)) {
				internalSlideStep = -(getMeasuredHeight()+semiOpenedHeight-closedHeight);
			}
			// The panel follows the finger up to semi, holds there while the finger moves another
			// semi, then follows again shifted by semi. For example, -150 → -150, -300 → -204,
			// -500 → -296, and -1114 → -910, which is fully open.
			if(internalSlideStep>-semiOpenedHeight) {
				slideStep = internalSlideStep;
			} else if(internalSlideStep<=-semiOpenedHeight && internalSlideStep>=-semiOpenedHeight*2) {
				slideStep = -semiOpenedHeight;
			} else {
				slideStep = internalSlideStep+semiOpenedHeight;
			}
		} else if(state==1) {
			// Semi-open: positive offsets close and negative ones open, clamped to
			// [-(height-semi-closed), semi], which is [-706, 204] in the example above.
			if(internalSlideStep>semiOpenedHeight) {
				internalSlideStep = semiOpenedHeight;
			} else if(internalSlideStep<-(getMeasuredHeight()-semiOpenedHeight-closedHeight)) {
				internalSlideStep = -(getMeasuredHeight()-semiOpenedHeight-closedHeight);
			}
			slideStep = internalSlideStep;
		} else if(state==2) {
			// Fully open: only downward drags count, up to height-closed (910 in the example).
			if(internalSlideStep<0) {
				internalSlideStep = 0;
			} else if(internalSlideStep>getMeasuredHeight()-closedHeight) {
				internalSlideStep = getMeasuredHeight()-closedHeight;
			}
			slideStep = internalSlideStep;
		}
		// The parent lays out again after every change of slideStep.
		getParent().requestLayout();
	}
	
	/**
	 * Turns the drag position into an opening ratio over the travel height-closed, picks where to
	 * settle, and animates there.
	 */
	public void slideEnd() {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(state==0) {
					// Example with height 1000, closed 90 and slideStep -296: start = 296/910 ≈
					// 0.325. Because 296 is above semi 204 the target is 1, and the duration is
					// 500*0.675 ≈ 337 ms.
					animationStepStart = -slideStep/(float) (getMeasuredHeight()-closedHeight);
					// A drag shorter than half the closed height falls back to closed.
					if(-slideStep<=(closedHeight*0.5f)) {
						// close
						animationStepTarget = 0;
					} else if(-slideStep<=semiOpenedHeight) {
						// semi open
						animationStepTarget = semiOpenedHeight/(float) (getMeasuredHeight()-closedHeight);
					} else {
						// open
						animationStepTarget = 1;
					}
				} else if(state==1) {
					// From semi-open, any release with slideStep ≤ 0 opens fully, and only a
					// downward offset closes.
					animationStepStart = (-slideStep+semiOpenedHeight)/(float) (getMeasuredHeight()-closedHeight);
					if(slideStep>0) {
						// close
						animationStepTarget = 0;
					} else {
						// open
						animationStepTarget = 1;
					}
				} else {
					// From fully open, a release at 0 gives start = target = 1 and a zero-length
					// animation that just re-sets state 2.
					animationStepStart = (-slideStep+getMeasuredHeight()-closedHeight)/(float) (getMeasuredHeight()-closedHeight);
					if(slideStep>0) {
						// close
						animationStepTarget = 0;
					} else {
						// open
						animationStepTarget = 1;
					}
				}
				// The drag offsets are zeroed in the same UI-thread run, so from here on
				// animationStep alone carries the position.
				animationStep = animationStepStart;
				internalSlideStep = 0;
				slideStep = 0;
				animating = true;
				// The duration scales with the distance left: 500 ms for a full 0→1 travel.
				openAnimation.setDuration((long) ((500)*(Math.abs(animationStepTarget-animationStepStart))));
				rotationStart = playerSlide.getRotation();
				openAnimation.setAnimationListener(openAnimationListener);
				// As for a tap: the button turns to 0 when the player ends fully opened, else to 180.
				if(animationStepTarget==1) {
					rotationTarget = 0;
				} else {
					rotationTarget = 180;
				}
				// The parent is told to show the panel even when closing; onAnimationEnd hides it
				// again once the panel ends closed.
				if(parentView!=null) parentView.playerShow(true);
				startAnimation(openAnimation);
			}
		});
	}
	
	public void update() {
		// Playlist
		init();
		try {
			// If any key is missing, the JSONException leaves the previous playlist in place.
			playlist = playerModule.datas().getJSONObject("Player").getJSONArray("Playlists").getJSONObject(0).getJSONArray("Tracks");
		} catch (JSONException e) { }
		// When bound, the new data goes straight to the service; otherwise serviceBind starts
		// binding and onServiceConnected hands the data over.
		if(serviceBind()) {
			playerService.playerModule = playerModule;
			playerService.playlist = playlist;
		}
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no track selected yet, the title shows the first track's name.
				if(selectedCellIndex==-1) {
					try {
						playerTitle.setText(playlist.getJSONObject(0).getString("Title"));
					} catch (JSONException e) { }
				}
				datasource.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Set current playing title and cover.
	 * @param currentTrackIndex index of the track in the playlist
	 */
	public void setCurrentTitle(final int currentTrackIndex) {
		// The index is stored at once; the title and cover are applied later on their own threads.
		selectedCellIndex = currentTrackIndex;
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					playerTitle.setText(playlist.getJSONObject(currentTrackIndex).getString("Title"));
				} catch (JSONException e) { }
			}
		});
		// The cover download runs on the worker, so it delays the UI update loop that shares that
		// single thread.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String cover = playlist.getJSONObject(currentTrackIndex).getString("Cover");
					if(cover!=null && cover.length()>0) {
						try {
							final URL url = new URL(cover);
							try {
								InputStream in = url.openStream();
								BitmapFactory.Options opts = new BitmapFactory.Options();
								// inDensity and inTargetDensity are both 1, so decoding applies no
								// density scaling.
								opts.inScaled = true;
								opts.inDensity = 1;
								opts.inTargetDensity = 1;
								opts.inPurgeable = true;
								final Bitmap pict = BitmapFactory.decodeStream(in, null, opts);
								FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// decodeStream may return null for unreadable data, which
										// also clears the cover.
										playerCover.setImageBitmap(pict);
									}
								});
								in.close();
								// Returns only after a stream was opened and decoded. A missing or
								// empty "Cover", a bad URL or an IO error falls through to clear
								// the image.
								return;
							} catch(IOException e) { }
						} catch (MalformedURLException e) { }
					}
				} catch (JSONException e) { }
				FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playerCover.setImageBitmap(null);
					}
				});
			}
		});
	}
	
	/**
	 * Bind player service if it isn't.
	 * @return true if already bound
	 */
	public boolean serviceBind() {
		// playerServiceBound only becomes true in onServiceConnected, so this returns false until
		// the connection has arrived.
		if(!playerServiceBound) {
			// A resume starts a new session (and binds again): the ui update loop follows it.
			worker.execute(startUpdateUI);
			Intent playerIntent = new Intent(FCFoloBoxController.instance.appContext, FCPlayerService.class);
			// The service is started as well as bound, so unbinding alone doesn't end it.
			FCFoloBoxController.instance.appContext.startService(playerIntent);
			FCFoloBoxController.instance.appContext.bindService(playerIntent, playerServiceConnexion, Context.BIND_AUTO_CREATE);
			return false;
		}
		return true;
	}
	
	/**
	 * Unbind player service.
	 */
	public void serviceUnbind() {
		if(playerServiceBound) {
			// The service's back-reference is cleared before unbinding, so it no longer points at
			// this view.
			playerService.bindedView = null;
			FCFoloBoxController.instance.appContext.unbindService(playerServiceConnexion);
			playerServiceBound = false;
		}
	}
	
	/**
	 * Service bound, play track at selectedCellIndex.
	 */
	private void servicePlay() {
		// Set first so that, if binding is still needed, onServiceConnected calls servicePlay
		// again.
		trackToPlay = true;
		if(serviceBind()) {
			trackToPlay = false;
			// No selection plays the first track, and an index past the end plays the last one.
			if(selectedCellIndex==-1) {
				selectedCellIndex = 0;
			} else if(selectedCellIndex>=playlist.length()) {
				selectedCellIndex = playlist.length()-1;
			}
			playerService.play(selectedCellIndex);
		}
	}
	
	private View.OnClickListener playBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			servicePlay();
		}
	};
	
	private View.OnClickListener pauseBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Pause does nothing while the service isn't bound.
			if(playerServiceBound) playerService.pause();
		}
	};
	
	private View.OnClickListener prevBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Wraps backwards; for example, 5 tracks at index 0 give 4, and no selection (-1) also
			// lands on the last track.
			selectedCellIndex--;
			if(selectedCellIndex<0) selectedCellIndex = playlist.length()-1;
			servicePlay();
		}
	};
	
	private View.OnClickListener nextBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Wraps forwards; with no selection (-1) this gives 0.
			selectedCellIndex++;
			if(selectedCellIndex>=playlist.length()) selectedCellIndex = 0;
			servicePlay();
		}
	};
	
	private View.OnClickListener openPlayerListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Acts only on a closed, idle panel.
			if(state==0 && !animating) {
				if(parentView!=null) parentView.playerShow(true);
				// In portrait with a track selected, a tap stops at semi-open so the title row
				// shows. Otherwise it opens fully.
				if(selectedCellIndex!=-1 && !FCFoloBoxController.instance.isLandscapeMode) {
					animationStepTarget = semiOpenedHeight/(float) (getMeasuredHeight()-closedHeight);
					animationStepStart = 0;
					animating = true;
					openAnimation.setDuration(500);
					openAnimation.setAnimationListener(openAnimationListener);
					rotationStart = playerSlide.getRotation();
					rotationTarget = 180;
					startAnimation(openAnimation);
				} else {
					animationStepTarget = 1;
					animationStepStart = 0;
					animating = true;
					openAnimation.setDuration(500);
					openAnimation.setAnimationListener(openAnimationListener);
					rotationStart = playerSlide.getRotation();
					rotationTarget = 0;
					startAnimation(openAnimation);
				}
			}
		}
	};

	/**
	 * Queue list adapter.
	 */
	public class FCModuleViewPlayerAdapter extends BaseAdapter {
		public int getCount() {
			// An unparsed playlist shows an empty list.
			return playlist!=null ? playlist.length() : 0;
		}

		public Object getItem(int position) {
			// Returns null when the position has no JSON object.
			JSONObject result = null;
			try {
				result = playlist.getJSONObject(position);
			} catch (JSONException e) { }
			return result;
		}

		public long getItemId(int position) { return position; }

		public View getView(final int position, View convertView, ViewGroup parent) {
			FCModulePlayerCellView result;
			// Recycled cells are reused as is. New cells are inflated from the layout that matches
			// the current orientation.
			if(convertView!=null) result = (FCModulePlayerCellView) convertView;
			else {
				LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
				if(FCFoloBoxController.instance.isLandscapeMode) result = (FCModulePlayerCellView) inflater.inflate(R.layout.fcmodule_playercell_landscape, null);
				else result = (FCModulePlayerCellView) inflater.inflate(R.layout.fcmodule_playercell, null);
			}
			if(position==selectedCellIndex) {
				// The first time the selected row is built, a click on it is posted 500 ms later,
				// using whatever selectedCell holds then.
				if(selectedCell==null) {
					
					playerList.postDelayed(new Runnable() { @Override public void run() { playerList.performItemClick(selectedCell, selectedCellIndex, selectedCellIndex); } }, 500);
				}
				selectedCell = result;
				selectedCell.select(true);
			} else result.select(false);
			// A recycled view that was the selected cell and now shows another row drops that
			// role. The selected row is then re-adopted when it is built again.
			if(convertView==selectedCell && position!=selectedCellIndex) selectedCell = null;
			// getItem may return null here when the position has no JSON object.
			result.setData((JSONObject) getItem(position));
			return result;
		}
		
		/**
		 * Every row is clickable.
		 */
		public boolean areAllItemsEnabled() { return true; }

		public boolean isEnabled(int position) { return true; }
		
	}

	/** Item click listener */
	private AdapterView.OnItemClickListener playerClickItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View cellView, int position, long id) {
			// Clicking the row that is already selected does nothing.
			if(selectedCell!=cellView) {
				if(selectedCell!=null) selectedCell.select(false);
				selectedCell = (FCModulePlayerCellView) cellView;
				selectedCell.select(true);
				selectedCellIndex = position;
				try {
					// These three runtime exceptions from servicePlay are swallowed, which leaves
					// the new selection in place without playback.
					servicePlay();
				} catch (IllegalArgumentException e) { } catch (SecurityException e) { } catch (IllegalStateException e) { }
			}
		}
	};
	
	/** Animation used to open and close player */
	private Animation openAnimation = new Animation() {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation; for example, start 0.325 and target 1 give 0.6625 halfway
			// through.
			animationStep = animationStepStart+((animationStepTarget-animationStepStart)*interpolatedTime);
			playerSlide.setRotation(rotationStart+((rotationTarget-rotationStart)*interpolatedTime));
			// Each frame asks the parent to lay out again so the new ratio takes effect.
			if(getParent()!=null) getParent().requestLayout();
		}
	};
	
	/** Plays the open sound and updates the state at the end of the open/close animation */
	private Animation.AnimationListener openAnimationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			// The open sound plays only when leaving the closed state towards a target above 0.
			if(state==0 && animationStepTarget>0) playOpenSound();
		}
		public void onAnimationRepeat(Animation animation) { }
		public void onAnimationEnd(Animation animation) {
			// Targets are only ever exactly 0, exactly 1 or the semi-open ratio, so the target
			// alone decides the final state.
			if(animationStepTarget==1) {
				state = 2;
			} else if(animationStepTarget==0) {
				state = 0;
			} else {
				state = 1;
			}
			if(state==0 && parentView!=null) parentView.playerShow(false);
			// Clearing the lock last lets taps, drags and closePlayer start new animations again.
			animating = false;
		}
	};
	
	/** Starts the ui update loop for the current session, or hands the running loop over to it */
	private Runnable startUpdateUI = new Runnable() {
		public void run() {
			// Runs on the worker thread, like updateUI, so these two fields need no locking.
			updateSessionId = FCMainActivity.sessionId;
			// A loop that is already running just adopts the new session id, so a second loop
			// never starts.
			if(!updateRunning) {
				updateRunning = true;
				updateUI.run();
			}
		}
	};
	
	/** Updates ui */
	private Runnable updateUI = new Runnable() {
		public void run() {
			// The loop reschedules itself only while the session it runs for is the current one.
			// Otherwise (the activity was destroyed or recreated) it stops.
			if(updateSessionId==FCMainActivity.sessionId) {
				// Polling happens in landscape, or in portrait once the panel isn't closed.
				if((FCFoloBoxController.instance!=null && FCFoloBoxController.instance.isLandscapeMode) || state!=0) {
					if(playerServiceBound && playerService.player!=null && playerService.player.isPlaying()) {
						// The position becomes a 0..1 ratio; for example, 30000 ms of 120000 ms
						// gives 0.25. While paused, the last ratio stays.
						playerTime = playerService.player.getCurrentPosition()/(float) playerService.player.getDuration();
						playing = true;
					} else if(!(playerServiceBound && playerService.player!=null && playerService.player.isPlaying())) {
						playing = false;
					}
					// Swaps play and pause only when they disagree with playing, then lays out
					// again so the progress bar and arrow follow playerTime.
					post(new Runnable() {
						@Override
						public void run() {
							if(playing && playerPause.getVisibility()==View.INVISIBLE) {
								playerPause.setVisibility(View.VISIBLE);
								playerPlay.setVisibility(View.INVISIBLE);
							} else if(!playing && playerPause.getVisibility()==View.VISIBLE) {
								playerPause.setVisibility(View.INVISIBLE);
								playerPlay.setVisibility(View.VISIBLE);
							}
							requestLayout();
						}
					});
				}
				// Re-scheduled on the same single thread, so runs never overlap: about 25 per
				// second.
				worker.schedule(updateUI, 40, TimeUnit.MILLISECONDS);
			} else updateRunning = false;
		}
	};
	
	/**
	 * Close player.
	 */
	public void closePlayer() {
		if(!animating) {
			// Only semi-open uses the semi formula. Any other state uses the fully-open one, which
			// gives 1 when slideStep is 0.
			if(state==1) {
				animationStepStart = (-slideStep+semiOpenedHeight)/(float) (getMeasuredHeight()-closedHeight);
			} else {
				animationStepStart = (-slideStep+getMeasuredHeight()-closedHeight)/(float) (getMeasuredHeight()-closedHeight);
			}
			animationStepTarget = 0;
			animationStep = animationStepStart;
			internalSlideStep = 0;
			slideStep = 0;
			animating = true;
			// As in slideEnd, the duration is 500 ms scaled by the distance to 0.
			openAnimation.setDuration((long) ((500)*(Math.abs(animationStepTarget-animationStepStart))));
			rotationStart = playerSlide.getRotation();
			openAnimation.setAnimationListener(openAnimationListener);
			rotationTarget = 180;
			startAnimation(openAnimation);
		}
	}
	
	/**
	 * Player's player service connexion, initialise it after binding
	 */
	private ServiceConnection playerServiceConnexion = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// The flag is cleared first so the button handlers stop calling into the service.
			playerServiceBound = false;
			playerService.bindedView = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from its own binder type, so this only works in the same process.
			playerService = ((FCPlayerService.FCPlayerBinder) service).getService();
			playerService.playerModule = playerModule;
			playerService.playlist = playlist;
			playerService.bindedView = FCModuleViewPlayer.this;
			// -1 means the service has no current track; otherwise the title and cover are synced
			// to it.
			if(playerService.currentTrackIndex!=-1) setCurrentTitle(playerService.currentTrackIndex);
			// Set before servicePlay, so serviceBind returns true there and plays instead of
			// binding again.
			playerServiceBound = true;
			if(trackToPlay) {
				servicePlay();
			}
		}
	};
	
	private void playOpenSound() {
		// A new MediaPlayer is created for each opening, and the completion listener releases it.
		MediaPlayer player = new MediaPlayer();
		try {
			// openFd gives a descriptor with offset and length into the packaged assets, which is
			// why all three are passed on.
			AssetFileDescriptor soundFile = FCFoloBoxController.instance.appContext.getAssets().openFd("player.mp3");
			try {
				player.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(), soundFile.getLength());
			} finally {
				// The descriptor is closed in finally, whether setDataSource succeeded or threw.
				soundFile.close();
			}
			// Released once the sound has played, or failed (an error without its own listener
			// ends in completion too).
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) { mp.release(); }
			});
			// prepare runs synchronously on the calling thread, here the animation start on the UI
			// thread.
			player.prepare();
			player.start();
		} catch (IOException e) {
			// On an IO failure the player is released here, because no completion will ever come.
			player.release();
		}
	}

}
