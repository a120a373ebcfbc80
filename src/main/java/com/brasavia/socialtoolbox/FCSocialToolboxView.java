/*
 * Hosts a social sharing dialog over a dimmed backdrop. It stretches a backdrop child over its
 * whole area and centres a flipper child that holds a menu view and a comment view, both sized
 * from the screen. initWidgetsRef caches child widgets in public fields for other code to use.
 * Showing or hiding the additional comment panel runs a scale animation that changes two size
 * factors and requests a layout on each frame, so onLayout grows or shrinks the dialog. The menu
 * view's own animation runs after the grow and before the shrink.
 */
package com.brasavia.socialtoolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.utils.FCAutoScaleTextView;

public class FCSocialToolboxView extends ViewGroup
{
	public FCSocialToolboxView(Context context)
	{
		super(context);
	}

	public FCSocialToolboxView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FCSocialToolboxView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Reads from the inflated children, so it must run after they exist; until then every field
	 * stays null, and initAdditionalCommentView and hideAdditionalCommentView both use menuView
	 * from here.
	 */
	public void initWidgetsRef()
	{
		headerBack = findViewById(R.id.socialmenuheaderback);
		rightBack = findViewById(R.id.socialmenurightback);
		headerPic = (ImageView)findViewById(R.id.socialmenuheaderpic);
		menuClose = (ImageView)findViewById(R.id.socialmenurightclose);
		menuTitle = (FCAutoScaleTextView)findViewById(R.id.socialmenutitle);
		menuFacebook = (ImageView)findViewById(R.id.socialmenufacebook);
		menuFacebookBack = findViewById(R.id.socialmenufacebookback);
		menuComment = (ImageView)findViewById(R.id.socialmenucomment);
		menuCommentBack = findViewById(R.id.socialmenucommentback);
		menuTwitter = (ImageView)findViewById(R.id.socialmenutwitter);
		menuTwitterBack = findViewById(R.id.socialmenutwitterback);
		menuOther = (ImageView)findViewById(R.id.socialmenuother);
		menuOtherBack = findViewById(R.id.socialmenuotherback);
		menuShadow = (ImageView)findViewById(R.id.socialmenushadow);
		menuTable = (ListView)findViewById(R.id.socialmenutable);
		menuView = (FCSocialToolboxMenuView)findViewById(R.id.socialmenu);
		commentView = (FCSocialToolboxCommentView)findViewById(R.id.socialcomment);
		commentTable = (ListView)findViewById(R.id.socialcommenttable);
		commentHeaderBack = findViewById(R.id.socialcommentheaderback);
		commentRightBack = findViewById(R.id.socialcommentrightback);
		commentHeaderPic = (ImageView)findViewById(R.id.socialcommentheaderpic);
		commentRightClose = (ImageView)findViewById(R.id.socialcommentrightclose);
		commentTitle = (FCAutoScaleTextView)findViewById(R.id.socialcommenttitle);
		commentFacebook = (ImageView)findViewById(R.id.socialcommentfacebook);
		commentFacebookBack = findViewById(R.id.socialcommentfacebookback);
		commentComment = (ImageView)findViewById(R.id.socialcommentcomment);
		commentCommentBack = findViewById(R.id.socialcommentcommentback);
		commentTwitter = (ImageView)findViewById(R.id.socialcommenttwitter);
		commentTwitterBack = findViewById(R.id.socialcommenttwitterback);
		commentOther = (ImageView)findViewById(R.id.socialcommentother);
		commentOtherBack = findViewById(R.id.socialcommentotherback);
		commentShadow = (ImageView)findViewById(R.id.socialcommentshadow);
		commentSend = (Button)findViewById(R.id.social_addcommententry_send);
		commentCancel = (Button)findViewById(R.id.social_addcommententry_cancel);
		commentEdit = (EditText)findViewById(R.id.socialcommentedittext);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are looked up on every pass instead of read from the cached fields, so layout
		// works even before initWidgetsRef has run.
		View back = findViewById(com.brasavia.cauet.R.id.socialtoolboxback);
		ViewFlipper dialog = (ViewFlipper)findViewById(com.brasavia.cauet.R.id.socialdialog);
		FCSocialToolboxMenuView menuView = (FCSocialToolboxMenuView)findViewById(com.brasavia.cauet.R.id.socialmenu);
		FCSocialToolboxCommentView commentView = (FCSocialToolboxCommentView)findViewById(com.brasavia.cauet.R.id.socialcomment);
		
		int w = r - l;
		int h = b - t;
		int dialogWidth, dialogHeight;
		
		// Landscape takes the square base size from 60% of the height, portrait from 80% of the
		// width; the factors then stretch it. Example, portrait 1000x1600 with factors 1.5 and
		// 2.0: width 800*1.5=1200 is capped to 950, and height 800*2.0=1600 is capped to 1520.
		if(FCFoloBoxController.instance.isLandscapeMode)
		{
			dialogWidth = (int)(h * 60 / 100 * scaleFactorW);
			dialogHeight = (int)(h * 60 / 100 * scaleFactorH);

			if(dialogHeight > (h * 95 / 100))
				dialogHeight = h * 95 / 100;
			if(dialogWidth > (w * 95 / 100))
				dialogWidth = w * 95 / 100;
		}
		else
		{
			dialogWidth = (int)(w * 80 / 100 * scaleFactorW);
			dialogHeight = (int)(w * 80 / 100 * scaleFactorH);

			if(dialogHeight > (h * 95 / 100))
				dialogHeight = h * 95 / 100;
			if(dialogWidth > (w * 95 / 100))
				dialogWidth = w * 95 / 100;
		}
		
		back.layout(0, 0, w, h);
		// ARGB colour: black at alpha 0x66, a translucent dim over whatever lies behind.
		back.setBackgroundColor(0x66000000);
		// Centres the dialog; halving the sums with a right shift keeps both margins equal, e.g.
		// w=1000 and dialogWidth=800 give left 100 and right 900.
		dialog.layout((w - dialogWidth) >> 1, (h - dialogHeight) >> 1, (w + dialogWidth) >> 1, (h + dialogHeight) >> 1);
		
		// Both pages get the exact dialog size and sit at the flipper's origin, because child
		// coordinates are relative to the flipper.
		menuView.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dialogHeight, MeasureSpec.EXACTLY));
		menuView.layout(0, 0, dialogWidth, dialogHeight);
		commentView.measure(View.MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dialogHeight, MeasureSpec.EXACTLY));
		commentView.layout(0, 0, dialogWidth, dialogHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consumes every touch that reaches this view, so taps on the backdrop do not pass through
		// to views underneath.
		return true;
	}
	
	/**
	 * Forwards through the cached menuView field, so initWidgetsRef must have run first.
	 */
	public void initAdditionalCommentView(FCModuleDataLink datalink, int source, OnClickListener cancelListener, OnClickListener sendListener)
	{
		menuView.initAdditionalCommentView(datalink, source, cancelListener, sendListener);
	}
	
	public void showAdditionalCommentView()
	{
		// The flag is set only when the grow animation ends, so it blocks a second grow once the
		// panel is fully shown.
		if(!additionnalCommentViewVisible)
		{
			FCSocialToolboxScaleAnimation animation = new FCSocialToolboxScaleAnimation();
		
			// Direction read by the scale animation: true grows the factors from 1 toward 1.5 and
			// 2.
			showAdditionalView = true;
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// call menu's animation to adjust menu
					FCSocialToolboxMenuView menuView = (FCSocialToolboxMenuView)findViewById(R.id.socialmenu);
					menuView.showAdditionalCommentView();
					additionnalCommentViewVisible = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationStart(Animation animation) { }
			});
			// The animation is applied to this view, but it leaves the transformation untouched,
			// so only the layout changes, through requestLayout on each frame.
			startAnimation(animation);
		}
	}
	
	public void hideAdditionalCommentView()
	{
		if(additionnalCommentViewVisible)
		{
			// Reverse of the show order: the menu's own animation runs first, and only when it
			// ends is the panel hidden and the dialog shrunk back.
			menuView.hideAdditionalCommentView(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					FCSocialToolboxScaleAnimation animation2 = new FCSocialToolboxScaleAnimation();
					
					((FCSocialAdditionalCommentView)menuView.findViewById(com.brasavia.cauet.R.id.socialadditionnalcommentview)).setVisibility(View.INVISIBLE);
					showAdditionalView = false;
					animation2.setDuration(500);
					startAnimation(animation2);
					// Cleared as the shrink starts, so a show requested during the shrink passes
					// its guard and starts a grow at once.
					additionnalCommentViewVisible = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});
		}
	}
	
	/**
	 * Runs the same scale animation in the chosen direction without touching the visibility flag;
	 * the caller's listener receives its start and end events.
	 */
	public void expandCommentView(boolean expand, Animation.AnimationListener launchFlip)
	{
		FCSocialToolboxScaleAnimation animation = new FCSocialToolboxScaleAnimation();
		
		showAdditionalView = expand;
		animation.setDuration(500);
		animation.setAnimationListener(launchFlip);
		startAnimation(animation);
	}
	
	/**
	 * Changes no matrix; on each frame it moves the outer view's size factors linearly and asks
	 * for a new layout. When growing, interpolatedTime 0.5 gives 1.25 wide and 1.5 high.
	 */
	public class FCSocialToolboxScaleAnimation extends Animation
	{
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			if(showAdditionalView)
			{
				scaleFactorW = 1.0f + 0.5f * interpolatedTime;
				scaleFactorH = 1.0f + 1.0f * interpolatedTime;
			}
			else
			{
				scaleFactorW = 1.5f - 0.5f * interpolatedTime;
				scaleFactorH = 2.0f - 1.0f * interpolatedTime;
			}
			requestLayout();
		}
	}
	
	public View headerBack;
	public View rightBack;
	
	public ImageView headerPic;
	public ImageView menuClose;
	public FCAutoScaleTextView menuTitle;
	public ImageView menuFacebook;
	public View menuFacebookBack;
	public ImageView menuComment;
	public View menuCommentBack;
	public ImageView menuTwitter;
	public View menuTwitterBack;
	public ImageView menuOther;
	public View menuOtherBack;
	public ImageView menuShadow;
	public ListView menuTable;
	
	public FCSocialToolboxMenuView menuView;
	
	public FCSocialToolboxCommentView commentView;
	public ListView commentTable;
	public View commentHeaderBack;
	public View commentRightBack;
	
	public ImageView commentHeaderPic;
	public ImageView commentRightClose;
	public FCAutoScaleTextView commentTitle;
	public ImageView commentFacebook;
	public View commentFacebookBack;
	public ImageView commentComment;
	public View commentCommentBack;
	public ImageView commentTwitter;
	public View commentTwitterBack;
	public ImageView commentOther;
	public View commentOtherBack;
	public ImageView commentShadow;
	public Button commentSend;
	public Button commentCancel;
	public EditText commentEdit;
	
	/**
	 * Multipliers of the dialog's base size, 1.0 at rest and up to 1.5 and 2.0 with the panel
	 * shown; written by the animation and read by onLayout.
	 */
	private float scaleFactorW = 1.0f;
	private float scaleFactorH = 1.0f;
	
	/**
	 * Read on every animation frame to choose grow or shrink.
	 */
	private boolean showAdditionalView;
	private boolean additionnalCommentViewVisible = false;
}
