/*
 * Subclasses FCAd, pointing FCAdView's shared close-button resource at this app's drawable before
 * the base onCreate runs, and names no next activity.
 */
package com.brasavia;

import android.os.Bundle;

import com.melvarex.fcad.FCAd;
import com.melvarex.fcad.FCAdView;
import com.brasavia.cauet.R;

public class FCFoloBoxAd extends FCAd
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		FCAdView.CLOSE_RES_ID = R.drawable.cmn_close_fcad;
		super.onCreate(savedInstanceState);
	}

	@Override
	public Class<?> getNextActivityClass() {
		return null;
	}

}
