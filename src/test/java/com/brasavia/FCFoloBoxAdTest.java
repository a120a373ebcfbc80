/*
 * Tests the interstitial ad that FCMainActivity starts as FCFoloBoxAd. Each test serves a copy of
 * the data whose params select the FCAd ad with a chosen id, launches the app, and waits for it to
 * start the ad activity for result 1001. Robolectric only records started activities, so the test
 * builds FCFoloBoxAd itself from the recorded intent. It then inspects the FCAdView's children,
 * draws frames, or calls the WebViewClient callbacks that a real WebView would make. tearDown puts
 * the server back on the untouched stubs/data, because launchWithAd restarts it on a modified
 * copy.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvarex.fcad.FCAdView;
import com.melvarex.uikit.FCButtonBitmap;
import com.melvarex.uikit.FCFullscreenWebAct;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: the interstitial ad at launch and on a later resume, image and web ads, close, click-through. */
@RunWith(RobolectricTestRunner.class)
public class FCFoloBoxAdTest {
	/**
	 * Base URL of the ad's served files, which are the page, close and click targets.
	 */
	static final String AD = StandIn.SERVER + "/files/ad/";

	@After
	public void tearDown() throws Exception {
		// The server restarts on stubs/data whichever copy the test served, so the next test
		// starts from the original data.
		StandIn.close();
		StandIn.stopServer();
		StandIn.startServer("stubs/data");
	}

	/** Serves a copy of stubs/data whose params ask for the FCAd interstitial adId, and launches the app on a phone. */
	static ActivityController<FCMainActivity> launchWithAd(String adId) throws Exception {
		return launchWithAd(adId, null);
	}

	/** The same, serving adJson, when given, as that ad. */
	static ActivityController<FCMainActivity> launchWithAd(String adId, String adJson) throws Exception {
		// Edits go to a copy, so stubs/data itself is never changed.
		Path dir = StandIn.copyOfData("addata");
		if (adJson != null)
			Files.writeString(dir.resolve("ads/" + adId + ".json"), adJson);
		Path params = dir.resolve("apps/cauet/params.json");
		// Two text replacements: "None" becomes "FCAd", and every quoted "image1" becomes the
		// requested id. For launchWithAd("web1"), each "image1" in params then reads "web1".
		Files.writeString(params, Files.readString(params).replace("\"None\"", "\"FCAd\"").replace("\"image1\"", "\"" + adId + "\""));
		// The server switches to the copy before launch, so the app's first requests already see
		// the edited params.
		StandIn.stopServer();
		StandIn.startServer(dir.toString());
		return StandIn.launch(StandIn.PHONE);
	}

	/** Waits for the app to start the ad activity and returns the intent it started. */
	static Intent adIntent(ActivityController<FCMainActivity> app) {
		IntentForResult[] started = new IntentForResult[1];
		// getNextStartedActivityForResult removes the intent it returns, so polling it inside
		// runUntil catches the first start. The assertion fails after 30000 ms.
		assertTrue(StandIn.runUntil(() -> (started[0] = shadowOf(app.get()).getNextStartedActivityForResult()) != null, 30000));
		assertEquals(FCFoloBoxAd.class.getName(), started[0].intent.getComponent().getClassName());
		assertEquals(1001, started[0].requestCode);
		return started[0].intent;
	}

	/** Plays the host once the app starts the ad: the app is paused under the ad activity built from that intent. */
	static ActivityController<FCFoloBoxAd> adStarted(ActivityController<FCMainActivity> app) {
		Intent intent = adIntent(app);
		// The app is paused before the ad activity is built, in the order a device would follow
		// when the ad covers it.
		app.pause();
		return Robolectric.buildActivity(FCFoloBoxAd.class, intent).setup();
	}

	static FCAdView adView(ActivityController<FCFoloBoxAd> ad) {
		// The ad's view is expected as the first child of the content frame; the cast fails if
		// something else is there.
		return (FCAdView) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws a window as the device does; image ads are drawn in FCAdView.onDraw. */
	static Bitmap draw(View root) {
		// The bitmap takes the root's laid-out size; createBitmap throws if either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void save(Bitmap bitmap, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Draws the ad until its picture (a yellow cross in the middle) shows, and returns that frame. */
	static Bitmap drawUntilShown(ActivityController<FCFoloBoxAd> ad) {
		Bitmap[] shown = new Bitmap[1];
		StandIn.runUntil(() -> {
			Bitmap frame = draw(ad.get().getWindow().getDecorView());
			// A yellow pixel has high red and low blue, so only these two channels are checked. If
			// no frame matches within 10000 ms, the method returns null.
			int middle = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
			if (Color.red(middle) > 200 && Color.blue(middle) < 100)
				shown[0] = frame;
			return shown[0] != null;
		}, 10000);
		return shown[0];
	}

	@Test
	public void anImageAdShowsAtLaunchThenTheSplashEndsAndALaterResumeFetchesAgain() throws Exception {
		ActivityController<FCMainActivity> app = launchWithAd("image1");
		ActivityController<FCFoloBoxAd> ad = adStarted(app);
		Bitmap shown = drawUntilShown(ad);
		assertNotNull(shown);
		save(shown, "target/ad-image.png");
		// Its 3 s over, the ad closes itself; the splash waits for it.
		assertTrue(StandIn.runUntil(() -> ad.get().isFinishing(), 6000));
		// The header info button stays hidden while the splash waits for the ad.
		assertNotEquals(View.VISIBLE, FCFoloBoxController.instance.mainViewLayout.headerInfoButton.getVisibility());

		// Delivers RESULT_CANCELED to the app for the ad's intent, the way the host would when the
		// ad activity finishes.
		shadowOf(app.get()).receiveResult(ad.get().getIntent(), Activity.RESULT_CANCELED, null);
		app.resume();
		assertTrue(FCMainActivityTest.runToMosaic(app));
		// Coming back from the ad fetches none.
		assertNull(shadowOf(app.get()).getNextStartedActivityForResult());

		// Leaving the app and coming back fetches the ad again.
		app.pause().resume();
		adIntent(app);
	}

	@Test
	public void aWebAdLoadsItsPageAndEndsOnItsCloseButton() throws Exception {
		ActivityController<FCMainActivity> app = launchWithAd("web1");
		ActivityController<FCFoloBoxAd> ad = adStarted(app);
		FCAdView view = adView(ad);
		// Two children mean the page at index 0 and the close button at index 1.
		assertTrue(StandIn.runUntil(() -> view.getChildCount() == 2, 5000));
		WebView page = (WebView) view.getChildAt(0);
		assertEquals(AD + "ad.html", shadowOf(page).getLastLoadedUrl());
		// The host's WebView finishes loading the page.
		shadowOf(page).getWebViewClient().onPageFinished(page, AD + "ad.html");
		// The condition is always false, so this just runs the loop for 500 ms.
		StandIn.runUntil(() -> false, 500);
		StandIn.screenshot(ad.get(), "target/ad-web.png");
		assertFalse(ad.get().isFinishing());

		FCButtonBitmap close = (FCButtonBitmap) view.getChildAt(1);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(StandIn.runUntil(() -> ad.get().isFinishing(), 3000));
	}

	static String ad(String adId) throws IOException {
		// Reads an ad's JSON from the unmodified stubs, for tests to edit into a new ad.
		return Files.readString(Paths.get("stubs/data/ads/" + adId + ".json"));
	}

	@Test
	public void aWebAdWithACloseUrlEndsWhenItsPageOpensThatUrl() throws Exception {
		String close = AD + "close.html";
		// web2 is web1 with a closeUrl set, served under a new id.
		ActivityController<FCFoloBoxAd> ad = adStarted(launchWithAd("web2", ad("web1").replace("\"closeUrl\": \"\"", "\"closeUrl\": \"" + close + "\"")));
		FCAdView view = adView(ad);
		// With a closeUrl, the view holds only the page and no close button.
		assertTrue(StandIn.runUntil(() -> view.getChildCount() == 1, 5000));
		WebView page = (WebView) view.getChildAt(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, AD + "ad.html");
		StandIn.runUntil(() -> false, 500);
		assertFalse(ad.get().isFinishing());
		// The page's close link: the host asks the client before loading it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, close));
		assertTrue(StandIn.runUntil(() -> ad.get().isFinishing(), 3000));
	}

	@Test
	public void anAdOfAnotherTypeOrAnImageAdWithoutPicturesEndsAtOnce() throws Exception {
		// image1's JSON with its type changed to "video", served as video1.
		ActivityController<FCMainActivity> app = launchWithAd("video1", ad("image1").replace("\"image\"", "\"video\""));
		ActivityController<FCFoloBoxAd> video = adStarted(app);
		assertTrue(StandIn.runUntil(() -> video.get().isFinishing(), 2000));

		// The same app starting an image ad whose two picture URLs are empty.
		Intent noPictures = new Intent(video.get().getIntent()).putExtra("ADJSON", ad("image1").replaceAll("\"(FileURL-\\w+)\": \"[^\"]*\"", "\"$1\": \"\""));
		ActivityController<FCFoloBoxAd> image = Robolectric.buildActivity(FCFoloBoxAd.class, noPictures).setup();
		assertTrue(StandIn.runUntil(() -> image.get().isFinishing(), 2000));
	}

	@Test
	public void leavingAWebAdBeforeItsCloseStopsItsThread() throws Exception {
		ActivityController<FCFoloBoxAd> ad = adStarted(launchWithAd("web1"));
		FCAdView view = adView(ad);
		assertTrue(StandIn.runUntil(() -> view.getChildCount() == 2, 5000));
		WebView page = (WebView) view.getChildAt(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, AD + "ad.html");
		StandIn.runUntil(() -> false, 500);
		// Reads the private m_oAdThread field by reflection, so the test can check that the thread
		// ends.
		Thread adThread = ReflectionHelpers.getField(view, "m_oAdThread");
		assertTrue(adThread.isAlive());
		ad.get().onBackPressed();
		// After back and a full teardown, the thread must end within the 2000 ms join.
		ad.pause().stop().destroy();
		adThread.join(2000);
		assertFalse(adThread.isAlive());
	}

	@Test
	public void withoutAnAdFromTheAdServerTheSplashStillEnds() throws Exception {
		ActivityController<FCMainActivity> app = launchWithAd("none");
		// The splash must end and the mosaic must appear without any ad activity being started.
		assertTrue(FCMainActivityTest.runToMosaic(app));
		assertNull(shadowOf(app.get()).getNextStartedActivityForResult());
	}

	@Test
	public void aTapOnTheAdOpensItsClickUrlFullScreen() throws Exception {
		ActivityController<FCFoloBoxAd> ad = adStarted(launchWithAd("image1"));
		assertNotNull(drawUntilShown(ad));
		adView(ad).performClick();
		// The click must start FCFullscreenWebAct from the ad activity.
		Intent open = shadowOf(ad.get()).getNextStartedActivity();
		assertEquals(FCFullscreenWebAct.class.getName(), open.getComponent().getClassName());

		FCFullscreenWebAct web = Robolectric.buildActivity(FCFullscreenWebAct.class, open).setup().get();
		// The full-screen activity's first content child is the WebView, and it must have been
		// asked to load click.html.
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(AD + "click.html", shadowOf(page).getLastLoadedUrl());
	}
}
