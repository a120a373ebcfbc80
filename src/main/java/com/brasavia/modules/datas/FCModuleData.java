package com.brasavia.modules.datas;

import com.brasavia.FCDefines;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.mosaicButtons.FCMosaicButton;
import com.brasavia.utils.FCFileProxy;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe contenant les données d'un module
 *
 */
public abstract class FCModuleData {

	/**
	 * Données JSON du module
	 */
	private JSONObject datas = null;
	
	// Articles Concernés
	
	/**
	 * Largeur en nombre d'article de bouton <br>
	 * Valeur : 1
	 */
	public int buttonWidth;
	
	/**
	 * Hauteur en nombre d'article de bouton <br>
	 * Valeur : 1
	 */
	public int buttonHeight;
	
	// méta données
	
	/**
	 * Type du module
	 */
	public String type;
	
	/**
	 * Date du module
	 */
	public String dateTime;
	
	/**
	 * Identifiant unique du module
	 */
	public String id;
	
	
	/**
	 * Initialisation
	 */
	public FCModuleData()
	{
		// Default button size is 1x1. Subclasses such as FCModuleDataDisco enlarge it after
		// calling super().
		buttonWidth = 1;
		buttonHeight = 1;
		
		this.type = "";
		// "0" stands for a module that has never received a "DateTime" value. id stays null until
		// a dictionary supplies "ID".
		this.dateTime = "0";
		this.id = null;
	}

	/**
	 * Initialisation du module à partir de données partielles
	 * @param mDict Données JSON du module
	 * @return Le module initialisé
	 */
	public static FCModuleData moduleFromPartialDictionary(JSONObject mDict)
	{
		// Returns null for a missing "Type" or an unrecognised type name. Type matching is
		// case-sensitive. No file is written here.
		FCModuleData aModule = null;

		try {
			String typeOfModule = mDict.getString("Type");
			if (typeOfModule.equals("Photos")) {
				aModule = new FCModuleDataPhoto();
			} else if (typeOfModule.equals("Videos")) {
				aModule = new FCModuleDataVideo();
			} else if (typeOfModule.equals("Disco")) {
				aModule = new FCModuleDataDisco();
			} else if (typeOfModule.equals("Profil")) {
				aModule = new FCModuleDataProfile();
			} else if (typeOfModule.equals("News")) {
				aModule = new FCModuleDataNews();
			} else if (typeOfModule.equals("Events")) {
				aModule = new FCModuleDataEvent();
			} else if (typeOfModule.equals("Player")) {
				aModule = new FCModuleDataPlayer();
			} else if (typeOfModule.equals("Promo")) {
				aModule = new FCModuleDataPromotion();
			}

			if (aModule != null)
			{
				aModule.type = typeOfModule;
				// If "ID" or "DateTime" is missing, the module is still returned with type set. id
				// then stays null, or dateTime stays "0".
				aModule.id = mDict.getString("ID");
				aModule.dateTime = mDict.getString("DateTime");
			}
		} catch (JSONException e) {}

		return aModule;
	}
	
	/**
	 * Initialisation du module à partir de données complètes
	 * @param mDict Données JSON du module
	 * @return Le module initialisé
	 */
	public static FCModuleData moduleFromDictionary(JSONObject mDict)
	{
		// Unlike the partial form, this also writes the full dictionary to "<id>.bin". For
		// example, id "42" gives "42.bin".
		FCModuleData aModule = moduleFromPartialDictionary(mDict);
		if (aModule != null)
		{
			aModule.createDataFiles(mDict);
		}

		return aModule;
	}

	/**
	 * Accesseur au déchiffrage des données JSON du module
	 * @return Les données JSON de module
	 */
	public JSONObject datas()
	{
		// The data is loaded lazily and cached. If the file is missing or unreadable, datas stays
		// null, so null is returned and the next call retries the read.
		if (datas == null)
		{
			try {
				String stringContent = FCFileProxy.getUncryptedContent(this.id+".bin");
				datas = new JSONObject(stringContent);
			} catch (FileNotFoundException e1) {
			} catch (IOException | JSONException e) {}
		}

		return datas;
	}
	
	/**
	 * Création des fichiers associés aux données du module
	 * @param mDict Données JSON du module
	 */
	public void createDataFiles(JSONObject mDict)
	{
		// on commence par supprimer tout ce qui concerne cet objet
		FCFileProxy.deleteFile(this.id+".bin", null);

		// on enregistre les datas
		try {
			// Write failures are swallowed, so "<id>.bin" may be absent afterwards while datas()
			// still returns the previously cached object.
			FCFileProxy.saveCryptedContent(mDict.toString(), this.id+".bin", null);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {}

	}
	
	/**
	 * Suppression du module
	 */
	public void deleteModule()
	{
		// Clearing datas makes the next datas() call read the file again, which returns null once
		// the file is gone.
		FCFileProxy.deleteFile(this.id+".bin", null);

		// on libere la memoire
		datas = null;
	}
	
	/**
	 * Mise à jour du module à partir d'un module fourni
	 * @param mDict Module servant de référance
	 */
	public void updateFromDictionary(JSONObject mDict)
	{
		// mise a jour de la date
		try {
			// A missing "DateTime" keeps the previous value, but the file is still rewritten.
			dateTime = mDict.getString("DateTime");
		} catch (JSONException e) {
		}

		FCFileProxy.deleteFile(this.id+".bin", null);

		// on enregistre les datas
		try {
			FCFileProxy.saveCryptedContent(mDict.toString(), this.id+".bin", null);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {}

		// on libere la memoire
		datas = null;
	}

	/**
	 * Renvoie les données partielles du module
	 * @return Les données partielles du module au format JSON
	 */
	public JSONObject getPartialDictionary()
	{
		// These keys are the same ones moduleFromPartialDictionary reads back.
		JSONObject partialDict = null;
		try {
			partialDict = new JSONObject();
			partialDict.put("ID", this.id);
			partialDict.put("Type", this.type);
			partialDict.put("DateTime", this.dateTime);
		} catch (JSONException e) {
			partialDict = null;
		}

		return partialDict;
	}
	
	
	/**
	 * Nombre d'éléments contenus dans le module
	 * @return le nombre d'éléments contenus
	 */
	public int elementCount()
	{
		// Base modules report no elements; album and disco modules override this.
		return 0;
	}

	/**
	 * Génère un lien de données de module (sélectionné au hasard) pour le bouton du module
	 * @return Lien de données de module
	 */
	public abstract FCModuleDataLink generateRandomLink();
	
	/**
	 * Conversion d'un source social JSON en valeur numérique
	 * @param sourceType source social JSON
	 * @return 1 pour Facebook, 2 pour Twitter, 0 sinon
	 */
	public static int getSocialSource(String sourceType)
	{
		// Matching is case-sensitive, so "Facebook" maps to 0, just like an unknown source.
		int retValue = FCDefines.SOCIAL_SOURCE_NONE;

		if (sourceType.equals("facebook"))
		{
			retValue = FCDefines.SOCIAL_SOURCE_FACEBOOK;
		}
		else if (sourceType.equals("twitter"))
		{
			retValue = FCDefines.SOCIAL_SOURCE_TWITTER;
		}

		return retValue;
	}
	
	/**
	 * @return Instancie un objet bouton avec une taille calculée en fonction des colonnes/lignes occupées par le module
	 * @see FCModuleData#buttonWidth
	 * @see FCModuleData#buttonHeight
	 */
	public abstract FCMosaicButton instanciateMosaicButton();
	
	/**
	 * @param datalink
	 * @return Instancie un objet bouton avec une taille calculée en fonction des colonnes/lignes occupées par le module
	 * @see FCModuleData#buttonWidth
	 * @see FCModuleData#buttonHeight
	 */
	public abstract FCMosaicButton instanciateMosaicButton(FCModuleDataLink datalink);
	
	/**
	 * Instancie un objet vue pour afficher le contenu de ce module
	 * @return vue du module
	 */
	public abstract FCModuleView instantiateModuleView();
	
	/**
	 * @return le nom pour le module 
	 */
	public abstract String headerName();
	
	/**
	 * @return le numéro de la ressource contenant l'icone du module 
	 */
	public abstract int headerIcon();
}
