/*
 * Abstract base for module screens. Each one holds a data link and, once setToolbox is called, a
 * social toolbox view, and it acts as that toolbox's parent view. Subclasses supply the data link,
 * say whether they handled a back press, prepare and unprepare themselves, and remove their
 * tutorial view. tutorialShown is a public flag kept alongside that tutorial.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.socialtoolbox.FCSocialToolboxCaller;
import com.brasavia.socialtoolbox.FCSocialToolboxView;

public abstract class		FCModuleView
extends						ViewGroup
implements					FCSocialToolboxCaller
{
	public  FCModuleDataLink								datalink = null;
	public  FCSocialToolboxView     						toolboxView = null;
    
    public  boolean                                         tutorialShown = false;
	
	public	FCModuleView(Context context)
	{
		super(context);
	}
	
	public	FCModuleView(Context context, AttributeSet attr)
	{
		super(context, attr);
	}
	
	public	FCModuleView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
	}

	public abstract FCModuleDataLink getDataLink();
	
	public abstract boolean onBackHandled();
	public abstract void  prepare();
	public abstract void  unprepare();
    public abstract void    removeTutorialView();

	@Override public ViewGroup getSocialToolboxParentView() { return this; }
	@Override public void	setToolbox(FCSocialToolboxView toolboxView) { this.toolboxView = toolboxView; }
}
