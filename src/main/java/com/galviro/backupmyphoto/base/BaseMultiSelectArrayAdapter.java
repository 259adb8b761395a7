/*
 * Adds checked-state selection on top of BaseArrayAdapter, keeping the checked flag in each item
 * model rather than in the adapter. Every change goes through setItemChecked, which ignores
 * disabled or non-checkable items, and callers choose whether observers are notified. The two
 * getters scan all items in position order.
 */
package com.galviro.backupmyphoto.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiSelectArrayAdapter<T extends BaseGridItemModel> extends BaseArrayAdapter<T> {

	public BaseMultiSelectArrayAdapter(final Context context) {
		super(context);
	}
	
	// --------------------------------------------------------------------------
	// Selection:
	// --------------------------------------------------------------------------
	public void setItemChecked(final int position, final boolean checked, final boolean notifyChanges) {
		final T gridItem = getItem(position);
		
		// Item has to be enabled and checkable
		if (gridItem.isEnabled() && gridItem.isCheckable()) {
			gridItem.setChecked(checked);
			
			// Skipped items cause no notification either; for example, checking a disabled item
			// returns without any change.
			if (notifyChanges) {
				notifyDataSetChanged();
			}
		}
	}
	
	public boolean isItemChecked(final int position) {
		return getItem(position).isChecked();
	}
	
	public void toggleItemChecked(final int position, final boolean notifyChanges) {
		// The toggle reads the model's current flag, and on a non-checkable item it changes
		// nothing.
		setItemChecked(position, !isItemChecked(position), notifyChanges);
	}
	
	public void setAllItemsChecked(final boolean checked, final boolean notifyChanges) {
		for (int i = 0, n = getCount(); i < n; i++) {
			// Notification is suppressed for each item and sent once after the loop, so observers
			// and the listener see a single change for the whole list.
			setItemChecked(i, checked, false);
		}
		
		if (notifyChanges) {
			notifyDataSetChanged();
		}
	}
	
	public List<Integer> getCheckedItemPositions() {
		// Positions come out in ascending order; for example, items 0 and 3 checked out of five
		// gives [0, 3]. An empty adapter gives an empty list.
		final List<Integer> checkedItemPositions = new ArrayList<Integer>();
		
		for (int i = 0, n = getCount(); i < n; i++) {
			if (getItem(i).isChecked()) {
				checkedItemPositions.add(i);
			}
		}
		
		return checkedItemPositions;
	}
	
	public List<T> getCheckedItems() {
		// Returns the model objects themselves, in position order.
		final List<T> checkedItems = new ArrayList<T>();
		
		for (int i = 0, n = getCount(); i < n; i++) {
			T gridItem = getItem(i);
			
			if (gridItem.isChecked()) {
				checkedItems.add(gridItem);
			}
		}
		
		return checkedItems;
	}
}
