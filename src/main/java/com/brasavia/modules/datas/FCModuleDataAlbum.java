package com.brasavia.modules.datas;

import android.view.LayoutInflater;
import android.view.View;

import com.brasavia.FCFoloBoxController;
import com.brasavia.FCResourceManager;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLinkAlbum;
import com.brasavia.modules.views.FCModuleAlbumSelectedItemView;
import com.brasavia.modules.views.FCModuleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Données d'un module de type Albums de Photos et de Vidéos
 *
 */
public abstract class FCModuleDataAlbum extends FCModuleData {

	// on garde en memoire les albums qui n'ont pas encore ete traites.
	// ainsi, la liste change d'un tour a l'autre, meme dans le cas ou la taille de la mosaique est identique
	private ArrayList<JSONObject> albumsUnusedInDataLinks = new ArrayList<JSONObject>();
	
	/**
	 * Guards albumsUnusedInDataLinks, because several buttons may draw albums at the same time.
	 */
	private Object 		lock_albumsUnusedInDataLinks = new Object();
	
	protected FCResourceManager.FCResourceManagerListener listenerForAlbumView;
	
	/**
	 * Récupère un album JSON libre dans la liste des albums non utilisés par la mosaique
	 * @param mData données JSON du module
	 * @return l'album sélectionné, ou null
	 */
	public JSONObject getUnusedAlbum(JSONObject mData) {
		// Draws albums without replacement and refills only once the pool is empty. For example, 3
		// albums give 3 calls that each return a different album in random order, and the 4th call
		// refills. Returns null for null data, a missing "Albums" key or an empty array.
		JSONObject selectedAlbum = null;
		if (mData != null) {
			try {
				JSONArray albums = mData.getJSONArray("Albums");
				synchronized (lock_albumsUnusedInDataLinks) {
					// The refill happens only when the pool is empty, so albums left over from
					// earlier data are still handed out before a changed "Albums" array is read.
					if (albumsUnusedInDataLinks.size() == 0) {
						int i_end = albums.length();
						for (int i = 0; i < i_end; i++) {
							albumsUnusedInDataLinks.add(albums.getJSONObject(i));
						}
					}
					if (albumsUnusedInDataLinks.size() > 0) {
						int r = FCFoloBoxController.rand.nextInt(albumsUnusedInDataLinks.size());
						selectedAlbum = albumsUnusedInDataLinks.get(r);
						albumsUnusedInDataLinks.remove(r);
					}
				}
			} catch (JSONException e) {
				selectedAlbum = null;
			}
		}
		return selectedAlbum;
	}

	@Override
	public int elementCount() {
		int retValue = 0;
		try {
			// Counts albums. A missing "Albums" key gives 0.
			retValue = datas().getJSONArray("Albums").length();
		} catch (JSONException e) {}
		return retValue;
	}
	
	/**
	 * Retourne le répertoire en cache d'un album
	 * @param item album concerné
	 * @return le repertoire en cache où se trouve le contenu de l'album
	 */
	public abstract String cacheForAlbum(JSONObject item);
	
	/**
	 * Génère un lien de données de module clefs en main
	 * @param anAlbum album auquel est rattaché le lien
	 * @param selectedCellIndex index de l'item sélectionné par l'utilisateur
	 * @return le lien généré
	 */
	public abstract FCModuleDataLinkAlbum generateDatalinkForEntry(JSONObject anAlbum, int selectedCellIndex);
	
	/**
	 * Modifie la vue passée en paramètre pour afficher le contenu de l'item
	 * @param imageView vue à modifier
	 * @param convertView
	 * @param album album de l'item
	 * @param item l'item
	 * @return la vue modifiée
	 */
	public abstract View setContentForSelectedItem(FCModuleAlbumSelectedItemView imageView, View convertView,
			JSONObject album, JSONObject item);
	
	/**
	 * Définit si la vue possède le 'scroll gauche droite'
	 * @return le support ou non du scroll gauche droite
	 */
	public abstract boolean supportGesture();
	
	@Override
	/**
	 * Instancie la vue du module<br>
	 * le layout utilisé depend de {@link FCFoloBoxController#isLandscapeMode} 
	 */
	public FCModuleView instantiateModuleView() {
		// instance l'objet modele associé
		LayoutInflater inflater = FCFoloBoxController.instance.appContext.getLayoutInflater();
		FCModuleView module;
		if (FCFoloBoxController.instance.isLandscapeMode) {
			// Inflating with a null parent means the XML root's layout parameters are not applied;
			// whoever attaches the view must set them.
			module = (FCModuleView)inflater.inflate(R.layout.fcmodule_album_landscape, null);
		} else {
			module = (FCModuleView)inflater.inflate(R.layout.fcmodule_album, null);
		}
		return module;
	}	
}
