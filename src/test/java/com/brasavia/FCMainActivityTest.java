/*
 * Robolectric tests that launch FCMainActivity through StandIn on a phone or tablet screen and
 * wait for the mosaic to fill. launchToMosaic and runToMosaic are also called by the other test
 * classes. Each test uses either the default stubs/data or a temporary copy with edited params.
 * Tests that stop the server restart the default one in a finally block, and tearDown closes
 * StandIn after each test. State is read straight from the FCFoloBoxController singleton, so every
 * check comes only after a launch has created it.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.brasavia.cauet.R;
import com.brasavia.mosaicButtons.FCMosaicBtnProfile;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.socialtoolbox.FCSocialManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 4 and the credits panel: launch to the mosaic on a phone and a tablet, params from the server or the saved copy. */
@RunWith(RobolectricTestRunner.class)
public class FCMainActivityTest {

	@After
	public void tearDown() {
		StandIn.close();
	}

	/**
	 * Casts without a check; before the main layout is inflated this yields null, and callers
	 * would fail on it.
	 */
	static FCMosaicScrollContentView mosaic(ActivityController<FCMainActivity> app) {
		return (FCMosaicScrollContentView) app.get().findViewById(R.id.mosaiccontentview);
	}

	/** Starts the default stand-in server and launches the app on the given screen up to its mosaic. */
	static ActivityController<FCMainActivity> launchToMosaic(String device) throws Exception {
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> app = StandIn.launch(device);
		assertTrue(runToMosaic(app));
		return app;
	}

	static boolean runToMosaic(ActivityController<FCMainActivity> app) {
		// The mosaic counts as ready once it holds more than one child and the header info button
		// is visible, polled for up to 30 seconds; callers assert on the boolean, also after a
		// relaunch.
		return StandIn.runUntil(() -> mosaic(app).getChildCount() > 1 && FCFoloBoxController.instance.mainViewLayout.headerInfoButton.getVisibility() == View.VISIBLE, 30000);
	}

	@Test
	public void launchReachesTheMosaicWithATileForEachModuleTheModelPlaces() throws Exception {
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> app = StandIn.launch(StandIn.PHONE);
		assertFalse(FCFoloBoxController.instance.isLandscapeMode);
		assertTrue(runToMosaic(app));
		// A condition that never holds makes this a plain 1.5 second wait, so tiles added late are
		// counted too.
		StandIn.runUntil(() -> false, 1500);

		FCMosaicScrollContentView mosaic = mosaic(app);
		// The key follows the grid: with 6 modules per line and 3 lines it reads MOSAIC_3_LINE_0,
		// and with any other width MOSAIC_EXT_3_LINE_0.
		String model = FCFoloBoxController.instance.appParams.getString(String.format(Locale.ROOT, "MOSAIC%s_%d_LINE_0", mosaic.modulePerLine == 6 ? "" : "_EXT", mosaic.lineCount));
		// Only the letters D, E, N, p, P and V count as placed modules, so a model "D-N-pP"
		// expects 4 tiles.
		int placed = model.replaceAll("[^DENpPV]", "").length();
		int tiles = 0;
		Set<String> kinds = new HashSet<String>();
		boolean profile = false;
		// The profile tile is set apart and kept out of the count, which must equal the model's
		// placed modules exactly.
		for (int i = 0; i < mosaic.getChildCount(); i++) {
			View child = mosaic.getChildAt(i);
			if (child instanceof FCMosaicBtnProfile)
				profile = true;
			else if (child instanceof FCMosaicButton) {
				tiles++;
				kinds.add(((FCMosaicButton) child).moduleData.type);
			}
		}
		assertTrue(profile);
		assertEquals(placed, tiles);
		// Set equality, so any extra or missing module type fails.
		assertEquals(Set.of("Disco", "Events", "News", "Promo", "Photos", "Videos"), kinds);
	}

	@Test
	public void aServedMosaicModelCountWithAMissingModelKeyBuildsTheMosaicFromTheOthers() throws Exception {
		// The temporary tree repeats the stubs/data layout under apps/cauet, so the server can be
		// started at its root two levels up.
		Path app = Files.createDirectories(Files.createTempDirectory("mosaicmodels").resolve("apps/cauet"));
		Files.copy(Paths.get("stubs/data/apps/cauet/stream.json"), app.resolve("stream.json"));
		// Two models announced for each grid, and only the second one sent.
		Files.writeString(app.resolve("params.json"), Files.readString(Paths.get("stubs/data/apps/cauet/params.json")).replace("_LINE_COUNT\": 1", "_LINE_COUNT\": 2").replace("_LINE_0\"", "_LINE_1\""));
		// The default server is stopped first, so the launch reads the edited copy.
		StandIn.stopServer();
		try {
			StandIn.startServer(app.getParent().getParent().toString());
			// Passing means the mosaic still fills when the first announced model is absent.
			assertTrue(runToMosaic(StandIn.launch(StandIn.PHONE)));
		} finally {
			// Restoring the default server even on failure keeps later tests on stubs/data.
			StandIn.stopServer();
			StandIn.startServer("stubs/data");
		}
	}

	@Test
	public void aTabletScreenTakesTheLandscapeLayouts() throws Exception {
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> app = StandIn.launch(StandIn.TABLET);
		assertTrue(FCFoloBoxController.instance.isLandscapeMode);
		// The landscape header is the 2048 px wide one.
		ImageView header = (ImageView) app.get().findViewById(R.id.headerbackground);
		assertEquals(2048, header.getDrawable().getIntrinsicWidth());
		assertTrue(runToMosaic(app));
	}

	@Test
	public void withTheServerDownTheSavedParamsAreUsed() throws Exception {
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> first = StandIn.launch(StandIn.PHONE);
		assertTrue(runToMosaic(first));
		// Destroying the first activity ends that launch, so the next one starts over with only
		// what the first run kept.
		first.pause().stop().destroy();

		StandIn.stopServer();
		try {
			ActivityController<FCMainActivity> app = StandIn.launch(StandIn.PHONE);
			// Only the params are awaited here, so their source is checked before the layout.
			assertTrue(StandIn.runUntil(() -> FCFoloBoxController.instance.appParams != null, 10000));
			// The Flurry key is read from the loaded params, showing they are the ones the first
			// launch received.
			assertEquals("STANDIN_FLURRY_KEY", FCFoloBoxController.instance.appParams.getString("FlurryAndroid"));
			assertTrue(runToMosaic(app));
		} finally {
			StandIn.startServer("stubs/data");
		}
	}

	@Test
	public void withTheServerDownAndNothingSavedRetryAsksAgain() throws Exception {
		// The server is stopped before this test's only launch, so no params exist to fall back on
		// and the app must show its retry dialog.
		StandIn.stopServer();
		StandIn.launch(StandIn.PHONE);
		assertTrue(StandIn.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(FCFoloBoxController.instance);
		// The controller exists but holds no params while the dialog is up.
		assertEquals(null, FCFoloBoxController.instance.appParams);

		// The server is back before the positive button is clicked, so the retry can fetch params.
		StandIn.startServer("stubs/data");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StandIn.runUntil(() -> FCFoloBoxController.instance.appParams != null, 10000));
	}

	@Test
	public void theInfoButtonOpensAndClosesTheCredits() throws Exception {
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> app = StandIn.launch(StandIn.PHONE);
		assertTrue(runToMosaic(app));
		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		main.headerInfoButton.performClick();
		assertEquals(View.VISIBLE, main.creditView.getVisibility());
		main.headerInfoButton.performClick();
		// Closing is polled for up to 3 seconds while opening is checked at once, because the
		// close may finish after the click returns.
		assertTrue(StandIn.runUntil(() -> main.creditView.getVisibility() == View.INVISIBLE, 3000));
	}

	@Test
	public void aTwitterSignInLeftInTheBrowserFailsOnReturnAlsoAfterAnEarlierNewIntent() throws Exception {
		ActivityController<FCMainActivity> app = launchToMosaic(StandIn.PHONE);
		// The app is opened again from its icon while it runs.
		app.pause().newIntent(new Intent(app.get(), FCMainActivity.class)).resume();

		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		main.headerInfoButton.performClick();
		main.creditView.findViewById(R.id.credit_share_twitter_button).performClick();
		// The sign-in shows as a started activity whose data host is api.twitter.com, polled for
		// up to 10 seconds.
		assertTrue(StandIn.runUntil(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && next.getData() != null && "api.twitter.com".equals(next.getData().getHost());
		}, 10000));
		// The user comes back from the sign-in page without signing in.
		app.pause().resume();
		// On that return no connection task is left scheduled and the failure flag is set, despite
		// the earlier newIntent.
		assertFalse(FCSocialManager.instance.twitterConnexionTaskScheduled);
		assertTrue(FCSocialManager.instance.twitterConnexionFailed);
	}
}
