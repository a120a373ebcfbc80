package com.brasavia.modules.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCMainActivity;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkAlbum;
import com.brasavia.modules.datas.FCModuleDataAlbum;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.socialtoolbox.FCSocialManagerListener;
import com.brasavia.socialtoolbox.FCSocialToolboxOpenListener;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCAutoScaleTextView;
import com.brasavia.utils.FCBitmapWorkerTask;
import com.brasavia.utils.FCHorizontalScrollView;
import com.brasavia.utils.FCPixelSizeUtils;
import com.brasavia.utils.FCScrollViewListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module view for one album datalink. It listens to the album strip's scroll changes, so the
 * pointer arrow can follow the icons, and to social manager callbacks, which update the count
 * labels. datalink, toolboxView and tutorialShown are used here but declared in FCModuleView.
 */
public class FCModuleViewAlbum extends FCModuleView implements FCScrollViewListener, FCSocialManagerListener
{
    /**
     * The three constructors only pass through to the View chain. Child views are not looked up
     * here: init() does that lazily on the first measure, layout or prepare call.
     */
    public FCModuleViewAlbum(Context context) {
        super(context);
    }

    public FCModuleViewAlbum(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FCModuleViewAlbum(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

 // UI
    private ImageView albumBack = null;
    /**
     * In portrait the background is made of three stacked pieces (top, middle, bottom).
     * albumBackTop and albumBackMiddle are looked up only in portrait and stay null in landscape,
     * and the landscape branch of initImages() never touches them.
     */
    private ImageView albumBackBottom = null;
    private FCModuleAlbumClippedView albumBackTop = null;
    private FCModuleAlbumClippedView albumBackMiddle = null;
    private ImageView albumVisuelCentral = null;

    private FCAnimatableImageView albumSocialAnim = null;
    private FCAnimatableImageView albumSocialAnimFullscreen = null;
    private ImageView albumLikeFacebook = null;
    private ImageView albumCommentFacebook = null;
    private FCAnimatableImageView albumLikeAnim = null;
    private TextView albumLikeCount = null;
    private TextView albumCommentCount = null;

    /**
     * The large view of the chosen entry. selectedItemToFront() moves it between this view and the
     * main layout, so its parent is not always this view.
     */
    private FCModuleAlbumSelectedItemView albumSelectedItem = null;

    /**
     * In landscape init() creates the strip in code and adds it to the main layout; in portrait it
     * comes from this view's layout. unprepare() sets it to null in landscape, which is why
     * onMeasure() and onLayout() check it there.
     */
    private FCHorizontalScrollView albumAlbumScroll = null;
    private GridView albumPictureGrid = null;
    private LinearLayout albumScrollListContent = null;
    /**
     * Pointer arrow under the selected album icon. Its clip path is rebuilt on every layout so the
     * part lying outside the strip's horizontal bounds is not drawn.
     */
    private FCModuleAlbumClippedView albumArrow = null;
    private FCModuleAlbumGestureView albumGestureView = null;

    private Button albumLikeShadowButton = null;
    private Button albumCommentShadowButton = null;

    private ImageView albumGridBack = null;
    private ImageView albumScrollShadowLeft = null;
    private ImageView albumScrollShadowRight = null;
    private ImageView albumScrollBar = null;
    private FCModuleAlbumClippedView albumFrontArrow = null;

    private View tutorialBackView = null;
    private ImageView tutorialAlbumView = null;
    private ImageView tutorialFacebookView = null;
    private ImageView tutorialToolboxView = null;
    private ImageView tutorialPlayerView = null;
    private ImageView tutorialClose = null;
    private ImageView tutorialSocial = null;

    /**
     * One entry view per element of the "Albums" JSON array, in array order, built by
     * fillAlbumScroll(). selectAlbum() walks this list to mark and unmark icons.
     */
    private ArrayList<FCModuleAlbumEntryView> albumButtons = null;

    /**
     * Horizontal pixel position of the arrow's centre, shared by the layout code and
     * setArrowClipping(). The arrow animation in selectAlbum() sets it, and onScrollChanged()
     * shifts it by each scroll step.
     */
    private int arrowCenter = 0;
    /**
     * Icon whose albumData feeds the grid adapter and selectEntry(). It is null until
     * selectAlbum() finds a match, and the adapter reports zero cells while it is null.
     */
    private FCModuleAlbumEntryView currentAlbum = null;
    private FCModuleAlbumAdapter albumDataSource = new FCModuleAlbumAdapter();
    /**
     * Index into the current album's "Entries" array, with -1 meaning no entry chosen. prepare()
     * seeds it from the datalink's itemIndex, an icon click resets it to -1, and selectAlbum()
     * turns -1 into 0.
     */
    private int selectedEntryIndex = -1;
    /**
     * Grid cells currently drawn with the highlight border. getView() adds the cell for
     * selectedEntryIndex, and a grid click turns all of them back to black before highlighting the
     * clicked one.
     */
    private ArrayList<FCModuleAlbumCellView> selectedCell = new ArrayList<FCModuleAlbumCellView> ();
    /**
     * JSON of the entry on screen. The count callbacks compare their object id with it and drop
     * answers for any other entry.
     */
    private JSONObject currentEntry = null;
    /**
     * Datalink built for the entry on screen. getDataLink() returns it, the like button sends it
     * to the like task, and facebookCommentCount() stores counts on it.
     */
    private FCModuleDataLinkAlbum currentEntryDatalink = null;
    /**
     * Makes initImages() run its image loading only once, on the first layout pass.
     */
    private boolean imageInit = false;
    /**
     * Set by unprepare(), possibly from another thread, and read by prepare()'s delayed runnable
     * so the strip's fade-in does not start once the module is being taken down.
     */
    private volatile boolean unprepared = false;
    /**
     * currentlyFront is true while the selected item and the fullscreen toolbox button are
     * children of the main layout rather than of this view; currentlyGestureFront tracks the same
     * for the gesture view.
     */
    private volatile boolean currentlyFront = false;
    private volatile boolean currentlyGestureFront = false;


    /**
     * Starts one FCBitmapWorkerTask per background image, with the resource id and a target size.
     * The background uses this view's measured size with the crop mode, and each other piece uses
     * its own laid-out bounds, so this must run after layout; onLayout() calls it last for that
     * reason.
     */
    private void initImages()
    {
        if (!imageInit) {
            imageInit = true;

            // Landscape loads three images (background, right panel, central visual); portrait
            // loads five, adding the top and middle background pieces.
            if (FCFoloBoxController.instance.isLandscapeMode) {
                FCBitmapWorkerTask albumBackTask = new FCBitmapWorkerTask(albumBack);
                albumBackTask.mode = FCBitmapWorkerTask.SCALE_RATIO_CROP;
                albumBackTask.targetW = getMeasuredWidth();
                albumBackTask.targetH = getMeasuredHeight();
                albumBackTask.execute(R.drawable.tbt_background_d);

                FCBitmapWorkerTask albumBackBottomTask = new FCBitmapWorkerTask(albumBackBottom);
                albumBackBottomTask.mode = FCBitmapWorkerTask.SCALE;
                albumBackBottomTask.targetW = albumBackBottom.getRight() - albumBackBottom.getLeft();
                albumBackBottomTask.targetH = albumBackBottom.getBottom() - albumBackBottom.getTop();
                albumBackBottomTask.execute(R.drawable.tbt_album_back_right);

                FCBitmapWorkerTask albumVisuelCentralTask = new FCBitmapWorkerTask(albumVisuelCentral);
                albumVisuelCentralTask.mode = FCBitmapWorkerTask.SCALE;
                albumVisuelCentralTask.targetW = albumVisuelCentral.getRight() - albumVisuelCentral.getLeft();
                albumVisuelCentralTask.targetH = albumVisuelCentral.getBottom() - albumVisuelCentral.getTop();
                albumVisuelCentralTask.execute(R.drawable.tbt_album_visuel_central);
            } else {
                FCBitmapWorkerTask albumBackTask = new FCBitmapWorkerTask(albumBack);
                albumBackTask.mode = FCBitmapWorkerTask.SCALE_RATIO_CROP;
                albumBackTask.targetW = getMeasuredWidth();
                albumBackTask.targetH = getMeasuredHeight();
                albumBackTask.execute(R.drawable.smt_background_d);


                FCBitmapWorkerTask albumBackBottomTask = new FCBitmapWorkerTask(albumBackBottom);
                albumBackBottomTask.mode = FCBitmapWorkerTask.SCALE;
                albumBackBottomTask.targetW = albumBackBottom.getRight() - albumBackBottom.getLeft();
                albumBackBottomTask.targetH = albumBackBottom.getBottom() - albumBackBottom.getTop();
                albumBackBottomTask.execute(R.drawable.smt_album_back_bottom);

                FCBitmapWorkerTask albumBackTopTask = new FCBitmapWorkerTask(albumBackTop);
                albumBackTopTask.mode = FCBitmapWorkerTask.SCALE;
                albumBackTopTask.targetW = albumBackTop.getRight() - albumBackTop.getLeft();
                albumBackTopTask.targetH = albumBackTop.getBottom() - albumBackTop.getTop();
                albumBackTopTask.execute(R.drawable.smt_album_back_top);

                FCBitmapWorkerTask albumBackMiddleTask = new FCBitmapWorkerTask(albumBackMiddle);
                albumBackMiddleTask.mode = FCBitmapWorkerTask.SCALE;
                albumBackMiddleTask.targetW = albumBackMiddle.getRight() - albumBackMiddle.getLeft();
                albumBackMiddleTask.targetH = albumBackMiddle.getBottom() - albumBackMiddle.getTop();
                albumBackMiddleTask.execute(R.drawable.smt_album_back_middle);

                FCBitmapWorkerTask albumVisuelCentralTask = new FCBitmapWorkerTask(albumVisuelCentral);
                albumVisuelCentralTask.mode = FCBitmapWorkerTask.SCALE;
                albumVisuelCentralTask.targetW = albumVisuelCentral.getRight() - albumVisuelCentral.getLeft();
                albumVisuelCentralTask.targetH = albumVisuelCentral.getBottom() - albumVisuelCentral.getTop();
                albumVisuelCentralTask.execute(R.drawable.smt_album_visuel_central);
            }
        }
    }

    /**
     * Sets the unprepared flag and, in landscape while the strip still exists, tears down the
     * overlay views in stages on the UI thread. The scroll bar, shadows and arrows hide at once,
     * the strip fades out over 500 ms, its views leave the main layout 500 ms after the fade, and
     * about a second later this view's own background, grid and selected item are removed. In
     * portrait only the flag is set.
     */
    public void unprepare()
    {
        unprepared = true;

        if (FCFoloBoxController.instance.isLandscapeMode && albumAlbumScroll != null) {

            FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumScrollShadowLeft.setVisibility(INVISIBLE);
                    albumScrollShadowRight.setVisibility(INVISIBLE);
                    albumScrollBar.setVisibility(INVISIBLE);

                    albumArrow.setVisibility(INVISIBLE);
                    albumFrontArrow.setVisibility(INVISIBLE);

                    AlphaAnimation alphaScroll = new AlphaAnimation(1, 0);
                    // Fill-after keeps the strip transparent after the fade ends, until it is
                    // removed half a second later.
                    alphaScroll.setFillAfter(true);
                    alphaScroll.setDuration(500);

                    alphaScroll.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FCFoloBoxController.instance.mainViewLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // These views were added to the main layout by init() and not
                                    // to this view, so they must be removed from there.
                                    FCFoloBoxController.instance.mainViewLayout.removeView(albumAlbumScroll);
                                    FCFoloBoxController.instance.mainViewLayout.removeView(albumScrollShadowLeft);
                                    FCFoloBoxController.instance.mainViewLayout.removeView(albumScrollShadowRight);
                                    FCFoloBoxController.instance.mainViewLayout.removeView(albumScrollBar);
                                    FCFoloBoxController.instance.mainViewLayout.removeView(albumArrow);
                                    FCFoloBoxController.instance.mainViewLayout.removeView(albumFrontArrow);

                                    albumAlbumScroll = null;
                                    albumScrollShadowLeft = null;
                                    albumScrollShadowRight = null;
                                    albumScrollBar = null;
                                    albumArrow = null;
                                    albumFrontArrow = null;

                                    // The children of this view are removed in a second, later
                                    // step; each is removed and nulled only if its field is still
                                    // set.
                                    FCModuleViewAlbum.this.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (albumBack != null) {
                                                FCModuleViewAlbum.this.removeView(albumBack);

                                                albumBack = null;
                                            }

                                            if (albumBackBottom != null) {
                                                FCModuleViewAlbum.this.removeView(albumBackBottom);

                                                albumBackBottom = null;
                                            }

                                            if (albumVisuelCentral != null) {
                                                FCModuleViewAlbum.this.removeView(albumVisuelCentral);

                                                albumVisuelCentral = null;
                                            }

                                            if (albumGridBack != null) {
                                                FCModuleViewAlbum.this.removeView(albumGridBack);

                                                albumGridBack = null;
                                            }

                                            if (albumPictureGrid != null) {
                                                FCModuleViewAlbum.this.removeView(albumPictureGrid);

                                                albumPictureGrid = null;
                                            }

                                            if (albumSelectedItem != null) {
                                                FCModuleViewAlbum.this.removeView(albumSelectedItem);

                                                albumSelectedItem = null;
                                            }
                                        }
                                    }, 1000);
                                }
                            }, 500);
                        }
                    });

                    albumAlbumScroll.startAnimation(alphaScroll);
                }
            });
        }
    }


    /**
     * Call order matters. init() must run first so the fields exist. The entry index is read
     * before the strip is filled, and album selection is deferred 500 ms. The adapter and
     * listeners set below are therefore in place before the delayed selectAlbum() uses the grid.
     */
    public void prepare()
    {
        init();

        // The datalink must be a FCModuleDataLinkAlbum, or this cast throws. Its itemIndex becomes
        // the starting entry and is shown in the grid once selectAlbum() runs.
        selectedEntryIndex = ((FCModuleDataLinkAlbum) this.datalink).itemIndex;

        setTutorialView();

        fillAlbumScroll();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Landscape fades the strip in first, then shows the scroll decorations and
                // selects the album when the fade ends. Portrait selects the album at once.
                if (FCFoloBoxController.instance.isLandscapeMode) {
                    AlphaAnimation alphaScroll = new AlphaAnimation(0, 1);
                    alphaScroll.setDuration(500);

                    alphaScroll.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            albumAlbumScroll.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            albumScrollShadowLeft.setVisibility(VISIBLE);
                            albumScrollShadowRight.setVisibility(VISIBLE);
                            albumScrollBar.setVisibility(VISIBLE);

                            albumArrow.setVisibility(View.VISIBLE);
                            albumFrontArrow.setVisibility(View.VISIBLE);

                            try
                            {
                                // The datalink's album JSON must hold "Source" and the key
                                // returned by getIdKey(). If either is missing, the JSONException
                                // is swallowed and no album is selected.
                                selectAlbum(((FCModuleDataLinkAlbum) FCModuleViewAlbum.this.datalink).album.getString("Source"), ((FCModuleDataLinkAlbum)FCModuleViewAlbum.this.datalink).album.getString(((FCModuleDataLinkAlbum)FCModuleViewAlbum.this.datalink).getIdKey()));

                            } catch (JSONException e) {

                            }
                        }
                    });

                    // After unprepare() the fade is skipped, so the strip stays invisible and no
                    // album gets selected from here.
                    if (!unprepared) {
                        albumAlbumScroll.startAnimation(alphaScroll);
                    }
                } else {
                    try
                    {
                        selectAlbum(((FCModuleDataLinkAlbum) FCModuleViewAlbum.this.datalink).album.getString("Source"), ((FCModuleDataLinkAlbum)FCModuleViewAlbum.this.datalink).album.getString(((FCModuleDataLinkAlbum)FCModuleViewAlbum.this.datalink).getIdKey()));

                    } catch (JSONException e) {

                    }
                }
            }
        }, 500);


        albumPictureGrid.setAdapter(albumDataSource);

        albumAlbumScroll.setScrollViewListener(this);

        // disable default click sound
        albumPictureGrid.setSoundEffectsEnabled(false);
        albumPictureGrid.setOnItemClickListener(entrySelectionClick);

        // Both toolbox buttons play the same frame range once. The like animation plays once and
        // hides itself when it stops, so it only shows right after a like.
        albumSocialAnim.loop = false;
        albumSocialAnim.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.bio_share_001, R.drawable.bio_share_076);


        albumSocialAnimFullscreen.loop = false;
        albumSocialAnimFullscreen.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.bio_share_001, R.drawable.bio_share_076);

        albumLikeAnim.setFrameResources(FCFoloBoxController.instance.appContext.getResources(), R.drawable.hor_like0001, R.drawable.hor_like0030);
        albumLikeAnim.hideOnStop = true;
        albumLikeAnim.loop = false;
        albumLikeAnim.removeOnStop = false;

        albumSocialAnim.startAnimating();
        albumSocialAnimFullscreen.startAnimating();

        // disable default click sound
        albumSocialAnim.setSoundEffectsEnabled(false);
        albumSocialAnimFullscreen.setSoundEffectsEnabled(false);


        // One shared listener opens the social toolbox. The plain button uses it directly, while
        // the fullscreen button wraps it to reparent views first.
        final FCSocialToolboxOpenListener toolboxOpenListener = new FCSocialToolboxOpenListener(this);

        albumSocialAnim.setOnClickListener(toolboxOpenListener);
        // While the selected item or gesture view sits in the main layout, they are moved back
        // into this view before the toolbox opens. The front flags are left true, so
        // toolboxClosing() knows to move them out again.
        albumSocialAnimFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyFront) {
                    ((ViewGroup) albumSelectedItem.getParent()).removeView(albumSelectedItem);
                    addView(albumSelectedItem);
                    ((ViewGroup) albumSocialAnimFullscreen.getParent()).removeView(albumSocialAnimFullscreen);
                    addView(albumSocialAnimFullscreen);
                }

                if (currentlyGestureFront) {
                    ((ViewGroup) albumGestureView.getParent()).removeView(albumGestureView);
                    addView(albumGestureView);
                }

                toolboxOpenListener.onClick(v);
            }
        });

        albumGestureView.albumView = this;

        // The gesture view works on the selected item and gets the module's gesture-support flag.
        // Its zoom rectangle is the main layout's measured size at the time prepare() runs.
        albumGestureView.initDetectors(albumSelectedItem, ((FCModuleDataAlbum) this.datalink.moduleData).supportGesture());
        albumGestureView.zoomedRect.set(0, 0, FCFoloBoxController.instance.mainViewLayout.getMeasuredWidth(), FCFoloBoxController.instance.mainViewLayout.getMeasuredHeight());

        albumGestureView.socialToolboxButtonFullscreen = albumSocialAnimFullscreen;

        albumLikeShadowButton.setSoundEffectsEnabled(false);
        // Queues a like request holding only a weak reference to this view plus the current
        // entry's datalink, then plays the like animation over the like icon. Before any entry is
        // selected, the datalink sent is null.
        albumLikeShadowButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // like it
                init();
                ArrayList<Object> parameters = new ArrayList<Object>();
                parameters.add(new WeakReference<FCModuleViewAlbum>(FCModuleViewAlbum.this));
                parameters.add(currentEntryDatalink);
                FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookLike(parameters));
                albumLikeAnim.setVisibility(View.VISIBLE);
                albumLikeAnim.startAnimating();
            }
        });

        // show comments
        final FCSocialToolboxOpenListener commentListener = new FCSocialToolboxOpenListener(this);
        commentListener.openComments = true;
        albumCommentShadowButton.setSoundEffectsEnabled(false);
        albumCommentShadowButton.setOnClickListener(commentListener);
    }

    /**
     * Matches icons to the album by both "Source" and the datalink's id key, marks the match and
     * unmarks the rest. It then refreshes the grid, scrolls the strip so the icon is fully
     * visible, slides the arrow under it and shows the chosen entry. currentAlbum is cleared first
     * so that a failed match leaves no album selected.
     */
    private void selectAlbum(String albumSource, String albumId)
    {
        init();
        currentAlbum = null;
        Iterator<FCModuleAlbumEntryView> i = albumButtons.iterator();
        boolean alreadySelected = false;
        String idKey = ((FCModuleDataLinkAlbum)this.datalink).getIdKey();
        while(i.hasNext()) {
            FCModuleAlbumEntryView current = i.next();
            try
            {
                if (current.albumData.getString("Source").equals(albumSource) && current.albumData.getString(idKey).equals(albumId)) {
                    // The value select() returns decides what happens next. When it is true, only
                    // the selectEntry() call below runs, and the grid, scroll and arrow are left
                    // as they were. Entries whose JSON lacks "Source" or the id key are neither
                    // selected nor unselected.
                    alreadySelected = current.select();
                    currentAlbum = current;
                }
                else
                    current.unselect();
            } catch (JSONException e) {

            }
        }

        // need this when current album was already selected before; with no matching album, or
        // no entry chosen yet (-1), there is nothing to show
        if (currentAlbum != null && selectedEntryIndex != -1)
            selectEntry();

        // For a newly selected album with no chosen entry, the first entry is picked. With an
        // index already set (from prepare), the grid is scrolled to it 100 ms later, after
        // notifyDataSetChanged() has rebuilt the cells.
        if (!alreadySelected && currentAlbum != null) {
            if (selectedEntryIndex == -1)
                selectedEntryIndex = 0;
            else
                albumPictureGrid.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumPictureGrid.setSelection(selectedEntryIndex);
                    }
                }, 100);

            // The adapter reads counts and items from currentAlbum on each call, so this
            // notification is what switches the grid to the new album's entries.
            albumDataSource.notifyDataSetChanged();

            // Get location of album icon
            int []albumLocation = new int[2];
            currentAlbum.getLocationOnScreen(albumLocation);

            // arrowShift is how far the strip content must move for the icon to be fully inside
            // the strip. Icon at x 60 with the strip's left at 100 gives +40. Icon at x 850, 100
            // wide, with the strip's right at 900 gives 900 - 950 = -50.
            int arrowShift = 0;
            if (albumLocation[0] < albumAlbumScroll.getLeft())
                arrowShift = albumAlbumScroll.getLeft() - albumLocation[0];
            else if (albumLocation[0] + currentAlbum.getWidth() > albumAlbumScroll.getRight())
                arrowShift = albumAlbumScroll.getRight() - (albumLocation[0] + currentAlbum.getWidth());


            if (arrowShift != 0) {
                // The animation is used only as a 500 ms timer. Each frame scrolls to startScroll
                // - t * shift, so from scroll 200 with shift +40 the strip ends at 160. Each
                // scroll step also reaches onScrollChanged(), which moves arrowCenter.
                final int scrollShift = arrowShift;
                final int startScroll = albumAlbumScroll.getScrollX();
                final Animation scrollAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(final float interpolatedTime, Transformation t) {
                        FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                albumAlbumScroll.scrollTo((int) (startScroll - interpolatedTime * scrollShift), 0);
                            }
                        });
                    }
                };

                FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollAnimation.setDuration(500);
                        albumAlbumScroll.startAnimation(scrollAnimation);
                    }
                });
            }

            // Target arrow centre is the icon's middle after the shift. Icon at x 60, 100 wide,
            // shift 40: 60 + 50 + 40 = 150.
            final int nextArrowCenter = albumLocation[0] + (currentAlbum.getWidth() >> 1) + arrowShift;
            final int currentArrowCenter = arrowCenter;
            final Animation arrowAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Linear move from the old centre to the target over 500 ms. Each frame calls
                    // setArrowClipping(), which reshapes the portrait notch and requests a layout,
                    // so onLayout() moves the arrow to the new arrowCenter.
                    arrowCenter = (int) (currentArrowCenter + (nextArrowCenter - currentArrowCenter) * interpolatedTime);
                    setArrowClipping();
                }
            };

            FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arrowAnimation.setDuration(500);
                    // The back arrow is hidden while it moves and shown again at the end. The
                    // animation runs on this view only to drive applyTransformation(), not to
                    // transform the view.
                    arrowAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            albumArrow.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            albumArrow.setVisibility(VISIBLE);

                        }
                    });
                    FCModuleViewAlbum.this.startAnimation(arrowAnimation);
                }
            });

            // Shows the entry for the new album. When the album was already selected, only the
            // earlier selectEntry() call above has run.
            selectEntry();
        }
    }

    /**
     * Requires currentAlbum to be set. It loads the selected item view, builds the entry's
     * datalink and then reads the entry JSON to request counts. Facebook entries ask for likes and
     * comments by their "Id". Other entries ask only for likes, by "ShareLink", and hide the
     * comment controls. Labels show "-" until the answers arrive through the count callbacks.
     */
    private void selectEntry()
    {
        init();

        albumSelectedItem.setData((FCModuleDataAlbum) this.datalink.moduleData, currentAlbum.albumData, selectedEntryIndex);

        currentEntryDatalink = ((FCModuleDataAlbum) this.datalink.moduleData).generateDatalinkForEntry(currentAlbum.albumData, selectedEntryIndex);

        // Cleared before parsing so that, if the index is out of range or a key is missing, count
        // callbacks for the previous entry no longer match and are dropped.
        currentEntry = null;

        try {

            JSONObject jsonEntry = currentAlbum.albumData.getJSONArray("Entries").getJSONObject(selectedEntryIndex);
            String source = currentAlbum.albumData.getString("Source");
            currentEntry = jsonEntry;

            if (source.equals("facebook")) {
                FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        albumCommentCount.setVisibility(VISIBLE);
                        albumCommentFacebook.setVisibility(VISIBLE);
                        albumCommentCount.setText("-");
                        albumLikeCount.setText("-");
                    }
                });

                // The same parameter list goes to both tasks: weak listener, object id, "Photos"
                // and the source name.
                ArrayList<Object> parameters = new ArrayList<Object>();
                parameters.add(new WeakReference<FCSocialManagerListener>(this));
                parameters.add(jsonEntry.getString("Id"));
                parameters.add("Photos");
                parameters.add("facebook");
                FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookLikeCount(parameters));
                FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookCommentCount(parameters));
            } else {
                FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        albumLikeCount.setText("-");
                        albumCommentCount.setVisibility(INVISIBLE);
                        albumCommentFacebook.setVisibility(INVISIBLE);
                    }
                });

                // Non-facebook sources send the share link as the object id and an empty source
                // name. facebookLikeCount() accepts a match on "ShareLink" for this case.
                ArrayList<Object> parameters = new ArrayList<Object>();
                parameters.add(new WeakReference<FCSocialManagerListener>(this));
                parameters.add (jsonEntry.getString("ShareLink"));
                parameters.add("Photos");
                parameters.add("");
                FCSocialManager.instance.worker.execute(FCSocialManager.instance.new FCFacebookLikeCount(parameters));
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Resets the entry index to -1 so selectAlbum() starts the new album at entry 0, and scrolls
     * the grid to its top. The selection itself is posted to run later on the UI thread, after
     * this click has been handled.
     */
    private View.OnClickListener albumSelectionClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final JSONObject album = ((FCModuleAlbumEntryView) v).albumData;
            selectedEntryIndex = -1;
            albumPictureGrid.setSelection(0);
            FCModuleViewAlbum.this.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        selectAlbum(album.getString("Source"), album.getString(((FCModuleDataLinkAlbum)FCModuleViewAlbum.this.datalink).getIdKey()));
                    }
                    catch (JSONException e) {

                    }
                }
            });

        }
    };

    /**
     * Turns the border of every previously highlighted cell back to black, highlights the clicked
     * cell in the "CustomColor" property colour and shows that entry. The selected album stays the
     * same; only selectedEntryIndex changes.
     */
    private AdapterView.OnItemClickListener entrySelectionClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            selectedEntryIndex = position;
            for (FCModuleAlbumCellView current : selectedCell) {
                current.borderColor = Color.BLACK;
                current.postInvalidate();
            }
            selectedCell.clear();
            selectedCell.add((FCModuleAlbumCellView) view);
            (((FCModuleAlbumCellView) view)).borderColor = Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor"));
            ((FCModuleAlbumCellView) view).postInvalidate();

            selectEntry();
        }
    };



    /**
     * Inflates one icon per album and wires each to albumSelectionClick, then adds them to the
     * strip's inner layout on the UI thread. If the JSON cannot be read partway, the exception is
     * swallowed: albumButtons keeps the icons built so far, but none are added to the strip.
     */
    private void fillAlbumScroll()
    {
        LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();

        try
        {
            JSONArray albums = this.datalink.moduleData.datas().getJSONArray("Albums");
            albumButtons = new ArrayList<FCModuleAlbumEntryView> ();
            int i_end = albums.length();
            for (int i = 0 ; i < i_end ; ++i)
            {
                JSONObject album = albums.getJSONObject(i);
                // Inflate Album Icon
                FCModuleAlbumEntryView albumEntryView = (FCModuleAlbumEntryView) inflater.inflate(R.layout.fcmodule_albumentry, null);

                albumEntryView.setSoundEffectsEnabled(false);
                albumEntryView.setOnClickListener(albumSelectionClick);
                albumEntryView.setData(album);

                albumButtons.add(albumEntryView);
            }

            // init() must have created albumScrollListContent before the posted runnable adds
            // icons to it; in landscape that layout exists only after init().
            init();
            FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Iterator<FCModuleAlbumEntryView> i = albumButtons.iterator();

                    while(i.hasNext()) {
                        FCModuleAlbumEntryView current = i.next();

                        albumScrollListContent.addView(current);
                    }
                }
            });
        } catch (JSONException e) {

        }

    }

    /**
     * Returns the datalink of the entry on screen, which is null until selectEntry() has run once.
     */
    public FCModuleDataLink getDataLink()
    {
        return currentEntryDatalink;
    }

    /**
     * Lazy lookup keyed on albumBack being null, so repeated calls from measure, layout and the
     * handlers are cheap. Landscape creates the strip, scroll bar, both arrows and both shadows in
     * code and adds them, invisible, to the main layout; prepare() shows them later. Portrait
     * finds them in this view's layout.
     */
    private void init()
    {
        if (albumBack == null) {
            albumBack = (ImageView) this.findViewById(R.id.albummodulebackground);

            if (FCFoloBoxController.instance.isLandscapeMode)
            {
                albumAlbumScroll = new FCHorizontalScrollView(getContext());
                albumAlbumScroll.setVisibility(INVISIBLE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                albumScrollListContent = new LinearLayout(getContext());
                albumAlbumScroll.addView(albumScrollListContent, layoutParams);

                FCFoloBoxController.instance.mainViewLayout.addView(albumAlbumScroll);

                albumGridBack = (ImageView) this.findViewById(R.id.album_gridbackground);

                albumScrollBar = new ImageView(getContext());
                albumScrollBar.setVisibility(INVISIBLE);
                albumScrollBar.setImageResource(R.drawable.tbt_album_scroll_bar);
                albumScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);

                FCFoloBoxController.instance.mainViewLayout.addView(albumScrollBar);

                albumArrow = new FCModuleAlbumClippedView(getContext());
                albumArrow.setVisibility(INVISIBLE);
                albumArrow.setImageResource(R.drawable.tbt_album_arrow_back);
                albumArrow.setScaleType(ImageView.ScaleType.FIT_XY);

                FCFoloBoxController.instance.mainViewLayout.addView(albumArrow);

                albumFrontArrow = new FCModuleAlbumClippedView(getContext());
                albumFrontArrow.setVisibility(INVISIBLE);
                albumFrontArrow.setImageResource(R.drawable.tbt_album_arrow);
                albumFrontArrow.setScaleType(ImageView.ScaleType.FIT_XY);

                FCFoloBoxController.instance.mainViewLayout.addView(albumFrontArrow);

                albumScrollShadowLeft = new ImageView(getContext());
                albumScrollShadowLeft.setVisibility(INVISIBLE);
                albumScrollShadowLeft.setImageResource(R.drawable.tbt_album_scroll_shadow_left);
                albumScrollShadowLeft.setScaleType(ImageView.ScaleType.FIT_XY);

                FCFoloBoxController.instance.mainViewLayout.addView(albumScrollShadowLeft);

                albumScrollShadowRight = new ImageView(getContext());
                albumScrollShadowRight.setVisibility(INVISIBLE);
                albumScrollShadowRight.setImageResource(R.drawable.tbt_album_scroll_shadow_right);
                albumScrollShadowRight.setScaleType(ImageView.ScaleType.FIT_XY);

                FCFoloBoxController.instance.mainViewLayout.addView(albumScrollShadowRight);
            } else {
                albumBackTop = (FCModuleAlbumClippedView) this.findViewById(R.id.albumbacktop);
                albumBackMiddle = (FCModuleAlbumClippedView) this.findViewById(R.id.albumbackmiddle);
                albumAlbumScroll = (FCHorizontalScrollView) this.findViewById(R.id.album_albumscrolllist);
                albumScrollListContent = (LinearLayout) this.findViewById(R.id.album_albumscrolllistcontent);
                albumArrow = (FCModuleAlbumClippedView) this.findViewById(R.id.album_arrow);

                // Starts the top background's clip as a rectangle the size of the display;
                // setArrowClipping() later replaces it with a notch at the arrow.
                albumBackTop.clippedPath.reset();
                albumBackTop.clippedPath.moveTo(0, 0);
                albumBackTop.clippedPath.lineTo(FCMainActivity.dm.widthPixels, 0);
                albumBackTop.clippedPath.lineTo(FCMainActivity.dm.widthPixels, FCMainActivity.dm.heightPixels);
                albumBackTop.clippedPath.lineTo(0, FCMainActivity.dm.heightPixels);
            }

            albumBackBottom = (ImageView) this.findViewById(R.id.albumbackbottom);
            albumVisuelCentral = (ImageView) this.findViewById(R.id.albumvisuelcentral);

            albumSocialAnim = (FCAnimatableImageView) this.findViewById(R.id.album_socialanim);
            albumSocialAnimFullscreen = (FCAnimatableImageView) this.findViewById(R.id.album_socialanim_fullscreen);
            albumLikeFacebook = (ImageView) this.findViewById(R.id.album_likefacebook);
            albumCommentFacebook = (ImageView) this.findViewById(R.id.album_commentfacebook);
            albumLikeAnim = (FCAnimatableImageView) this.findViewById(R.id.album_likeanim);
            albumLikeCount = (TextView) this.findViewById(R.id.album_likecount);
            albumCommentCount = (TextView) this.findViewById(R.id.album_commentcount);

            albumSelectedItem = (FCModuleAlbumSelectedItemView) this.findViewById(R.id.album_selecteditem);
            albumPictureGrid = (GridView) this.findViewById(R.id.album_picturegrid);
            albumGestureView = (FCModuleAlbumGestureView) this.findViewById(R.id.album_gestureview);

            albumLikeShadowButton = (Button) this.findViewById(R.id.album_like_shadow_button);
            albumCommentShadowButton = (Button) this.findViewById(R.id.album_comment_shadow_button);
        }
    }

    /**
     * Positions every child from fractions of the width and of the height below the header, which
     * is the main layout header's measured height (44 in the editor). The tutorial overlay, the
     * toolbox view and, on the first pass, the image loading are handled here too, so any layout
     * change has to keep onMeasure() in step.
     */
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        init();
        int header;
        if (this.isInEditMode())
            header = 44;
        else
            header = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();

        int width = r - l;
        int height = b - t - header;

        // Landscape also takes the player's fixed height off the bottom. With 1280 x 800, header
        // 80 and player 100, height is 720 for the tutorial and 620 for the module layout.
        if (FCFoloBoxController.instance.isLandscapeMode) {
            int bottomHeight = 0;
            if (!isInEditMode())
                if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
                    bottomHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;

            layoutTutorial(width, height, header, bottomHeight);
            height -= bottomHeight;
            // Button height comes from FCPixelSizeUtils with 5% of height and inch bounds 0.20 and
            // 0.65; width is 2.5806 times that. The pair is centred at 64.35% of width (823 px at
            // 1280), separated by 1% of width.
            int socialButtonsHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.20f, 0.65f, height * 5 / 100);
            int socialButtonsWidth = (int) (2.5806f * socialButtonsHeight);
            int socialButtonCenter = (int)(64.35 * width / 100);
            int socialButtonShift = width / 100;

            albumBack.layout(0, 0, width, height + header);
            albumGestureView.layout(0, 0, width, height + header);
            albumBackBottom.layout((int)(30.20 * width / 100), (int)(1.5 * height / 100) + header, width - (1 * height / 100), (int)(98.5 * height / 100) + header);
            albumVisuelCentral.layout((int)(32.40 * width / 100), (int)(6.85 * height / 100) + header, (int)(96.3 * width / 100), (int)(93.15 * height / 100) + header);
            albumLikeFacebook.layout(socialButtonCenter - socialButtonsWidth - socialButtonShift, (int)(87.15 * height / 100 - socialButtonsHeight * 0.5) + header, socialButtonCenter - socialButtonShift, (int)(87.15 * height / 100 + socialButtonsHeight * 0.5) + header);
            // The like animation and the clickable shadow button take the like icon's bounds, so
            // clicks on the icon land on the shadow button.
            albumLikeAnim.layout(albumLikeFacebook.getLeft(), albumLikeFacebook.getTop(), albumLikeFacebook.getRight(), albumLikeFacebook.getBottom());
            albumLikeShadowButton.layout(albumLikeFacebook.getLeft(), albumLikeFacebook.getTop(), albumLikeFacebook.getRight(), albumLikeFacebook.getBottom());
            albumCommentFacebook.layout(socialButtonCenter + socialButtonShift, (int)(87.15 * height / 100 - socialButtonsHeight * 0.5) + header, socialButtonCenter + socialButtonShift + socialButtonsWidth, (int)(87.15 * height / 100 + socialButtonsHeight * 0.5) + header);
            albumCommentShadowButton.layout(albumCommentFacebook.getLeft(), albumCommentFacebook.getTop(), albumCommentFacebook.getRight(), albumCommentFacebook.getBottom());
            albumSocialAnim.layout(width * 88 / 100, (int)(81.15 * height / 100) + header, (int)(93.6 * width / 100), (int)(92.15 * height / 100) + header);
            albumSelectedItem.layout((int)(33.5 * width / 100), height * 9 / 100 + header, (int)(33.5 * width / 100) + albumSelectedItem.getMeasuredWidth(), height * 9 / 100 + header + albumSelectedItem.getMeasuredHeight());

            // The fullscreen toolbox button shows only while zoomed and not animating. It sits at
            // the right edge, just above the selected item's legend strip.
            if (albumGestureView.zoomed && !albumGestureView.animating) {
                int legendHeight = albumSelectedItem.legendBack.getBottom() - albumSelectedItem.legendBack.getTop();
                albumSocialAnimFullscreen.setVisibility(VISIBLE);
                albumSocialAnimFullscreen.layout((int) (94.40 * width / 100), header - legendHeight + (height - (height * 11 / 100)), width, header + height - legendHeight);
            } else {
                albumSocialAnimFullscreen.setVisibility(INVISIBLE);
            }

            albumPictureGrid.layout((int)(0.80 * width / 100), height * 3 / 100 + header, (int)(30.20 * width / 100), height * 97 / 100 + header);
            albumPictureGrid.setVerticalSpacing(height * 5 / 100);

            albumGridBack.layout((int)(0.80 * width / 100), (int)(1.5 * height / 100) + header, (int)(30.20 * width / 100), (int)(98.5 * height / 100) + header);

            // Landscape count labels cover the right half of each icon, with text half the button
            // height.
            albumLikeCount.layout(albumLikeFacebook.getLeft() + ((albumLikeFacebook.getRight() - albumLikeFacebook.getLeft()) >> 1), albumLikeFacebook.getTop(), albumLikeFacebook.getRight(), albumLikeFacebook.getBottom());
            albumCommentCount.layout(albumCommentFacebook.getLeft() + ((albumCommentFacebook.getRight() - albumCommentFacebook.getLeft()) >> 1), albumCommentFacebook.getTop(), albumCommentFacebook.getRight(), albumCommentFacebook.getBottom());
            albumLikeCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, socialButtonsHeight / 2);
            albumCommentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, socialButtonsHeight / 2);

            // The strip is null after unprepare(), so its decorations are skipped. It lies in the
            // header band, from 8% to 86% of the width.
            if (albumAlbumScroll != null) {
                albumAlbumScroll.layout(width * 8 / 100, 0, (int)(86.00 * width / 100), header);
                albumAlbumScroll.setHorizontalScrollBarEnabled(false);

                albumScrollBar.layout(albumAlbumScroll.getLeft(), albumAlbumScroll.getBottom() - (header / 7), albumAlbumScroll.getRight(), header);

                albumScrollShadowLeft.layout(albumAlbumScroll.getLeft(), 0, albumAlbumScroll.getLeft() + (int) (3.50 * width / 100), header);
                albumScrollShadowRight.layout(albumAlbumScroll.getRight() - (int) (3.50 * width / 100), 0, albumAlbumScroll.getRight(), header);

                // Arrow sizes scale from the header. With header 70: arrowHeight 10*38/27 = 14,
                // arrowWidth 17, front height 8, front width 15.
                int arrowHeight = (header / 7 * 38 / 27);
                int arrowWidth = arrowHeight * 48 / 38;
                int frontArrowHeight = arrowHeight * 20 / 33;
                int frontArrowWidth = frontArrowHeight * 38 / 20;

                // The arrow straddles the scroll bar's top edge. With header 70 the bar starts at
                // 60, so the arrow top is 60 - 9 = 51 and the front arrow top is 51 + 6 = 57.
                int arrowTop = albumScrollBar.getTop() - (arrowHeight * 27 / 38);
                int frontArrowTop = arrowTop + (arrowHeight * 15 / 33);

                albumArrow.layout(arrowCenter - (arrowWidth >> 1), arrowTop, arrowCenter + (arrowWidth >> 1), arrowTop + arrowHeight);
                albumFrontArrow.layout(arrowCenter - (frontArrowWidth >> 1), frontArrowTop, arrowCenter + (frontArrowWidth >> 1), frontArrowTop + frontArrowHeight);

                // Clip paths are in each arrow's own coordinates. If the arrow starts left of the
                // strip, drawing begins at the strip's left edge (arrow left 95, strip left 102:
                // clip from x 7). If it ends past the strip's right edge, drawing stops there.
                // Otherwise the whole arrow is drawn.
                albumArrow.clippedPath.reset();
                albumFrontArrow.clippedPath.reset();
                if (albumArrow.getLeft() < albumAlbumScroll.getLeft()) {
                    albumArrow.clippedPath.moveTo(albumAlbumScroll.getLeft() - albumArrow.getLeft(), 0);
                    albumArrow.clippedPath.lineTo(albumArrow.getRight() - albumArrow.getLeft(), 0);
                    albumArrow.clippedPath.lineTo(albumArrow.getRight() - albumArrow.getLeft(), albumArrow.getBottom() - albumArrow.getTop());
                    albumArrow.clippedPath.lineTo(albumAlbumScroll.getLeft() - albumArrow.getLeft(), albumArrow.getBottom() - albumArrow.getTop());

                    albumFrontArrow.clippedPath.moveTo(albumAlbumScroll.getLeft() - albumFrontArrow.getLeft(), 0);
                    albumFrontArrow.clippedPath.lineTo(albumFrontArrow.getRight() - albumFrontArrow.getLeft(), 0);
                    albumFrontArrow.clippedPath.lineTo(albumFrontArrow.getRight() - albumFrontArrow.getLeft(), albumFrontArrow.getBottom() - albumFrontArrow.getTop());
                    albumFrontArrow.clippedPath.lineTo(albumAlbumScroll.getLeft() - albumFrontArrow.getLeft(), albumFrontArrow.getBottom() - albumFrontArrow.getTop());
                } else if (albumArrow.getRight() > albumAlbumScroll.getRight()) {
                    albumArrow.clippedPath.moveTo(0, 0);
                    albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()) - (albumArrow.getRight() - albumAlbumScroll.getRight()), 0);
                    albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()) - (albumArrow.getRight() - albumAlbumScroll.getRight()), albumArrow.getBottom() - albumArrow.getTop());
                    albumArrow.clippedPath.lineTo(0, albumArrow.getBottom() - albumArrow.getTop());

                    albumFrontArrow.clippedPath.moveTo(0, 0);
                    albumFrontArrow.clippedPath.lineTo((albumFrontArrow.getRight() - albumFrontArrow.getLeft()) - (albumFrontArrow.getRight() - albumAlbumScroll.getRight()), 0);
                    albumFrontArrow.clippedPath.lineTo((albumFrontArrow.getRight() - albumFrontArrow.getLeft()) - (albumFrontArrow.getRight() - albumAlbumScroll.getRight()), albumFrontArrow.getBottom() - albumFrontArrow.getTop());
                    albumFrontArrow.clippedPath.lineTo(0, albumFrontArrow.getBottom() - albumFrontArrow.getTop());
                } else {
                    albumArrow.clippedPath.moveTo(0, 0);
                    albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()), 0);
                    albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()), albumArrow.getBottom() - albumArrow.getTop());
                    albumArrow.clippedPath.lineTo(0, albumArrow.getBottom() - albumArrow.getTop());

                    albumFrontArrow.clippedPath.moveTo(0, 0);
                    albumFrontArrow.clippedPath.lineTo((albumFrontArrow.getRight() - albumFrontArrow.getLeft()), 0);
                    albumFrontArrow.clippedPath.lineTo((albumFrontArrow.getRight() - albumFrontArrow.getLeft()), albumFrontArrow.getBottom() - albumFrontArrow.getTop());
                    albumFrontArrow.clippedPath.lineTo(0, albumFrontArrow.getBottom() - albumFrontArrow.getTop());
                }

                albumArrow.postInvalidate();
                albumFrontArrow.postInvalidate();
            }
        } else { /// portrait mode
            // Portrait keeps the full height below the header and passes no bottom margin to the
            // tutorial.
            layoutTutorial(width, height, header, 0);
            int scrollHeight = (int)(8.7 * height / 100);

            albumBack.layout(0, 0, width, height + header);
            albumGestureView.layout(0, 0, width, height + header);
            // The bottom piece covers 44% to 100% of the height, the top piece the header to 44%,
            // and the thin middle piece 42.5% to 44%, under the strip where the arrow notch is
            // cut.
            albumBackBottom.layout(0, height * 44 / 100 + header, width, height + header);
            albumBackMiddle.layout(0, (int)(42.5 * height / 100) + header, width, height * 44 / 100 + header);
            albumBackTop.layout(0, header, width, height * 44 / 100 + header);
            albumVisuelCentral.layout((int)(6.6 * width / 100), (int)(4.6 * height / 100) + header, (int)(73.75 * width / 100), height * 41 / 100 + header);
            albumSocialAnim.layout((int)(78.5 * width / 100), height * 3 / 100 + header, width * 94 / 100, height * 13 / 100 + header);
            albumSelectedItem.layout((int)(9.375 * width / 100), (int)(6.6 * height / 100) + header, (int)(9.375 * width / 100) + albumSelectedItem.getMeasuredWidth(), (int)(6.6 * height / 100) + header + albumSelectedItem.getMeasuredHeight());
            if (albumGestureView.zoomed && !albumGestureView.animating) {
                int legendHeight = albumSelectedItem.legendBack.getBottom() - albumSelectedItem.legendBack.getTop();
                albumSocialAnimFullscreen.setVisibility(VISIBLE);
                albumSocialAnimFullscreen.layout((int) (84.50 * width / 100), header + height - (height * 10 / 100) - legendHeight, width, header + height - legendHeight);
            } else {
                albumSocialAnimFullscreen.setVisibility(INVISIBLE);
            }

            albumAlbumScroll.layout((int)(3.4 * width / 100), (int)(42.4 * height / 100) + header, (int)(97.4 * width / 100), (int)(42.4 * height / 100) + header + scrollHeight);
            albumPictureGrid.layout((int)(2.6 * width / 100), height * 50 / 100 + header, (int)(97.4 * width / 100), height * 98 / 100 + header);
            // Grid row spacing is 2% of 95% of the width, matching the grid's horizontal extent.
            albumPictureGrid.setVerticalSpacing(width * 95 / 100 * 2 / 100);

            // Portrait buttons are stacked at 86.25% of the width, like at 21% and comment at 35%
            // of the height, each 0.79 times as wide as high.
            int socialButtonsHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.20f, 0.5f, height * 9 / 100);
            int socialButtonsWidth = (int) (0.79f * socialButtonsHeight);

            albumLikeFacebook.layout((int)(86.25 * width / 100 - socialButtonsWidth * 0.5), (int)(height * 21 / 100 - socialButtonsHeight * 0.5) + header, (int)(86.25 * width / 100 + socialButtonsWidth * 0.5), (int)(height * 21 / 100 + socialButtonsHeight * 0.5) + header);
            albumLikeShadowButton.layout(albumLikeFacebook.getLeft(), albumLikeFacebook.getTop(), albumLikeFacebook.getRight(), albumLikeFacebook.getBottom());
            albumCommentFacebook.layout((int)(86.25 * width / 100 - socialButtonsWidth * 0.5), (int)(height * 35 / 100 - socialButtonsHeight * 0.5) + header, (int)(86.25 * width / 100 + socialButtonsWidth * 0.5), (int)(height * 35 / 100 + socialButtonsHeight * 0.5) + header);
            albumCommentShadowButton.layout(albumCommentFacebook.getLeft(), albumCommentFacebook.getTop(), albumCommentFacebook.getRight(), albumCommentFacebook.getBottom());
            // The like animation starts 6.25% of the button width right of the icon and reaches
            // 181.25%, so it is wider than the icon. It covers the top 52.4% of the icon.
            albumLikeAnim.layout((int)(6.25 * socialButtonsWidth / 100 + albumLikeFacebook.getLeft()), albumLikeFacebook.getTop(), (int)(181.25 * socialButtonsWidth / 100 + albumLikeFacebook.getLeft()), (int)(albumLikeFacebook.getTop() + (52.4 * socialButtonsHeight / 100)));
            // Portrait count labels fill the lower half of each icon (47.7% to 96.5% of its
            // height), with text a fifth of the button height.
            albumLikeCount.layout(albumLikeFacebook.getLeft(), albumLikeFacebook.getTop() + (int)(47.7 * socialButtonsHeight / 100), albumLikeFacebook.getRight(), albumLikeFacebook.getTop() + (int)(96.5 * socialButtonsHeight / 100));
            albumCommentCount.layout(albumCommentFacebook.getLeft(), albumCommentFacebook.getTop() + (int)(47.7 * socialButtonsHeight / 100), albumCommentFacebook.getRight(), albumCommentFacebook.getTop() + (int)(96.5 * socialButtonsHeight / 100));

            albumLikeCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, socialButtonsHeight / 5);
            albumCommentCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, socialButtonsHeight / 5);

            albumAlbumScroll.setHorizontalScrollBarEnabled(false);

            // Arrow width is 4.0625% of the view width, height 14/26 of that: 26 x 14 at 640 px.
            // The top sits 60% of the arrow height above the top background's bottom edge, across
            // the seam.
            int arrowWidth = (int)((4.0625 * width / 100));
            int arrowHeight = arrowWidth * 14 / 26;

            int arrowTop = albumBackTop.getBottom() - (arrowHeight * 60 / 100);
            albumArrow.layout(arrowCenter - (arrowWidth >> 1), arrowTop, arrowCenter + (arrowWidth >> 1), arrowTop + arrowHeight);
            albumArrow.clippedPath.reset();
            // Same three-way clip as in landscape: trimmed at the strip's left edge, at its right
            // edge, or drawn whole.
            if (albumArrow.getLeft() < albumAlbumScroll.getLeft())
            {
                albumArrow.clippedPath.moveTo(albumAlbumScroll.getLeft() - albumArrow.getLeft(), 0);
                albumArrow.clippedPath.lineTo(albumArrow.getRight() - albumArrow.getLeft(), 0);
                albumArrow.clippedPath.lineTo(albumArrow.getRight() - albumArrow.getLeft(), albumArrow.getBottom() - albumArrow.getTop());
                albumArrow.clippedPath.lineTo(albumAlbumScroll.getLeft() - albumArrow.getLeft(), albumArrow.getBottom() - albumArrow.getTop());
            }
            else if (albumArrow.getRight() > albumAlbumScroll.getRight())
            {
                albumArrow.clippedPath.moveTo(0, 0);
                albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()) - (albumArrow.getRight() - albumAlbumScroll.getRight()), 0);
                albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()) - (albumArrow.getRight() - albumAlbumScroll.getRight()), albumArrow.getBottom() - albumArrow.getTop());
                albumArrow.clippedPath.lineTo(0, albumArrow.getBottom() - albumArrow.getTop());
            }
            else
            {
                albumArrow.clippedPath.moveTo(0, 0);
                albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()), 0);
                albumArrow.clippedPath.lineTo((albumArrow.getRight() - albumArrow.getLeft()), albumArrow.getBottom() - albumArrow.getTop());
                albumArrow.clippedPath.lineTo(0, albumArrow.getBottom() - albumArrow.getTop());
            }

            albumArrow.postInvalidate();
        }

        // The toolbox view, when open, takes the whole area below the header.
        if (toolboxView != null)
            toolboxView.layout(0, header, width, header + height);
        initImages();

    }

    /**
     * In portrait, cuts a triangular notch into the top background at arrowCenter and sets the
     * middle piece to draw only that triangle, so the arrow appears to cut through the seam. In
     * both modes it then requests a layout so onLayout() moves the arrow. The top piece spans the
     * full width from x 0, so arrowCenter serves directly as its local x.
     */
    private void setArrowClipping()
    {
        init();
       if (!FCFoloBoxController.instance.isLandscapeMode) {
           int width = getWidth();
           // At width 640 the notch is 34 px wide and 15 px high, with its apex 15 px above the
           // bottom edge at arrowCenter.
           int arrowMaskWidth = (int)((5.3125 * width / 100));
           int arrowMaskHeight = arrowMaskWidth * 15 / 34;

           albumBackTop.clippedPath.reset();
           albumBackTop.clippedPath.moveTo(0, 0);
           albumBackTop.clippedPath.lineTo(width, 0);
           albumBackTop.clippedPath.lineTo(width, albumBackTop.getBottom() - albumBackTop.getTop());
           albumBackTop.clippedPath.lineTo(arrowCenter + (arrowMaskWidth >> 1), albumBackTop.getBottom() - albumBackTop.getTop());
           albumBackTop.clippedPath.lineTo(arrowCenter, albumBackTop.getBottom() - albumBackTop.getTop() - arrowMaskHeight);
           albumBackTop.clippedPath.lineTo(arrowCenter - (arrowMaskWidth >> 1), albumBackTop.getBottom() - albumBackTop.getTop());
           albumBackTop.clippedPath.lineTo(0, albumBackTop.getBottom() - albumBackTop.getTop());

           albumBackMiddle.clippedPath.reset();
           albumBackMiddle.clippedPath.moveTo(arrowCenter - (arrowMaskWidth >> 1), albumBackMiddle.getBottom() - albumBackMiddle.getTop());
           albumBackMiddle.clippedPath.lineTo(arrowCenter, albumBackMiddle.getBottom() - albumBackMiddle.getTop() - arrowMaskHeight);
           albumBackMiddle.clippedPath.lineTo(arrowCenter + (arrowMaskWidth >> 1), albumBackMiddle.getBottom() - albumBackMiddle.getTop());


           albumBackTop.postInvalidate();
           albumBackMiddle.postInvalidate();
       }
        requestLayout();
    }

    /**
     * Measures children with exact sizes computed from the same header and player heights as
     * onLayout(). The percentages here are kept separately from onLayout()'s (landscape buttons
     * use 4% of height here and 5% there), so changing a size means changing both. The selected
     * item's size is scaled by its own sizeXFactor and sizeYFactor.
     */
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        init();
        int header;
        if (this.isInEditMode())
            header = 44;
        else
            header = FCFoloBoxController.instance.mainViewLayout.headerBackgroundView.getMeasuredHeight();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec) - header;

       if (FCFoloBoxController.instance.isLandscapeMode) {
           int bottomHeight = 0;
           if (!isInEditMode())
               if (FCFoloBoxController.instance.mainViewLayout.playerView != null)
                   bottomHeight = (int)FCFoloBoxController.instance.mainViewLayout.playerView.fixedHeight;
           height -= bottomHeight;

           int socialButtonsHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.20f, 0.65f, height * 4 / 100);
           int socialButtonsWidth = (int) (2.5806f * socialButtonsHeight);

           // The strip is null after unprepare(); it is measured as 80% of the width by the header
           // height.
           if (albumAlbumScroll != null)
               albumAlbumScroll.measure(MeasureSpec.makeMeasureSpec((int) (80.0 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(header, MeasureSpec.EXACTLY));

           albumLikeCount.measure(MeasureSpec.makeMeasureSpec(socialButtonsWidth >> 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(socialButtonsHeight, MeasureSpec.EXACTLY));
           albumCommentCount.measure(MeasureSpec.makeMeasureSpec(socialButtonsWidth >> 1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(socialButtonsHeight, MeasureSpec.EXACTLY));

           albumPictureGrid.measure(MeasureSpec.makeMeasureSpec((int)(29.40 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height * 94 / 100, MeasureSpec.EXACTLY));

           albumSelectedItem.measure(MeasureSpec.makeMeasureSpec((int)(albumSelectedItem.sizeXFactor * 61.7 * width / 100.0), MeasureSpec.EXACTLY),
                   MeasureSpec.makeMeasureSpec((int)(albumSelectedItem.sizeYFactor * 73.11 * height / 100.0), MeasureSpec.EXACTLY));
       } else {
           int scrollHeight = (int)(8.7 * height / 100);

           albumAlbumScroll.measure(MeasureSpec.makeMeasureSpec((int)(94.0 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scrollHeight, MeasureSpec.EXACTLY));

           int socialButtonsHeight = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.25f, 0.65f, height * 10 / 100);
           int socialButtonsWidth = (int) (0.79f * socialButtonsHeight);

           albumLikeCount.measure(MeasureSpec.makeMeasureSpec(socialButtonsWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(socialButtonsHeight * 49 / 100, MeasureSpec.EXACTLY));
           albumCommentCount.measure(MeasureSpec.makeMeasureSpec(socialButtonsWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(socialButtonsHeight * 49 / 100, MeasureSpec.EXACTLY));

           albumPictureGrid.measure(MeasureSpec.makeMeasureSpec((int)(94.80 * width / 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height * 47 / 100, MeasureSpec.EXACTLY));

           albumSelectedItem.measure(MeasureSpec.makeMeasureSpec((int)(albumSelectedItem.sizeXFactor * 61.25 * width / 100.0), MeasureSpec.EXACTLY),
                   MeasureSpec.makeMeasureSpec((int)(albumSelectedItem.sizeYFactor * 32.6 * height / 100.0), MeasureSpec.EXACTLY));

       }
        if (toolboxView != null)
            toolboxView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Moves the arrow against the scroll so it stays under the same icon: scrolling from 100 to
     * 140 takes 40 off arrowCenter. setArrowClipping() then reshapes the notch and requests a
     * layout.
     */
    public void onScrollChanged (FCHorizontalScrollView fcHorizontalScrollView, int x, int y, int oldx, int oldy)
    {
        arrowCenter += oldx - x;

        setArrowClipping();
    }

    /**
     * These listener callbacks have empty bodies, so their events from the social manager change
     * nothing in this view.
     */
    public void isFacebookFan(boolean isFan, String str) {

    }

    public void updateStatus() {

    }

    @Override
    public void facebookFanCount(int count) {

    }

    @Override
    public void isFollowingTwitter(boolean isFollowing) {

    }

    @Override
    public void twitterFollowerCount(int count) {

    }

    /**
     * Clears toolboxView so measure and layout skip it. Any view whose front flag is still set is
     * moved back out to the main layout, undoing the move the fullscreen button makes before
     * opening the toolbox.
     */
    @Override
    public void toolboxClosing() {
        toolboxView = null;
        if (currentlyFront) {
            removeView(albumSelectedItem);
            FCFoloBoxController.instance.mainViewLayout.addView(albumSelectedItem);
            removeView(albumSocialAnimFullscreen);
            FCFoloBoxController.instance.mainViewLayout.addView(albumSocialAnimFullscreen);
        }

        if (currentlyGestureFront) {
            removeView(albumGestureView);
            FCFoloBoxController.instance.mainViewLayout.addView(albumGestureView);
        }
    }

    @Override
    public void closeLoader() {

    }

    public void facebookLikesItem(String objId, boolean like) { }

    public void facebookComments(String facebookIdOfObject, ArrayList<HashMap<String, String>> comments) { }

    /**
     * This may be called off the UI thread, so the text update is posted. The count is stored on
     * the current datalink only while that datalink is still for objId. The label changes only
     * when objId equals the current entry's "Id".
     */
    public void facebookCommentCount(final String objId, final int resultComment) {
        if (currentEntryDatalink != null && objId.equals(currentEntryDatalink.facebookIdOfObject))
        {
            currentEntryDatalink.commentCount = resultComment;
        }
        FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getString throws for an entry without "Id", and the exception is swallowed,
                    // so such entries never show a comment count.
                    if (currentEntry != null && objId.equals(currentEntry.getString("Id")))
                        albumCommentCount.setText(FCAutoScaleTextView.formatCount(resultComment));
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Posted to the UI thread and checked against the entry on screen when it runs. The id can
     * match either "Id" (facebook requests) or "ShareLink" (other sources). optString avoids an
     * exception when "Id" is absent, and the short-circuit means "ShareLink" is read only when
     * "Id" does not match.
     */
    public void facebookLikeCount(final String objId, final int likeCount)
    {
        FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentEntry != null && (objId.equals(currentEntry.optString("Id")) || objId.equals(currentEntry.getString("ShareLink"))))
                        albumLikeCount.setText(FCAutoScaleTextView.formatCount(likeCount));
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Gives this view as the parent for the social toolbox; onMeasure() and onLayout() size
     * toolboxView to the area below the header.
     */
    public ViewGroup getSocialToolboxParentView() {
        return this;
    }

    /**
     * Shows the tutorial only while the "tutorials" preferences lack the "ALBUM_TUTORIAL" key. The
     * overlay images go into the main layout above everything, and the player hint is added only
     * when a player view exists. The backdrop's empty click listener takes taps meant for the
     * views below, so only the close image dismisses the tutorial.
     */
    private void setTutorialView() {
        SharedPreferences prefs = FCFoloBoxController.instance.appContext.getSharedPreferences("tutorials", Context.MODE_PRIVATE);
        if (!prefs.contains("ALBUM_TUTORIAL"))
        {
            tutorialShown = true;
            tutorialBackView = new View(getContext());
            tutorialBackView.setBackgroundColor(0x77000000);
            tutorialBackView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            tutorialAlbumView = new ImageView(getContext());
            tutorialAlbumView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            tutorialFacebookView = new ImageView(getContext());
            tutorialFacebookView.setScaleType(ImageView.ScaleType.FIT_CENTER);


            if (FCFoloBoxController.instance.mainViewLayout.playerView != null) {
                tutorialPlayerView = new ImageView(getContext());
                tutorialPlayerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            tutorialToolboxView = new ImageView(getContext());
            tutorialToolboxView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            tutorialSocial = new ImageView(getContext());
            tutorialSocial.setScaleType(ImageView.ScaleType.FIT_CENTER);

            tutorialClose = new ImageView(getContext());
            tutorialClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tutorialClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTutorialView();
                }
            });

            if (FCFoloBoxController.instance.isLandscapeMode) {
                tutorialAlbumView.setImageResource(R.drawable.tbt_tutorial_albums);
                tutorialFacebookView.setImageResource(R.drawable.tbt_tutorial_facebook);
                if (tutorialPlayerView != null)
                    tutorialPlayerView.setImageResource(R.drawable.tbt_tutorial_player);
                tutorialToolboxView.setImageResource(R.drawable.tbt_tutorial_toolbox);
                tutorialClose.setImageResource(R.drawable.tbt_tutorial_close);
                tutorialSocial.setImageResource(R.drawable.bio_share_076);
            } else {
                tutorialAlbumView.setImageResource(R.drawable.smt_tutorial_albums);
                tutorialFacebookView.setImageResource(R.drawable.smt_tutorial_facebook);
                if (tutorialPlayerView != null)
                    tutorialPlayerView.setImageResource(R.drawable.smt_tutorial_player);
                tutorialToolboxView.setImageResource(R.drawable.smt_tutorial_toolbox);
                tutorialClose.setImageResource(R.drawable.smt_tutorial_close);
                tutorialSocial.setImageResource(R.drawable.bio_share_076);
            }

            FCFoloBoxController.instance.mainViewLayout.addView(tutorialBackView);
            FCFoloBoxController.instance.mainViewLayout.addView(tutorialAlbumView);
            FCFoloBoxController.instance.mainViewLayout.addView(tutorialFacebookView);
            if (tutorialPlayerView != null)
                FCFoloBoxController.instance.mainViewLayout.addView(tutorialPlayerView);
            FCFoloBoxController.instance.mainViewLayout.addView(tutorialToolboxView);
            FCFoloBoxController.instance.mainViewLayout.addView(tutorialClose);
            FCFoloBoxController.instance.mainViewLayout.addView(tutorialSocial);
        }
    }

    /**
     * Records the key synchronously with commit(), so later prepare() calls skip the tutorial, and
     * clears tutorialShown. The views are removed and nulled only if the backdrop still exists, so
     * repeated calls do no harm.
     */
    public void removeTutorialView()
    {
        SharedPreferences prefs = FCFoloBoxController.instance.appContext.getSharedPreferences ("tutorials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ALBUM_TUTORIAL", true);
        editor.commit();

        tutorialShown = false;

        if (tutorialBackView != null) {
            FCFoloBoxController.instance.mainViewLayout.removeView(tutorialBackView);
            FCFoloBoxController.instance.mainViewLayout.removeView(tutorialAlbumView);
            FCFoloBoxController.instance.mainViewLayout.removeView(tutorialFacebookView);
            if (tutorialPlayerView != null)
                FCFoloBoxController.instance.mainViewLayout.removeView(tutorialPlayerView);
            FCFoloBoxController.instance.mainViewLayout.removeView(tutorialToolboxView);
            FCFoloBoxController.instance.mainViewLayout.removeView(tutorialClose);
            FCFoloBoxController.instance.mainViewLayout.removeView(tutorialSocial);

            // set null to allow GC to deallocate backgrounds.
            tutorialBackView = null;
            tutorialAlbumView = null;
            tutorialFacebookView = null;
            tutorialPlayerView = null;
            tutorialToolboxView = null;
            tutorialClose = null;
            tutorialSocial = null;
        }
    }

    /**
     * Called from onLayout() with the height below the header and the player height. Landscape
     * measures from h - bottom, so hints sit above the player. Each image width is a share of w
     * and its height follows from the image ratio: at w 1280 the album hint is 200 x 63. The close
     * hint is centred on the back-to-menu button, less the controller's moduleStep.
     */
    private void layoutTutorial(int w, int h, int header, int bottom)
    {
        if (tutorialBackView != null) {
            tutorialBackView.layout(0, 0, w, h + header);

            if (FCFoloBoxController.instance.isLandscapeMode) {
                float albumRatio = 3.157f;
                float facebookRatio = 1.47f;
                float playerRatio = 1.25f;
                float toolboxRatio = 7.14f;

                int albumW = (int) (15.7 * w / 100);
                int albumH = (int) (albumW / albumRatio);
                int playerW = (int) (7.08 * w / 100);
                int playerH = (int) (playerW / playerRatio);
                int toolboxW = (15 * w / 100);
                int toolboxH = (int) (toolboxW / toolboxRatio);
                int toolboxCenter = (int)(86.65 * (h - bottom) / 100);
                int facebookW = (int) (9.62 * w / 100);
                int facebookH = (int) (facebookW / facebookRatio);
                int facebookCenter = (int)(64.35 * w / 100);
                int closeSize = (int) (2.9 * w / 100);
                int closeCenter = (FCFoloBoxController.instance.mainViewLayout.backToMenu.getRight() + FCFoloBoxController.instance.mainViewLayout.backToMenu.getLeft()) >> 1;

                closeCenter -= FCFoloBoxController.instance.moduleStep;

                tutorialAlbumView.layout(((w - albumW) >> 1), header, ((w + albumW) >> 1), header + albumH);
                tutorialFacebookView.layout(facebookCenter - (facebookW >> 1), (h - bottom) * 85 / 100 + header - facebookH, (facebookW >> 1) + facebookCenter, (h - bottom) * 85 / 100 + header);
                if (tutorialPlayerView != null)
                    tutorialPlayerView.layout(((w - playerW) >> 1), h * 98 / 100 + header - bottom - playerH, ((w + playerW) >> 1), h * 98 / 100 + header - bottom);
                tutorialToolboxView.layout((88 * w / 100) - toolboxW, header + toolboxCenter - (toolboxH >> 1), (88 * w / 100), header + toolboxCenter + (toolboxH >> 1));
                tutorialClose.layout(closeCenter - (closeSize >> 1), h / 100 + header, (closeSize >> 1) + closeCenter, h / 100 + header + closeSize);
                tutorialSocial.layout(w * 88 / 100, (int)(81.15 * (h - bottom) / 100) + header, (int)(93.6 * w / 100), (int)(92.15 * (h - bottom) / 100) + header);
            } else {
                float albumRatio = 3.200f;
                float facebookRatio = 1.67f;
                float playerRatio = 1.25f;
                float toolboxRatio = 7.15f;

                int albumW = (36 * w / 100);
                int albumH = (int) (albumW / albumRatio);
                int playerW = (int) (16.25 * w / 100);
                int playerH = (int) (playerW / playerRatio);
                int toolboxW = (37 * w / 100);
                int toolboxH = (int) (toolboxW / toolboxRatio);
                int toolboxCenter = h * 8 / 100;
                int facebookW = (int) (35.8 * w / 100);
                int facebookH = (int) (facebookW / facebookRatio);
                int closeSize = (int) (6.4 * w / 100);
                int closeCenter = (FCFoloBoxController.instance.mainViewLayout.backToMenu.getRight() + FCFoloBoxController.instance.mainViewLayout.backToMenu.getLeft()) >> 1;

                closeCenter -= FCFoloBoxController.instance.moduleStep;

                tutorialAlbumView.layout(((w - albumW) >> 1), h * 49 / 100 + header, ((w + albumW) >> 1), h * 49 / 100 + header + albumH);
                tutorialFacebookView.layout((78 * w / 100) - facebookW, h * 28 / 100 + header - facebookH, (78 * w / 100), h * 28 / 100 + header + facebookH);
                if (tutorialPlayerView != null)
                    tutorialPlayerView.layout(((w - playerW) >> 1), h - playerH, ((w + playerW) >> 1), h);
                tutorialToolboxView.layout((78 * w / 100) - toolboxW, header + toolboxCenter - (toolboxH >> 1), (78 * w / 100), header + toolboxCenter + (toolboxH >> 1));
                tutorialClose.layout(closeCenter - (closeSize >> 1), h / 100 + header, (closeSize >> 1) + closeCenter, h / 100 + header + closeSize);
                tutorialSocial.layout((int)(78.5 * w / 100), h * 3 / 100 + header, w * 94 / 100, h * 13 / 100 + header);
            }
        }
    }

    /**
     * Runs on the UI thread through post(). The flag keeps repeated calls with the same value from
     * moving the views twice. Moving back removes each view from whatever parent it has now, which
     * after a fullscreen toolbox click is already this view.
     */
    public void selectedItemToFront(final boolean toFront){
        post(new Runnable() {
            @Override
            public void run() {
                if (toFront && !currentlyFront) {
                    currentlyFront = true;

                    removeView(albumSelectedItem);
                    FCFoloBoxController.instance.mainViewLayout.addView(albumSelectedItem);
                    removeView(albumSocialAnimFullscreen);
                    FCFoloBoxController.instance.mainViewLayout.addView(albumSocialAnimFullscreen);
                } else if (!toFront && currentlyFront){
                    currentlyFront = false;

                    ((ViewGroup) albumSelectedItem.getParent()).removeView(albumSelectedItem);
                    addView(albumSelectedItem);
                    ((ViewGroup) albumSocialAnimFullscreen.getParent()).removeView(albumSocialAnimFullscreen);
                    addView(albumSocialAnimFullscreen);
                }
            }
        });
    }

    /**
     * Same reparenting for the gesture view alone, guarded by currentlyGestureFront.
     */
    public void gestureToFront(final boolean toFront) {
        post(new Runnable() {
            @Override
            public void run() {
                if (toFront && !currentlyGestureFront) {
                    currentlyGestureFront = true;

                    removeView(albumGestureView);
                    FCFoloBoxController.instance.mainViewLayout.addView(albumGestureView);
                } else if (!toFront && currentlyGestureFront){
                    currentlyGestureFront = false;

                    ((ViewGroup) albumGestureView.getParent()).removeView(albumGestureView);
                    addView(albumGestureView);
                }
            }
        });
    }

    /**
     * Returns true to consume the back press. During a zoom animation it is always consumed; when
     * zoomed it starts the unzoom; otherwise the module lets back through.
     */
    @Override
    public boolean onBackHandled() {
        if (!albumGestureView.animating) {
            if (albumGestureView.zoomed) {
                albumGestureView.unzoomAnimation();
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Grid adapter backed by currentAlbum's "Entries" array, read fresh on every call. With no
     * album or no array it has zero items, and getItem() returns null.
     */
    public class FCModuleAlbumAdapter extends BaseAdapter {

        public int getCount() {
            int count = 0;
            if (currentAlbum != null) {
                try {
                    count = currentAlbum.albumData.getJSONArray("Entries").length();
                } catch (JSONException e) {

                }
            }
            return count;
        }

        public Object getItem(int position) {
            JSONObject item = null;

            if (currentAlbum != null)
                try {
                    item = currentAlbum.albumData.getJSONArray("Entries").getJSONObject(position);
                } catch (JSONException e) {

                }

            return item;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled cell when given one, highlights it if it is the selected entry and
         * sizes it from the strip width: a 600 px strip gives 183 x 150 cells. Every bind,
         * recycled or not, fades the cell in over 500 ms.
         */
        public View getView(int position, View convertView, ViewGroup parentView) {
            FCModuleAlbumCellView result;

            if (convertView != null) {
                result = (FCModuleAlbumCellView) convertView;
            } else {
                LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
                if (FCFoloBoxController.instance.isLandscapeMode)
                    result = (FCModuleAlbumCellView) inflater.inflate(R.layout.fcmodule_albumcell_landscape, null);
                else
                    result = (FCModuleAlbumCellView) inflater.inflate(R.layout.fcmodule_albumcell, null);
            }

            if (selectedEntryIndex == position)
            {
                result.borderColor = Color.parseColor(FCFoloBoxController.foloboxProperties.getProperty("CustomColor"));
                selectedCell.add(result);
            }
            else {
                result.borderColor = Color.BLACK;
            }

            // Compute cell sizes from the album scroll width
            result.setLayoutParams(new AbsListView.LayoutParams((int)(albumAlbumScroll.getWidth() * 30.66 / 100), albumAlbumScroll.getWidth() / 4));
            result.cellWidth = (int)(albumAlbumScroll.getWidth() * 30.66 / 100);
            result.cellHeight =  albumAlbumScroll.getWidth() / 4;

            result.setData((FCModuleDataAlbum)datalink.moduleData, currentAlbum.albumData, (JSONObject) getItem(position));
            // Make appear list with animation
            final FCModuleAlbumCellView resultForAnim = result;

            FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(500);
                    resultForAnim.startAnimation(animation);
                }
            });

            return result;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }
    }

}
