package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brasavia.modules.datas.FCModuleData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the stream's modules are kept on disk, updated, created and deleted as the stream changes. */
@RunWith(RobolectricTestRunner.class)
public class FCAppDataManagerTest {

	@After
	public void tearDown() {
		FCResourceManager.instance.stop = true;
		FCFoloBoxController.instance = null;
		FCResourceManager.instance = null;
	}

	private static JSONObject module(String id, String type, String dateTime, String key, Object value) throws Exception {
		return new JSONObject().put("ID", id).put("Type", type).put("DateTime", dateTime).put(key, value);
	}

	private static JSONObject stream(String dateTime, JSONObject... modules) throws Exception {
		JSONArray array = new JSONArray();
		for (JSONObject m : modules)
			array.put(m);
		return new JSONObject().put("DateTime", dateTime).put("Modules", array).put("SourcePics", new JSONArray());
	}

	@Test
	public void streamModulesAreSavedUpdatedDeletedAndReloaded() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FCFoloBoxController.instance = new FCFoloBoxController(activity);
		FCResourceManager.instance = new FCResourceManager();
		File dir = new File(activity.getExternalFilesDir(null), ".brasavia");

		FCAppDataManager manager = new FCAppDataManager();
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
		assertFalse(new File(dir, "102.bin").exists());
		assertNull(manager.getModuleDataWithType("Events"));
		assertEquals("Second", manager.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("ArtistName"));

		FCAppDataManager reloaded = new FCAppDataManager();
		reloaded.loadLocalDatas(activity);
		assertEquals("B", reloaded.lastUpdateDateTime);
		FCModuleData profile = reloaded.getModuleDataWithType("Profil");
		assertEquals("2", profile.dateTime);
		assertEquals("Second", profile.datas().getJSONObject("Profile").getString("ArtistName"));
		assertEquals(bio, profile.datas().getJSONObject("Profile").getString("Bio"));
		assertEquals("103", reloaded.getModuleDataWithType("News").id);
	}
}
