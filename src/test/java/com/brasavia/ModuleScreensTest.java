/*
 * Drives the app's module screens under Robolectric against the StandIn server. Each test launches
 * to the mosaic, taps a tile through open and waits for FCFoloBoxController to report the module
 * settled. It then compares what the screen shows with the module JSON that served fetches from
 * the same server. The controller singleton holds the state the tests read (moduleView, moduleStep
 * and mosaicStep), so each check follows a wait rather than the tap itself. Tests that need exact
 * timing step the main looper themselves through framesUntil, and two helpers inspect files on
 * disk: a PNG's last chunk and the process's open descriptors.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkItemList;
import com.brasavia.modules.datas.FCModuleDataItemList;
import com.brasavia.modules.views.FCModuleItemListCellView;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.utils.FCBitmapWorkerTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5 to 8: a module opened from its tile and left by the header or the Back key; the Profile, Events and News screens. */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest {
	/**
	 * Runs after every test: the server is closed and the default data is served again, so a test
	 * that changed what is served, as the empty-news one does, does not carry that into the next.
	 */
	@After
	public void tearDown() throws Exception {
		StandIn.close();
		AlbumDiscoPromoTest.serveDefaultData();
	}

	/** Taps the tile of that class and waits until its module has slid in and the view with that id shows. */
	private static FCModuleView open(ActivityController<FCMainActivity> app, String tile, int shown) {
		// Every child of the mosaic whose class has that simple name is clicked, because the loop
		// does not stop at the first match; two tiles of one class would both be tapped.
		FCMosaicScrollContentView mosaic = FCMainActivityTest.mosaic(app);
		StandIn.framesAtVsync();
		for (int i = 0; i < mosaic.getChildCount(); i++)
			if (mosaic.getChildAt(i).getClass().getSimpleName().equals(tile))
				mosaic.getChildAt(i).performClick();
		FCFoloBoxController c = FCFoloBoxController.instance;
		// The module counts as open only when moduleView exists, moduleStep is back at 0 and the
		// given view is on screen; shown must be an id the module's layout holds, or findViewById
		// returns null inside the wait.
		assertTrue(StandIn.runUntil(() -> c.moduleView != null && c.moduleStep == 0 && c.moduleView.findViewById(shown).isShown(), 15000));
		return c.moduleView;
	}

	/** The module of that type in the stream the stand-in server sends for that language. */
	private static JSONObject served(String type, String lang) throws Exception {
		// The stream is asked for with the query the app sends for that locale, so the test and
		// the app read the same JSON; the first module whose Type matches is returned.
		JSONArray modules = new JSONObject(StandIn.get("/stream?appid=cauet&locale=" + lang)).getJSONArray("Modules");
		for (int i = 0; i < modules.length(); i++)
			if (modules.getJSONObject(i).getString("Type").equals(type))
				return modules.getJSONObject(i);
		// A missing module fails the test with its type named, instead of with a null further on.
		throw new AssertionError("no " + type + " served");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void backKey(ActivityController<FCMainActivity> app) {
		// Both halves of a press are sent, down then up, as a real key delivers them, so a handler
		// acting on either one sees a whole press.
		app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aTileSlidesItsModuleInAndTheHeaderBackOrTheBackKeyBringsTheMosaicBack() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCFoloBoxController c = FCFoloBoxController.instance;
		FCMainViewLayout main = c.mainViewLayout;
		View mosaic = ((ViewGroup) app.get().findViewById(R.id.mosaiccontainer)).getChildAt(0);

		open(app, "FCMosaicBtnNews", R.id.itemlist_table);
		// A slid-out mosaic sits one full width to the left: on a 1080-pixel-wide main layout,
		// mosaicStep reads -1080.
		assertEquals(-main.getWidth(), c.mosaicStep);
		assertEquals("News", main.moduleName.getText().toString());
		// The mosaic is hidden and the header's back button shown only once the slide ends, hence
		// a wait rather than a direct check.
		assertTrue(StandIn.runUntil(() -> mosaic.getVisibility() == View.INVISIBLE && main.backToMenu.isShown(), 10000));
		main.backToMenu.performClick();
		// Closing is animated too: moduleView returns to null only once the module has gone, and
		// by then mosaicStep is back at 0.
		assertTrue(StandIn.runUntil(() -> c.moduleView == null, 10000));
		assertEquals(0, c.mosaicStep);
		assertTrue(mosaic.isShown() && main.headerInfoButton.isShown() && !main.backToMenu.isShown());

		open(app, "FCMosaicBtnEvent", R.id.itemlist_table);
		// The Back key takes the same way out as the header button, with the same wait for
		// moduleView to clear.
		backKey(app);
		assertTrue(StandIn.runUntil(() -> c.moduleView == null, 10000));
		assertTrue(mosaic.isShown());
		// On the mosaic the Back key closes the credits first, then leaves the app.
		main.headerInfoButton.performClick();
		backKey(app);
		assertTrue(StandIn.runUntil(() -> main.creditView.getVisibility() == View.INVISIBLE, 10000));
		// The first Back only closed the credits, so the activity must still be running; the
		// second Back leaves it.
		assertFalse(app.get().isFinishing());
		backKey(app);
		assertTrue(app.get().isFinishing());
	}

	/** Runs the app frame by frame, as its display's vsync does, until the condition holds or that much of its time has passed. */
	private static boolean framesUntil(BooleanSupplier condition, long untilUptimeMs) {
		// The condition is checked before each step, so one that already holds costs no time; each
		// step idles the main looper 16 ms, about one 60 Hz frame, and the deadline is read from
		// SystemClock.uptimeMillis, which that idling moves forward.
		while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < untilUptimeMs)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// The condition is read once more so that a timeout still reports the final state.
		return condition.getAsBoolean();
	}

	@Test
	public void theBackKeyWhileTheModuleSlidesInLeavesItBeforeItIsPreparedAndItOpensAgain() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCFoloBoxController c = FCFoloBoxController.instance;
		FCMosaicScrollContentView mosaic = FCMainActivityTest.mosaic(app);
		StandIn.framesAtVsync();
		for (int i = 0; i < mosaic.getChildCount(); i++)
			if (mosaic.getChildAt(i).getClass().getSimpleName().equals("FCMosaicBtnNews"))
				mosaic.getChildAt(i).performClick();
		// The module slides in from 500 ms after the tap and is prepared at 1500 ms: Back comes in between.
		long tapped = SystemClock.uptimeMillis();
		// framesUntil is used here instead of StandIn.runUntil because both deadlines count from
		// the tap: the module must already be sliding (mosaicStep below 0) within 1000 ms, so Back
		// lands after the slide starts.
		assertTrue(framesUntil(() -> c.moduleView != null && c.mosaicStep < 0, tapped + 1000));
		backKey(app);
		// The module must be gone by 1450 ms after the tap, ahead of the 1500 ms mark at which it
		// would be prepared.
		assertTrue(framesUntil(() -> c.moduleView == null, tapped + 1450));
		// A condition that never holds turns runUntil into a plain 1500 ms wait, so anything still
		// scheduled from the first tap runs before the tile is tapped again.
		StandIn.runUntil(() -> false, 1500);
		// Opening the module again shows that the cut-short slide left the controller able to open
		// one.
		open(app, "FCMosaicBtnNews", R.id.itemlist_table);
	}

	@Test
	public void theProfileShowsTheServedArtistPictureBioAndLinks() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCModuleView profile = open(app, "FCMosaicBtnProfile", R.id.bio_text);
		// The profile texts come from the "Profile" object of the module typed "Profil"; the
		// per-language texts sit under Profile_ followed by the language code, here Profile_en.
		JSONObject served = served("Profil", "en").getJSONObject("Profile");
		assertEquals(served.getString("ArtistName"), text(profile, R.id.artistname));
		assertEquals(served.getJSONObject("Profile_en").getString("Text"), text(profile, R.id.bio_text));
		assertEquals(served.getJSONObject("Profile_en").getString("Website"), text(profile, R.id.web_text));
		assertEquals(served.getString("Facebook"), text(profile, R.id.facebook_text));
		assertEquals(served.getString("Twitter"), text(profile, R.id.twitter_text));
		// The picture comes from the stand-in server through the download queue.
		ImageView picture = (ImageView) profile.findViewById(R.id.biopicture);
		assertTrue(StandIn.runUntil(() -> picture.getDrawable() != null, 10000));
		// The request log must hold the served PhotoName's path, which ties the shown drawable to
		// a download from the server.
		assertTrue(StandIn.get("/_requests").contains("/files/img/" + served.getString("PhotoName")));

		profile.findViewById(R.id.twitter_text).performClick();
		// Tapping the Twitter text starts an ACTION_VIEW intent whose data is the served Twitter
		// value, read back from the activity's shadow.
		Intent browser = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(served.getString("Twitter"), browser.getDataString());
	}

	@Test
	public void withoutABioInTheDeviceLanguageTheProfileShowsAnother() throws Exception {
		// The device qualifier is prefixed with de-rDE so the app starts with German as the
		// default locale, as the next line confirms.
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic("de-rDE-" + StandIn.PHONE);
		assertEquals("de", Locale.getDefault().getLanguage());
		JSONObject served = served("Profil", "de").getJSONObject("Profile");
		// The served profile has no Profile_de entry, so the bio cannot come from the device
		// language.
		assertFalse(served.has("Profile_de"));
		FCModuleView profile = open(app, "FCMosaicBtnProfile", R.id.bio_text);
		// The expected fallback is the entry keyed Profile_ alone, with no language suffix.
		assertEquals(served.getJSONObject("Profile_").getString("Text"), text(profile, R.id.bio_text));
	}

	@Test
	public void eventsListTheServedEventsExpandOnTapAndZoomTheirPicture() throws Exception {
		// Rows are matched to events by child index, which holds because the wait below requires
		// one child row per served event.
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.TABLET);
		FCModuleView events = open(app, "FCMosaicBtnEvent", R.id.itemlist_table);
		ListView table = (ListView) events.findViewById(R.id.itemlist_table);
		JSONArray served = served("Events", "en").getJSONArray("Events");
		assertTrue(StandIn.runUntil(() -> table.getChildCount() == served.length(), 10000));
		for (int i = 0; i < served.length(); i++) {
			View row = table.getChildAt(i);
			JSONObject event = served.getJSONObject(i);
			String date = event.getString("EventDateTime");
			// EventDateTime is read by character position: 8–9 give the day, 5–6 the month and
			// 11–15 the hour and minute; a month of "05" picks getShortMonths()[4], which the row
			// shows upper-cased.
			assertEquals(date.substring(8, 10), text(row, R.id.event_day_label));
			assertEquals(new java.text.DateFormatSymbols().getShortMonths()[Integer.parseInt(date.substring(5, 7)) - 1].toUpperCase(), text(row, R.id.event_month_label));
			assertEquals(event.getString("Title"), text(row, R.id.event_name_label));
			assertEquals(event.getString("City"), text(row, R.id.event_city));
			assertEquals(event.getString("Location") + " - " + date.substring(11, 16), text(row, R.id.event_location));
		}
		// The tile's event is the one expanded.
		int tileEvent = ((FCModuleDataLinkItemList) events.datalink).selectedItemIndexAbsolute;
		// selectedItemIndexAbsolute serves as a child index here because every row is a child and
		// the first one sits at index 0.
		assertTrue(StandIn.runUntil(() -> ((FCModuleItemListCellView) table.getChildAt(tileEvent)).selected, 10000));

		// A tap on another row expands it and folds the first.
		int other = (tileEvent + 1) % served.length();
		// The other row wraps round to the first: with 4 events and the tile's event at index 3,
		// other is 0.
		FCModuleItemListCellView row = (FCModuleItemListCellView) table.getChildAt(other);
		// The folded height is kept so the test can show that the tap grows the row.
		int folded = row.getHeight();
		table.performItemClick(row, other, other);
		assertTrue(StandIn.runUntil(() -> row.getHeight() > folded && row.findViewById(R.id.event_description).isShown(), 10000));
		// Expanding one row folds the previously selected one, so only one row stays expanded.
		assertFalse(((FCModuleItemListCellView) table.getChildAt(tileEvent)).selected);
		assertEquals(served.getJSONObject(other).getString("Presentation"), text(row, R.id.event_description));

		// Its picture zooms to the full picture, fetched from the stand-in server, and a tap closes it.
		ImageView zoom = (ImageView) events.findViewById(R.id.itemlist_zoomimage);
		row.findViewById(R.id.event_picture).performClick();
		// The zoom is ready when its close button shows and its activity indicator has gone.
		assertTrue(StandIn.runUntil(() -> events.findViewById(R.id.itemlist_closezoom).isShown() && !events.findViewById(R.id.itemlist_zoomactind).isShown(), 10000));
		assertTrue(zoom.isShown() && zoom.getDrawable() != null);
		// PictureNormalURL is absolute, so the server's base is stripped before comparing it with
		// the logged path.
		assertTrue(StandIn.get("/_requests").contains(served.getJSONObject(other).getString("PictureNormalURL").replace(StandIn.SERVER, "")));
		zoom.performClick();
		// A tap on the zoom hides it and leaves the row's own picture visible.
		assertTrue(StandIn.runUntil(() -> !zoom.isShown() && row.findViewById(R.id.event_picture).isShown(), 10000));
	}

	@Test
	public void newsListFacebookAndTwitterInTwoColumnsOnATablet() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.TABLET);
		FCModuleView news = open(app, "FCMosaicBtnNews", R.id.itemlist_table2);
		assertEquals("From Facebook", text(news, R.id.news_source_one));
		assertEquals("From Twitter", text(news, R.id.news_source_two));
		// News items are served under the module's "Events" key, the same key the events module
		// uses.
		JSONArray served = served("News", "en").getJSONArray("Events");
		ListView[] columns = { (ListView) news.findViewById(R.id.itemlist_table), (ListView) news.findViewById(R.id.itemlist_table2) };
		// Between them, the two columns must show every served item exactly once.
		assertTrue(StandIn.runUntil(() -> columns[0].getChildCount() + columns[1].getChildCount() == served.length(), 10000));
		int[] rows = new int[2];
		for (int i = 0; i < served.length(); i++) {
			JSONObject item = served.getJSONObject(i);
			// Items with Source "facebook" go to the first column and all other sources to the
			// second; rows[column] counts the rows already checked there, so each column keeps the
			// served order.
			int column = item.getString("Source").equals("facebook") ? 0 : 1;
			View row = columns[column].getChildAt(rows[column]++);
			assertEquals(item.getString("Presentation"), text(row, R.id.news_description));
			assertNotNull(((ImageView) row.findViewById(R.id.news_sourcepic)).getDrawable());
			// Only the first item's elapsed-time text is checked, against its fixed served date.
			if (i == 0)
				assertEquals("On May 1, 2013", text(row, R.id.news_elapsedtime));
		}
		// The delayed selection click of a column passes the row it tracks, which row recycling
		// may have cleared meanwhile: a click without a row changes nothing.
		columns[1].performItemClick(null, 0, 0);
	}

	@Test
	public void aNewsRowFoldsToItsFirstLinesAndATapOpensItsWholeTextWithLinksAgain() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCModuleView news = open(app, "FCMosaicBtnNews", R.id.itemlist_table);
		ListView table = (ListView) news.findViewById(R.id.itemlist_table);
		// The tile's news opens expanded: its whole text, with links.
		int tileNews = ((FCModuleDataLinkItemList) news.datalink).selectedItemIndexAbsolute;
		View[] row = new View[1];
		assertTrue(StandIn.runUntil(() -> {
			// The index is absolute in the list, so the child is found by subtracting the first
			// visible position; this is redone on every step because the phone list may scroll or
			// rebind while it settles.
			row[0] = table.getChildAt(tileNews - table.getFirstVisiblePosition());
			return row[0] != null && ((FCModuleItemListCellView) row[0]).selected;
		}, 10000));
		TextView description = (TextView) row[0].findViewById(R.id.news_description);
		// An expanded row shows every line, with getMaxLines at Integer.MAX_VALUE, and its links
		// are clickable.
		assertTrue(StandIn.runUntil(() -> description.getLinksClickable() && description.getMaxLines() == Integer.MAX_VALUE, 5000));
		// A tap on its time folds it to its first lines, without links.
		row[0].findViewById(R.id.news_elapsedtime).performClick();
		// Once folded, the line limit drops below Integer.MAX_VALUE and the links stop being
		// clickable.
		assertTrue(StandIn.runUntil(() -> !description.getLinksClickable() && description.getMaxLines() < Integer.MAX_VALUE, 5000));
		// 600 ms pass so that the fold has settled before the next tap.
		StandIn.runUntil(() -> false, 600);
		// A tap on the row opens it again.
		table.performItemClick(row[0], tileNews, tileNews);
		assertTrue(StandIn.runUntil(() -> description.getLinksClickable() && description.getMaxLines() == Integer.MAX_VALUE, 5000));
	}

	@Test
	public void aNewsItemOfThreeHoursAgoShowsThreeHoursOnADeviceInTheFeedsZone() throws Exception {
		// The default zone is saved so the finally block can restore it for later tests.
		TimeZone zone = TimeZone.getDefault();
		// With the device in GMT+02:00, the Z pattern below writes +0200, the same zone in which
		// the text is read back.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			// A controller built on a bare Activity is installed before elapsedTime runs and
			// cleared in the finally block, so no later test finds it.
			FCFoloBoxController.instance = new FCFoloBoxController(Robolectric.buildActivity(Activity.class).setup().get());
			// Written as the stream writes its dates, e.g. 2013-05-01T09:00:00+0200.
			String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000 - 60 * 1000));
			// The written instant is 3 h 1 min back, 10,860,000 ms, so it is still over three
			// hours old when elapsedTime reads the clock.
			assertEquals("3 hours ago", FCModuleDataItemList.elapsedTime(date));
		} finally {
			TimeZone.setDefault(zone);
			FCFoloBoxController.instance = null;
		}
	}

	/** Whether the file holds a whole PNG: its last chunk, IEND, is written. */
	private static boolean endsWithIend(File png) {
		try {
			// A PNG ends with its IEND chunk: four type bytes followed by a four-byte CRC, so the
			// type sits 8 to 5 bytes from the end; files of 12 bytes or fewer count as unfinished.
			byte[] bytes = Files.readAllBytes(png.toPath());
			return bytes.length > 12 && new String(bytes, bytes.length - 8, 4, StandardCharsets.US_ASCII).equals("IEND");
		} catch (IOException notYet) {
			// A file that is not there yet reads as not ended, so the caller keeps waiting.
			return false;
		}
	}

	/** How many of this process's open files are in that folder. */
	private static long openFilesIn(File dir) {
		// On Linux, each descriptor the process holds open is a symbolic link in /proc/self/fd
		// that points at its file.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			// The folder is made canonical because the links point at resolved paths, which a
			// relative or linked folder path would not prefix.
			Path folder = dir.getCanonicalFile().toPath();
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(folder);
				} catch (IOException gone) {
					// A descriptor can close between the listing and the read, and it then counts
					// as not open.
					return false;
				}
			}).count();
		} catch (IOException e) {
			// A failure to list /proc/self/fd itself is rethrown unchecked and fails the test.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aBackgroundScaledToItsOwnSizeIsKeptAndItsCacheFileIsClosed() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		// A background asked at the size its picture decodes to.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the picture's size is read into outWidth and
		// outHeight, and no bitmap is allocated.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(app.get().getResources(), R.drawable.smt_bio_background, bounds);
		ImageView view = new ImageView(app.get());
		FCBitmapWorkerTask task = new FCBitmapWorkerTask(view);
		task.mode = FCBitmapWorkerTask.SCALE;
		// The target equals the decoded size, so SCALE mode gets a picture it need not resize.
		task.targetW = bounds.outWidth;
		task.targetH = bounds.outHeight;
		task.execute(R.drawable.smt_bio_background);
		assertTrue(StandIn.runUntil(() -> view.getDrawable() != null, 10000));
		// The bitmap the view ends up holding must not have been recycled.
		assertFalse(((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
		// Once its cache file is written to the end, no file of the cache stays open.
		File cache = new File(app.get().getExternalFilesDir(null), ".brasavia/ResPicCache");
		// The cache file name joins the resource id, "_3_", the width and the height; a 720 by
		// 1280 picture gives the id followed by _3_720_1280.
		File cached = new File(cache, R.drawable.smt_bio_background + "_3_" + bounds.outWidth + "_" + bounds.outHeight);
		// Descriptors are counted only once the cache file ends with IEND, so the writer has
		// reached the end of the file.
		assertTrue(StandIn.runUntil(() -> endsWithIend(cached), 10000));
		// Within one second after that, no descriptor of this process may still point into the
		// cache folder.
		assertTrue(StandIn.runUntil(() -> openFilesIn(cache) == 0, 1000));
	}

	@Test
	public void withNoNewsTheNewsTileShowsItsIcon() throws Exception {
		// The News module's Events array is emptied in the served data before the app launches.
		ActivityController<FCMainActivity> app = AlbumDiscoPromoTest.launchServing(module -> module.put("Events", new JSONArray()), "News");
		View news = AlbumDiscoPromoTest.tile(app, "FCMosaicBtnNews");
		// With no item, the tile shows its icon and hides its label.
		assertEquals(View.VISIBLE, news.findViewById(R.id.newsiconview).getVisibility());
		assertEquals(View.INVISIBLE, news.findViewById(R.id.newslabel).getVisibility());
	}
}
