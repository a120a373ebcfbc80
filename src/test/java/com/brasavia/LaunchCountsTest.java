/*
 * Robolectric tests of counts kept across launches: FlurryAgent's logged events and the FCAppRater
 * state in the "apprater" preferences. Each launch is closed with StandIn.close before the next
 * one, so a single test runs several launches in turn while the counts carry over. launchedBefore
 * writes the preferences directly to put the rater at a chosen launch count.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.brasavia.utils.FCAppRater;
import com.flurry.android.FlurryAgent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17 and 18, counted over launches: the analytics install and launch events, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchCountsTest {
	@After
	public void tearDown() {
		StandIn.close();
	}

	static int count(String event) {
		// Counts how often the event appears in FlurryAgent's logged list.
		return Collections.frequency(FlurryAgent.loggedEvents(), event);
	}

	@Test
	public void installIsLoggedOnceOverTwoLaunchesAndLaunchEachTime() throws Exception {
		StandIn.startServer("stubs/data");
		// Resetting the agent makes the counts start from zero.
		FlurryAgent.reset();
		for (int launch = 1; launch <= 2; launch++) {
			final int n = launch;
			StandIn.launch(StandIn.PHONE);
			// The nth launch waits until the launch event has been logged exactly n times.
			assertTrue(StandIn.runUntil(() -> count("Application_Launch") == n, 10000));
			StandIn.close();
		}
		// The session key matches the one in the served params.
		assertEquals("STANDIN_FLURRY_KEY", FlurryAgent.sessionApiKey());
		// The install event appears once over both launches.
		assertEquals(1, count("Application_Install"));
	}

	/** Primes the rater as if the app had been launched that many times long ago. */
	static void launchedBefore(int launches) {
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit().putLong("launch_count", launches).putLong("date_firstlaunch", 1).commit();
	}

	@Test
	public void theRatePromptComesAtTheSeventhLaunchAndRateOpensTheStoreForGood() throws Exception {
		StandIn.startServer("stubs/data");
		// Five earlier launches make this launch the sixth, which must show no dialog, and the
		// next one the seventh.
		launchedBefore(5);
		ActivityController<FCMainActivity> app = StandIn.launch(StandIn.PHONE);
		assertTrue(FCMainActivityTest.runToMosaic(app));
		assertNull(ShadowDialog.getLatestDialog());
		StandIn.close();

		app = StandIn.launch(StandIn.PHONE);
		assertTrue(FCMainActivityTest.runToMosaic(app));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
		FCFoloBoxAdTest.save(FCFoloBoxAdTest.draw(dialog.getWindow().getDecorView()), "target/rate-dialog.png");

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.runUntil(() -> false, 200);
		Intent store = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store opened is the PlayStoreURL property.
		assertEquals(FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"), store.getDataString());
		// Even with ten launches counted, a further call shows no new dialog after rating.
		launchedBefore(10);
		FCAppRater.appLaunched(app.get());
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void remindLaterCountsTheLaunchesAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Six earlier launches make this call reach the prompt.
		launchedBefore(6);
		FCAppRater.appLaunched(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is remind later.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandIn.runUntil(() -> false, 200);
		FCAppRater.appLaunched(activity);
		// Right after remind later the next call shows no new dialog, since the launches are
		// counted again.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
