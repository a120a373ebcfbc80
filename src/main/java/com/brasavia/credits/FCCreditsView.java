/*
 * Lays out a credits screen by placing child views, found by id, at fixed percentages of this
 * view's bounds, and hooks the share and follow controls to background social tasks. init() caches
 * the children the first time onMeasure, onLayout or prepare runs; prepare() must be called before
 * the controls respond to clicks. Share clicks and a confirmed Twitter follow show a loader
 * overlay, then queue a task on FCSocialManager's worker with a weak reference to this view as
 * listener. closeLoader swaps the spinner for a check mark and hides the overlay a second later.
 */
package com.brasavia.credits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.socialtoolbox.FCSocialManagerListener;
import com.brasavia.utils.FCAutoScaleTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FCCreditsView extends ViewGroup implements FCSocialManagerListener{


    /* Dynamics members */
    /* ================ */
    private FCAutoScaleTextView creditText = null;
    /**
     * These references stay null until init() runs; creditText being non-null is what marks the
     * lookup as done.
     */
    private ImageView creditBack = null;
    private FCCreditBloc1 creditBloc1 = null;
    private FCCreditBloc2 creditBloc2 = null;
    private View loaderBack = null;
    private View loaderWindow = null;
    private ProgressBar loaderProg = null;
    private ImageView loaderCheck = null;
    private FCAutoScaleTextView followText = null;
    private TextView shareText = null;
    private Button twitterShareShadowBtn = null;
    private Button facebookShareShadowBtn = null;
    private Button twitterFollowShadowBtn = null;
    private Button facebookFollowShadowBtn = null;
    private TextView creditFollowFacebook = null;
    private TextView creditFollowTwitter = null;

    /* Construction */
    /* ============ */
    public FCCreditsView(Context context) {
        // No constructor looks up children; that is left to init(), which runs lazily from
        // onMeasure, onLayout or prepare.
        super(context);
    }

    public FCCreditsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FCCreditsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /* Methods */
    /* ======= */
	private void init()
    {
        // If credit_text is absent from the layout, findViewById returns null and the whole lookup
        // repeats on every call.
        if (creditText == null)
        {
            this.creditText = (FCAutoScaleTextView) findViewById(R.id.credit_text);
            this.creditBack = (ImageView)  	findViewById(R.id.credits_back);
            this.creditBloc1 = (FCCreditBloc1)  	findViewById(R.id.credit_block_1);
            this.creditBloc2 = (FCCreditBloc2)  	findViewById(R.id.credit_block_2);
            this.loaderBack = findViewById(R.id.credit_loader_back);
            this.loaderWindow = findViewById(R.id.credit_loader_window);
            this.loaderProg = (ProgressBar) findViewById(R.id.creditactind);
            this.loaderCheck = (ImageView)  	findViewById(R.id.credits_check);
            this.followText = (FCAutoScaleTextView) findViewById(R.id.credit_follow);
            this.shareText = (TextView)  	findViewById(R.id.credit_share);
            this.twitterShareShadowBtn = (Button) findViewById(R.id.credit_share_twitter_button);
            this.facebookShareShadowBtn = (Button) findViewById(R.id.credit_share_facebook_button);
            this.twitterFollowShadowBtn = (Button)  	findViewById(R.id.credit_follow_shadow_twitter_button);
            this.facebookFollowShadowBtn = (Button)  	findViewById(R.id.credit_follow_shadow_facebook_button);
            this.creditFollowFacebook = (TextView) findViewById(R.id.credit_follow_facebook_text);
            this.creditFollowTwitter = (TextView) findViewById(R.id.credit_follow_twitter_text);
            
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // super.onMeasure sets this view's own size from the specs; only the three children below
        // are measured, and every other child gets its bounds solely from layout().
        super.onMeasure( widthSpec, heightSpec );
        init();

        int width = MeasureSpec.getSize(widthSpec); 
        int height = MeasureSpec.getSize(heightSpec); 

        // Sizes match the boxes given in onLayout: for width 1000 and height 2000, bloc1 is
        // 640x340 and bloc2 is 640x520.
        creditBloc1.measure(MeasureSpec.makeMeasureSpec((64 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((17 * height / 100), MeasureSpec.EXACTLY));
        creditBloc2.measure(MeasureSpec.makeMeasureSpec((64 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((26 * height / 100), MeasureSpec.EXACTLY));
        // 18.5 percent is computed in double and truncated, so height 2000 gives 370 and width
        // 1000 gives 790, the same box as creditText's layout (24.5 to 43 percent, 10.5 to 89.5
        // percent).
        creditText.measure(	MeasureSpec.makeMeasureSpec((79 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int)(18.5 * height / 100)), MeasureSpec.EXACTLY));


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        init();

        // Children are placed in this view's own coordinates, so only the width and height are
        // used, not l and t.
        int w = r-l;
        int h = b-t;

        // For w = 1000, creditBack spans x = 180 to 820.
        this.creditBack.layout(18 * w / 100, (int)(6.6 * h / 100),82 * w / 100, (int)(21.5 * h / 100));
        this.creditText.layout((int)(10.5 * w / 100), (int)(24.5 * h / 100),(int)(89.5 * w / 100), 43 * h / 100);
        // The blocks sit in the lower bands: bloc1 from 47 to 64 percent of the height, bloc2 from
        // 68 to 94 percent.
        this.creditBloc1.layout(18 * w / 100, 47 * h / 100, 82 * w / 100, 64 * h / 100);
        this.creditBloc2.layout(18 * w / 100, 68 * h / 100, 82 * w / 100,94 * h / 100);

        // The loader backdrop covers the whole view; its visibility is toggled by the click
        // handlers and closeLoader.
        this.loaderBack.layout(0, 0, w, h);
        // The loader window is half the width capped at 320, with a 3:2 ratio: w = 1000 gives
        // 320x213, w = 480 gives 240x160; smallW is 64 unless loaderW is under 128.
        int loaderW = Math.min(320,(w>>1));
        int loaderH = loaderW * 2 / 3;
        int smallW = Math.min(64, (loaderW>>1));	
        // Subtraction and addition bind tighter than >>, so each edge is (w - loaderW) / 2 and so
        // on; for w = 1000 and h = 1600 the window spans x 340 to 660 and y 693 to 906.
        this.loaderWindow.layout(w - loaderW >> 1, h - loaderH >> 1 , w + loaderW >> 1 , h + loaderH >> 1);
        // The spinner is a centred square of side smallW / 2: with smallW = 64, x runs from 484 to
        // 516; the check image takes the same bounds so it replaces the spinner in place.
        this.loaderProg.layout(w - (smallW >> 1) >> 1, h - (smallW >> 1) >> 1, (smallW >> 1) + w >> 1, (smallW >> 1)+ h >> 1);
        this.loaderCheck.layout(w - (smallW >> 1) >> 1, h - (smallW >> 1) >> 1, (smallW >> 1) + w >> 1, (smallW >> 1)+  h >> 1);

        // Text size is derived from creditText's measured height, so onMeasure must have run
        // first; a height of 370 gives about 67.3 px in landscape and 74 px in portrait.
        if(FCFoloBoxController.instance.isLandscapeMode)
        {
            this.creditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.creditText.getMeasuredHeight()/5.5f);
        }
        else 
        {
            this.creditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.creditText.getMeasuredHeight()/5f);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Returning true consumes every touch that reaches this view, so it does not pass through
        // to views behind the credits screen; children with click listeners still receive theirs
        // first.
        return true;
    }

    public void prepare()
    {
    	init();
    	
    	// The font is loaded from assets on each prepare() call and applied only to the follow and
    	// share labels.
    	Typeface androgyneFont = Typeface.createFromAsset(FCFoloBoxController.instance.appContext.getAssets(), "androgyne.otf");
        this.followText.setTypeface(androgyneFont);
        this.shareText.setTypeface(androgyneFont);
    	
    	// One list, holding only a weak reference to this view, is shared by all four task types,
    	// so the queued tasks reach the listener without the list keeping this view strongly
    	// reachable.
    	ArrayList<Object> params = new ArrayList<Object>();
    	params.add(new WeakReference<FCSocialManagerListener>(this));
    	
    	{
	    	this.twitterShareShadowBtn.setSoundEffectsEnabled(false);
    		this.twitterShareShadowBtn.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			
	        		// onClick already runs on the UI thread, where runOnUiThread executes
	        		// immediately, so the overlay is made visible before the task is queued.
	        		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
            		{
            	          public void run()
            	          {
            	        	  View loaderBackView = findViewById(R.id.credit_loader_back);
            	        	  View loaderWindowView = findViewById(R.id.credit_loader_window);
            	        	  ProgressBar loaderProgress = (ProgressBar)findViewById(R.id.creditactind);
            	        	  loaderBackView.setVisibility(VISIBLE);
            	        	  loaderWindowView.setVisibility(VISIBLE);
            	        	  loaderProgress.setVisibility(VISIBLE);
            	          }
            		});  

	    			
	    			// The share task gets params, through which it can reach this view's listener
	    			// methods; closeLoader is the callback here that hides the overlay.
	    			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterShareApp(params));
	    		}
	    	});
    	}
    	
    	{
    		this.facebookShareShadowBtn.setSoundEffectsEnabled(false);
    		this.facebookShareShadowBtn.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			
	        		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
            		{
            	          public void run()
            	          {
            	        	  View loaderBackView = findViewById(R.id.credit_loader_back);
            	        	  View loaderWindowView = findViewById(R.id.credit_loader_window);
            	        	  ProgressBar loaderProgress = (ProgressBar)findViewById(R.id.creditactind);
            	        	  loaderBackView.setVisibility(VISIBLE);
            	        	  loaderWindowView.setVisibility(VISIBLE);
            	        	  loaderProgress.setVisibility(VISIBLE);
            	          }
            		});  
	    			
	    			// Same flow as the Twitter share button, with the Facebook share task.
	    			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookShareApp(params));
	    		}
	    	});
    	}
    	
    	{
	    	// The Facebook follow path shows no loader and asks for no confirmation; it only
	    	// queues the task.
	    	OnClickListener onFacebookClick = new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			
	    			FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookFollowApp(params));
	    		}
	    	};
	    	
	    	OnClickListener onTwitterClick = new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			
					// Twitter follow first shows a confirmation dialog; nothing is queued unless
					// the positive button is pressed.
					FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
					{
						public void run()
						{
						    	AlertDialog.Builder alert = new AlertDialog.Builder(FCFoloBoxController.instance.appContext);

					            // The title is empty, so the dialog shows only the message and the
					            // two buttons.
					            alert.setTitle("");
					            alert.setMessage(FCFoloBoxController.instance.appContext.getString(R.string.credit_twitter_follow_alert));

					            alert.setPositiveButton(FCFoloBoxController.instance.appContext.getString(R.string.credit_twitter_follow_ok), new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	
					            	// Dialog button clicks arrive on the UI thread, so the overlay
					            	// is shown at once, before FCTwitterFollowApp is queued.
					            	FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
									{
										public void run()
										{
								        	  View loaderBackView = findViewById(R.id.credit_loader_back);
								        	  View loaderWindowView = findViewById(R.id.credit_loader_window);
								        	  ProgressBar loaderProgress = (ProgressBar)findViewById(R.id.creditactind);
								        	  loaderBackView.setVisibility(VISIBLE);
								        	  loaderWindowView.setVisibility(VISIBLE);
								        	  loaderProgress.setVisibility(VISIBLE);
										}
									});  
					            	
					            	FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCTwitterFollowApp(params));
					            	
					            }
					            });

					            // The negative button does nothing beyond the dialog's default
					            // dismissal.
					            alert.setNegativeButton(FCFoloBoxController.instance.appContext.getString(R.string.credit_twitter_follow_cancel), new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {
					             
					               }
					             });
					
					            alert.show();
						}
					});
	    		
	    		
	    		}
	    	};
	    	
	    	// The shadow button and the text label share one listener, so tapping either starts
	    	// the same flow; the Facebook pair below works the same way.
	    	this.twitterFollowShadowBtn.setSoundEffectsEnabled(false);
	    	this.twitterFollowShadowBtn.setOnClickListener(onTwitterClick);
	    	this.creditFollowTwitter.setSoundEffectsEnabled(false);
	    	this.creditFollowTwitter.setOnClickListener(onTwitterClick);
	    	
	    	this.facebookFollowShadowBtn.setSoundEffectsEnabled(false);
	    	this.facebookFollowShadowBtn.setOnClickListener(onFacebookClick);
	    	this.creditFollowFacebook.setSoundEffectsEnabled(false);
	    	this.creditFollowFacebook.setOnClickListener(onFacebookClick);
    	}
    	
    }



	/**
	 * FCSocialManagerListener Start
	 */
    
	@Override
	public void updateStatus() {
		
	}

	/**
	 * This callback and the others through facebookComments are no-ops; the view reacts only to
	 * closeLoader.
	 */
	@Override
	public void facebookFanCount(int count) {
		
	}

	@Override
	public void isFacebookFan(boolean status, String name) {
		
	}

	@Override
	public void twitterFollowerCount(int count) {
		
	}

	@Override
	public void isFollowingTwitter(boolean status) {
	}

	@Override
	public void facebookLikesItem(String objId, boolean liked) {
		
	}

	@Override
	public void facebookLikeCount(String objId, int likeCount) {
		
	}

	@Override
	public void facebookCommentCount(String objId, int resultComment) {
		
	}

	@Override
	public void facebookComments(String facebookIdOfObject, ArrayList<HashMap<String, String>> data) {
		
	}
    
	@Override
	public void closeLoader() {
		
		// All view changes go through runOnUiThread, so the callback can be invoked from a non-UI
		// thread.
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				final ProgressBar loaderProgress = (ProgressBar)findViewById(R.id.creditactind);
				final ImageView loaderCheckView = (ImageView)findViewById(R.id.credits_check);
				// The spinner is hidden and the check mark shown in the same bounds set in
				// onLayout.
				loaderProgress.setVisibility(INVISIBLE);
				loaderCheckView.setVisibility(VISIBLE);
				
				// After 1000 ms the check, backdrop and window are hidden together; this is the
				// only place the overlay is dismissed.
				loaderCheckView.postDelayed(new Runnable()
				{
				    public void run()
				    {
				    	View view = findViewById(R.id.credit_loader_window);
				    	View back = findViewById(R.id.credit_loader_back);
                        loaderCheckView.setVisibility(INVISIBLE);
                        back.setVisibility(INVISIBLE);
                        view.setVisibility(INVISIBLE);
				    }

				}, 1000); 
				
			}
		});  
	}
    
	/**
	 * FCSocialManagerListener End 
	 */

}
