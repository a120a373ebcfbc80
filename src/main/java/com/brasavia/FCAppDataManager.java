/*
 * Keeps the app's modules in a map keyed by module id and mirrors that map in the general file on
 * disk. loadLocalDatas rebuilds the map from the file. updateFromDictionary takes a server
 * payload, and only when its DateTime differs from lastUpdateDateTime does it run the delete,
 * update and create passes in that order and rewrite the file; it then queues every source picture
 * with FCResourceManager. Each public method touches the map only while holding lock_modules.
 */
package com.brasavia;

import android.content.Context;

import com.brasavia.modules.datas.FCModuleData;
import com.brasavia.utils.FCFileProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCAppDataManager
{
	public static FCAppDataManager instance = null;
	public volatile boolean 			ready 				= false;
	/**
	 * Holds "0" before any load or after a failed one, and null after deleteGeneralFile; null
	 * always makes the next updateFromDictionary run its module passes.
	 */
	public String 						lastUpdateDateTime 	= "0";

	private HashMap<String, FCModuleData> modules 			= new HashMap<String, FCModuleData>();
	private Object lock_modules = new Object();

	/**
	 * If FCFileProxy returns null, the current state is left as is. A parse error or a missing key
	 * lands in the catch, which resets to "0" and an empty map. Entries for which
	 * moduleFromPartialDictionary returns null are dropped, and a repeated id keeps the later
	 * entry.
	 */
	public void loadLocalDatas(final Context context)
	{
		synchronized (lock_modules) {
			try
			{
				String		generalFileContent = FCFileProxy.getUncryptedContent(FCDefines.LOCAL_GENERAL_FILE);
				if (null != generalFileContent)
				{
					JSONObject		generalFileContentJSON = new JSONObject(generalFileContent);
					lastUpdateDateTime = generalFileContentJSON.getString(FCDefines.DATETIME);
					modules = new HashMap<String, FCModuleData>();

					JSONArray	modulesJSON		 = generalFileContentJSON.getJSONArray(FCDefines.MODULES);
					int			i_end			 = modulesJSON.length();

					for (int i = 0; i < i_end; ++i)
					{
						FCModuleData	module = FCModuleData.moduleFromPartialDictionary(modulesJSON.getJSONObject(i));
						if (module != null)
							modules.put(module.id, module);
					}
				}
			}
			catch(Exception e)
			{
				lastUpdateDateTime = "0";
				modules = new HashMap<String, FCModuleData>();
			}
		}
	}

	/**
	 * Every module gets dateTime "0", so on the next update updateExistingModules refreshes each
	 * module still in the payload, unless the payload itself carries "0".
	 */
	public void deleteGeneralFile()
	{
		FCFileProxy.deleteFile(FCDefines.LOCAL_GENERAL_FILE, null);
		lastUpdateDateTime = null;
		synchronized (lock_modules) {
			if (modules != null) {
				Iterator<FCModuleData> i = modules.values().iterator();

				while (i.hasNext()) {
					i.next().dateTime = "0";
				}
			}
		}
	}

	/**
	 * Deleting first keeps removed ids out of the update pass, and createNewModules then adds only
	 * ids that are still absent. Example: with "5" stored, a payload of "5" skips straight to the
	 * pictures, while "6" runs all three passes and saves "6". Pictures are queued on every call.
	 * A JSONException stops the method silently, and changes made before it stay in the map.
	 */
	public void updateFromDictionary(final Context context, final JSONObject modulesData)
	{
		synchronized (lock_modules) {
			try
			{
				String currentDateTime = modulesData.getString(FCDefines.DATETIME);
				if (null == lastUpdateDateTime || !lastUpdateDateTime.equals(currentDateTime))
				{
					JSONArray	modulesFromStream = modulesData.getJSONArray(FCDefines.MODULES);
					deleteModulesNotInDictionary(modulesFromStream);
					updateExistingModules(modulesFromStream);
					createNewModules(modulesFromStream);
					updateGeneralFile(context, currentDateTime);
				}

				JSONArray	sourcesPics = modulesData.getJSONArray(FCDefines.SOURCE_PICS);
				int			i_end		= sourcesPics.length();
				for (int i = 0; i < i_end; ++i)
				{
					JSONObject	currentPic = sourcesPics.getJSONObject(i);
					FCResourceManager.instance.addFile(
							currentPic.getString(FCDefines.SOURCE),
							FCDefines.CACHE_FOR_SOURCE_PICS,
							currentPic.getString(FCDefines.URL),
							FCDefines.SOURCE_PICS_MODULE_ID);
				}
			}
			catch (JSONException e) {
			}
		}
	}

	/**
	 * Writes each module's getPartialDictionary output, the shape loadLocalDatas reads back, under
	 * the given DateTime. The old file is deleted before the save, and JSON or IO errors are
	 * ignored.
	 */
	private void updateGeneralFile(final Context context, final String datetime)
	{
		try
		{
			JSONObject	generalJSON = new JSONObject();
			JSONArray	modulesJSON = new JSONArray();
			Iterator<FCModuleData>	i = modules.values().iterator();
			generalJSON.put(FCDefines.DATETIME, datetime);
			while (i.hasNext()) {
				FCModuleData	currentModule = i.next();
				modulesJSON.put(currentModule.getPartialDictionary());
			}
			generalJSON.put(FCDefines.MODULES, modulesJSON);

			FCFileProxy.deleteFile(FCDefines.LOCAL_GENERAL_FILE, null);
			FCFileProxy.saveCryptedContent(generalJSON.toString(), FCDefines.LOCAL_GENERAL_FILE, null);
		}
		catch (JSONException e) {
		}
		catch (FileNotFoundException e)
		{
			// TODO Handle this very very strange error
		}
		catch (IOException e)
		{
			// TODO Handle this very very strange error
		}
	}

	/**
	 * Matches are collected first and built afterwards with the full moduleFromDictionary. Entries
	 * without an ID are skipped. An ID repeated in the stream is built twice, and the second put
	 * replaces the first.
	 */
	private void createNewModules(JSONArray modulesFromStream)
	{
		ArrayList<JSONObject> toAdd = new ArrayList<JSONObject>();
		int						i_end = modulesFromStream.length();
		for (int i = 0; i < i_end; ++i)
		{
			try {
				JSONObject	moduleFromStream = modulesFromStream.getJSONObject(i);
				String		keyFromStream = moduleFromStream.getString(FCDefines.MODULE_ID);

				boolean		found = false;
				Iterator<String>	j = modules.keySet().iterator();
				while (j.hasNext()) {
					String moduleKey = j.next();
					if (moduleKey.equals(keyFromStream)) {
						found = true;
						break;
					}
				}
				if (!found)
					toAdd.add(moduleFromStream);
			}
			catch (JSONException e){
			}
		}

		Iterator<JSONObject>	k = toAdd.iterator();
		while (k.hasNext())
		{
			JSONObject	currentModule = k.next();
			FCModuleData	module = FCModuleData.moduleFromDictionary(currentModule);

			if (module != null)
				modules.put(module.id, module);
		}
	}

	/**
	 * Refreshes a module only when the entry's DateTime string differs from the module's; for
	 * example, "0" left by deleteGeneralFile against "12" triggers a refresh. Entries lacking ID
	 * or DateTime are skipped.
	 */
	private void updateExistingModules(JSONArray modulesFromStream)
	{
		int	i_end = modulesFromStream.length();
		for (int i = 0; i < i_end; ++i)
		{
			try {
				JSONObject	moduleFromStream = modulesFromStream.getJSONObject(i);
				FCModuleData existingModule = modules.get(moduleFromStream.getString(FCDefines.MODULE_ID));

				if (existingModule != null) {
					String dateTimeFromStream = moduleFromStream.getString(FCDefines.DATETIME);
					if (!dateTimeFromStream.equals(existingModule.dateTime))
						existingModule.updateFromDictionary(moduleFromStream);
				}
			}
			catch (JSONException e) {}
		}
	}

	/**
	 * Removal waits for a second loop because removing from the map during its keySet iteration
	 * would throw ConcurrentModificationException. Each module gets deleteModule before removal.
	 * An empty stream array removes every module.
	 */
	private void deleteModulesNotInDictionary(JSONArray modulesFromStream)
	{
		Iterator<String>	i = modules.keySet().iterator();
		ArrayList<String>	toDelete = new ArrayList<String>();

		while (i.hasNext())
		{
			String moduleKey = i.next();
			FCModuleData	current = modules.get(moduleKey);
			String			id = current.id;
			boolean found = false;

			int				j_end = modulesFromStream.length();
			for (int j = 0; j < j_end; ++j)
			{
				try {
					if (modulesFromStream.getJSONObject(j).getString(FCDefines.MODULE_ID).equals(id)) {
						found = true;
						break;
					}
				}
				catch (JSONException e) {}
			}

			if (!found)
				toDelete.add(moduleKey);
		}

		i = toDelete.iterator();
		while (i.hasNext())
		{
			String moduleKey = i.next();
			FCModuleData	module = modules.get(moduleKey);
			module.deleteModule();
			modules.remove(moduleKey);
		}
	}

	/**
	 * Reads under lock_modules, so a load or update on another thread never changes the map
	 * mid-iteration. Returns the first match in HashMap iteration order, which is unspecified when
	 * several modules share a type, or null when none does.
	 */
	public FCModuleData getModuleDataWithType(final String moduleTypeProfile)
	{
		synchronized (lock_modules) {
			Iterator<FCModuleData> i = modules.values().iterator();
			FCModuleData			data;

			while (i.hasNext())
			{
				data = i.next();
				if (data.type.equals(moduleTypeProfile))
				{
					return data;
				}
			}
			return null;
		}
	}

	/**
	 * Compares by identity, so another instance with the same id returns false, as does null.
	 */
	public boolean contains(final FCModuleData module) {
		if (null != module)
		{
			synchronized (lock_modules) {
				if (modules.get(module.id) == module) {
					return true;
				}
			}
		}
		return false;
	}
}
