/*
 * Holds per-item flags for the grid adapters; new items start enabled, checkable and unchecked.
 * BaseArrayAdapter reads the enabled flag to decide whether a row is enabled, and
 * BaseMultiSelectArrayAdapter changes the checked flag only when the item is both enabled and
 * checkable.
 */
package com.galviro.backupmyphoto.base;

public abstract class BaseGridItemModel {
	
	// Data members
	private boolean mIsEnabled = true;
	private boolean mIsCheckable = true;
	private boolean mIsChecked = false;
	
	// --------------------------------------------------------------------------
	// Getters and Setters:
	// --------------------------------------------------------------------------
	public boolean isEnabled() {
		return mIsEnabled;
	}
	
	public void setEnabled(final boolean isEnabled) {
		mIsEnabled = isEnabled;
	}
	
	public boolean isCheckable() {
		return mIsCheckable;
	}
	
	public void setCheckable(final boolean isCheckable) {
		mIsCheckable = isCheckable;
	}
	
	public boolean isChecked() {
		return mIsChecked;
	}
	
	/**
	 * Sets the flag directly, without the enabled and checkable checks that setItemChecked
	 * applies.
	 */
	public void setChecked(final boolean isChecked) {
		mIsChecked = isChecked;
	}
}
