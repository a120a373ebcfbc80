package com.brasavia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (not a test): starts the stand-in server, launches FCMainActivity as a phone or a
 * tablet (-Ddevice=tablet) runs it to the mosaic and saves target/start-<device>.png. With
 * -Dopen=<tile class, e.g. FCMosaicBtnNews> it then taps that tile and saves
 * target/start-<device>-<tile>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String device = System.getProperty("device", "phone");
		StandIn.startServer("stubs/data");
		ActivityController<FCMainActivity> app = StandIn.launch(device.equals("tablet") ? StandIn.TABLET : StandIn.PHONE);
		FCMosaicScrollContentView mosaic = (FCMosaicScrollContentView) app.get().findViewById(com.brasavia.cauet.R.id.mosaiccontentview);
		StandIn.runUntil(() -> mosaic.getChildCount() > 1, 30000);
		StandIn.runUntil(() -> false, 3000);
		StandIn.screenshot(app.get(), "target/start-" + device + ".png");
		String open = System.getProperty("open");
		if (open != null) {
			StandIn.framesAtVsync();
			for (int i = 0; i < mosaic.getChildCount(); i++) {
				if (mosaic.getChildAt(i).getClass().getSimpleName().equals(open)) {
					mosaic.getChildAt(i).performClick();
					break;
				}
			}
			StandIn.runUntil(() -> false, 5000);
			// The browser's part when the screen opened the Twitter sign-in (Profile asks for the follow state).
			if (StandIn.twitterSignIn(app, 100))
				StandIn.runUntil(() -> false, 3000);
			StandIn.screenshot(app.get(), "target/start-" + device + "-" + open + ".png");
		}
	}
}
