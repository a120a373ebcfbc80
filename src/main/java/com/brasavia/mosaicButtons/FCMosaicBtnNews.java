package com.brasavia.mosaicButtons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkNews;
import com.brasavia.modules.datas.FCModuleDataItemList;
import com.brasavia.modules.datas.FCModuleDataNews;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mosaic button that shows the latest news from the FoloBox associated social networks
 */
public class FCMosaicBtnNews extends FCMosaicButton implements FCResourceManager.FCResourceManagerListener {
	/**
	 * Lock used to ensure only one thread accesses the news sorting at a time
	 */
	private static Object lock = new Object();

	/**
	 * The source of the news shown by the current button
	 */
	private String buttonSource = null;

	/**
	 * The news icon
	 */
	private ImageView newsIcon = null;
	/**
	 * The social network icon associated to the news
	 */
	private ImageView sourceIcon = null;
	/**
	 * The label that display the time since the news was created
	 */
	private TextView timeLabel = null;
	/**
	 * The label that display the main text
	 */
	private TextView newsLabel = null;

	/**
	 * The background layer
	 */
	private View newsBack = null;
	/**
	 * The header layer
	 */
	private View newsHeader = null;

	/**
	 * Create a new FCMosaicBtnNews
	 * 
	 * @param context
	 *            : The current FCActivity
	 */
	public FCMosaicBtnNews(Context context) {
		super(context);
	}

	/**
	 * Create a new FCMosaicBtnNews
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 */
	public FCMosaicBtnNews(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Create a new FCMosaicBtnNews
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 * @param defStyle
	 *            : The style attribute (<code>0</code> = none)
	 */
	public FCMosaicBtnNews(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each button keeps to one news source across calls and picks a random item among that
	 * source's first five. It falls back to the first source when its own source has no news.
	 */
	@Override
	public void animate(FCFoloBoxController controller, boolean transition, boolean doRand) {
		// Get the typed link
		FCModuleDataLinkNews linkToNews = (FCModuleDataLinkNews) moduleLink;

		// Check the moduleData
		if (!FCAppDataManager.instance.contains(moduleData)) {
			// The cached data is no longer held by the app data manager, so it is cleared on both
			// the button and its link.
			moduleData = null;
			linkToNews.moduleData = null;
		}

		// If the moduleData has not been set, set it based on the module type
		if (moduleData == null) {
			moduleData = FCAppDataManager.instance.getModuleDataWithType("News");
			linkToNews.moduleData = moduleData;
		}

		// If the buffer has not been initialized, fill it
		if (currentView == null) {
			// Create the new buffer
			LayoutInflater inflater = controller.appContext.getLayoutInflater();
			// The buffer is built whether or not news exists, since the placeholder code below
			// uses these views too.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnnews, null);
			newsIcon = (ImageView) currentView.findViewById(R.id.newsiconview);
			sourceIcon = (ImageView) currentView.findViewById(R.id.sourceicon);
			timeLabel = (TextView) currentView.findViewById(R.id.timelabel);
			newsLabel = (TextView) currentView.findViewById(R.id.newslabel);
			newsBack = currentView.findViewById(R.id.bottomView);
			newsHeader = currentView.findViewById(R.id.topView);
			addView(currentView, layoutParams);
		}

		// If no moduleData is available, reset the source
		if (moduleData == null) {
			buttonSource = null;
		} else {
			// News
			FCModuleDataNews newsData = (FCModuleDataNews) moduleData;
			ArrayList<JSONObject> datasForSource;
			JSONArray orgDatas = null;

			// Lock to ensure only one thread at a time
			synchronized (lock) {
				// Check if the news are already sorted
				if (newsData.newsBySource() == null) {
					// Sort the news by source
					newsData.sortNewsBySoure();
				}

				// If the news cannot be picked up due to invalid source
				if (newsData.getNewsForSource(buttonSource) == null) {
					// The source may have disappeared after the news was sorted again, so the
					// button falls back to the first source.
					buttonSource = null;
				}

				// Check the source of the button; getFirstSource expects at least one source, and
				// a list with no news has none.
				if (buttonSource == null && newsData.newsBySource() != null && !newsData.newsBySource().isEmpty()) {
					buttonSource = newsData.getFirstSource();
				}

				// Pick up the news for the current source
				datasForSource = newsData.getNewsForSource(buttonSource);
			}

			// News original datas
			try {
				// The original list sits under the "Events" key and is used only to find the
				// absolute index and to check that news exists.
				orgDatas = newsData.datas().getJSONArray("Events");
			} catch (JSONException e) {
			}

			// Check if the news datas is valid and has at least one news
			if (orgDatas != null && orgDatas.length() > 0) {
				// Update the selected event if requested
				if (doRand) {
					// Limited to the first five items of the source: with 8 items the index is 0
					// to 4.
					linkToNews.selectedItemIndex = FCFoloBoxController.rand.nextInt(Math.min(datasForSource.size(), 5));
					linkToNews.selectedItem = datasForSource.get(linkToNews.selectedItemIndex);

					// Extract the absolute index
					try {
						int i_end = orgDatas.length();
						for (int i = 0; i < i_end; i++) {
							// Compares references, so it matches only if datasForSource holds the
							// same objects as orgDatas. If none matches, selectedItemIndexAbsolute
							// keeps its previous value.
							if (linkToNews.selectedItem == orgDatas.getJSONObject(i)) {
								linkToNews.selectedItemIndexAbsolute = i;
								break;
							}
						}
					} catch (JSONException e) {
					}
				}

				// If transition is required
				if (transition) {
					// Transit
					previousView = currentView;

					// Create the new buffer
					LayoutInflater inflater = controller.appContext.getLayoutInflater();
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnnews, null);
					newsIcon = (ImageView) currentView.findViewById(R.id.newsiconview);
					sourceIcon = (ImageView) currentView.findViewById(R.id.sourceicon);
					timeLabel = (TextView) currentView.findViewById(R.id.timelabel);
					newsLabel = (TextView) currentView.findViewById(R.id.newslabel);
					newsBack = currentView.findViewById(R.id.bottomView);
					newsHeader = currentView.findViewById(R.id.topView);
					addView(currentView, layoutParams);
				} else if (previousView != null) {
					// Delete from screen
					removeView(previousView);
					previousView = null;
				}

				// Reset the background
				setBackgroundResource(0);

				// Update the views
				try {
					// Get the source
					String source = linkToNews.selectedItem.getString("Source");
					if (source.equals("facebook")) {
						// Sources other than facebook and twitter keep the background set in the
						// layout.
						newsBack.setBackgroundColor(0xFF3B5999);
					} else if (source.equals("twitter")) {
						newsBack.setBackgroundColor(0xFF009ED1);
					}

					// Pick up the elapsed time
					String elapsedTime = FCModuleDataItemList.elapsedTime(linkToNews.selectedItem.getString("EventDateTime"));

					// Update the views except the news icon
					timeLabel.setText(elapsedTime);
					newsLabel.setText(linkToNews.selectedItem.getString("Presentation"));

					// Display the news item and hide the news icon
					timeLabel.setVisibility(View.VISIBLE);
					newsBack.setVisibility(View.VISIBLE);
					sourceIcon.setVisibility(View.VISIBLE);
					newsHeader.setVisibility(View.VISIBLE);
					newsLabel.setVisibility(View.VISIBLE);
					newsIcon.setVisibility(View.INVISIBLE);

					// Update the source picture from the source
					FCResourceManager.instance.setImage(source, "SourcePicCache", new WeakReference<>(
							sourceIcon), new WeakReference<>(this), null, null, null);

					// Do the transition if required
					if (transition && previousView != null) {
						// The transition does not wait for the source icon; imageHasBeenSet does
						// nothing for this button.
						doTransition(previousView, currentView);
						previousView = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reset status
				ready = true;
				// ready is set even when reading the news item failed, so the caller never waits
				// on this button.
				return;
			} else if (transition && previousView != null) {
				// Delete from screen
				removeView(previousView);
				previousView = null;
			}
		}

		// Hide the other components
		setBackgroundResource(R.drawable.patterndefault);
		timeLabel.setVisibility(View.INVISIBLE);
		newsBack.setVisibility(View.INVISIBLE);
		sourceIcon.setVisibility(View.INVISIBLE);
		newsHeader.setVisibility(View.INVISIBLE);
		newsLabel.setVisibility(View.INVISIBLE);
		newsIcon.setVisibility(View.VISIBLE);
		ready = true;
	}

	/**
	 * News buttons are drawn without a border.
	 */
	@Override
	public void setBorder() {

		// Border is not required
		border = false;
	}

	// ==========================================================================================
	// FCResourceManagerListener interface
	// ==========================================================================================

	/**
	 * Called when the image has been set in the provided image view.
	 * 
	 * @param name
	 *            : The name of the image that was set (should be the URL or the file name)
	 */
	@Override
	public void imageHasBeenSet(String name) {
	}

	/**
	 * Called when a resource failed to download.
	 * 
	 * @param name
	 *            : The name of the image that was set (should be the URL or the file name)
	 * @param view
	 *            : The image that was supposed to be updated (<code>null</code> if none)
	 */
	@Override
	public void errorSettingImage(String name, View view) {
	}
}
