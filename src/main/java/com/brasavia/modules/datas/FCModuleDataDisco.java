package com.brasavia.modules.datas;

import android.view.LayoutInflater;

import com.brasavia.FCDefines;
import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkDisco;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicBtnDisco;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Données d'un module de type Discographie
 * Dérivée de la classe FCModuleData
 *
 */
public class FCModuleDataDisco extends FCModuleData{
	
	/**
	 * Initialisation
	 */
	public FCModuleDataDisco() {
		super();
		
		// par defaut, un module disco prend 2x2 de large
		buttonWidth = 2;
		// A disco button covers 2x2 cells instead of the default 1x1.
		buttonHeight = 2;
	}
	
	@Override
	/**
	 * Création des fichiers associés aux données du module<br>
	 * la méthode parent est dérivée
	 */
	public void createDataFiles(final JSONObject mDict)
	{
		// The cache directory is created synchronously, before the download thread queues files
		// into it.
		FCFileProxy.createDir(cache());

		// Cover requests are collected on a background thread, while super.createDataFiles runs at
		// once without waiting for it.
		Thread aThread = new Thread() {
			public void run() {
				// on charge toutes les images
				try {
					JSONObject discs = mDict.getJSONObject("Discs");

					// cette liste contient la liste des download a effectuer
					ArrayList<String[]> requestList = new ArrayList<String[]>();

					// on télécharge les covers
					Iterator<String> i = discs.keys();
					while (i.hasNext()) {
						String key = i.next();
						// Every key in "Discs" is walked, not only the current locale, so covers
						// for all locales are downloaded.
						JSONArray disco = discs.getJSONArray(key);

						int k_end = disco.length();
						for (int k = 0; k < k_end; k++) {
							JSONObject onePicture = disco.getJSONObject(k);

							String coverName = onePicture.getString("CoverName");
							String coverURL = onePicture.getString("CoverURL");
							// Covers with an empty name are skipped. A missing "CoverName" or
							// "CoverURL" throws, and then nothing at all is queued.
							if (coverName != null && coverName.length() > 0) {
								// Request layout is {file name, URL, cache dir, module id}. The id
								// lets deleteModule cancel this module's downloads.
								String[] urlRequest = {coverName, coverURL, cache(), id};
								requestList.add(urlRequest);
							}
						}
					}

					FCResourceManager.instance.addFileRequest(requestList);
				} catch (JSONException e) {
				}
			}
		};
		aThread.start();

		super.createDataFiles(mDict);
	}
	
	@Override
	/**
	 * Mise à jour du module à partir d'un module fourni<br>
	 * la méthode parent est dérivée
	 **/
	public void updateFromDictionary(JSONObject mDict)
	{
		// on charge toutes les images
		ArrayList<String[]> requestList = new ArrayList<String[]>();

		// The existing files are listed before new requests are built, so they can be matched
		// against the new cover names.
		File mainDir = FCFileProxy.getFile("", cache());
		String[] files = null;
		if (mainDir != null) {
			files = mainDir.list();
		}

		try {
			JSONObject discs = mDict.getJSONObject("Discs");

			// on télécharge les covers
			Iterator<String> i = discs.keys();
			while (i.hasNext()) {
				String key = i.next();
				JSONArray disco = discs.getJSONArray(key);

				int k_end = disco.length();
				for (int k = 0; k < k_end; k++) {
					JSONObject onePicture = disco.getJSONObject(k);

					String coverName = onePicture.getString("CoverName");
					String coverURL = onePicture.getString("CoverURL");
					if (coverName != null && coverName.length() > 0) {
						String[] urlRequest = {coverName, coverURL, cache(), id};
						requestList.add(urlRequest);
					}
				}
			}

		} catch (JSONException e) {
			// The request list is incomplete, so no file on disk is known to be unused: none is deleted.
			files = null;
		}

		// les fichiers déjà présents ne sont pas retéléchargés, ceux qui ne sont plus référencés sont supprimés
		if (files != null) {
			int j_end = files.length;
			for (int j = 0; j < j_end; j++) {
				String currentFileName = files[j];
				Iterator<String[]> i = requestList.iterator();
				String[] aPicture = null;
				boolean found = false;
				while (i.hasNext()) {
					aPicture = i.next();
					if (currentFileName.equals(aPicture[0])) {
						found = true;
						break;
					}
				}
				if (found) {
					// Removes this exact array entry, so only one request is dropped per file on
					// disk. A name listed under two keys is still requested once more.
					requestList.remove(aPicture);
				} else {
					// on supprime le fichier
					FCFileProxy.deleteFile(currentFileName, cache());
				}
			}
		}

		FCResourceManager.instance.addFileRequest(requestList);

		// The parent rewrites "<id>.bin" and clears the cached data only after the downloads are
		// queued.
		super.updateFromDictionary(mDict);
	}
	
	@Override
	/**
	 * Suppression du module<br>
	 * la méthode parent est dérivée
	 */
	public void deleteModule()
	{
		// Pending downloads for this id are removed first, then the cover directory, then the
		// ".bin" file in the parent.
		FCResourceManager.instance.removeFileDownloadForModule(this.id);
		FCFileProxy.deleteDir(cache());

		super.deleteModule();
	}
	
	/**
	 * @return Clef du dictionnaire local pour une discographie 
	 */
	public String getLocalizedKeyForDisc()
	{
		// Lookup order is "Disco_<country>", then "Disco_US", then "Disco_FR". For example,
		// country "DE" uses "Disco_DE" when it exists. Returns null if none match or "Discs" is
		// missing.
		String retValue = null;

		String currentLocale = "";
		try {
			currentLocale = Locale.getDefault().getCountry();
		} catch (IllegalArgumentException e) {
			// currentLocale stays "", so "Disco_" is tried before the fallbacks.
			FCFoloBoxController.instance.manageLocaleError();
		}
		JSONObject discs = null;

		try {
			if (datas().has("Discs")) {
				discs = datas().getJSONObject("Discs");
			}
		} catch (JSONException e) {}

		if (discs != null)
		{
			if (discs.has(String.format("Disco_%s", currentLocale)))
			{
				retValue = String.format("Disco_%s", currentLocale);
			}
			else if (discs.has("Disco_US"))
			{
				retValue = "Disco_US";
			}
			else if (discs.has("Disco_FR"))
			{
				retValue = "Disco_FR";
			}
		}

		return retValue;
	}
	
	@Override
	/**
	 *
	 * @return Instancie un objet bouton de type FCMosaicBtnDisco
	 */
	public FCMosaicButton instanciateMosaicButton()
	{
		FCMosaicBtnDisco mosaicButton = new FCMosaicBtnDisco(FCFoloBoxController.instance.appContext);
		mosaicButton.moduleData = this;
		// The random link gets moduleData set explicitly, because generateRandomLink() does not
		// set it.
		mosaicButton.moduleLink = this.generateRandomLink();
		mosaicButton.moduleLink.moduleData = this;

		return mosaicButton;
	}

	@Override
	public FCMosaicButton instanciateMosaicButton(FCModuleDataLink datalink)
	{
		FCMosaicBtnDisco mosaicButton = new FCMosaicBtnDisco(FCFoloBoxController.instance.appContext);
		mosaicButton.moduleData = this;
		mosaicButton.moduleLink = datalink;
		// The supplied link's moduleData is overwritten with this module.
		mosaicButton.moduleLink.moduleData = this;

		return mosaicButton;
	}
	
	@Override
	public FCModuleDataLink generateRandomLink() {
		return new FCModuleDataLinkDisco();
	}
	
	/**
	 * Retourne le répertoire en cache où sont stockées les images
	 * @return le répertoire en cache où sont stockées les images
	 */
	public String cache() {
		// Every disco module uses this same directory name, so createDataFiles and deleteModule
		// act on one shared directory.
		return "Disco";
	}
	
	@Override
	public int elementCount() {
		int retValue = 0;
		try {
			JSONObject discs =  datas().getJSONObject("Discs");
			// Counts the discs under the localized key only. A missing "Discs" gives 0.
			retValue = discs.getJSONArray(getLocalizedKeyForDisc()).length();
		} catch (JSONException e) {}
		return retValue;
	}
	
	@Override
	public FCModuleView instantiateModuleView() {
		// instance l'objet modele associé
		LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
		FCModuleView module;
		if (FCFoloBoxController.instance.isLandscapeMode) {
			module = (FCModuleView)inflater.inflate(R.layout.fcmodule_disco_landscape, null);
		} else {
			module = (FCModuleView)inflater.inflate(R.layout.fcmodule_disco, null);
		}

		return module;
	}

	@Override
	public String headerName() {
		return FCFoloBoxController.instance.appContext.getString(R.string.module_name_disco);
	}
	
	@Override
	public int headerIcon() {
		return R.drawable.cmn_module_header_disco;
	}
	
	/**
	 * Génère un lien de données de module clefs en main
	 * @param selectedCellIndex index de l'item sélectionné par l'utilisateur
	 * @return le lien généré
	 */
	public FCModuleDataLink generateDatalinkForEntry(int selectedCellIndex)
	{
		FCModuleDataLinkDisco datalink = new FCModuleDataLinkDisco();

		try {
			JSONObject discs = datas().getJSONObject("Discs");
			// selectedCellIndex indexes the localized array. An out-of-range index is caught, and
			// the link keeps no selected album, share link or picture link.
			datalink.selectedAlbum = discs.getJSONArray(getLocalizedKeyForDisc()).getJSONObject(selectedCellIndex);
			datalink.shareLink = datalink.selectedAlbum.getString("ShareLink");
			datalink.pictureLink = datalink.selectedAlbum.getString("CoverURL");
		} catch (JSONException e) {}
		datalink.moduleData = this;

		// These social fields are set after the lookup, so they are filled in even when the lookup
		// failed.
		datalink.socialSource = FCDefines.SOCIAL_SOURCE_NONE;
		datalink.canLikeItemOnFacebook = false;
		datalink.social_action_share_menu_title =  FCFoloBoxController.instance.appContext.getString(R.string.social_action_facebook_share_disco);
		datalink.twitterIdOfObject = null;
		datalink.facebookAlternativeId = null;
		datalink.facebookIdOfObject = null;

		return datalink;
	}	
}
