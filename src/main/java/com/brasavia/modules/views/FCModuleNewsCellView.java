/*
 * Shows one news item as a list cell that expands when selected, revealing a thumbnail, a zoom
 * button and, for Facebook items, like and comment buttons with counts. setData binds a JSON item:
 * it resets the selection state, starts image loads through FCResourceManager, wires click
 * handlers and posts the text and count requests to the UI thread. animateOnSelection animates
 * animatedSelectionStep between 0 and 1, and each frame remeasures the cell; onMeasure scales the
 * extra height by that step, and onLayout places the children by percentages of the normal cell
 * height. computeExtendedHeight caches the extra height in extendedHeight until setData resets it
 * to -1. Image and social callbacks check the current file name or item Id before they touch the
 * views.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.FCResourceManager.FCResourceManagerListener;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkNews;
import com.brasavia.modules.datas.FCModuleDataItemList;
import com.brasavia.modules.datas.FCModuleDataNews;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.socialtoolbox.FCSocialManagerListener;
import com.brasavia.socialtoolbox.FCSocialToolboxCaller;
import com.brasavia.socialtoolbox.FCSocialToolboxOpenListener;
import com.brasavia.socialtoolbox.FCSocialToolboxView;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCAutoScaleTextView;
import com.brasavia.utils.FCPixelSizeUtils;
import com.brasavia.utils.FCTextViewForListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own image listener, social toolbox caller and social manager listener, so the
 * callbacks below arrive on this instance.
 */
public class FCModuleNewsCellView extends FCModuleItemListCellView implements FCResourceManagerListener, FCSocialToolboxCaller, FCSocialManagerListener {
	private ImageView rollOverBack = null;
	private FCAnimatableImageView socialAnim = null;
	private ImageView rollShadow = null;
	private ImageView cellSeparator = null;
	private FCTextViewForListView newsDescription = null;
	private ImageButton loupe = null;
	private ImageView thumbnail = null;
	private ProgressBar picactind = null;
	private ImageView sourcePic = null;
	private TextView elapsedTime = null;
	private ImageView likeBack = null;
	private ImageView commentBack = null;
	private TextView likeCount = null;
	private TextView commentCount = null;
	private Button likeShadowButton = null;
	private Button commentShadowButton = null;
	private FCAnimatableImageView likeAnim = null;
	
	/**
	 * Data link built for the current item; it is handed to the like task and to the social
	 * toolbox, and it receives the comment count.
	 */
	private FCModuleDataLinkNews dataLinkForCell = null;
	/**
	 * Extra height in pixels gained when fully expanded; -1 means not yet computed for the current
	 * item.
	 */
	private int extendedHeight = -1;
	/**
	 * True when the item has a non-empty thumbnail URL; it decides the text width, the minimum
	 * expanded height and whether the thumbnail fades in.
	 */
	private boolean hasPicture = false;
	private FCModuleViewItemList moduleView = null;
	private JSONObject item = null;
	/**
	 * Thumbnail name, or empty when there is none; imageHasBeenSet compares against it so that
	 * only the thumbnail hides the progress indicator.
	 */
	private String thumbFilename = "";
	private FCModuleDataItemList module = null;
	private String pictureURL = null;
	private String pictureName = null;
	
	/**
	 * Looks up the child views once; setData, onMeasure and onLayout all call it, because any of
	 * them may run first.
	 */
	private void init() {
		// A non-null rollOverBack means the lookups have already been done.
		if (rollOverBack != null) return;
		
		rollOverBack = (ImageView) findViewById(R.id.news_rollover_back);
		socialAnim = (FCAnimatableImageView) findViewById(R.id.news_social_animation);
		rollShadow = (ImageView) findViewById(R.id.news_cell_shadow);
		cellSeparator = (ImageView) findViewById(R.id.news_cell_separator);
		newsDescription = (FCTextViewForListView) findViewById(R.id.news_description);
		loupe = (ImageButton) findViewById(R.id.news_loupe);
		thumbnail = (ImageView) findViewById(R.id.news_picture);
		picactind = (ProgressBar) findViewById(R.id.newspicactind);
		sourcePic = (ImageView) findViewById(R.id.news_sourcepic);
		elapsedTime = (TextView) findViewById(R.id.news_elapsedtime);
		likeBack = (ImageView) findViewById(R.id.news_facebook_like);
		commentBack = (ImageView) findViewById(R.id.news_facebook_comment);

		likeCount = (TextView) findViewById(R.id.news_like_count);
		commentCount = (TextView) findViewById(R.id.news_comment_count);
		likeShadowButton = (Button) findViewById(R.id.news_like_shadow_button);
		commentShadowButton = (Button) findViewById(R.id.news_comment_shadow_button);
		
		likeAnim = (FCAnimatableImageView) findViewById(R.id.news_like_anim);
		

		// elapsedTime is clickable only while the cell is selected, so tapping it there collapses
		// the cell.
		elapsedTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selected) {
					animateOnSelection(false);
				}
			}
		});
		
	}

	public FCModuleNewsCellView(Context context) {
		super(context);
		
	}

	public FCModuleNewsCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public FCModuleNewsCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}


	/**
	 * Any of the required keys Source, EventDateTime, Presentation or Id missing makes getString
	 * throw, and the catch at the end then skips the rest of the setup.
	 */
	public void setData(FCModuleDataItemList module, final JSONObject item, final ListView list, FCModuleViewItemList moduleView) {
		init();
		
		// Casts assume the module view's data is FCModuleDataNews and that it builds
		// FCModuleDataLinkNews links; anything else throws ClassCastException.
		dataLinkForCell = (FCModuleDataLinkNews)((FCModuleDataNews)moduleView.datalink.moduleData).generateDataLinkForItem(item);
		
		// Starts the cell collapsed and forces computeExtendedHeight to measure the new text
		// again.
		selected = false;
		elapsedTime.setClickable(false);
		animatedSelectionStep = 0.0f;
		extendedHeight = -1;
		this.module = module;
		this.moduleView = moduleView;
		this.item = item;
			
		try {
			
			final String source = item.getString("Source");
			final String elapsedTimeText = FCModuleDataItemList.elapsedTime(item.getString("EventDateTime"));
			final String presentation = item.getString("Presentation");
			final String newsId = item.getString("Id");
			// AlternativeId is optional and becomes an empty string; it is only passed to the
			// Facebook count requests.
			final String alternateId = (item.has("AlternativeId")) ? item.getString("AlternativeId") : "";
			pictureURL = null;
			pictureName = null;
			
			// PictureThumbName is read only when PictureThumbURL exists; otherwise both stay null
			// and thumbFilename is emptied.
			if (item.has("PictureThumbURL")) {
				pictureURL = item.getString("PictureThumbURL");
				pictureName = item.getString("PictureThumbName");
				thumbFilename = pictureName;
			} else {
				thumbFilename = "";
			}
			
			// Uses the source string as the image name in the SourcePicCache cache, with null URL,
			// module id and size.
			FCResourceManager.instance.unsetImageRequestForView(sourcePic);
			FCResourceManager.instance.setImage(source, "SourcePicCache", new WeakReference<>(sourcePic), new WeakReference<>(this), null, null, null);
			
			// Social Bubble
			socialAnim.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.cmn_anim_partage_001, R.drawable.cmn_anim_partage_076);
			// The share animation keeps its last frame and stays visible after playing once, while
			// the like animation below hides itself when it stops.
			socialAnim.hideOnStop = false;
			socialAnim.loop = false;
			socialAnim.removeOnStop = false;
			
			// Like Button Animation
			likeAnim.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.hor_like0001, R.drawable.hor_like0030);
			likeAnim.hideOnStop = true;
			likeAnim.loop = false;
			likeAnim.removeOnStop = false;
			

			
			// Picture
			FCResourceManager.instance.unsetImageRequestForView(thumbnail);
			// An empty URL counts as no picture. The thumbnail's current width and height are sent
			// as the size hint, and they are 0 before the first layout.
			if (pictureURL != null && pictureURL.length() > 0) {
				FCResourceManager.instance.setImage(pictureName, module.cache(), new WeakReference<>(thumbnail), new WeakReference<>(this), pictureURL, module.id, new Point(thumbnail.getWidth(), thumbnail.getHeight()));
				hasPicture = true;
			} else {
				hasPicture = false;
			}

			// Freezes the URL as it is now for the UI runnable below, since the field can change
			// on a later setData.
			final String pictureURLFinal = pictureURL;

			// Shared by the thumbnail and the zoom button; it hands the thumbnail's screen
			// position and size, plus the item, to the module view.
			final View.OnClickListener zoomListener = new View.OnClickListener() {
				public void onClick(View v) {
					int[] pos = new int[2];
					int[] size = new int[2];
					
					thumbnail.getLocationOnScreen(pos);
					size[0] = thumbnail.getWidth();
					size[1] = thumbnail.getHeight();
					
					moduleView.zoomImage(pos, size, item, thumbnail);
				}
			};

			
			// Set click listeners
			socialAnim.setSoundEffectsEnabled(false);
			socialAnim.setOnClickListener(new FCSocialToolboxOpenListener(this));
			
			thumbnail.setSoundEffectsEnabled(false);
			thumbnail.setOnClickListener(zoomListener);
			
			loupe.setSoundEffectsEnabled(false);
			loupe.setOnClickListener(zoomListener);
			
			// Runnables
			socialAnim.postDelayed(new Runnable() {
				public void run() {
					socialAnim.startAnimating();
				}
				
			}, 750);

			likeShadowButton.setSoundEffectsEnabled(false);
			// Sends a weak reference to this cell and the data link to an FCFacebookLike task on
			// the social manager's worker, then plays the like animation once.
			likeShadowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<Object> parameters = new ArrayList<Object>();
					parameters.add(new WeakReference(FCModuleNewsCellView.this));
					parameters.add(dataLinkForCell);
					FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookLike(parameters));
					
					likeAnim.setVisibility(View.VISIBLE);
					likeAnim.startAnimating();
				}
			});
			
			// A second toolbox opener with openComments set, so the comment button opens the
			// toolbox on the comments.
			FCSocialToolboxOpenListener commentListener = new FCSocialToolboxOpenListener(this);
			commentListener.openComments = true;
			commentShadowButton.setSoundEffectsEnabled(false);
			commentShadowButton.setOnClickListener(commentListener);

			
			// UI
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				public void run() {
					newsDescription.setText(presentation);
					newsDescription.setEllipsize(TextUtils.TruncateAt.END);
					newsDescription.list = list;
					newsDescription.setLinksClickable(false);
					elapsedTime.setText(elapsedTimeText);
					if (pictureURLFinal != null && pictureURLFinal.length() > 0) picactind.setVisibility(View.VISIBLE);
					else picactind.setVisibility(View.INVISIBLE);
					thumbnail.setBackgroundColor(Color.BLACK);
					thumbnail.setVisibility(View.INVISIBLE);
					loupe.setVisibility(View.INVISIBLE);
					// Counts show "-" until facebookLikeCount or facebookCommentCount reports a
					// value.
					likeCount.setText("-");
					commentCount.setText("-");

					// Grab Like & Comment counts
					if (source.equals("facebook")) {
						ArrayList<Object> parameters = new ArrayList<Object>();
						parameters.add(new WeakReference(FCModuleNewsCellView.this));
						parameters.add(newsId);
						parameters.add("News");
						parameters.add("facebook");
						parameters.add(alternateId);
						FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookLikeCount(parameters));
						FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookCommentCount(parameters));
					}
				}				
			});
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Runs on the UI thread. It sets the selection, animates the height with a 500 ms custom
	 * Animation and fades the overlay views in or out over the same 500 ms.
	 */
	public void animateOnSelection(final boolean selectedState) {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run() {
				selected = selectedState;
				if (selected) {
					elapsedTime.setClickable(true);
				} else {
					elapsedTime.setClickable(false);
				}
				
				// Every selection change restarts the height animation from the collapsed or
				// expanded end, depending on the direction.
				animatedSelectionStep = 0.0f;
				boolean isFacebook = false;
				try {
					if (item.getString("Source").equals("facebook")) {
						isFacebook = true;
					}
				} catch (JSONException e) {
				}

				// Writes animatedSelectionStep from the interpolated time, so onMeasure can scale
				// the extra height; when collapsing, time 0.25 gives a step of 0.75.
				Animation cellAnimation = new Animation() {
					@Override
					protected void applyTransformation(
							float interpolatedTime, Transformation t) {
						if (selected) {
							animatedSelectionStep = interpolatedTime;
						} else {
							animatedSelectionStep = 1.0f - interpolatedTime;
						}

						// Each frame remeasures with unspecified specs and requests a layout, so
						// the list places the cell at its new height.
						FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
							public void run() {
								measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
								requestLayout();
							}
						});
						
					}
				};
				cellAnimation.setDuration(500);

				startAnimation(cellAnimation);
				
				// Views are made visible before their fade-in starts, because an alpha animation
				// on an invisible view shows nothing.
				if (selected) {
					AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
					alphaAnim.setDuration(500);
					
					rollOverBack.setVisibility(View.VISIBLE);
					rollShadow.setVisibility(View.VISIBLE);
					if (hasPicture) {
						thumbnail.setVisibility(View.VISIBLE);
						thumbnail.startAnimation(alphaAnim);
						loupe.setVisibility(View.VISIBLE);
						loupe.startAnimation(alphaAnim);
					}
					
					// The like and comment views appear only for Facebook items; only the two
					// backgrounds fade, and the counts and buttons just turn visible.
					if (isFacebook) {
						likeBack.setVisibility(View.VISIBLE);
						likeBack.startAnimation(alphaAnim);
						commentBack.setVisibility(View.VISIBLE);
						commentBack.startAnimation(alphaAnim);
						likeCount.setVisibility(View.VISIBLE);
						likeShadowButton.setVisibility(View.VISIBLE);
						commentCount.setVisibility(View.VISIBLE);
						commentShadowButton.setVisibility(View.VISIBLE);
					}
					
					// LinkMovementMethod makes links in the description tappable while the cell is
					// expanded; collapsing removes it again.
					newsDescription.setMovementMethod(new LinkMovementMethod());
					rollOverBack.startAnimation(alphaAnim);
					rollShadow.startAnimation(alphaAnim);
				} else {
					// On collapse only some views fade out; the end listener then hides every
					// overlay view, including those that did not fade.
					AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
					alphaAnim.setDuration(500);
					if (hasPicture) {
						thumbnail.startAnimation(alphaAnim);
						loupe.startAnimation(alphaAnim);
					}

					if (isFacebook) {
						likeBack.startAnimation(alphaAnim);
					}

					newsDescription.setMovementMethod(null);
					rollOverBack.startAnimation(alphaAnim);
					rollShadow.startAnimation(alphaAnim);
					
					// The listener is on the shared fade animation, so it runs when that animation
					// ends, after the views have faded.
					alphaAnim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation a) {
						}
						
						public void onAnimationRepeat(Animation a) {
						}
	
						public void onAnimationEnd(Animation a) {
							rollOverBack.setVisibility(View.INVISIBLE);
							rollShadow.setVisibility(View.INVISIBLE);
							thumbnail.setVisibility(View.INVISIBLE);
							loupe.setVisibility(View.INVISIBLE);
							likeBack.setVisibility(View.INVISIBLE);
							commentBack.setVisibility(View.INVISIBLE);
							likeCount.setVisibility(View.INVISIBLE);
							commentCount.setVisibility(View.INVISIBLE);
							likeShadowButton.setVisibility(View.INVISIBLE);
							commentShadowButton.setVisibility(View.INVISIBLE);
							newsDescription.setText(newsDescription.getText());
						}				
					});
					
				}
			}
		});
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		init();
		
		
		// The normal height must match onMeasure's formula, so that positions based on it agree
		// with the measured height; in edit mode the laid-out height is used.
		int cellWidth = r - l;
		int cellHeight = b - t;
		int normalCellHeight = isInEditMode() ? cellHeight : FCPixelSizeUtils.getPixelHeightForInchMinMax(0.75f, 3.0f, ((View) getParent()).getHeight() / 8);
		// Text wraps in 79% of the width beside a picture and 94% otherwise: 480 or 571 px for a
		// 608 px cell.
		int cellWidthForText = hasPicture ? cellWidth * 79 / 100 : cellWidth * 94 / 100;
		
		// Only has an effect when extendedHeight is still -1; the first caller, here or in
		// onMeasure, fixes the value for this item.
		computeExtendedHeight(cellWidthForText, normalCellHeight);
		
		// Social Bubble
		int socialBubbleSize = normalCellHeight * 50 / 100;
		// For a 144 px normal height the bubble is 72 px high and 80 px wide, with its bottom at
		// 77 px and its right edge at 99% of the width.
		int socialBubbleWidth = (int)(socialBubbleSize / 0.9f);
		
		// Layout
		rollOverBack.layout(0, 0, cellWidth, cellHeight);
		rollShadow.layout(0, cellHeight * 78 / 100, cellWidth, cellHeight);
		cellSeparator.layout(0, cellHeight - 1, cellWidth, cellHeight);
		socialAnim.layout(cellWidth * 99 / 100 - socialBubbleWidth, normalCellHeight * 54 / 100 - socialBubbleSize, cellWidth * 99 / 100, normalCellHeight * 54 / 100);
		sourcePic.layout(cellWidth * 3 / 100, (int)(normalCellHeight * 10.5 / 100), cellWidth * 3 / 100 + normalCellHeight * 25 / 100, (int)(normalCellHeight * 35.5 / 100));
		elapsedTime.layout(sourcePic.getRight() + normalCellHeight * 7 / 100, normalCellHeight * 8 / 100, socialAnim.getLeft() - cellWidth / 100, normalCellHeight * 38 / 100);

		int likeSize = normalCellHeight * 24 / 100;
		int likeWidth = (int)(likeSize * 2.54f);
		// Expanded layout; bottomSpace keeps the description clear of the bottom, at 5% of the
		// normal height, or 45% when a Facebook row sits there.
		if (selected && extendedHeight >= 0) { // Extended
			int bottomSpace = normalCellHeight * 5 / 100;
			
			try {
				String source = item.getString("Source");
				if (source.equals("facebook")) {
					// Like and comment buttons sit either side of the centre with a gap of 10% of
					// the normal height; for 608 x 144, likeSize 34 and likeWidth 86 give the like
					// at 204–290 and the comment at 318–404.
					int facebookLikeLeft = (cellWidth >> 1) - likeWidth - normalCellHeight * 10 / 100;
					int facebookCommentLeft = (cellWidth >> 1) + normalCellHeight * 10 / 100;
					bottomSpace = normalCellHeight * 45 / 100;
					
					likeBack.layout(facebookLikeLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookLikeLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
					likeAnim.layout(facebookLikeLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookLikeLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
					likeShadowButton.layout(facebookLikeLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookLikeLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
					commentBack.layout(facebookCommentLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookCommentLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
					commentShadowButton.layout(facebookCommentLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookCommentLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
					// The counts fill the right half of each button.
					likeCount.layout((likeWidth >> 1) + facebookLikeLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookLikeLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
					commentCount.layout((likeWidth >> 1) + facebookCommentLeft, cellHeight - likeSize - normalCellHeight * 10 / 100, facebookCommentLeft + likeWidth, cellHeight - normalCellHeight * 10 / 100);
				}
			} catch (JSONException e) {
			}
			
			if (hasPicture) {
				// The thumbnail is a square of the smaller of 16% of the width and 65% of the
				// normal height, for example min(97, 93) = 93 px, placed at 90% of the normal
				// height, below the collapsed area.
				int maxThumnailWidth = cellWidth * 16 / 100;
				int maxThumbnailHeight = normalCellHeight * 65 / 100;
				int maxThumnailSize = Math.min(maxThumnailWidth, maxThumbnailHeight);
				
				thumbnail.layout(cellWidth * 3 / 100, normalCellHeight * 90 / 100, cellWidth * 3 / 100 + maxThumnailSize, normalCellHeight * 90 / 100 + maxThumnailSize);
				loupe.layout(thumbnail.getRight() - maxThumnailSize / 4, normalCellHeight * 95 / 100 + maxThumnailSize, thumbnail.getRight(), normalCellHeight * 95 / 100 + maxThumnailSize + maxThumnailSize / 4);
				// The progress indicator covers the middle half of the thumbnail square.
				picactind.layout(cellWidth * 3 / 100 + (maxThumnailSize >> 2), normalCellHeight * 90 / 100 + (maxThumnailSize >> 2), cellWidth * 3 / 100 + (maxThumnailSize >> 2) * 3, normalCellHeight * 90 / 100 + maxThumnailSize - (maxThumnailSize >> 2));
				newsDescription.layout(thumbnail.getRight() + cellWidth * 4 / 100, normalCellHeight * 40 / 100, cellWidth * 97 / 100, cellHeight - bottomSpace);
			} else {
				newsDescription.layout(cellWidth * 3 / 100, normalCellHeight * 40 / 100, cellWidth * 97 / 100, cellHeight - bottomSpace);
			}
			
			// The scroll bar flag records which text mode the update runnable last applied, so the
			// runnable is posted only when the mode has to switch; posting defers it until after
			// this layout pass.
			if (newsDescription.isVerticalScrollBarEnabled() == false) {
				orgHeightForDescriptionUpdate = normalCellHeight;
				this.post(newsDescriptionUpdate);
			}
			
		} else { // Collapsed
			// Collapsed layout: the description fills 40% to 94% of the normal height.
			newsDescription.layout(cellWidth * 3 / 100, normalCellHeight * 40 / 100, cellWidth * 97 / 100, normalCellHeight * 94 / 100);
			
			if (newsDescription.isVerticalScrollBarEnabled()) {
				orgHeightForDescriptionUpdate = normalCellHeight;
				this.post(newsDescriptionUpdate);
			}
		}
		
		// Remeasures the description at exactly its new bounds, so its text layout matches the
		// size just given.
		newsDescription.measure(MeasureSpec.makeMeasureSpec(newsDescription.getRight() - newsDescription.getLeft(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newsDescription.getBottom() - newsDescription.getTop(), MeasureSpec.EXACTLY));

		// Elapsed-time text is 15% of the normal height and count text 40% of the button height.
		elapsedTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalCellHeight * 15 / 100);
		likeCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, likeSize * 40 / 100);
		commentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, likeSize * 40 / 100);

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();
		
		int normalCellWidth;
		int normalCellHeight;
		
		// Fixed sizes let the layout editor render the cell without a parent or an item.
		if (isInEditMode()) {
			normalCellWidth = 608;
			normalCellHeight = 144;
				
		} else {
			normalCellWidth = ((View) getParent()).getWidth();
			normalCellHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.75f, 3.0f, ((View) getParent()).getHeight() / 8);
		}
		
		// Extra height added when fully extended
		int extraCellHeight = 0;

		// Uses the same width percentages as onLayout, so whichever caller computes extendedHeight
		// first gets the same wrapping width for the same width.
		int cellWidthForText = hasPicture ? normalCellWidth * 79 / 100 : normalCellWidth * 94 / 100;

		computeExtendedHeight(cellWidthForText, normalCellHeight);
		
		// The extra height adds a 10% margin and is later scaled by animatedSelectionStep; for a
		// normal height of 144 and extendedHeight 100, the extra is 114, and at step 0.5 the
		// height is 144 + 57 = 201.
		if (extendedHeight > 0) {
			extraCellHeight = extendedHeight + normalCellHeight * 10 / 100;
		}
		
		elapsedTime.measure(MeasureSpec.makeMeasureSpec(normalCellWidth * 73 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(normalCellHeight * 30 / 100, MeasureSpec.EXACTLY));
		
		int likeSize = normalCellHeight * 24 / 100;
		int likeWidth = (int)(likeSize * 2.54f);
		likeCount.measure(MeasureSpec.makeMeasureSpec(likeWidth >> 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(likeSize, MeasureSpec.EXACTLY));
		commentCount.measure(MeasureSpec.makeMeasureSpec(likeWidth >> 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(likeSize, MeasureSpec.EXACTLY));
					
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(normalCellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(normalCellHeight + extraCellHeight * animatedSelectionStep), MeasureSpec.EXACTLY));
	}
	
	/**
	 * Computes the expanded extra height once per item: the wrapped text height beyond the
	 * collapsed text area, capped at twice the normal height, then raised to fit a picture or the
	 * Facebook row.
	 */
	private void computeExtendedHeight(int cellWidthForText, int normalCellHeight) {
		if (extendedHeight == -1) {
			if (newsDescription.getText().length() > 0) {
				StaticLayout extendedText;
				TextPaint tp = newsDescription.getPaint();
				// Changes the description's own paint, so the measured text uses the same 15% size
				// that the update runnable applies.
				tp.setTextSize(normalCellHeight * 15 / 100);
				extendedText = new StaticLayout(newsDescription.getText(), tp, cellWidthForText, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				// Subtracts the 54% of the normal height that the collapsed text already shows;
				// with a normal height of 144, text 250 px tall gives 250 - 77 = 173.
				extendedHeight = extendedText.getHeight() - normalCellHeight * 54 / 100;
				if (extendedHeight < 0) extendedHeight = 0;
			} else {
				extendedHeight = 0;
			}
			
			// Caps the growth at twice the normal height, 288 px for 144.
			extendedHeight = Math.min(normalCellHeight * 2, extendedHeight);
			
			boolean isFacebook = false;
			// item is not read in edit mode, where no data is bound.
			if (isInEditMode() == false) {
				try {
					if (item.getString("Source").equals("facebook")) {
						isFacebook = true;
					}
				} catch (JSONException e) {
				}
			}

			// A picture needs at least one normal height of extra room, and the Facebook row needs
			// at least two thirds of it, 144 and 96 for 144.
			if (hasPicture) {
				extendedHeight = Math.max(normalCellHeight, extendedHeight);
			}

			if (isFacebook) {
				extendedHeight = Math.max(normalCellHeight * 2 / 3, extendedHeight);
			}
			
		}
	}

	/**
	 * Normal cell height saved by onLayout just before it posts newsDescriptionUpdate.
	 */
	public int orgHeightForDescriptionUpdate;
	/**
	 * Switches the description between a scrollable, unlimited expanded mode and a collapsed mode
	 * with a fixed line count and no link handling.
	 */
	private Runnable newsDescriptionUpdate = new Runnable() {
		public void run() {
			if (selected && extendedHeight >= 0) {
				// Extended, scrollable
				newsDescription.setMaxLines(Integer.MAX_VALUE);
				newsDescription.setVerticalScrollBarEnabled(true);
				newsDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgHeightForDescriptionUpdate * 15 / 100);
				newsDescription.setLinksClickable(true);
			} else {
				newsDescription.setMovementMethod(null);
				newsDescription.setVerticalScrollBarEnabled(false);
				newsDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, orgHeightForDescriptionUpdate * 15 / 100);
				// Collapsed line count is the collapsed text area divided by the text size: 77 /
				// 21 gives 3 lines for a normal height of 144.
				newsDescription.setMaxLines(orgHeightForDescriptionUpdate * 54 / 100 / (orgHeightForDescriptionUpdate * 15 / 100));
				newsDescription.setLinksClickable(false);
			}
			
		}
	};

	@Override
	public void imageHasBeenSet(String filename) {
		
		// Source pictures also report here, so only a name matching the current thumbnail hides
		// the progress indicator.
		if (filename.equals(thumbFilename)) {
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				public void run() {
					picactind.setVisibility(View.INVISIBLE);
				}
				
			});

		}
		
	}

	@Override
	public void errorSettingImage(String fileName, View imageView) {
		// Retries a failed thumbnail load every 2 seconds as long as the failing name is still the
		// current picture; an item without a picture has a null pictureName and is not retried.
		if (imageView == thumbnail) {
			if (pictureName != null && pictureName.equals(fileName)) {
				postDelayed(new Runnable() {
					public void run() {
						FCResourceManager.instance.setImage(pictureName, module.cache(), new WeakReference<>(thumbnail), new WeakReference<>(FCModuleNewsCellView.this), pictureURL, module.id, new Point(thumbnail.getWidth(), thumbnail.getHeight()));
					}
					
				}, 2000);
			}
		}
	}
	
	//
	//	FCSocialToolboxCaller
	//
	
	public void isFacebookFan(boolean isFan, String object) {
		
	}

	public void updateStatus() {
		
	}

	public void facebookFanCount(int count) {
		
	}

	public void isFollowingTwitter(boolean isFollowing) {
		
	}

	public void twitterFollowerCount(int count) {
		
	}

	/**
	 * The toolbox is attached to the module view rather than to this cell.
	 */
	@Override
	public ViewGroup getSocialToolboxParentView() {
		return moduleView;
	}

	@Override
	public FCModuleDataLink getDataLink() {
		return dataLinkForCell;
	}

	/**
	 * The open toolbox is kept on the module view shared by all cells and cleared when it closes.
	 */
	@Override
	public void setToolbox(FCSocialToolboxView toolbox) {
		moduleView.toolboxView = toolbox;
	}

	@Override
	public void closeLoader() {
	}
	
	@Override
	public void toolboxClosing() {
		moduleView.toolboxView = null;
	}

	//
	//	FCSocialManagerListener
	//

	@Override
	public void facebookLikesItem(String objId, boolean like) {
		
	}

	@Override
	public void facebookComments(String facebookIdOfObject, ArrayList<HashMap<String, String>> comments) {
		
	}

	@Override
	public void facebookLikeCount(final String objId, final int nLikeCount) {
		// Counts can arrive after the cell has been bound to another item, so the text is updated
		// only if the Id still matches.
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (objId.equals(item.getString("Id"))) {
						likeCount.setText(FCAutoScaleTextView.formatCount(nLikeCount));
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	@Override
	public void facebookCommentCount(final String objId, final int resultComment) {
		// Stored on the data link only if that data link is still the one for objId.
		if (dataLinkForCell != null && objId.equals(dataLinkForCell.facebookIdOfObject)) dataLinkForCell.commentCount = resultComment;
		
		// The on-screen count changes only if the reported Id matches the current item's Id.
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (objId.equals(item.getString("Id"))) {
						commentCount.setText(FCAutoScaleTextView.formatCount(resultComment));
					}
				} catch (JSONException e) {
				}
			}
		});
	}
}
