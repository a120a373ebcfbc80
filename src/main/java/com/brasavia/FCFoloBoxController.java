/*
 * Drives the app from the splash screen to the mosaic, moves between the mosaic and the module
 * views, and keeps app data refreshed in the background. On start, init builds the mosaic with its
 * splash animation and calls splashScreenIsReady. That starts FCAppParamRequest on its own thread,
 * which loads the app parameters from the server or from a saved local copy, schedules the end of
 * the splash, may fetch an interstitial ad, and then runs FCAppStreamRequest to load the module
 * data. FCUpdateAppStream repeats that data request on the shared scheduled pool while the session
 * that scheduled it is current. Opening a module slides it in by driving mosaicStep and moduleStep
 * from an Animation, and backToMosaic reverses the slide. The static instance, appParams, the data
 * manager's ready flag and the updating and isShowingModule flags are shared between these threads
 * and decide which step may start.
 */
package com.brasavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.melvarex.fcad.FCAdGetter;
import com.melvarex.fcad.FCAdGetterListener;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datas.FCModuleDataPlayer;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.modules.views.FCModuleViewPlayer;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.socialtoolbox.FCSocialManagerListener;
import com.brasavia.utils.FCAppRater;
import com.brasavia.utils.FCFileProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This is the main class. The controller of the app. */

/** Manage faces changes and module loading. **/
public class FCFoloBoxController implements FCAdGetterListener {

    // FCFoloBoxController single instance
    public static FCFoloBoxController instance;

    // Random treatment
    public static Random rand;

    // Main runnable worker
    public ScheduledExecutorService worker;

    // An already synchronized properties hash map
    public static Properties foloboxProperties;

    // Main activity context of the application
    public Activity appContext;

    // Main view layout
    public FCMainViewLayout mainViewLayout;
    
    // General view pose on MainLayout
    private FCMosaicViewLayout mosaicView;

    /**
     * Parameters from FCAppParamRequest, taken from the server or the saved local copy. It stays
     * null until one of them parses. prepareFlurry, checkAndSetIntersticial and updatePlayer read
     * it without a null check, so they must not run before it is set.
     */
    public JSONObject appParams;

    // Context about the current module
    public boolean isShowingModule;
    /**
     * The module now on screen, or null. launchModule refuses to open another while it is set,
     * backToMosaic nulls it when the slide-out ends, and FCUpdateAppStream skips data refreshes
     * while it is non-null.
     */
    public FCModuleView moduleView;

    // Steps of left offset for mosaic and module
    // Set in a mosaic->module animation, it doesn't update anything itself
    public int mosaicStep, moduleStep;

    /**
     * Chooses the landscape player layout in updatePlayer.
     */
    public boolean isLandscapeMode;

    // Check of update data
    public volatile boolean updating;
    /**
     * updating stays true while a refresh started by FCUpdateAppStream runs, so the periodic check
     * does not start a second one. canUpdate false makes every pending FCUpdateAppStream return
     * without scheduling its next run.
     */
    public volatile boolean canUpdate;

    // End splash screen schedule
    private ScheduledFuture<?> endSplashScheduledTask;
    /**
     * Time in milliseconds when the splash started, set by splashScreenIsReady. The ad callbacks
     * subtract the time elapsed since then from their configured delays.
     */
    private long splashStart;

    // Initialize datas
    static {
        // The controller is not created here. instance must be assigned before init runs, because
        // init and its later callbacks reach the activity through instance.
        instance = null;
        rand = new Random();
        // The properties start empty, so each getProperty default below applies until init loads
        // the asset file.
        foloboxProperties = new Properties();
    }

    /* Main methods */

    public FCFoloBoxController(Activity inAppContext) {
        // Store activity context
        appContext = inAppContext;
        appParams = null;

        // Set if module is currently shown or not
        isShowingModule = false;
        moduleView = null;

        // Four pool threads are shared by the splash-end tasks, the ad launch, the periodic update
        // checks, the retry of the parameter request and the mosaic animations, and these can
        // overlap.
        worker = Executors.newScheduledThreadPool(4);

        mosaicView = null;

        mosaicStep = 0;
        moduleStep = 0;

        isLandscapeMode = false;

        // Check of update data
        updating = false;
        canUpdate = true;

        endSplashScheduledTask = null;

        splashStart = 0;
    }

    /** Init the FoloBox. Initialization depends to the view. **/
    public void init() {
        // Load custom properties of the app
        try {
            // A missing or malformed asset is ignored and leaves the properties empty. Later
            // lookups then fall back to their inline defaults, and lookups without a default, such
            // as ServerBaseURL, return null.
            InputStream is = appContext.getAssets().open("folobox_properties.xml");
            foloboxProperties.loadFromXML(is);
            is.close();
        } catch (InvalidPropertiesFormatException ipfe) { } catch (FileNotFoundException fnfe) { } catch (IOException ioe) { }

        // Initialize main view
        mainViewLayout = (FCMainViewLayout) appContext.findViewById(R.id.mainview);
        mainViewLayout.init(appContext);

        // Initialize mosaic view
        mosaicView = (FCMosaicViewLayout) instance.appContext.getLayoutInflater().inflate(R.layout.fcmosaicview, null, false);
        // Inflated with no parent and kept invisible behind the splash. It is attached to the
        // mosaic container only at the end of init.
        mosaicView.init();
        mosaicView.setVisibility(View.INVISIBLE);
        mosaicView.initImages();

        // Start animation
        Animation logoAnim = AnimationUtils.loadAnimation(instance.appContext, R.animator.foloboxsig_anim);
        mosaicView.foloboxSignature.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mosaicView.foloboxSignature.startAnimation(logoAnim);
        
        // The loader cycles through the frame resources from loader_001 to loader_180 until
        // endSplashScreen stops and hides it.
        mosaicView.splashLoader.setFrameResources(instance.appContext.getResources(), R.drawable.loader_001, R.drawable.loader_180);
        mosaicView.splashLoader.startAnimating();

        LinearLayout mosaicViewContainer = (LinearLayout) mainViewLayout.findViewById(R.id.mosaiccontainer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mosaicViewContainer.addView(mosaicView, params);

        // Starts the parameter request as soon as the views exist. Nothing in init waits for it.
        instance.splashScreenIsReady();
    }

    /** Launch the specified module view (from tile from mosaic). **/
    public void launchModule(FCModuleDataLink moduleDatalink) {
        // No need to load a second time the module or if a module is already launched
        if(moduleView != null || instance.isShowingModule)
            return;

        // Set that we show a module now
        instance.isShowingModule = true;

        // Hide credit view (if it is shown)
        if(mainViewLayout.creditView.getVisibility() == View.VISIBLE)
            mainViewLayout.headerInfoButton.performClick();

        // Instantiate the view with broadcasted datas
        moduleView = moduleDatalink.moduleData.instantiateModuleView();
        // The view needs its datalink before FCMosaicToModuleAnimation reads the header name and
        // icon through it.
        moduleView.datalink = moduleDatalink;

        // Setting moduleStep to the layout width puts the module one width to the right of the
        // mosaic before it is added. The slide later brings it to zero.
        instance.moduleStep = instance.mainViewLayout.getWidth();
        // The view is added on the UI thread, and moduleViewIsReady is called from there only
        // after the view is in its container.
        appContext.runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout moduleViewContainer = (LinearLayout) mainViewLayout.findViewById(R.id.modulecontainer);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                moduleViewContainer.addView(moduleView, params);

                // Start animation and preparation async task
                moduleViewIsReady();
            }
        });
    }

    /**
     * Slides the module out to the right and the mosaic back in, then removes the module. It needs
     * an open module, since moduleView is used without a null check.
     */
    public void backToMosaic() {
        appContext.runOnUiThread(new Runnable() {
            public void run() {
                if(mosaicView != null && mosaicView.mosaicContentView != null && mosaicView.mosaicContentView.buttons != null) {
                    // Clears the pressed state of each mosaic button, so the tile that opened the
                    // module is no longer drawn pressed.
                    for(int i = 0; i < mosaicView.mosaicContentView.buttons.length; i++) {
                        if(mosaicView.mosaicContentView.buttons[i] != null)
                            mosaicView.mosaicContentView.buttons[i].lastStatePressed = false;

                        mosaicView.mosaicContentView.invalidate();
                    }
                }

                // Display player if it is present on header
                if(instance.mainViewLayout.playerView != null)
                    instance.mainViewLayout.playerView.setVisibility(View.VISIBLE);

                // The width is read once, so every animation frame uses the same distance.
                final int w = mosaicView.getWidth();

                // unprepare runs before the slide starts, while the module is still attached.
                moduleView.unprepare();

                Animation trans = new Animation() {
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // mosaicStep goes from -w to 0 and moduleStep from 0 to w. For w = 720 at
                        // interpolatedTime 0.5, mosaicStep = -360 and moduleStep = 360, so the two
                        // views stay side by side.
                        mosaicStep = (int) (-w * (1f - interpolatedTime));
                        moduleStep = w + mosaicStep;
                        // The steps only change fields, so each frame requests a layout to move
                        // the views.
                        mainViewLayout.requestLayout();
                    }
                };

                trans.setDuration(500);
                trans.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        mainViewLayout.backToMenu.stopAnimating();
                    }
                    public void onAnimationRepeat(Animation animation) { }
                    // moduleView and isShowingModule are cleared only when the slide ends, which
                    // keeps launchModule from opening another module mid-animation.
                    public void onAnimationEnd(Animation animation) {
                        mainViewLayout.backToMenu.setVisibility(View.INVISIBLE);
                        mainViewLayout.moduleName.setVisibility(View.INVISIBLE);
                        mainViewLayout.moduleIcon.setVisibility(View.INVISIBLE);

                        LinearLayout moduleViewContainer = (LinearLayout) mainViewLayout.findViewById(R.id.modulecontainer);
                        moduleViewContainer.removeView(moduleView);

                        moduleView = null;
                        isShowingModule = false;
                    }
                });

                // The mosaic and header are made visible before the animation starts, so they can
                // be seen while sliding in.
                mosaicView.setVisibility(View.VISIBLE);
                mainViewLayout.headerAppTitle.setVisibility(View.VISIBLE);
                mainViewLayout.headerInfoButton.setVisibility(View.VISIBLE);
                // The animation is attached to the main layout only to get per-frame callbacks.
                // Its Transformation is left unchanged.
                instance.mainViewLayout.startAnimation(trans);
            }
        });
    }

    /* Utils methods */

    public void moduleViewIsReady() {
        // Do preparate on module, unless Back has taken it away in the meantime
        final FCModuleView toPrepare = moduleView;
        // If backToMosaic clears or replaces moduleView within the 1500 ms, the identity check
        // fails and the old view is not prepared. The slide is posted at 500 ms and lasts 500 ms,
        // so prepare comes after it has ended (500 + 500 = 1000 < 1500).
        mosaicView.mosaicScrollView.postDelayed(new Runnable() {
            public void run() {
                if(moduleView == toPrepare)
                    toPrepare.prepare();
            }
        }, 1500);

        // Start the animation
        mosaicView.mosaicScrollView.postDelayed(new FCMosaicToModuleAnimation(), 500);
    }

    /* Splash screen functions */

    /** Start the app params request and schedule the periodic data update. **/
    public void splashScreenIsReady() {
        // Recorded first, so the ad callbacks can measure the time spent on the splash.
        splashStart = System.currentTimeMillis();

        // A plain low-priority thread is used instead of the pool, so the blocking request does
        // not occupy a pool thread.
        Thread appParamRequestThread = new Thread(new FCAppParamRequest());
        appParamRequestThread.setPriority(Thread.MIN_PRIORITY);
        appParamRequestThread.start();
	
	 // UpdateDataDelay is in seconds, so the default 180 becomes 180000 ms. If this first check
	 // runs before the parameters arrive, FCUpdateAppStream skips the request and reschedules
	 // itself.
	 worker.schedule(new FCUpdateAppStream(), Long.parseLong(foloboxProperties.getProperty("UpdateDataDelay", "180")) * 1000, TimeUnit.MILLISECONDS);
    }

    public void prepareFlurry() {
        // Analytics start only when the parameters carry a FlurryAndroid key. An unreadable value
        // returns before any event is logged.
        if(appParams.has("FlurryAndroid")) {
            try {
                FlurryAgent.onStartSession(appContext, appParams.getString("FlurryAndroid"));
            } catch (JSONException e) { return; }

            // The CHECK_INSTALL flag makes Application_Install logged only once per app data.
            SharedPreferences settings = appContext.getSharedPreferences("FOLOBOX_PREFERENCES", Context.MODE_PRIVATE);
            // The flag defaults to false, so the first run on fresh app data logs the install
            // event. The flag is then committed synchronously.
            boolean hasInstall = settings.getBoolean("CHECK_INSTALL", false);
            if(!hasInstall) {
                FlurryAgent.logEvent("Application_Install");

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("CHECK_INSTALL", true);
                editor.commit();
            }

            // Logged on every call, after the install event on the first one.
            FlurryAgent.logEvent("Application_Launch");
        }
    }

    public void checkAndSetIntersticial() {
        // Only the FCAd system is handled. Any other value, or a missing FCAdID_Android, leaves
        // the splash end scheduled by FCAppParamRequest in place.
        if(appParams.has("AdIntersticialSystem_Android")) {
            String intersticialSystem = null;
            try {
                intersticialSystem = appParams.getString("AdIntersticialSystem_Android");
            } catch (JSONException e) { return; }

            if(intersticialSystem.equals("FCAd")) {
                String adID = null;
                try {
                    adID = appParams.getString("FCAdID_Android");
                } catch (JSONException e) { return; }

                // The pending splash end is cancelled so the ad callbacks decide when the splash
                // ends: onError reschedules it and onJSONReceived launches the ad.
                // FCAppParamRequest schedules that task before calling this method, so it is found
                // here.
                if(endSplashScheduledTask != null)
                    endSplashScheduledTask.cancel(true);

                // this is passed as the listener, so onError and onJSONReceived below are called
                // back for this request. FCAd_ServerUrl has no default.
                FCAdGetter intersticialRequest = new FCAdGetter(adID, foloboxProperties.getProperty("FCAd_ServerUrl"), this);
                intersticialRequest.start();
            }
        }
    }
    
    /** Show the header with animation, update the player and start the Facebook connection. **/
    public void hideSplashScreen() {
        // One animation object is shared by the three header views, so they fade in together.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The duration is in milliseconds, with a default of 500.
        fadeIn.setDuration(Long.parseLong(foloboxProperties.getProperty("SplashLogoAnimationDuration", "500")));

        mainViewLayout.headerBackgroundView.setVisibility(View.VISIBLE);
        mainViewLayout.headerAppTitle.setVisibility(View.VISIBLE);
        mainViewLayout.headerInfoButton.setVisibility(View.VISIBLE);

        mainViewLayout.headerBackgroundView.startAnimation(fadeIn);
        mainViewLayout.headerAppTitle.startAnimation(fadeIn);
        mainViewLayout.headerInfoButton.startAnimation(fadeIn);

        // The player is updated here only once the data is ready. Otherwise FCAppStreamRequest
        // updates it when it finishes, because by then the header is visible.
        if(FCFoloBoxController.instance != null && FCAppDataManager.instance.ready)
            updatePlayer(FCFoloBoxController.instance);

        // Automatic login for Facebook
        ArrayList<Object> parameters = new ArrayList<Object>();
        // Every callback of this listener is empty, so the connection is run only for the login it
        // performs and reports nothing back here.
        parameters.add(new WeakReference<FCSocialManagerListener>(new FCSocialManagerListener() {
            public void isFacebookFan(boolean isFan, String result) { }
            public void facebookLikesItem(String itemId, boolean isLiked) { }
            public void facebookLikeCount(String itemId, int nbLikes) { }
            public void facebookFanCount(int nbFans) { }
            public void facebookComments(String itemId, ArrayList<HashMap<String, String>> comments) { }
            public void facebookCommentCount(String itemId, int nbComments) { }
            public void twitterFollowerCount(int nbFollowers) { }
            public void updateStatus() { }
            public void isFollowingTwitter(boolean isFollowing) { }
            public void closeLoader() { }
        }));

        // FCFacebookConnexion is an inner class of the social manager's single instance, hence the
        // instance.new form. It runs on the UI thread.
        appContext.runOnUiThread(FCSocialManager.instance.new FCFacebookConnexion(parameters));
    }

    /**
     * Synchronized because hideSplashScreen on the UI thread and FCAppStreamRequest on its own
     * thread both call it, and both may inflate the player view.
     */
    private synchronized void updatePlayer(FCFoloBoxController inInstance) {
        boolean hidePlayer = false;

        try {
            // Only the exact string "1" hides the player. A missing key or a parse error leaves it
            // shown.
            if(appParams.has("HidePlayer") && appParams.getString("HidePlayer").equals("1"))
                hidePlayer = true;
        } catch (JSONException e) { }

        if(!hidePlayer) {
            // A null result means there is no player module, and the method returns without
            // touching any view.
            FCModuleDataPlayer player = (FCModuleDataPlayer) FCAppDataManager.instance.getModuleDataWithType("Player");

            if(player == null)
                return;

            JSONObject datasJSON = player.datas();
            JSONArray playlistsLine = null;

            if(datasJSON != null) {
                try {
                    // The player is shown only when the data holds Player.Playlists as a non-empty
                    // array. A missing path leaves playlistsLine null and changes nothing.
                    playlistsLine = datasJSON.getJSONObject("Player").getJSONArray("Playlists");
                } catch (JSONException e) { }
            }

            if(playlistsLine != null && playlistsLine.length() > 0) {
                // Inflated only once. Later calls reuse the view and only refresh its module and
                // content.
                if(mainViewLayout.playerView == null) {
                    LayoutInflater inflater = inInstance.appContext.getLayoutInflater();

                    if(inInstance.isLandscapeMode) // Landscape
                        mainViewLayout.playerView = (FCModuleViewPlayer) inflater.inflate(R.layout.fcmodule_player_landscape, null);
                    else
                        mainViewLayout.playerView = (FCModuleViewPlayer) inflater.inflate(R.layout.fcmodule_player, null);

                    mainViewLayout.playerView.parentView = mainViewLayout;
                    inInstance.appContext.runOnUiThread(new Runnable() {
                        public void run() {
                            // Inserted at the credit view's index, so the player comes just before
                            // the credit view among the children and is drawn beneath it.
                            mainViewLayout.addView(mainViewLayout.playerView, mainViewLayout.indexOfChild(mainViewLayout.creditView));
                        }
                    });

                    // Tapping the inhibitor behind the player closes the player, with no click
                    // sound.
                    mainViewLayout.playerBackInhibitor.setSoundEffectsEnabled(false);
                    mainViewLayout.playerBackInhibitor.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            mainViewLayout.playerView.closePlayer();
                        }
                    });

                    // The empty listener makes the loading inhibitor consume taps, so views under
                    // it do not receive them.
                    mainViewLayout.loadingBackInhibitor.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) { }
                    });
                }

                // Assigned on every call, so a refreshed data set replaces the one shown.
                mainViewLayout.playerView.playerModule = player;
                mainViewLayout.playerView.update();
            }
        }

        // When the player is hidden, any existing player view is removed on the UI thread and
        // cleared, so a later call inflates a fresh one.
        if(hidePlayer) {
            inInstance.appContext.runOnUiThread(new Runnable() {
                public void run() {
                    if(mainViewLayout.playerView != null) {
                        mainViewLayout.removeView(mainViewLayout.playerView);
                        mainViewLayout.playerView = null;
                    }
                }
            });
        }
    }

    /** End of the splashscreen. Hide the splashscreen with effects. **/
    public void endSplashScreen() {
        // Can be reached more than once, from FCAppParamRequest, onError and scheduleSplashEnd.
        // Only the first call does the work, because it nulls splashLoader and later calls fail
        // the null check.
        instance.appContext.runOnUiThread(new Runnable() {
            public void run() {
				// If the data stream has not finished, a progress overlay blocks input until
				// FCAppStreamRequest hides it.
				if(!FCAppDataManager.instance.ready) {
					mainViewLayout.loadingBackInhibitor.setVisibility(View.VISIBLE);
					mainViewLayout.loadingProgressBar.setVisibility(View.VISIBLE);
				}
				
                if(mosaicView.splashLoader != null) {
                    mosaicView.splashLoader.hideOnStop = true;
                    mosaicView.splashLoader.stopAnimating();

					// The profile button takes the logo's bounds, with the top shifted up by the
					// header height. A logo at top 300 under a 100-pixel header gives y = 200; the
					// width is right - left and the height is bottom - top.
					mosaicView.mosaicContentView.addProfileBtn(mosaicView.logoView.getLeft(), mosaicView.logoView.getTop() - instance.mainViewLayout.headerBackgroundView.getMeasuredHeight(), mosaicView.logoView.getRight() - mosaicView.logoView.getLeft(), mosaicView.logoView.getBottom() - mosaicView.logoView.getTop());
                    // The menu animation runs on the worker pool, not on the UI thread.
                    instance.worker.execute(mosaicView.mosaicContentView.new FCShowMenuAnimation());
					
                    // The logo bounds are read above, before the logo and signature are removed.
                    mosaicView.removeView(mosaicView.foloboxSignature);
                    mosaicView.removeView(mosaicView.logoView);

                    // Get it off from memory
                    mosaicView.logoView = null;
                    mosaicView.splashLoader = null;
                    mosaicView.foloboxSignature = null;
                    
                    // hideSplashScreen runs here on the UI thread, after the splash views are
                    // gone, and FCAppRater is then told of the launch.
                    instance.hideSplashScreen();
                    FCAppRater.appLaunched(instance.appContext);
                }
            }
        });
    }

    @Override
    public void onError() {
        // An ad failure ends the splash after whatever remains of SplashScreenDelay. With the
        // default 3000 ms and 1200 ms already spent since splashStart, the delay is 1800 ms; after
        // 4000 ms it clamps to 0.
        long delay = Long.parseLong(foloboxProperties.getProperty("SplashScreenDelay", "3000"));
        delay = Math.max(delay - (System.currentTimeMillis() - splashStart), 0);

        endSplashScheduledTask = worker.schedule(new FCEndSplashScreenTask(), delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onJSONReceived(String adJSON) {
        // The ad is shown once SplashScreenDelayBeforeIntersticial has passed since the splash
        // started, using the same subtraction as onError with a default of 2000 ms.
        long delay = Long.parseLong(foloboxProperties.getProperty("SplashScreenDelayBeforeIntersticial", "2000"));
        delay = Math.max(delay - (System.currentTimeMillis() - splashStart), 0);

        // The splash is not ended here. FCLaunchFCAd only starts the ad activity.
        worker.schedule(new FCLaunchFCAd(adJSON), delay, TimeUnit.MILLISECONDS);
    }

    public void scheduleSplashEnd() {
        // Unlike onError, this delay is not reduced by the time already spent. It counts from this
        // call.
        worker.schedule(new FCEndSplashScreenTask(), Long.parseLong(foloboxProperties.getProperty("SplashScreenDelayAfterIntersticial", "2000")), TimeUnit.MILLISECONDS);
    }

    public void restartTasks() {
        // With no module open, the loading overlay is shown until a data request hides it.
        if(moduleView == null) {
                mainViewLayout.loadingBackInhibitor.setVisibility(View.VISIBLE);
                mainViewLayout.loadingProgressBar.setVisibility(View.VISIBLE);
        }

	// Runs the update check at once instead of after UpdateDataDelay. The task still obeys its own
	// guards and schedules its next run.
	worker.execute(new FCUpdateAppStream());

        if(mosaicView != null && mosaicView.mosaicContentView != null) {
            // Skipped when the mosaic or its content view does not exist yet.
            worker.execute(mosaicView.mosaicContentView.new FCMosaicButtonAnimation());
        }
    }

    public void manageLocaleError() {
        instance.appContext.runOnUiThread(new Runnable() {
            public void run() {
               // The dialog is cancelable and the neutral button has no listener, so dismissing it
               // only closes the dialog.
               AlertDialog.Builder centralAlert = new AlertDialog.Builder(instance.appContext);
                centralAlert.setTitle(appContext.getString(R.string.error_locale_title)).setMessage(appContext.getString(R.string.error_locale_msg)).setCancelable(true).setNeutralButton(instance.appContext.getString(R.string.error_ok), null);

                AlertDialog errorDialog = centralAlert.create();
                errorDialog.show();
            }
        });
    }

    /* RUNNABLE CLASS */

    /** Get the parameters of the app, then request the app stream. **/
    public class FCAppParamRequest implements Runnable {
        public void run() {
            // 1 - try to take application distant parameters with HTTP from the server
            String infoHTTPContent = null;
            StringBuilder urlBuilder = new StringBuilder();
            // Query parameters are appended in the order version, appid, locale. If the package
            // lookup fails, the version is omitted and the query starts with "?&appid=".
            urlBuilder.append(foloboxProperties.getProperty("ServerBaseURL") + "/" + foloboxProperties.getProperty("AppParamsService") + "?");

            try {
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                urlBuilder.append("version=" + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) { }

            urlBuilder.append("&appid=" + foloboxProperties.getProperty("AppID"));
            // Only the language part of the default locale is sent.
            urlBuilder.append("&locale=" + Locale.getDefault().getLanguage());

            // The client is closed in finally, whether or not the request throws.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("ANDROID");
            try {
                HttpResponse infoHTTPResponse = httpClient.execute(new HttpGet(urlBuilder.toString()));

                HttpEntity responseInfoEntity = infoHTTPResponse.getEntity();
                // Only a 200 response with a body counts. Any other status leaves infoHTTPContent
                // null, the same as a network error.
                if(responseInfoEntity != null && infoHTTPResponse.getStatusLine().getStatusCode() == 200)
                    infoHTTPContent = EntityUtils.toString(responseInfoEntity);
            } catch (IOException ioe) { } finally { httpClient.close(); }

            if(infoHTTPContent != null) {
                try {
                    // A body that is not valid JSON is treated as a failed request:
                    // infoHTTPContent is reset, which sends control to the local fallback.
                    appParams = new JSONObject(infoHTTPContent);
                } catch (JSONException e) { infoHTTPContent = null; }
            }

            // 2 - if the HTTP request has failed, try to take the locally saved file
            String mfmInfoContent = null;
            if(infoHTTPContent == null) {
                try {
                    // Reads the copy saved by an earlier successful run, decrypted by FCFileProxy.
                    // A missing file or a read error leaves it null.
                    mfmInfoContent = FCFileProxy.getUncryptedContent("localAppParams.json");
                } catch (FileNotFoundException fnfe) { } catch (IOException ioe) { }

                if(mfmInfoContent != null) {
                    try {
                        appParams = new JSONObject(mfmInfoContent);
                    } catch (JSONException e) { mfmInfoContent = null; }
                }
            }

            // Neither source gave valid JSON, so appParams keeps its old value and the splash
            // stays until the user retries or quits.
            if(infoHTTPContent == null && mfmInfoContent == null) { // 3 - Show alert
                // Show alert
                appContext.runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog is not cancelable, so the user must choose retry or quit.
                        AlertDialog.Builder centralAlert = new AlertDialog.Builder(appContext);
                        centralAlert.setTitle(appContext.getResources().getString(R.string.error_title))
                        .setMessage(R.string.error_network)
                        .setCancelable(false)
                        .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry schedules a fresh request on the worker after 2 seconds.
                                // That run goes through the same fallback and alert steps.
                                worker.schedule(new FCAppParamRequest(), 2000, TimeUnit.MILLISECONDS);
                            }
                        })
                        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Quit finishes the activity.
                                appContext.finish();
                            }
                        });

                        AlertDialog networkErrorDialog = centralAlert.create();
                        networkErrorDialog.show();
                    }
                });
            } else {
                // after a little time, stop the splash screen
                if(worker != null)
                    endSplashScheduledTask = worker.schedule(new FCEndSplashScreenTask(), Long.parseLong(foloboxProperties.getProperty("SplashScreenDelay", "3000")), TimeUnit.MILLISECONDS);

                // Save params locally
                try {
                    // The content that succeeded is saved encrypted. A server response refreshes
                    // the local copy, and when the local copy was the source it is written back
                    // unchanged.
                    FCFileProxy.saveCryptedContent(infoHTTPContent != null ? infoHTTPContent : mfmInfoContent, "localAppParams.json", null);
                } catch (FileNotFoundException fnfe) { } catch (IOException ioe) { }

                // appParams is set by one of the two branches above before these read it. The
                // splash end was scheduled first, so checkAndSetIntersticial can cancel it.
                prepareFlurry();
                checkAndSetIntersticial();

                // Do next request
                Thread appStreamRequestThread = new Thread(new FCAppStreamRequest());
                // The data request gets its own thread and starts only after the parameters are in
                // place.
                appStreamRequestThread.start();
            }
        }
    }

    /** Structure update and data update **/
    public class FCAppStreamRequest implements Runnable {
	   public void run() {
            // Load locals datas
            FCAppDataManager.instance.loadLocalDatas(appContext);

            // Connect to the server
            String contentHTTP = null;

            // The local data is loaded first, and the datetime parameter below comes from the data
            // manager's lastUpdateDateTime.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(foloboxProperties.getProperty("ServerBaseURL") + "/" + foloboxProperties.getProperty("AppStreamService") + "?");

            try {
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                urlBuilder.append("version=" + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) { }

            urlBuilder.append("&appid=" + foloboxProperties.getProperty("AppID"));
            urlBuilder.append("&locale=" + Locale.getDefault().getLanguage());
            urlBuilder.append("&datetime=" + FCAppDataManager.instance.lastUpdateDateTime);

            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("ANDROID");
            try {
                HttpResponse streamHTTPResponse = httpClient.execute(new HttpGet(urlBuilder.toString()));
                HttpEntity streamResponseEntity = streamHTTPResponse.getEntity();
                if(streamResponseEntity != null && streamHTTPResponse.getStatusLine().getStatusCode() == 200)
                    contentHTTP = EntityUtils.toString(streamResponseEntity);
            } catch (IOException ioe) { }

            httpClient.close();
            // Update app data manager with the files/content
            JSONObject datasToUpdate = null;
            if(contentHTTP != null) {
                try {
                    // A body that fails to parse deletes the general file instead of updating. A
                    // failed request leaves the data as loaded locally.
                    datasToUpdate = new JSONObject(contentHTTP);
                    FCAppDataManager.instance.updateFromDictionary(appContext, datasToUpdate);
                } catch (JSONException e) {
                    FCAppDataManager.instance.deleteGeneralFile();
                }
            }

            // Set whether or not the request succeeded. This lets FCUpdateAppStream start later
            // requests and hideSplashScreen update the player.
            FCAppDataManager.instance.ready = true;

            // Update the UI
            mainViewLayout.post(new Runnable() {
                public void run() {
	                mainViewLayout.loadingBackInhibitor.setVisibility(View.INVISIBLE);
	                mainViewLayout.loadingProgressBar.setVisibility(View.INVISIBLE);
	            }
            });

            // The player is refreshed here only when the header is visible, meaning
            // hideSplashScreen has already run. Otherwise hideSplashScreen does it itself, since
            // ready is now set.
            if(FCFoloBoxController.instance != null && mainViewLayout.headerBackgroundView.getVisibility() == View.VISIBLE)
                updatePlayer(FCFoloBoxController.instance);

            // Reload datas connexion for the mosaic view
            mosaicView.mosaicContentView.checkMissingMosaicButtons();
            // Cleared last, so FCUpdateAppStream does not start another request while this one is
            // still working.
            updating = false;
	   }
    }

	/**
	 * Each run may start an FCAppStreamRequest and then schedules a new instance of itself
	 * UpdateDataDelay seconds later, forming a chain.
	 */
	public class FCUpdateAppStream implements Runnable {
		// The session this check was scheduled in, so a chain from an earlier session ends.
		private final long timestamp = FCMainActivity.sessionId;

		public void run() {
            // The chain ends here without rescheduling when canUpdate is false or when
            // FCMainActivity.sessionId has changed since this task was created.
            if(!canUpdate || timestamp != FCMainActivity.sessionId)
                return;

            // A request starts only when no module is open, no refresh is running, parameters
            // exist and the last data load has finished. Otherwise this run only reschedules.
            if(canUpdate && moduleView == null && timestamp == FCMainActivity.sessionId && !updating && appParams != null && FCAppDataManager.instance.ready) {
                // ready and updating change before the thread starts, so a check that comes before
                // the request finishes sees them and skips.
                FCAppDataManager.instance.ready = false;
                updating = true;
                Thread appStreamRequestThread = new Thread(new FCAppStreamRequest());
                appStreamRequestThread.start();
            }

            // The next check is scheduled whenever the first guard passed, even if no request was
            // started.
            worker.schedule(new FCUpdateAppStream(), Long.parseLong(foloboxProperties.getProperty("UpdateDataDelay", "180")) * 1000, TimeUnit.MILLISECONDS);
		}
    }

    public class FCMosaicToModuleAnimation implements Runnable {
        public void run() {
            // Runs on the UI thread, posted by moduleViewIsReady.
            final int w = mosaicView.getWidth();
            Animation trans = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // mosaicStep goes from 0 to -w and moduleStep from w to 0. For w = 720 at
                    // interpolatedTime 0.25, mosaicStep = -180 and moduleStep = 540.
                    mosaicStep = (int) (-w * interpolatedTime);
                    moduleStep = w + mosaicStep;
                    mainViewLayout.requestLayout();
                }
            };

            trans.setDuration(500);
            trans.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    // The mosaic is scrolled back to the top while hidden, so it reappears from
                    // the top on return.
                    mosaicView.mosaicScrollView.scrollTo(0, 0);
                    mosaicView.setVisibility(View.INVISIBLE);

                    mainViewLayout.headerAppTitle.setVisibility(View.INVISIBLE);
                    mainViewLayout.headerInfoButton.setVisibility(View.INVISIBLE);

                    // backToMosaic stops this animation when the reverse slide starts.
                    mainViewLayout.backToMenu.startAnimating();
                }
            });

            // The starting values are set before the animation, so the first layout finds the
            // mosaic in place and the module one width to the right.
            mosaicStep = 0;
            moduleStep = w;
            // The header name and icon come from the module data reached through the datalink set
            // in launchModule.
            mainViewLayout.moduleName.setText(moduleView.datalink.moduleData.headerName());
            mainViewLayout.moduleIcon.setImageResource(moduleView.datalink.moduleData.headerIcon());

            mainViewLayout.backToMenu.setVisibility(View.VISIBLE);
            mainViewLayout.moduleName.setVisibility(View.VISIBLE);
            mainViewLayout.moduleIcon.setVisibility(View.VISIBLE);
            instance.mainViewLayout.startAnimation(trans);
        }
    }

    public class FCEndSplashScreenTask implements Runnable {
        public void run() {
            // Lets the scheduled executor call endSplashScreen, which moves to the UI thread
            // itself.
            endSplashScreen();
        }
    }

    /**
     * Carries the ad JSON from onJSONReceived to the ad activity.
     */
    public class FCLaunchFCAd implements Runnable {
        private String fcadJSON;

        public FCLaunchFCAd(String inFCAdJSON) {
            fcadJSON = inFCAdJSON;
         }

        public void run() {
            // Moves to the UI thread, because this runs on the worker pool.
            appContext.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(appContext, FCFoloBoxAd.class);
                    // The JSON is passed unparsed under the ADJSON extra.
                    intent.putExtra("ADJSON", fcadJSON);

                    // The result comes back to the activity's onActivityResult with request code
                    // END_FCAD_CODE.
                    appContext.startActivityForResult(intent, FCDefines.END_FCAD_CODE);
                }
            });
        }
    }
}
