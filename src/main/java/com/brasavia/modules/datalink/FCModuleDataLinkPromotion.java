package com.brasavia.modules.datalink;

import java.io.File;

/**
 * Module Data Link pour les données de promotion<br>
 * Dérivée de la classe FCModuleDataLink<br>
 * Cette classe n'est pas implémentée
 *
 */
public class FCModuleDataLinkPromotion extends FCModuleDataLink{

	/**
	 * Every method here returns null or false, so callers must handle a null share text, picture
	 * file and mail subject for promotions.
	 */
	@Override
	public String shareTextForSource(int socialSource)
	{
		return null;
	}

	@Override
	public boolean hasPictureForSource(int socialSource)
	{
		return false;
	}

	@Override
	public File pictureFile(int socialSource)
	{
		return null;
	}

	@Override
	public String mailSubject()
	{
		return null;
	}	
}
