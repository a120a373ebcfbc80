/*
 * Counts launches in private shared preferences and shows a rating dialog once both the launch
 * count and the days since the first stored launch reach their thresholds. appLaunched increments
 * the count, stores the first launch time if there is none, commits, then checks. The dialog
 * buttons write back to the same preferences, either ending all counting or restarting both
 * counters.
 */
package com.brasavia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times and
 * DAYS_UNTIL_PROMPT days have passed since the first launch. "Rate" opens the store page and
 * stops the prompt; "Remind" starts the counting again. Must be called on the UI thread with an
 * activity.
 */
public class FCAppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	private final static String PREFERENCES = "apprater";
	private final static String DONT_SHOW_AGAIN = "dontshowagain";
	private final static String LAUNCH_COUNT = "launch_count";
	private final static String DATE_FIRST_LAUNCH = "date_firstlaunch";

	public static void appLaunched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// The count is stored even on launches that show the dialog, so until a button is pressed
		// every later launch shows it again.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launchCount);

		long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
		// 0 is the default for a missing key, so it means no first launch has been stored yet.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong(DATE_FIRST_LAUNCH, dateFirstLaunch);
		}
		editor.commit();

		// The long literal keeps the product in long arithmetic: 3 days are 259,200,000 ms.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rate_title);
		builder.setMessage(R.string.rate_msg);

		builder.setPositiveButton(R.string.rate_rate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				// The store address is read from the controller's properties when the button is
				// clicked.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"))));
			}
		});

		builder.setNegativeButton(R.string.rate_remind, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Counted again from now: LAUNCHES_UNTIL_PROMPT more launches and DAYS_UNTIL_PROMPT more days.
				prefs.edit().putLong(LAUNCH_COUNT, 0).putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
			}
		});

		builder.show();
	}
}
