/*
 * Abstract base for list cells of an item-list module. Subclasses bind a JSON item with setData,
 * which also gets the module data, the list and the owning view, and they animate selection
 * changes in animateOnSelection. The public selected flag and animatedSelectionStep hold the
 * selection state.
 */
package com.brasavia.modules.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brasavia.modules.datas.FCModuleDataItemList;

import org.json.JSONObject;

public abstract class	FCModuleItemListCellView
extends					ViewGroup
{	
	public boolean		selected = false;
	public float		animatedSelectionStep;
	
	public  FCModuleItemListCellView(Context context)
	{ super(context); }
	
	public  FCModuleItemListCellView(Context context, AttributeSet attr)
	{ super(context, attr); }
	
	public  FCModuleItemListCellView(Context context, AttributeSet attrs, int defStyle)
	{ super(context, attrs, defStyle); }
	
	public abstract void    setData(final FCModuleDataItemList moduleData, final JSONObject data, ListView listView, final FCModuleViewItemList moduleView);
	public abstract void  animateOnSelection(final boolean select);
}
