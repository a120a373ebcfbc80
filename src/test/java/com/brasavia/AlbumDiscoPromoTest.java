/*
 * Robolectric tests that launch the app, wait for mosaic tiles, open the photo, video, discography
 * and promotion modules, and drive them with touch events sent through the window's decor view.
 * Waits either poll with StandIn.runUntil, or step the main looper in 16 ms frames and draw the
 * window each time, because scrolls and flings only advance when drawn. Some tests rewrite a copy
 * of the served stream and restart the server, and tearDown puts the default data back. Static
 * state in the controller and the promotion module is reset where a test sets it.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkAlbum;
import com.brasavia.modules.datalink.FCModuleDataLinkDisco;
import com.brasavia.modules.datas.FCModuleData;
import com.brasavia.modules.datas.FCModuleDataDisco;
import com.brasavia.modules.datas.FCModuleDataPromotion;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicBtnPromotion;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCAnimatableImageView;
import com.brasavia.utils.FCFileProxy;
import com.brasavia.utils.FCPixelSizeUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9, 10 and 11: the photo and video albums, the discography and the promotion, opened from their tiles. */
@RunWith(RobolectricTestRunner.class)
public class AlbumDiscoPromoTest {

	/**
	 * Runs after every test, including failed ones; the default data is restored only when the
	 * test switched it.
	 */
	@After
	public void tearDown() throws Exception {
		StandIn.close();
		serveDefaultData();
	}

	/** What a test changes in a module of the stream it serves. */
	interface ModuleChange {
		/**
		 * Throws JSONException so a lambda can call the checked JSON getters directly.
		 */
		void apply(JSONObject module) throws JSONException;
	}

	/**
	 * Static so that serveDefaultData, called from tearDown, can tell whether the server must be
	 * restarted.
	 */
	private static boolean otherData;

	/** Serves a copy of stubs/data whose stream has its modules of those types changed, and launches the app on a phone up to its mosaic. */
	static ActivityController<FCMainActivity> launchServing(ModuleChange change, String... types) throws Exception {
		Path dir = StandIn.copyOfData("streamdata");
		Path stream = dir.resolve("apps/cauet/stream.json");
		JSONObject json = new JSONObject(Files.readString(stream));
		JSONArray modules = json.getJSONArray("Modules");
		// Every module whose Type is among the given types is changed, for example both the Photos
		// and the Videos module when both are passed.
		for (int i = 0; i < modules.length(); i++)
			if (Arrays.asList(types).contains(modules.getJSONObject(i).getString("Type")))
				change.apply(modules.getJSONObject(i));
		Files.writeString(stream, json.toString());
		// The server restarts on the edited directory before the launch, so the app reads the
		// changed stream.
		StandIn.stopServer();
		// Set before the new server starts, so tearDown restores the default data even if that
		// start fails.
		otherData = true;
		StandIn.startServer(dir.toString());
		ActivityController<FCMainActivity> app = StandIn.launch(StandIn.PHONE);
		assertTrue(FCMainActivityTest.runToMosaic(app));
		return app;
	}

	/** After a test that served other data, the next test finds the default stand-in server. */
	static void serveDefaultData() throws Exception {
		if (otherData) {
			StandIn.stopServer();
			StandIn.startServer("stubs/data");
			otherData = false;
		}
	}

	/** The tile of that class, once it has popped in. */
	static View tile(ActivityController<FCMainActivity> app, String kind) {
		FCMosaicScrollContentView mosaic = FCMainActivityTest.mosaic(app);
		// A one-element array lets the lambda hand back its result, since a lambda can only
		// capture effectively final locals.
		View[] tile = new View[1];
		assertTrue(kind, StandIn.runUntil(() -> {
			// Tiles are matched by simple class name; if several match, the last child wins.
			for (int i = 0; i < mosaic.getChildCount(); i++)
				if (mosaic.getChildAt(i).getClass().getSimpleName().equals(kind))
					tile[0] = mosaic.getChildAt(i);
			return tile[0] != null;
		}, 15000));
		return tile[0];
	}

	/** Taps the tile and waits, frame by frame, until the module has slid in and prepared itself: a scroll it starts moves only when drawn. */
	private static FCModuleView open(ActivityController<FCMainActivity> app, String kind, int prepared) {
		// performClick runs the tile's click handling directly, with no touch event.
		tile(app, kind).performClick();
		// The module counts as ready only once the given view exists and is VISIBLE, not when it
		// is merely inflated.
		assertTrue(framesUntil(app, () -> FCFoloBoxController.instance.moduleView != null && FCFoloBoxController.instance.moduleView.findViewById(prepared) != null
				&& FCFoloBoxController.instance.moduleView.findViewById(prepared).getVisibility() == View.VISIBLE, 15000));
		return FCFoloBoxController.instance.moduleView;
	}

	/** A finger's tap through the window, at the given fractions of the view's width and height. */
	static void tap(ActivityController<FCMainActivity> app, View v, float fx, float fy) {
		int[] at = new int[2];
		View parent = (View) v.getParent();
		parent.getLocationOnScreen(at);
		// Screen position is the parent's screen origin plus the view's offset in the parent,
		// minus the parent's scroll, plus a fraction of the size: a 200 px wide view at left 40,
		// in a parent at x 0 scrolled by 10 and tapped at 0.5, gives x 130.
		float x = at[0] + v.getLeft() - parent.getScrollX() + v.getWidth() * fx, y = at[1] + v.getTop() - parent.getScrollY() + v.getHeight() * fy;
		long t = SystemClock.uptimeMillis();
		View root = app.get().getWindow().getDecorView();
		// Both events share the down time t, and the UP comes 50 ms later, so it reads as a short
		// tap rather than a long press.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// With a condition that never holds, the wait lasts the full 300 ms, which gives the
		// click's posted work time to run.
		StandIn.runUntil(() -> false, 300);
	}

	static void tap(ActivityController<FCMainActivity> app, View v) {
		tap(app, v, 0.5f, 0.5f);
	}

	private static String text(View module, int id) {
		return ((TextView) module.findViewById(id)).getText().toString();
	}

	@Test
	public void photosShowTheAlbumsAndATabOrAThumbnailChangesTheSelectedPhoto() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCModuleView album = open(app, "FCMosaicBtnPhoto", R.id.albumlegend);
		// The first visit shows the tutorial; Back closes it, once for good.
		assertTrue(album.tutorialShown);
		app.get().onBackPressed();
		assertFalse(album.tutorialShown);
		// The flag is stored as ALBUM_TUTORIAL in the tutorials preferences, which keeps the
		// tutorial from showing again.
		assertTrue(app.get().getSharedPreferences("tutorials", 0).getBoolean("ALBUM_TUTORIAL", false));

		ViewGroup tabs = (ViewGroup) album.findViewById(R.id.album_albumscrolllistcontent);
		assertEquals(2, tabs.getChildCount());
		assertEquals("On stage", text(tabs.getChildAt(0), R.id.albumentrytitle));
		// The tab of the album not shown yet selects its first photo, a thumbnail selects its photo.
		int other = tabs.getChildAt(0).findViewById(R.id.albumentrytitle).isSelected() ? 1 : 0;
		// other is the index of the tab not yet selected, 1 if the first tab's title is selected
		// and 0 otherwise, and it picks the expected value from each two-entry array.
		tap(app, tabs.getChildAt(other));
		assertTrue(StandIn.runUntil(() -> text(album, R.id.albumlegend).equals(new String[] { "First song", "Soundcheck" }[other]), 5000));
		GridView grid = (GridView) album.findViewById(R.id.album_picturegrid);
		// 4 - other: the first album's grid shows 4 thumbnails, the second's 3.
		assertTrue(StandIn.runUntil(() -> grid.getChildCount() == 4 - other, 5000));
		// Index 2, the third thumbnail, exists in both albums, since each has at least three.
		tap(app, grid.getChildAt(2));
		assertTrue(StandIn.runUntil(() -> text(album, R.id.albumlegend).equals(new String[] { "Encore", "After the show" }[other]), 5000));
		// A tap on the tab already selected leaves that photo as the one shown, shared and liked.
		tap(app, tabs.getChildAt(other));
		assertEquals(new String[] { "Encore", "After the show" }[other], text(album, R.id.albumlegend));
		assertEquals(2, ((FCModuleDataLinkAlbum) album.getDataLink()).itemIndex);
		// The photo arrives from the server.
		assertTrue(StandIn.runUntil(() -> FCFileProxy.fileExists(new String[] { "photo_a3.png", "photo_b3.png" }[other], new String[] { "Photos/facebook_444555", "Photos/twitter_666777" }[other]), 10000));
	}

	@Test
	public void aTapZoomsThePhotoFullScreenAndBackUnzoomsIt() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCModuleView album = open(app, "FCMosaicBtnPhoto", R.id.albumlegend);
		// As in the first test, this Back closes the first-visit tutorial so taps reach the album.
		app.get().onBackPressed();
		View selected = album.findViewById(R.id.album_selecteditem);
		// The width before zooming is kept to check that Back restores the exact size.
		int width = selected.getWidth();
		tap(app, selected);
		// Zoomed means moved into the main layout and at least its width minus one pixel, allowing
		// for rounding.
		assertTrue(StandIn.runUntil(() -> selected.getParent() == FCFoloBoxController.instance.mainViewLayout && selected.getWidth() >= FCFoloBoxController.instance.mainViewLayout.getWidth() - 1, 5000));
		app.get().onBackPressed();
		assertTrue(StandIn.runUntil(() -> selected.getParent() == album && selected.getWidth() == width, 5000));
		assertTrue(FCFoloBoxController.instance.moduleView == album);
	}

	/** A two-finger event through the window: fingers at (x0, y0) and (x1, y1). */
	static void fingers(ActivityController<FCMainActivity> app, int action, float x0, float y0, float x1, float y1) {
		// Both pointers get pressure 1, so pressure stays the same from event to event.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[0].id = 0;
		ids[1].id = 1;
		at[0].x = x0; at[0].y = y0; at[0].pressure = 1;
		at[1].x = x1; at[1].y = y1; at[1].pressure = 1;
		long t = SystemClock.uptimeMillis();
		// The 2 is the pointer count; the arguments after the coordinates are meta state, button
		// state, x and y precision of 1, device 0, edge flags 0, the touchscreen source and flags
		// 0.
		app.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void twoFingersTurnAndSpreadTheSelectedPhoto() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCModuleView album = open(app, "FCMosaicBtnPhoto", R.id.albumlegend);
		app.get().onBackPressed();
		View selected = album.findViewById(R.id.album_selecteditem);
		int[] at = new int[2];
		selected.getLocationOnScreen(at);
		float x = at[0] + selected.getWidth() / 2f, y = at[1] + selected.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = app.get().getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 50, y, 0));
		// POINTER_DOWN with index 1 shifted into the action: the second finger lands 100 px to the
		// right of the first, on the same row.
		fingers(app, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
		// The line between the fingers turns by atan(80 / 160) and spreads by 60 px across.
		fingers(app, MotionEvent.ACTION_MOVE, x - 80, y - 40, x + 80, y + 40);
		// atan2(80, 160) is about 26.57 degrees, and the view's rotation has to match within 0.01.
		assertEquals(Math.toDegrees(Math.atan2(80, 160)), selected.getRotation(), 0.01);
		// Read by reflection; any value above 1 passes, and the exact scale is not checked.
		assertTrue((float) ReflectionHelpers.getField(selected, "sizeXFactor") > 1f);
		fingers(app, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 80, y - 40, x + 80, y + 40);
		// The last finger's UP closes the touch stream, so no gesture stays open.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 80, y - 40, 0));
	}

	@Test
	public void tappingTheSelectedVideoOpensItsUrlInAnOutsidePlayer() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCModuleView album = open(app, "FCMosaicBtnVideo", R.id.albumselectedvideoplay);
		app.get().onBackPressed();
		GridView grid = (GridView) album.findViewById(R.id.album_picturegrid);
		assertTrue(StandIn.runUntil(() -> grid.getChildCount() == 3, 5000));
		tap(app, grid.getChildAt(0));
		assertTrue(StandIn.runUntil(() -> text(album, R.id.albumlegend).equals("Official clip"), 5000));
		assertTrue(StandIn.runUntil(() -> album.findViewById(R.id.albumselectedvideoplay).getVisibility() == View.VISIBLE, 5000));
		// With the play marker showing, a tap on the selected item starts an activity instead of
		// zooming.
		tap(app, album.findViewById(R.id.album_selecteditem));
		// Robolectric queues the intents the app starts, and this takes the next one off that
		// queue.
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("http://localhost:8080/files/video/clip1.html", player.getDataString());
	}

	/** Makes the discography fifteen discs long, "Disc 4" to "Disc 15" after the served three, and points the disco tile at one. */
	private static void longDiscography(ActivityController<FCMainActivity> app, int selected) throws Exception {
		FCMosaicButton tile = (FCMosaicButton) tile(app, "FCMosaicBtnDisco");
		FCModuleDataDisco data = (FCModuleDataDisco) tile.moduleData;
		JSONArray discs = data.datas().getJSONObject("Discs").getJSONArray(data.getLocalizedKeyForDisc());
		// Each new disc is a copy of disc i mod 3 made through a JSON string, so it is a separate
		// object, and gets a new Name: i = 3 gives Disc 4, copied from the first disc.
		for (int i = discs.length(); i < 15; i++)
			discs.put(new JSONObject(discs.getJSONObject(i % 3).toString()).put("Name", "Disc " + (i + 1)));
		((FCModuleDataLinkDisco) tile.moduleLink).selectedAlbumIndex = selected;
	}

	/** Draws the window once, as the device does at each frame: a scroll or a fling moves on when drawn. */
	private static boolean frame(ActivityController<FCMainActivity> app) {
		View root = app.get().getWindow().getDecorView();
		// A fresh ARGB_8888 bitmap the size of the window is drawn into each frame; the image is
		// dropped, and only the draw pass matters.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// Always true, so framesUntil can put it before the condition with &&.
		return true;
	}

	/** Lets the time pass frame by frame, each drawn, until the condition holds. */
	private static boolean framesUntil(ActivityController<FCMainActivity> app, BooleanSupplier condition, long timeoutMs) {
		// Timed by the wall clock, not the looper clock, so a condition that never holds ends
		// after the real timeout.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// Each loop moves the main looper's clock on by 16 ms, about one frame at 60 Hz, and
			// runs whatever came due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (frame(app) && condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Whether a cell of the cover flow is shown at the centre of what it scrolled to. */
	private static boolean cellAtCentre(View flow) {
		// The flow's first child holds the cells; centres are compared within 2 px after
		// subtracting the flow's scroll, on both axes.
		ViewGroup cells = (ViewGroup) ((ViewGroup) flow).getChildAt(0);
		for (int i = 0; i < cells.getChildCount(); i++) {
			View cell = cells.getChildAt(i);
			// A cell from 300 to 500 at a scroll of 100 in a 600 px wide flow has centre 400 - 100
			// = 300, the flow's centre.
			if (cell.getVisibility() == View.VISIBLE && cell.getWidth() > 0
					&& Math.abs((cell.getLeft() + cell.getRight()) / 2 - flow.getScrollX() - flow.getWidth() / 2) <= 2
					&& Math.abs((cell.getTop() + cell.getBottom()) / 2 - flow.getScrollY() - flow.getHeight() / 2) <= 2)
				return true;
		}
		return false;
	}

	@Test
	public void aLongDiscographyOpensAtTheTilesDiscAndAFlingGlidesBeforeItSnaps() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		longDiscography(app, 12);
		FCModuleView disco = open(app, "FCMosaicBtnDisco", R.id.disco_headertitle);
		View flow = disco.findViewById(R.id.disco_coverflow);
		// Waiting on both checks that the title and the scroll agree on Disc 13.
		assertTrue(framesUntil(app, () -> text(disco, R.id.disco_headertitle).equals("Disc 13") && cellAtCentre(flow), 5000));
		// A fling towards the first disc glides there, and the flow snaps on it once it stops.
		int[] at = new int[2];
		flow.getLocationOnScreen(at);
		float x = at[0] + flow.getWidth() / 2f, y = at[1] + flow.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		View root = app.get().getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves of 18 px 10 ms apart, then the UP 90 px below the start at 50 ms: a downward
		// drag of 1800 px per second.
		for (int i = 1; i <= 4; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + 18 * i, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + 90, 0));
		// The title First Album together with scroll y 0 means the flow reached the first disc and
		// snapped there.
		assertTrue(framesUntil(app, () -> text(disco, R.id.disco_headertitle).equals("First Album") && flow.getScrollY() == 0, 5000));
	}

	@Test
	public void photoAndVideoTilesOfAlbumsWithoutEntriesPopInWithTheirPlaceholder() throws Exception {
		// Every album of the Photos and Videos modules gets an empty Entries array before the app
		// reads the stream.
		ActivityController<FCMainActivity> app = launchServing(module -> {
			JSONArray albums = module.getJSONArray("Albums");
			for (int i = 0; i < albums.length(); i++)
				albums.getJSONObject(i).put("Entries", new JSONArray());
		}, "Photos", "Videos");
		FCMosaicButton photo = (FCMosaicButton) tile(app, "FCMosaicBtnPhoto"), video = (FCMosaicButton) tile(app, "FCMosaicBtnVideo");
		assertTrue(photo.ready && video.ready);
		assertEquals(View.VISIBLE, photo.findViewById(R.id.photoiconview).getVisibility());
		// The video's play image is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, video.findViewById(R.id.videoplayimage).getVisibility());
	}

	@Test
	public void aDiscTileWhoseCoverFailsToLoadStillEndsItsTransition() throws Exception {
		ActivityController<FCMainActivity> app = launchServing(module -> {
			JSONObject discs = module.getJSONObject("Discs");
			// The Discs object holds one list per key, so the discs of every list are pointed at a
			// cover that fails to load.
			for (Iterator<String> key = discs.keys(); key.hasNext();) {
				JSONArray list = discs.getJSONArray(key.next());
				for (int i = 0; i < list.length(); i++)
					list.getJSONObject(i).put("CoverURL", StandIn.SERVER + "/files/img/nocover.png");
			}
		}, "Disco");
		FCMosaicButton disco = (FCMosaicButton) tile(app, "FCMosaicBtnDisco");
		assertTrue(StandIn.runUntil(() -> disco.ready, 10000));
		// The tile's current child is kept to check that a later pass replaces it.
		View shown = disco.getChildAt(0);
		// The tile's next pass, as the mosaic's animation loop makes it once the tile is ready.
		disco.animate(FCFoloBoxController.instance, true, true);
		// The cover fails again; the buffer shown before still leaves the tile.
		assertTrue(StandIn.runUntil(() -> disco.ready && disco.getChildCount() == 1 && disco.getChildAt(0) != shown, 10000));
	}

	@Test
	public void aTapOnTheCentredDiscFlipsItToItsTracksAndBack() throws Exception {
		// A phone of twice the base density, where sizes in pixels and in scaled points differ.
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic("w360dp-h640dp-port-xhdpi");
		FCModuleView disco = open(app, "FCMosaicBtnDisco", R.id.disco_headertitle);
		assertTrue(StandIn.runUntil(() -> text(disco, R.id.disco_headertitle).length() > 0, 5000));
		String[] names = { "First Album", "Live", "Single" };
		// shown indexes the three arrays of expected values below; -1 would mean an unknown title.
		int shown = Arrays.asList(names).indexOf(text(disco, R.id.disco_headertitle));
		assertTrue(shown >= 0);
		ViewGroup cells = (ViewGroup) ((ViewGroup) disco.findViewById(R.id.disco_coverflow)).getChildAt(0);
		ListView[] list = new ListView[1];
		View[] cell = new View[1];
		tap(app, disco.findViewById(R.id.disco_coverflow));
		// The open disc is the cell whose track list became visible, and that list must also have
		// laid out rows.
		assertTrue(StandIn.runUntil(() -> {
			for (int i = 0; i < cells.getChildCount(); i++)
				if (cells.getChildAt(i).findViewById(R.id.discotracklist).getVisibility() == View.VISIBLE) {
					cell[0] = cells.getChildAt(i);
					list[0] = (ListView) cell[0].findViewById(R.id.discotracklist);
				}
			return list[0] != null && list[0].getChildCount() > 0;
		}, 5000));
		assertEquals(new int[] { 4, 3, 2 }[shown], list[0].getAdapter().getCount());
		assertEquals(new String[] { "Opening", "Intro (Live)", "Single" }[shown], text(list[0].getChildAt(0), R.id.disco_tracktitle));
		// A title is a third of a tenth of the disc's height (within 0.1 to 0.2 in), in pixels.
		int tenth = FCPixelSizeUtils.getPixelHeightForInchMinMax(0.1f, 0.2f, cell[0].getMeasuredHeight() / 10);
		// getTextSize is in pixels, and the title must be a third of that tenth in integer pixels:
		// a tenth of 91 gives 30.
		assertEquals(tenth / 3, ((TextView) list[0].getChildAt(0).findViewById(R.id.disco_tracktitle)).getTextSize(), 0.01);
		// A tap on the cover flow beside the open disc flips it back.
		tap(app, disco.findViewById(R.id.disco_coverflow), 0.05f, 0.5f);
		// INVISIBLE, not GONE, marks the list hidden after the flip back.
		assertTrue(StandIn.runUntil(() -> list[0].getVisibility() == View.INVISIBLE, 5000));
	}

	@Test
	public void aTabletShowsTheLandscapeAlbumAndDiscoScreens() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.TABLET);
		FCModuleView album = open(app, "FCMosaicBtnPhoto", R.id.albumlegend);
		app.get().onBackPressed();
		assertTrue(album.findViewById(R.id.album_gridbackground) != null);
		assertTrue(StandIn.runUntil(() -> ((GridView) album.findViewById(R.id.album_picturegrid)).getChildCount() > 0, 5000));
		app.get().onBackPressed();
		// The test waits until no module is open, so the disco tile can be opened next.
		assertTrue(StandIn.runUntil(() -> FCFoloBoxController.instance.moduleView == null, 5000));
		// Its cover flow runs across; a long discography opens at the tile's disc.
		longDiscography(app, 12);
		FCModuleView disco = open(app, "FCMosaicBtnDisco", R.id.disco_headertitle);
		View flow = disco.findViewById(R.id.disco_coverflow);
		assertTrue(framesUntil(app, () -> text(disco, R.id.disco_headertitle).equals("Disc 13") && cellAtCentre(flow), 5000));
	}

	@Test
	public void thePromoTilePlaysTheDownloadedFramesAndTheModuleShowsThePromotionPage() throws Exception {
		ActivityController<FCMainActivity> app = FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		FCMosaicBtnPromotion promo = (FCMosaicBtnPromotion) tile(app, "FCMosaicBtnPromotion");
		// Distinct drawables seen on the animation view; three different ones show that the frames
		// change.
		Set<Drawable> frames = new HashSet<Drawable>();
		assertTrue(StandIn.runUntil(() -> {
			View anim = promo.findViewById(R.id.promoanim);
			if (anim != null && ((ImageView) anim).getDrawable() != null)
				frames.add(((ImageView) anim).getDrawable());
			return frames.size() >= 3;
		}, 20000));
		assertTrue(FCFileProxy.fileExists("frame_01.png", "Promo"));
		// Stopped and at once started again, it plays on.
		FCAnimatableImageView anim = (FCAnimatableImageView) promo.findViewById(R.id.promoanim);
		// After stopping and restarting, four distinct drawables must be seen, one more than
		// before.
		anim.stopAnimating();
		anim.startAnimating();
		StandIn.runUntil(() -> false, 300);
		frames.clear();
		// add runs on every poll, and && checks the size only when the drawable was new.
		assertTrue(StandIn.runUntil(() -> frames.add(anim.getDrawable()) && frames.size() >= 4, 5000));

		FCModuleView module = open(app, "FCMosaicBtnPromotion", R.id.promo_webview);
		WebView web = (WebView) module.findViewById(R.id.promo_webview);
		// The shadow records the last URL passed to the WebView.
		assertTrue(StandIn.runUntil(() -> "http://localhost:8080/files/promo/page.html".equals(shadowOf(web).getLastLoadedUrl()), 5000));
		// A link followed in the page stays in the module's WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8080/files/promo/more.html"));
		// A true answer means the client loaded the link itself, which the last loaded URL
		// confirms.
		assertEquals("http://localhost:8080/files/promo/more.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theDiscCoversQueuedAtLaunchAreDownloaded() throws Exception {
		FCMainActivityTest.launchToMosaic(StandIn.PHONE);
		assertTrue(StandIn.runUntil(() -> FCFileProxy.fileExists("cover1.png", "Disco") && FCFileProxy.fileExists("cover2.png", "Disco") && FCFileProxy.fileExists("cover3.png", "Disco"), 15000));
	}

	private static JSONObject promo(String dateTime, String animation) throws Exception {
		// A minimal Promo module; the tests change DateTime and the animation path between
		// updates.
		return new JSONObject().put("ID", "106").put("Type", "Promo").put("DateTime", dateTime).put("Promo", new JSONObject().put("Animation", StandIn.SERVER + animation));
	}

	@Test
	public void aPromoAnimationWhoseDownloadFailedIsDownloadedAtTheNextTry() throws Exception {
		// Starts the server directly and builds a controller on a bare Activity rather than
		// launching the app, so only the promotion module runs.
		StandIn.startServer("stubs/data");
		FCFoloBoxController.instance = new FCFoloBoxController(Robolectric.buildActivity(Activity.class).setup().get());
		FCModuleDataPromotion.downloading = false; // as at the app's start
		try {
			// The first animation path points at a file the download cannot get.
			FCModuleDataPromotion module = (FCModuleDataPromotion) FCModuleData.moduleFromDictionary(promo("1", "/files/promo/none.zip"));
			module.downloadAnimation(null);
			// Only the end of the static downloading flag is awaited; the first result is ignored.
			StandIn.runUntil(() -> !FCModuleDataPromotion.downloading, 5000);
			// A new DateTime with a new animation path updates the module, so the next download
			// goes to the new file.
			module.updateFromDictionary(promo("2", "/files/promo/animation.zip"));
			module.downloadAnimation(null);
			assertTrue(StandIn.runUntil(module::animationIsPresent, 10000));
		} finally {
			// Clears the static controller, pass or fail, so later tests start without it.
			FCFoloBoxController.instance = null;
		}
	}
}
