/*
 * Keeps the current grid view style and the three resources it selects: the item layout, the item
 * background and the activated background. setGridViewStyle sets all three from the style id. Each
 * getter first applies C.GRID_VIEW_TILE when its value is still zero or below, so subclasses get a
 * resolved set without calling the setter. Subclasses may also set individual resource ids after a
 * style has been chosen.
 */
package com.galviro.backupmyphoto.base;

import android.content.Context;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;

public abstract class BaseMultiStyleArrayAdapter<T extends BaseGridItemModel> extends BaseMultiSelectArrayAdapter<T> {
	
	// Data members
	private int mGridViewStyle = 0;
	private int mGridViewItemLayoutResId = 0;
	private int mGridViewItemBgResId = 0;
	private int mGridViewItemBgActivatedResId = 0;

	public BaseMultiStyleArrayAdapter(final Context context) {
		super(context);
	}
	
	// --------------------------------------------------------------------------
	// Getters and Setters:
	// --------------------------------------------------------------------------
	public void setGridViewStyle(final int viewStyleId) {
		// The list and details styles share the list backgrounds and differ only in the item
		// layout. Any other id, including unknown ones, gets the tile layout and backgrounds.
		switch (viewStyleId) {
			case C.GRID_VIEW_LIST:
				setGridViewItemLayoutResId(R.layout.view_grid_item_list_3);
				setGridViewItemBgResId(R.drawable.grid_item_list);
				setGridViewItemBgActivatedResId(R.drawable.grid_item_container_list_activated);
			break;
			
			case C.GRID_VIEW_DETAILS:
				setGridViewItemLayoutResId(R.layout.view_grid_item_details_1);
				setGridViewItemBgResId(R.drawable.grid_item_list);
				setGridViewItemBgActivatedResId(R.drawable.grid_item_container_list_activated);
			break;
			
			default:
				setGridViewItemLayoutResId(R.layout.view_grid_item_tile_2);
				setGridViewItemBgResId(R.drawable.grid_item_tile);
				setGridViewItemBgActivatedResId(R.drawable.grid_item_container_tile_activated);
		}
		
		// The id is stored as given even when it fell through to the default branch, so an id
		// matching neither case is kept while the resources are the tile ones.
		mGridViewStyle = viewStyleId;
	}
	
	public int getGridViewStyle() {
		// A stored style of zero or below is replaced by applying the tile style, which also
		// resets all three resource ids.
		if (mGridViewStyle <= 0) {
			setGridViewStyle(C.GRID_VIEW_TILE);
		}
		
		return mGridViewStyle;
	}
	
	// Item layout
	protected int getGridViewItemLayoutResId() {
		// Lazy fallback: reading a resource before any style has been chosen applies the tile
		// style first.
		if (mGridViewItemLayoutResId <= 0) {
			setGridViewStyle(C.GRID_VIEW_TILE);
		}
		
		return mGridViewItemLayoutResId;
	}
	
	/**
	 * Overrides only the layout, and a later setGridViewStyle call sets it again from the style.
	 */
	protected void setGridViewItemLayoutResId(final int resId) {
		mGridViewItemLayoutResId = resId;
	}
	
	// Item background
	protected int getGridViewItemBgResId() {
		if (mGridViewItemBgResId <= 0) {
			setGridViewStyle(C.GRID_VIEW_TILE);
		}
		
		return mGridViewItemBgResId;
	}
	
	protected void setGridViewItemBgResId(final int resId) {
		mGridViewItemBgResId = resId;
	}
	
	// Item background (activated)
	protected int getGridViewItemBgActivatedResId() {
		if (mGridViewItemBgActivatedResId <= 0) {
			setGridViewStyle(C.GRID_VIEW_TILE);
		}
		
		return mGridViewItemBgActivatedResId;
	}
	
	protected void setGridViewItemBgActivatedResId(final int resId) {
		mGridViewItemBgActivatedResId = resId;
	}
}
