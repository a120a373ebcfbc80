/*
 * Robolectric tests for the player bar, which launchToPlayer waits for once the mosaic is up and
 * the bar has bound to its service. Playback is checked through StandIn.playerService and the
 * shadow of its MediaPlayer, whose data source must be the server's /files/sound/ file. request
 * reads the server's log of the requests it received. ShadowMediaPlayer.setMediaInfoProvider gives
 * 600000 ms tracks in tests that must not see a track end by itself. Some tests edit params in a
 * temporary copy of stubs/data, and one calls the controller's private updatePlayer by reflection
 * from two threads at once.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavia.cauet.R;
import com.brasavia.modules.views.FCModuleViewPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 12: the player bar over the mosaic, and FCPlayerService streaming its playlist. */
@RunWith(RobolectricTestRunner.class)
public class FCPlayerTest {

	@After
	public void tearDown() {
		StandIn.close();
	}

	/** Launches to the mosaic and waits for the player bar, bound to its service. */
	static FCModuleViewPlayer launchToPlayer(String device) throws Exception {
		StandIn.startServer("stubs/data");
		// The server's /_reset is called before each launch, so every test starts from the same
		// served state.
		StandIn.get("/_reset");
		assertTrue(FCMainActivityTest.runToMosaic(StandIn.launch(device)));
		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		// The bar is built after the mosaic, so it is polled until it exists and has bound its
		// service.
		assertTrue(StandIn.runUntil(() -> main.playerView != null && main.playerView.playerServiceBound, 10000));
		return main.playerView;
	}

	static String title(FCModuleViewPlayer player) {
		return ((TextView) player.findViewById(R.id.player_currenttitle)).getText().toString();
	}

	/** The service's MediaPlayer plays the given sound file, and the bar shows its title. */
	static boolean plays(FCModuleViewPlayer player, String sound, String title) {
		// All three must hold at once: the service plays, the bar's title matches, and the data
		// source equals the served file; for "1001.mp3" that is SERVER + "/files/sound/1001.mp3".
		return StandIn.playerService.player.isPlaying() && title.equals(title(player))
				&& DataSource.toDataSource(StandIn.SERVER + "/files/sound/" + sound).equals(shadowOf(StandIn.playerService.player).getDataSource());
	}

	/**
	 * Scans the server's request log in order and returns the first entry with the same method and
	 * path, or null when none matches.
	 */
	static JSONObject request(String method, String path) throws Exception {
		JSONArray requests = new JSONArray(StandIn.get("/_requests"));
		for (int i = 0; i < requests.length(); i++)
			if (requests.getJSONObject(i).getString("method").equals(method) && requests.getJSONObject(i).getString("path").equals(path))
				return requests.getJSONObject(i);
		return null;
	}

	@Test
	public void theServedPlayerModuleShowsItsBarWithTheFirstTrack() throws Exception {
		FCModuleViewPlayer player = launchToPlayer(StandIn.TABLET);
		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		// The bar is the child just below the credit view in the main layout, so the credits draw
		// over it.
		assertEquals(main.indexOfChild(main.creditView) - 1, main.indexOfChild(player));
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals("Opening", title(player));
		// The served playlist has three tracks, one list row each.
		assertEquals(3, ((ListView) player.findViewById(R.id.player_list)).getAdapter().getCount());
	}

	@Test
	public void hidePlayerOneLeavesNoBar() throws Exception {
		Path app = Files.createDirectories(Files.createTempDirectory("hideplayer").resolve("apps/cauet"));
		Files.copy(Paths.get("stubs/data/apps/cauet/stream.json"), app.resolve("stream.json"));
		// Only HidePlayer changes, from "0" to "1"; the rest of the params and the stream match
		// the default data.
		Files.writeString(app.resolve("params.json"), Files.readString(Paths.get("stubs/data/apps/cauet/params.json")).replace("\"HidePlayer\": \"0\"", "\"HidePlayer\": \"1\""));
		StandIn.stopServer();
		try {
			StandIn.startServer(app.getParent().getParent().toString());
			assertTrue(FCMainActivityTest.runToMosaic(StandIn.launch(StandIn.PHONE)));
			// A 1.5 second wait gives a late-built bar time to appear before its absence is
			// asserted.
			StandIn.runUntil(() -> false, 1500);
			assertNull(FCFoloBoxController.instance.mainViewLayout.playerView);
		} finally {
			StandIn.stopServer();
			StandIn.startServer("stubs/data");
		}
	}

	@Test
	public void playStreamsTheFirstTrackFromItsRedirectThenTheNextAtItsEnd() throws Exception {
		FCModuleViewPlayer player = launchToPlayer(StandIn.PHONE);
		// Tapping play starts the first track, requested at /tracks/1001/stream and played from
		// the served file.
		player.findViewById(R.id.player_play_btn).performClick();
		assertTrue(StandIn.runUntil(() -> plays(player, "1001.mp3", "Opening"), 10000));
		assertTrue(StandIn.runUntil(() -> ((ImageView) player.findViewById(R.id.player_cover)).getDrawable() != null, 5000));

		// The token request must be a password grant with client id, secret, user name and
		// password in that order in the form body.
		JSONObject token = request("POST", "/oauth2/token");
		assertEquals("api.soundcloud.com", token.getString("host"));
		assertEquals("client_id=standin-client-id&client_secret=standin-client-secret&username=standin-user&password=standin-password&grant_type=password", token.getString("body"));
		JSONObject stream = request("GET", "/tracks/1001/stream");
		assertEquals("api.soundcloud.com", stream.getString("host"));
		// The token's middle part varies, so only the shape of the authorization header is
		// matched.
		assertTrue(stream.getString("authorization").matches("OAuth standin-token-\\d+-standin-client-id"));

		// The second track starts without a tap once the first ends.
		assertTrue(StandIn.runUntil(() -> plays(player, "1002.mp3", "Second Song"), 10000));
	}

	@Test
	public void previousAndNextWrapRoundAndARowPlaysItsTrack() throws Exception {
		FCModuleViewPlayer player = launchToPlayer(StandIn.TABLET);
		// Long tracks, so that none ends by itself here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// From the first track, previous wraps round to the last, "Ballad", and next from there
		// wraps back to "Opening".
		player.findViewById(R.id.player_prev_btn).performClick();
		assertTrue(StandIn.runUntil(() -> plays(player, "1003.mp3", "Ballad"), 10000));
		player.findViewById(R.id.player_next_btn).performClick();
		assertTrue(StandIn.runUntil(() -> plays(player, "1001.mp3", "Opening"), 10000));
		ListView list = (ListView) player.findViewById(R.id.player_list);
		// Row 1 is the second track, so clicking it plays "Second Song".
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(StandIn.runUntil(() -> plays(player, "1002.mp3", "Second Song"), 10000));
	}

	@Test
	public void aTapOpensThePlayerAndBackOrATapOutsideClosesIt() throws Exception {
		FCModuleViewPlayer player = launchToPlayer(StandIn.PHONE);
		// The media players made from here on: each opening's sound.
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((made, shadow) -> sounds.add(shadow));
		View inhibitor = FCFoloBoxController.instance.mainViewLayout.playerBackInhibitor;
		player.findViewById(R.id.player_gesture).performClick();
		// A tap on the gesture area moves the player to state 2 and shows the inhibitor.
		assertTrue(StandIn.runUntil(() -> player.state == 2 && inhibitor.getVisibility() == View.VISIBLE, 5000));
		// Back goes through the activity, which returns the player to state 0 and hides the
		// inhibitor.
		FCFoloBoxController.instance.appContext.onBackPressed();
		assertTrue(StandIn.runUntil(() -> player.state == 0 && inhibitor.getVisibility() == View.INVISIBLE, 5000));

		player.findViewById(R.id.player_gesture).performClick();
		assertTrue(StandIn.runUntil(() -> player.state == 2, 5000));
		// A tap on the inhibitor closes the player the same way.
		inhibitor.performClick();
		assertTrue(StandIn.runUntil(() -> player.state == 0 && inhibitor.getVisibility() == View.INVISIBLE, 5000));
		// Each sound's player is released once it has played.
		assertTrue(StandIn.runUntil(() -> sounds.size() == 2 && sounds.stream().allMatch(sound -> sound.getState() == ShadowMediaPlayer.State.END), 5000));
	}

	@Test
	public void theBarFollowsPlayAfterAPauseAndItsUpdatesEndWithItsActivity() throws Exception {
		FCModuleViewPlayer player = launchToPlayer(StandIn.TABLET);
		// A long track, so that it plays on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// A resume starts a new session; the bar's updates go on in it.
		StandIn.current().pause().resume();
		// After the resume the bar must bind its service again before play is tapped.
		assertTrue(StandIn.runUntil(() -> player.playerServiceBound, 5000));
		player.findViewById(R.id.player_play_btn).performClick();
		assertTrue(StandIn.runUntil(() -> plays(player, "1001.mp3", "Opening") && player.findViewById(R.id.player_pause_btn).getVisibility() == View.VISIBLE, 10000));
		// Once its activity is gone, the bar schedules no more updates.
		StandIn.close();
		// The short sleep lets a pending update run before the check.
		Thread.sleep(300);
		// shutdownNow returns the tasks still queued, so an empty list means none was scheduled
		// after the close.
		assertTrue(player.worker.shutdownNow().isEmpty());
	}

	@Test
	public void whenTheStreamAndTheSplashEndBuildThePlayerBarAtOnceItIsAddedOnce() throws Exception {
		launchToPlayer(StandIn.PHONE);
		FCFoloBoxController c = FCFoloBoxController.instance;
		FCMainViewLayout main = c.mainViewLayout;
		// The two callers are the stream request's thread and the UI thread at the splash end; which
		// comes first is up to timing, so both are started together here.
		Method updatePlayer = FCFoloBoxController.class.getDeclaredMethod("updatePlayer", FCFoloBoxController.class);
		updatePlayer.setAccessible(true);
		// Three rounds try more than one interleaving of the two callers.
		for (int round = 0; round < 3; round++) {
			// Each round removes the bar and clears the field, so both callers find no bar and
			// both try to build one.
			main.removeView(main.playerView);
			main.playerView = null;
			// A barrier of two parties releases the helper thread and this one at the same moment.
			CyclicBarrier together = new CyclicBarrier(2);
			// A one-element array hands the thread's exception back, since a local captured by the
			// lambda must be effectively final.
			Exception[] failure = { null };
			Thread stream = new Thread(() -> {
				try {
					together.await();
					updatePlayer.invoke(c, c);
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			stream.start();
			together.await();
			updatePlayer.invoke(c, c);
			// Joining before the asserts makes sure the other call, and any failure it recorded,
			// has finished.
			stream.join();
			assertNull(failure[0]);
			// Idling the main looper runs whatever the two calls posted, so a bar added later is
			// counted too.
			shadowOf(Looper.getMainLooper()).idle();
			int bars = 0;
			for (int i = 0; i < main.getChildCount(); i++)
				if (main.getChildAt(i) instanceof FCModuleViewPlayer)
					bars++;
			assertEquals(1, bars);
		}
	}

	@Test
	public void pauseLetsWifiSleepAndAnotherTrackTappedAgainWhileItLoadsDoesNotResumeThePausedOne() throws Exception {
		FCModuleViewPlayer player = launchToPlayer(StandIn.TABLET);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// The wifi manager comes from the service's context, where its locks are counted.
		WifiManager wifi = (WifiManager) StandIn.playerService.getSystemService(Context.WIFI_SERVICE);
		player.findViewById(R.id.player_play_btn).performClick();
		assertTrue(StandIn.runUntil(() -> plays(player, "1001.mp3", "Opening"), 10000));
		player.findViewById(R.id.player_next_btn).performClick();
		assertTrue(StandIn.runUntil(() -> plays(player, "1002.mp3", "Second Song"), 10000));
		// One wifi lock however many tracks have started; none while paused; again once resumed.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		player.findViewById(R.id.player_pause_btn).performClick();
		// Pause releases the lock at once, with no wait.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		player.findViewById(R.id.player_play_btn).performClick();
		// The paused track plays right after the tap, with no loading.
		assertTrue(plays(player, "1002.mp3", "Second Song"));
		assertEquals(1, shadowOf(wifi).getActiveLockCount());

		// Paused, then another row, and play tapped again while that track loads.
		player.findViewById(R.id.player_pause_btn).performClick();
		ListView list = (ListView) player.findViewById(R.id.player_list);
		// Row 2 is "Ballad", chosen while paused.
		list.performItemClick(list.getChildAt(2), 2, 2);
		player.findViewById(R.id.player_play_btn).performClick();
		// Just after the second tap nothing plays: the paused "Second Song" was not resumed while
		// "Ballad" loads.
		assertFalse(StandIn.playerService.player.isPlaying());
		assertTrue(StandIn.runUntil(() -> plays(player, "1003.mp3", "Ballad"), 10000));
		// After the switch there is still exactly one lock.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
	}
}
