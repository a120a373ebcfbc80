/*
 * Lays out a social menu panel by hand: a header band, a right column of four icon buttons in 20%
 * bands, and a content area left of it where a list and an additional comment view share one
 * frame. init finds the children once by id, and onMeasure freezes the first size into orgWidth
 * and orgHeight, from which all proportions are taken. The show and hide methods swap the list and
 * the comment view with opposing slide animations posted to the UI thread.
 * initAdditionalCommentView passes setup data on to the comment view.
 */
package com.brasavia.socialtoolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.utils.FCAutoScaleTextView;

public class FCSocialToolboxMenuView extends ViewGroup {
	
	private View headerBack = null;
	private View rightBack= null;
	private ImageView headerPic = null;
	private ImageView menuClose = null;
	private FCAutoScaleTextView menuTitle = null;
	private ImageView menuFacebook = null;
	private ImageView menuComment = null;
	private ImageView menuTwitter = null;
	private ImageView menuOther = null;
	private View menuFacebookBack = null;
	private View menuCommentBack = null;
	private View menuTwitterBack = null;
	private View menuOtherBack = null;
	private ImageView menuShadow = null;
	
	private ListView menuTable = null;
	private ImageView menuSep = null;
	
	/**
	 * Shares menuTable's frame; the show and hide methods change which of the two is on screen.
	 */
	private FCSocialAdditionalCommentView additionalCommentView = null;
	
	/**
	 * First size seen, -1 until captured and fixed afterwards, so every offset scales from it.
	 */
	private int orgWidth = -1;
	private int orgHeight = -1;
	
	private Paint paint = new Paint();

	public FCSocialToolboxMenuView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public FCSocialToolboxMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public FCSocialToolboxMenuView(Context context) {
		super(context);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the title, list and comment view are measured; the other children just get frames
		// in onLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		init();
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        if (orgWidth == -1)
        	orgWidth = widthSize;
    	if (orgHeight == -1)
    		orgHeight = heightSize;
    	
    	menuTitle.measure(MeasureSpec.makeMeasureSpec((int)(58.5 * orgWidth / 100.0f), MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(16 * orgHeight / 100, MeasureSpec.EXACTLY));
    	
    	// The list and the comment view get the same size, the width less the 18% column and the
    	// height less the 20% header; a 1000x800 first spec gives 820x640.
    	menuTable.measure(MeasureSpec.makeMeasureSpec(widthSize - 18 * orgWidth / 100, MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(heightSize - 20 * orgHeight / 100, MeasureSpec.EXACTLY));

    	additionalCommentView.measure(MeasureSpec.makeMeasureSpec(widthSize - 18 * orgWidth / 100, MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(heightSize - 20 * orgHeight / 100, MeasureSpec.EXACTLY));
	
	}
	
	/**
	 * The headerBack null check makes later calls no-ops; children must already be attached, or
	 * the layout methods work on nulls.
	 */
	private void init()
	{
		if (headerBack == null)
		{
			headerBack = findViewById(R.id.socialmenuheaderback);
			rightBack = findViewById(R.id.socialmenurightback);
			headerPic = (ImageView)findViewById(R.id.socialmenuheaderpic);
			menuClose = (ImageView)findViewById(R.id.socialmenurightclose);
			menuTitle = (FCAutoScaleTextView)findViewById(R.id.socialmenutitle);
			menuFacebook = (ImageView)findViewById(R.id.socialmenufacebook);
			menuComment = (ImageView)findViewById(R.id.socialmenucomment);
			menuTwitter = (ImageView)findViewById(R.id.socialmenutwitter);
			menuOther = (ImageView)findViewById(R.id.socialmenuother);
			menuFacebookBack = findViewById(R.id.socialmenufacebookback);
			menuCommentBack = findViewById(R.id.socialmenucommentback);
			menuTwitterBack = findViewById(R.id.socialmenutwitterback);
			menuOtherBack = findViewById(R.id.socialmenuotherback);
			menuShadow = (ImageView)findViewById(R.id.socialmenushadow);
			menuTable = (ListView)findViewById(R.id.socialmenutable);
			menuSep = (ImageView)findViewById(R.id.social_menu_separator);
			additionalCommentView = (FCSocialAdditionalCommentView)findViewById(R.id.socialadditionnalcommentview);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t,
            int r, int b) {
		
		init();
		
		int vWidth = r - l;
        int vHeight = b - t;
        
        if (orgWidth == -1)
        	orgWidth = vWidth;
    	if (orgHeight == -1)
    		orgHeight = vHeight;
    	
    	// Background colours are set here on every layout pass, not once.
    	headerBack.layout(0, 0, vWidth, orgHeight * 20 / 100);
    	headerBack.setBackgroundColor(0xff262626);
    	
    	rightBack.layout(vWidth - 18 * orgWidth / 100, 20 * orgHeight / 100, vWidth, vHeight);
    	rightBack.setBackgroundColor(0xff262626);
    	
    	headerPic.layout(2 * orgWidth / 100, (int)(2.5 * orgHeight / 100.0), 19 * orgWidth / 100, 18 * orgHeight / 100);
    	
    	menuTitle.layout((int)(22.5 * orgWidth / 100.0f), 2 * orgHeight / 100, 81 * orgWidth / 100, 18 * orgHeight /100);
    	
    	// Rows are 20% bands of the original height, e.g. 160, 320, 480 and 640 for orgHeight 800,
    	// with the last stretched to vHeight; the icons below sit inside them, inset by 2% per
    	// side.
    	menuFacebookBack.layout(vWidth - 18 * orgWidth / 100, 20 * orgHeight / 100, vWidth, 40 * orgHeight / 100);
    	
    	menuCommentBack.layout(vWidth - 18 * orgWidth / 100, 40 * orgHeight / 100, vWidth, 60 * orgHeight / 100);
    	
		menuTwitterBack.layout(vWidth - 18 * orgWidth / 100, 60 * orgHeight / 100, vWidth, 80 * orgHeight / 100);
    	
		menuOtherBack.layout(vWidth - 18 * orgWidth / 100, 80 * orgHeight / 100, vWidth, vHeight);
    	
		menuClose.layout(vWidth - 16 * orgWidth / 100, 2 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 18 * orgHeight / 100);
    	
		menuFacebook.layout(vWidth - 16 * orgWidth / 100, 22 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 38 * orgHeight / 100);
    	
    	menuComment.layout(vWidth - 16 * orgWidth / 100, 42 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 58 * orgHeight / 100);
    	
    	menuTwitter.layout(vWidth - 16 * orgWidth / 100, 62 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 78 * orgHeight / 100);
    	
    	menuOther.layout(vWidth - 16 * orgWidth / 100, 82 * orgHeight / 100, vWidth - 2 * orgWidth / 100, 98 * orgHeight / 100);
		
    	menuShadow.layout(vWidth - 18 * orgWidth / 100, 0, vWidth, vHeight);
    	menuTable.layout(0, 20 * orgHeight / 100, vWidth - 18 * orgWidth / 100, vHeight);
    	
    	// Same frame as the list, so one slides out while the other slides in over the same area.
    	additionalCommentView.layout(0, 20 * orgHeight / 100, vWidth - 18 * orgWidth / 100, vHeight);
    	
    	additionalCommentView.setBackgroundColor(0xff313131);
    	
    	// One-pixel separator on the header's last row.
    	menuSep.layout(0, headerBack.getBottom() - 1, vWidth, headerBack.getBottom());
    	
    	// Title text is 8% of the original height, 64 px for 800.
    	menuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * orgHeight / 100);
		
	}
	
	/**
	 * Looks up the two views on the calling thread, then posts the animation to the UI thread
	 * through the app context.
	 */
	public void showAdditionalCommentView()
	{
		final ListView menuTable = (ListView)findViewById(R.id.socialmenutable);
		final FCSocialAdditionalCommentView additionalCommentView = (FCSocialAdditionalCommentView)findViewById(R.id.socialadditionnalcommentview);
		
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
		{

			public void run() {
				
				// Offsets are multiples of each view's own height: the list moves from 0 up to -1
				// heights while the comment view rises from one height below, both over 500 ms so
				// they move together.
				TranslateAnimation transitionTrace = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
				
				
				TranslateAnimation transitionTrace2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				
				transitionTrace.setDuration(500);
				transitionTrace2.setDuration(500);
				
				// The comment view is shown as its slide starts. The list is hidden at the end,
				// because a view animation does not move the view itself, and without this the
				// list would reappear in place when the animation stops.
				transitionTrace2.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						additionalCommentView.setVisibility(VISIBLE);
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						menuTable.setVisibility(INVISIBLE);
					}
				});
				
				menuTable.startAnimation(transitionTrace);
				additionalCommentView.startAnimation(transitionTrace2);
				
			}
			
		});
	}
	
	/**
	 * Reverse of showAdditionalCommentView: the list is made visible and slides down from one
	 * height above, while the comment view slides one height down. This method leaves the comment
	 * view's visibility as it is; the caller's listener, attached to that slide, is where its end
	 * can be handled.
	 */
	public void hideAdditionalCommentView(final Animation.AnimationListener animationListener)
	{
		
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable()
		{

			public void run() {
				
				final ListView menuTable = (ListView)findViewById(R.id.socialmenutable);
				final FCSocialAdditionalCommentView additionalCommentView = (FCSocialAdditionalCommentView)findViewById(R.id.socialadditionnalcommentview);
				
				TranslateAnimation transitionTrace = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
				
				
				TranslateAnimation transitionTrace2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				
				transitionTrace.setDuration(500);
				transitionTrace2.setDuration(500);
				transitionTrace2.setAnimationListener(animationListener);
				
				menuTable.setVisibility(VISIBLE);
				menuTable.startAnimation(transitionTrace);
				additionalCommentView.startAnimation(transitionTrace2);
			}
			
		});
		
	}
	
	/**
	 * Finds the comment view by id on each call and forwards the data link, source and both click
	 * listeners to it.
	 */
	public void initAdditionalCommentView(FCModuleDataLink datalink, int source, OnClickListener cancelListener, OnClickListener sendListener)
	{
		FCSocialAdditionalCommentView additionalCommentView = 
				(FCSocialAdditionalCommentView)findViewById(R.id.socialadditionnalcommentview);

		additionalCommentView.initAdditionalCommentView(datalink, source, cancelListener, sendListener);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Strokes a 2 px border over the children after they are drawn.
		super.dispatchDraw(canvas);
		
		paint.setColor(0xff141414);
    	paint.setStyle(Style.STROKE);
    	paint.setStrokeWidth(2.0f);
    	paint.setAntiAlias(true);
    	canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

}
