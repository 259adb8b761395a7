/*
 * Adds three things to the styled multi-select adapter: a bitmap cache, a thumbnail size read
 * lazily from resources, and a click handler for item checkboxes. Views store their position under
 * TAG_KEY_POSITION, and a checkbox click reads that tag to check or uncheck the item at that
 * position, with notification. setData can replace the cache along with the data.
 */
package com.galviro.backupmyphoto.base;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.BitmapCache;

import java.util.List;

public abstract class BaseImageArrayAdapter<T extends BaseGridItemModel> extends BaseMultiStyleArrayAdapter<T> 
                                                                         implements View.OnClickListener {
	
	// Data members
	protected final int TAG_KEY_POSITION = R.id.gridItem_Selector;
	
	private BitmapCache mBitmapCache;
	private int mThumbnailSize = -1;
	
	public BaseImageArrayAdapter(final Context context) {
		super(context);
		initCache();
	}
	
	// --------------------------------------------------------------------------
	// Listeners:
	// --------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Only checkboxes carrying a position tag act on a click. For example, a tag of 4 becomes
		// "4" and then 4, and setItemChecked(4, box state, true) updates item 4 and notifies,
		// provided that item is enabled and checkable.
		if (v instanceof CheckBox) {
			Object tag = v.getTag(TAG_KEY_POSITION);
			
			if (tag != null) {
				setItemChecked(Integer.valueOf(tag.toString()), ((CheckBox) v).isChecked(), true);
			}
		}
	}
	
	public void setData(final List<T> data, final boolean sortData, final boolean clearCache) {
		super.setData(data, sortData);
		
		if (clearCache) {
			// A new BitmapCache replaces the old one, so lookups no longer find bitmaps cached for
			// the previous items.
			initCache();
		}
	}
	
	public void initCache() {
		mBitmapCache = new BitmapCache();
	}
	
	protected BitmapCache getBitmapCache() {
		return mBitmapCache;
	}
	
	// --------------------------------------------------------------------------
	// Getters and Setters:
	// --------------------------------------------------------------------------
	protected int getThumbnailSize() {
		// A size of zero or below is replaced on the next read by the thumbnail_list_size
		// dimension in pixels. This covers the initial -1 and any such value given to
		// setThumbnailSize.
		if (mThumbnailSize <= 0) {
			mThumbnailSize = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_list_size);
		}
		
		return mThumbnailSize;
	}
	
	protected void setThumbnailSize(final int thumbnailSize) {
		mThumbnailSize = thumbnailSize;
	}
	
	protected void setPositionTag(final View convertView, final int position) {
		// Tags the given view. onClick finds the position only when this method was called on the
		// clicked checkbox itself.
		convertView.setTag(TAG_KEY_POSITION, position);
	}
}
