package com.brasavia.mosaicButtons;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkDisco;
import com.brasavia.modules.datas.FCModuleDataDisco;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Mosaic button for the Disco module
 */
public class FCMosaicBtnDisco extends FCMosaicButton implements FCResourceManager.FCResourceManagerListener {
	/**
	 * The disc cover art image view
	 */
	private ImageView currentImage = null;
	/**
	 * The white disco icon
	 */
	private ImageView discoIcon = null;

	/**
	 * Create a new FCMosaicBtnDisco
	 * 
	 * @param context
	 *            : The current FCActivity
	 */
	public FCMosaicBtnDisco(Context context) {
		super(context);
	}

	/**
	 * Create a new FCMosaicBtnDisco
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 */
	public FCMosaicBtnDisco(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Create a new FCMosaicBtnDisco
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 * @param defStyle
	 *            : The style attribute (<code>0</code> = none)
	 */
	public FCMosaicBtnDisco(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Redraws the button from the selected disc. With transition set, a second buffer is built and
	 * swapped in only when its cover image reports back; ready stays false until then, unless the
	 * cover is missing.
	 */
	@Override
	public void animate(FCFoloBoxController controller, boolean transition, boolean doRand) {
		// Get the typed link
		FCModuleDataLinkDisco linkToDisco = (FCModuleDataLinkDisco) moduleLink;

		// Check the moduleData
		if (!FCAppDataManager.instance.contains(moduleData)) {
			// The cached data is no longer held by the app data manager, so it is cleared on both
			// the button and its link to keep them in step.
			moduleData = null;
			linkToDisco.moduleData = null;
		}

		// If the moduleData has not been set, set it based on the module type
		if (moduleData == null) {
			moduleData = FCAppDataManager.instance.getModuleDataWithType("Disco");
			linkToDisco.moduleData = moduleData;
		}

		// If the buffer has not been initialized, fill it
		if (currentView == null) {
			// Create the new buffer
			LayoutInflater inflater = controller.appContext.getLayoutInflater();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Inflated without a parent; the MATCH_PARENT params are applied by addView below.
			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtndisco, null);
			currentImage = (ImageView) currentView.findViewById(R.id.discothumb);
			discoIcon = (ImageView) currentView.findViewById(R.id.discoiconview);
			addView(currentView, layoutParams);
		}

		// Check module data datas
		if (moduleData != null && moduleData.datas() != null) {
			JSONArray discs = null;

			// Disco list
			try {
				discs = moduleData.datas().getJSONObject("Discs")
						.getJSONArray(((FCModuleDataDisco) moduleData).getLocalizedKeyForDisc());
			} catch (JSONException e) {
			}

			// If the Disc list is not null
			if (discs != null && discs.length() > 0) {
				// Update the selected disc if requested
				if (doRand) {
					try {
						// The list was checked non-empty above, so the bound is at least 1; with 4
						// discs the index is 0 to 3.
						linkToDisco.selectedAlbumIndex = FCFoloBoxController.rand.nextInt(discs.length());
						linkToDisco.selectedAlbum = discs.getJSONObject(linkToDisco.selectedAlbumIndex);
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
					// The new buffer becomes current, while the old one stays on screen as
					// previousView until imageHasBeenSet runs the transition.
					currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtndisco, null);
					currentImage = (ImageView) currentView.findViewById(R.id.discothumb);
					discoIcon = (ImageView) currentView.findViewById(R.id.discoiconview);
					currentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					addView(currentView, layoutParams);
				} else if (previousView != null) {
					// Delete from screen
					removeView(previousView);
					previousView = null;
				}

				// Update the image
				try {
					// An empty CoverName means there is no cover file, so the logo is shown
					// instead of loading an image.
					if (linkToDisco.selectedAlbum.getString("CoverName").length() == 0) {
						// No image file
						imageFilename = "";

						// Post the entry in the UI thread
						controller.appContext.runOnUiThread(new Runnable() {
							// Runs on the UI thread, and calls imageHasBeenSet("") itself. This
							// matches the empty imageFilename, so the pending transition still
							// completes.
							@Override
							public void run() {
								// Hide the disco icon
								discoIcon.setVisibility(View.INVISIBLE);

								// Default logo at the default pattern
								currentImage.setBackgroundResource(R.drawable.patterndefault);
								currentImage.setImageResource(R.drawable.logo);
								currentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
								// Caps the logo at a quarter of the button: a 400 x 300 button
								// gives at most 100 x 75.
								currentImage.setMaxWidth(getWidth() >> 2);
								currentImage.setMaxHeight(getHeight() >> 2);

								// Notify the end of the transition
								imageHasBeenSet("");
							}
						});
					} else {
						// Update the image file
						imageFilename = linkToDisco.selectedAlbum.getString("CoverName");

						// Update status
						ready = false;

						// Update the views
						discoIcon.setVisibility(View.INVISIBLE);
						// ready stays false until the resource manager calls imageHasBeenSet or
						// errorSettingImage.
						currentImage.setBackgroundResource(0);

						// Update the image
						FCResourceManager.instance.setImage(imageFilename,
								((FCModuleDataDisco) moduleData).cache(), new WeakReference<>(
										currentImage), new WeakReference<>(this),
								linkToDisco.selectedAlbum.getString("CoverURL"), moduleData.id, new Point(getMeasuredWidth(),
										getMeasuredHeight()));
					}
				} catch (JSONException e) {
				}

				// Returns so the placeholder reset below is skipped once a disc was shown.
				return;
			} else if (transition && previousView != null) {
				// Delete from screen
				removeView(previousView);
				previousView = null;
			}
		}

		// Reset the image
		discoIcon.setVisibility(View.VISIBLE);
		// Placeholder when there is no data or the disc list is empty. Nothing loads
		// asynchronously, so the button is ready at once.
		currentImage.setImageBitmap(null);
		currentImage.setBackgroundResource(R.drawable.patterndefault);
		ready = true;
	}

	// ==========================================================================================
	// Implementation of the ResourceManager listener
	// ==========================================================================================

	/**
	 * Called when the image has been set in the provided image view. Called from the UI thread.
	 * 
	 * @param name
	 *            : The name of the image that was set (should be the URL or the file name)
	 */
	@Override
	public void imageHasBeenSet(String name) {
		// If the provided name matches the local buffer image file name, transit
		if (name.equals(imageFilename)) {
			// Do the transition if required
			if (previousView != null) {
				// The name check drops callbacks for an older file, so only the latest requested
				// cover triggers the swap.
				doTransition(previousView, currentView);
				previousView = null;
			} else {
				// Otherwise notify the end of the transition
				ready = true;
			}
		}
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
		// Post the action in the UI thread
		post(new Runnable() {
			// Posted to the view, so the placeholder changes run on the UI thread whatever thread
			// reported the failure. A failure for a cover that a later animate call has replaced
			// leaves the button as it is.
			@Override
			public void run() {
				if (!name.equals(imageFilename)) {
					return;
				}

				// Set empty image if the image cannot be found
				discoIcon.setVisibility(View.VISIBLE);
				currentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				currentImage.setImageResource(R.drawable.logo);
				currentImage.setBackgroundResource(R.drawable.patterndefault);

				// Notify that the task is complete: a pending transition still runs, so the
				// previous buffer leaves the layout.
				imageHasBeenSet(name);
			}
		});
	}
}
