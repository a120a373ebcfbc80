package com.brasavia.mosaicButtons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkEvent;
import com.brasavia.utils.FCAutoScaleTextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Mosaic button for the Event module
 */
public class FCMosaicBtnEvent extends FCMosaicButton {
	/**
	 * The event day label
	 */
	private TextView eventDay = null;
	/**
	 * The event month label
	 */
	private TextView eventMonth = null;
	/**
	 * The event location label
	 */
	private FCAutoScaleTextView eventLocation = null;
	/**
	 * The event city label
	 */
	private FCAutoScaleTextView eventCity = null;
	/**
	 * The white event icon
	 */
	private ImageView eventIcon = null;

	/**
	 * The low alpha layer on the top of the button
	 */
	private View topView = null;
	/**
	 * The low alpha layer on the bottom of the button
	 */
	private View bottomView = null;

	/**
	 * Create a new FCMosaicBtnEvent
	 * 
	 * @param context
	 *            : The current FCActivity
	 */
	public FCMosaicBtnEvent(Context context) {
		super(context);
	}

	/**
	 * Create a new FCMosaicBtnEvent
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 */
	public FCMosaicBtnEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Create a new FCMosaicBtnEvent
	 * 
	 * @param context
	 *            : The current FCActivity
	 * @param attrs
	 *            : The XML attributes of the button
	 * @param defStyle
	 *            : The style attribute (<code>0</code> = none)
	 */
	public FCMosaicBtnEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows one of the first three events as day, month, city and location labels. Without data it
	 * shows only the event icon over the default pattern.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void animate(FCFoloBoxController controller, boolean transition, boolean doRand) {
		// Get the typed link
		FCModuleDataLinkEvent linkToEvent = (FCModuleDataLinkEvent) moduleLink;

		// Check the moduleData
		if (!FCAppDataManager.instance.contains(moduleData)) {
			// The cached data is no longer held by the app data manager, so it is cleared on both
			// the button and its link.
			moduleData = null;
			linkToEvent.moduleData = null;
		}

		// If the moduleData has not been set, set it based on the module type
		if (moduleData == null) {
			moduleData = FCAppDataManager.instance.getModuleDataWithType("Events");
			linkToEvent.moduleData = moduleData;
		}

		// If the buffer has not been initialized, fill it
		if (currentView == null) {
			// Create the new buffer
			LayoutInflater inflater = controller.appContext.getLayoutInflater();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnevent, null);
			eventDay = (TextView) currentView.findViewById(R.id.eventday);
			eventMonth = (TextView) currentView.findViewById(R.id.eventmonth);
			eventLocation = (FCAutoScaleTextView) currentView.findViewById(R.id.eventlocation);
			eventCity = (FCAutoScaleTextView) currentView.findViewById(R.id.eventcity);
			eventIcon = (ImageView) currentView.findViewById(R.id.eventiconview);
			topView = currentView.findViewById(R.id.topView);
			bottomView = currentView.findViewById(R.id.bottomView);
			addView(currentView, layoutParams);
		}

		// Check module data datas
		if (moduleData != null && moduleData.datas() != null) {
			JSONArray events = null;

			// Event list
			try {
				events = moduleData.datas().getJSONArray("Events");
			} catch (JSONException e) {
			}

			// If the Event list is not null
			if (events != null && events.length() > 0) {
				// Update the selected event if requested
				if (doRand) {
					try {
						// The pick is limited to the first three events: with 10 events the index
						// is 0 to 2, and with 2 events it is 0 to 1.
						linkToEvent.selectedItemIndex = FCFoloBoxController.rand.nextInt(Math.min(events.length(), 3));
						// The index is taken from the full list, so the relative and absolute
						// indexes are equal.
						linkToEvent.selectedItemIndexAbsolute = linkToEvent.selectedItemIndex;
						linkToEvent.selectedItem = events.getJSONObject(linkToEvent.selectedItemIndex);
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
					currentView = (RelativeLayout) inflater.inflate(R.layout.fcmosaicbtnevent, null);
					eventDay = (TextView) currentView.findViewById(R.id.eventday);
					eventMonth = (TextView) currentView.findViewById(R.id.eventmonth);
					eventLocation = (FCAutoScaleTextView) currentView.findViewById(R.id.eventlocation);
					eventCity = (FCAutoScaleTextView) currentView.findViewById(R.id.eventcity);
					eventIcon = (ImageView) currentView.findViewById(R.id.eventiconview);
					topView = currentView.findViewById(R.id.topView);
					bottomView = currentView.findViewById(R.id.bottomView);
					addView(currentView, layoutParams);
				} else if (previousView != null) {
					// Delete from screen
					removeView(previousView);
					previousView = null;
				}

				// Reset the background
				setBackgroundResource(0);

				// Update the labels
				try {
					// EventDateTime must start with "YYYY-MM-DD". substring(5, 7) gives MM and
					// substring(8, 10) gives DD. A string shorter than 10 characters throws
					// StringIndexOutOfBoundsException, which the catch below does not handle.
					String eventDate = linkToEvent.selectedItem.getString("EventDateTime");
					// Get the date information
					String day = eventDate.substring(8, 10);
					int month = Integer.parseInt(eventDate.substring(5, 7));

					// The city and the location
					String city = linkToEvent.selectedItem.getString("City");
					String location = linkToEvent.selectedItem.getString("Location");

					// Update the views except the event icon
					eventDay.setText(day);
					eventCity.setText(city);
					eventLocation.setText(location);
					// Months 1 to 12 map to indexes 0 to 11 of the default locale's short month
					// names, shown uppercased.
					eventMonth.setText(new DateFormatSymbols().getShortMonths()[month - 1].toUpperCase(Locale.getDefault()));

					// Hide the event icon and display the other objects
					topView.setVisibility(View.VISIBLE);
					bottomView.setVisibility(View.VISIBLE);
					eventDay.setVisibility(View.VISIBLE);
					eventMonth.setVisibility(View.VISIBLE);
					eventCity.setVisibility(View.VISIBLE);
					eventLocation.setVisibility(View.VISIBLE);
					eventIcon.setVisibility(View.INVISIBLE);

					// Do the transition if required
					if (transition && previousView != null) {
						// No image is loaded here, so the transition runs right away rather than
						// waiting for a callback.
						doTransition(previousView, currentView);
						previousView = null;
					}
				} catch (JSONException e) {
					// The new buffer keeps its event icon, and the previous one leaves the screen
					// as when no event is left.
					if (transition && previousView != null) {
						removeView(previousView);
						previousView = null;
					}
				}

				// Reset status
				ready = true;
				// ready is set even when parsing the event failed, so the caller never waits on
				// this button.
				return;
			} else if (transition && previousView != null) {
				// Delete from screen
				removeView(previousView);
				previousView = null;
			}
		}

		// Hide the other components
		setBackgroundResource(R.drawable.patterndefault);
		// Placeholder state: only the event icon remains visible over the default pattern.
		topView.setVisibility(View.INVISIBLE);
		bottomView.setVisibility(View.INVISIBLE);
		eventDay.setVisibility(View.INVISIBLE);
		eventMonth.setVisibility(View.INVISIBLE);
		eventCity.setVisibility(View.INVISIBLE);
		eventLocation.setVisibility(View.INVISIBLE);
		eventIcon.setVisibility(View.VISIBLE);
		ready = true;
	}
}
