/*
 * Tests how FCAppDataManager keeps a stream's modules on disk and how FCResourceManager downloads
 * pictures. Modules are written as <ID>.bin files under .brasavia in the external files directory.
 * They are replaced or deleted as later streams arrive, and a fresh manager reloads them. One test
 * applies streams while another thread looks modules up by type. Another checks that a failed or
 * cut-short download leaves no file behind. setUp installs fresh FCFoloBoxController and
 * FCResourceManager singletons before each test, because the code under test reaches them through
 * their static instance fields, and tearDown clears them again.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.brasavia.modules.datas.FCModuleData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the stream's modules are kept on disk, updated, created and deleted as the stream changes; the download queue hands pictures to views. */
@RunWith(RobolectricTestRunner.class)
public class FCAppDataManagerTest {

	private Activity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through its start-up lifecycle, so it can serve as the
		// context and supply the external files directory.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FCFoloBoxController.instance = new FCFoloBoxController(activity);
		FCResourceManager.instance = new FCResourceManager();
	}

	@After
	public void tearDown() {
		// The stop field is set on the instance this test created while it is still reachable;
		// once the static field is cleared, the test has no handle left to it.
		FCResourceManager.instance.stop = true;
		FCFoloBoxController.instance = null;
		FCResourceManager.instance = null;
	}

	/**
	 * Builds one module entry whose payload sits under the given key; its DateTime is the module's
	 * own, separate from the stream's.
	 */
	private static JSONObject module(String id, String type, String dateTime, String key, Object value) throws Exception {
		return new JSONObject().put("ID", id).put("Type", type).put("DateTime", dateTime).put(key, value);
	}

	/**
	 * The stream's own DateTime is what a reloaded manager reports as lastUpdateDateTime.
	 * SourcePics is always an empty array here.
	 */
	private static JSONObject stream(String dateTime, JSONObject... modules) throws Exception {
		JSONArray array = new JSONArray();
		for (JSONObject m : modules)
			array.put(m);
		return new JSONObject().put("DateTime", dateTime).put("Modules", array).put("SourcePics", new JSONArray());
	}

	@Test
	public void streamModulesAreSavedUpdatedDeletedAndReloaded() throws Exception {
		File dir = new File(activity.getExternalFilesDir(null), ".brasavia");

		FCAppDataManager manager = new FCAppDataManager();
		// The first stream has two modules, and each one must produce its own <ID>.bin file.
		manager.updateFromDictionary(activity, stream("A",
				module("100", "Profil", "1", "Profile", new JSONObject().put("ArtistName", "First")),
				module("102", "Events", "1", "Events", new JSONArray())));
		assertTrue(new File(dir, "100.bin").exists());
		assertTrue(new File(dir, "102.bin").exists());
		assertEquals("First", manager.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("ArtistName"));

		// A new stream date: the profile's DateTime changed, the events are gone, news arrive. The
		// bio has two runs of two-byte letters an odd byte apart: a 1024-byte chunk ends inside one.
		String bio = "é".repeat(600) + "e" + "è".repeat(600);
		manager.updateFromDictionary(activity, stream("B",
				module("100", "Profil", "2", "Profile", new JSONObject().put("ArtistName", "Second").put("Bio", bio)),
				module("103", "News", "1", "Events", new JSONArray())));
		// Module 102 is missing from the second stream, so both its file and its type lookup must
		// be gone.
		assertFalse(new File(dir, "102.bin").exists());
		assertNull(manager.getModuleDataWithType("Events"));
		assertEquals("Second", manager.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("ArtistName"));

		// A new manager starts with nothing in memory, so every value asserted after
		// loadLocalDatas must have been read back from the files.
		FCAppDataManager reloaded = new FCAppDataManager();
		reloaded.loadLocalDatas(activity);
		assertEquals("B", reloaded.lastUpdateDateTime);
		FCModuleData profile = reloaded.getModuleDataWithType("Profil");
		assertEquals("2", profile.dateTime);
		assertEquals("Second", profile.datas().getJSONObject("Profile").getString("ArtistName"));
		// The bio is 600 × 2 + 1 + 600 × 2 = 2401 bytes in UTF-8, and it must read back unchanged.
		assertEquals(bio, profile.datas().getJSONObject("Profile").getString("Bio"));
		assertEquals("103", reloaded.getModuleDataWithType("News").id);
	}

	@Test
	public void aTypeLookupWhileTheStreamIsAppliedOnAnotherThreadSeesAWholeMap() throws Exception {
		FCAppDataManager manager = new FCAppDataManager();
		// One-element arrays let the lambda write results that the test thread reads afterwards.
		// failure keeps whatever the lookup thread threw.
		Throwable[] failure = { null };
		boolean[] done = { false };
		// As the mosaic looks up its tiles' modules on the worker while the stream thread applies a new stream.
		Thread lookups = new Thread(() -> {
			try {
				// The lookups keep running until every update below has been applied.
				while (!done[0])
					manager.getModuleDataWithType("Disco");
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		lookups.start();
		// Each round uses new IDs (i = 3 gives "13" and "23"), so every stream deletes the
		// previous modules and creates new ones. The loop stops early once a lookup has failed.
		for (int i = 0; i < 40 && failure[0] == null; i++)
			manager.updateFromDictionary(activity, stream("S" + i,
					module("1" + i, "Profil", "1", "Profile", new JSONObject().put("ArtistName", "A")),
					module("2" + i, "Events", "1", "Events", new JSONArray())));
		done[0] = true;
		lookups.join();
		// The test passes only if no lookup threw anything during the updates.
		assertNull(failure[0]);
	}

	/** Asks the download queue for a picture for a view, and waits for what the view's listener hears. */
	private static String fetch(String filename, String url) {
		// Records which of the listener's callbacks fired, and stays null if neither did.
		String[] heard = { null };
		FCResourceManager.FCResourceManagerListener listener = new FCResourceManager.FCResourceManagerListener() {
			public void imageHasBeenSet(String name) {
				heard[0] = "set";
			}

			public void errorSettingImage(String name, View view) {
				heard[0] = "error";
			}
		};
		ImageView view = new ImageView(FCFoloBoxController.instance.appContext);
		// The view and listener are passed only as weak references. The reachabilityFence calls
		// after the wait keep both strongly reachable, so the collector cannot clear them
		// mid-download.
		FCResourceManager.instance.setImage(filename, "img", new WeakReference<ImageView>(view), new WeakReference<FCResourceManager.FCResourceManagerListener>(listener), url, "m1", null);
		// Waits up to 10000 ms; if no callback arrives, fetch returns null.
		StandIn.runUntil(() -> heard[0] != null, 10000);
		Reference.reachabilityFence(view);
		Reference.reachabilityFence(listener);
		return heard[0];
	}

	@Test
	public void aPictureNotFoundOrCutShortLeavesNoFileAndIsFetchedWholeWhenAskedAgain() throws Exception {
		StandIn.startServer("stubs/data");
		File picture = new File(activity.getExternalFilesDir(null), ".brasavia/img/event1.png");
		byte[] whole = Files.readAllBytes(Paths.get("stubs/data/files/img/event1.png"));

		// A URL that does not exist on the server must report an error and must not leave a file
		// at the picture's path.
		assertEquals("error", fetch("event1.png", StandIn.SERVER + "/files/img/no-such-picture.png"));
		assertFalse(picture.exists());

		// A server whose connection drops halfway through the picture.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// Closing the server at the end of the try makes accept throw; the empty catch
				// swallows that, and the loop then sees isClosed and ends.
				while (!server.isClosed()) {
					try (Socket client = server.accept()) {
						InputStream in = client.getInputStream();
						// The request's head, up to its blank line.
						for (int b, end = 0; end < 4 && (b = in.read()) >= 0; )
							end = b == "\r\n\r\n".charAt(end) ? end + 1 : b == '\r' ? 1 : 0;
						OutputStream out = client.getOutputStream();
						// The header promises the full length, but only half the bytes follow
						// before the socket closes, so the client meets end of stream short of
						// Content-Length.
						out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + whole.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						out.write(whole, 0, whole.length / 2);
						out.flush();
					} catch (IOException e) {
					}
				}
			}).start();
			assertEquals("error", fetch("event1.png", "http://127.0.0.1:" + server.getLocalPort() + "/img/event1.png"));
		}
		// The truncated download must not leave a partial file behind.
		assertFalse(picture.exists());

		// A third request to the full server must succeed and write every byte, which the file
		// length confirms.
		assertEquals("set", fetch("event1.png", StandIn.SERVER + "/files/img/event1.png"));
		assertEquals(whole.length, picture.length());
	}

	@Test
	public void photoAndVideoModulesCreatedWithoutAlbumsTakeTheirUpdate() throws Exception {
		FCAppDataManager manager = new FCAppDataManager();
		// No album yet, so neither the Photos nor the Videos folder exists when the update arrives.
		manager.updateFromDictionary(activity, stream("A",
				module("104", "Photos", "1", "Albums", new JSONArray()),
				module("105", "Videos", "1", "Albums", new JSONArray())));
		JSONArray albums = new JSONArray().put(new JSONObject().put("Id", "1").put("Source", "facebook").put("Name", "Live").put("Entries", new JSONArray()));
		manager.updateFromDictionary(activity, stream("B",
				module("104", "Photos", "2", "Albums", albums),
				module("105", "Videos", "2", "Albums", albums)));
		// Each count of 1 is the single album from the second stream, so both modules took the
		// update even though no folder existed for them.
		assertEquals(1, manager.getModuleDataWithType("Photos").elementCount());
		assertEquals(1, manager.getModuleDataWithType("Videos").elementCount());
	}
}
