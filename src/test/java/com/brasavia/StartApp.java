package com.brasavia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (not a test): starts the stand-in server, launches FCMainActivity as a phone or a
 * tablet (-Ddevice=tablet), saves its splash as target/start-<device>-splash.png, runs it to the
 * mosaic and saves target/start-<device>.png. With
 * -Dopen=<tile class, e.g. FCMosaicBtnNews> it then taps that tile and saves
 * target/start-<device>-<tile>.png. With -Dplay it opens the player bar, plays, skips to the next
 * track, saving target/start-<device>-player-{open,play,next}.png, and prints what SoundCloud was asked.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String device = System.getProperty("device", "phone");
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> app = StandIn.launch(device.equals("tablet") ? StandIn.TABLET : StandIn.PHONE);
		StandIn.runUntil(() -> true, 0);
		StandIn.screenshot(app.get(), "target/start-" + device + "-splash.png");
		FCMosaicScrollContentView mosaic = (FCMosaicScrollContentView) app.get().findViewById(com.brasavia.cauet.R.id.mosaiccontentview);
		// Waits up to 30 s for the mosaic to hold more than one child, then lets 3 s more of real
		// time pass before the capture.
		StandIn.runUntil(() -> mosaic.getChildCount() > 1, 30000);
		StandIn.runUntil(() -> false, 3000);
		StandIn.screenshot(app.get(), "target/start-" + device + ".png");
		String open = System.getProperty("open");
		if (open != null) {
			// Switched on before the tap, so the layout passes of the opened screen cannot keep
			// the looper busy forever.
			StandIn.framesAtVsync();
			for (int i = 0; i < mosaic.getChildCount(); i++) {
				// Tiles are matched by simple class name; if none matches, nothing is tapped and
				// the same screen is captured again.
				if (mosaic.getChildAt(i).getClass().getSimpleName().equals(open)) {
					mosaic.getChildAt(i).performClick();
					break;
				}
			}
			// 5 s of the app's time: with frames at vsync its clock moves only as the looper is idled.
			long tapped = android.os.SystemClock.uptimeMillis();
			// Waits for 5000 ms to pass on the app's uptime clock, bounded by 2 minutes of real
			// time.
			StandIn.runUntil(() -> android.os.SystemClock.uptimeMillis() - tapped >= 5000, 120000);
			// The browser's part when the screen opened the Twitter sign-in (Profile asks for the follow state).
			if (StandIn.twitterSignIn(app, 100))
				StandIn.runUntil(() -> false, 3000);
			StandIn.screenshot(app.get(), "target/start-" + device + "-" + open + ".png");
		}
		if (System.getProperty("play") != null) {
			// The player view is read from the app's static controller instance, not from the
			// activity's views.
			com.brasavia.modules.views.FCModuleViewPlayer player = FCFoloBoxController.instance.mainViewLayout.playerView;
			player.findViewById(com.brasavia.cauet.R.id.player_gesture).performClick();
			StandIn.runUntil(() -> player.state == 2, 5000);
			StandIn.screenshot(app.get(), "target/start-" + device + "-player-open.png");
			player.findViewById(com.brasavia.cauet.R.id.player_play_btn).performClick();
			StandIn.runUntil(() -> StandIn.playerService.player.isPlaying(), 10000);
			StandIn.runUntil(() -> false, 300);
			StandIn.screenshot(app.get(), "target/start-" + device + "-player-play.png");
			player.findViewById(com.brasavia.cauet.R.id.player_next_btn).performClick();
			StandIn.runUntil(() -> StandIn.playerService.currentTrackIndex == 1 && StandIn.playerService.player.isPlaying(), 10000);
			StandIn.runUntil(() -> false, 300);
			StandIn.screenshot(app.get(), "target/start-" + device + "-player-next.png");
			// Splits the server's request log at each "},{" between JSON objects and prints the
			// pieces that mention soundcloud; the braces at the outer ends of the first and last
			// pieces stay in the output.
			for (String request : StandIn.get("/_requests").split("\\},\\{"))
				if (request.contains("soundcloud"))
					System.out.println(request);
		}
	}
}
