package com.brasavia.socialtoolbox;

import android.view.ViewGroup;

import com.brasavia.modules.datalink.FCModuleDataLink;

/**
 * Implemented by the owner of a social toolbox. It supplies the parent view and data link and is
 * told when a toolbox opens or closes.
 */
public interface FCSocialToolboxCaller {

	// Gets Social Toolbox parent view
	public ViewGroup getSocialToolboxParentView();

	// Gets Social Data link
	public FCModuleDataLink getDataLink();

	// Retains an opened view
	public void setToolbox(FCSocialToolboxView toolbox);

	// Submits closing a toolbox
	public void toolboxClosing();
}
