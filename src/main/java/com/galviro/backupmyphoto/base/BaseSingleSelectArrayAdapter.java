package com.galviro.backupmyphoto.base;

import android.content.Context;

import java.util.List;

public abstract class BaseSingleSelectArrayAdapter<T extends BaseGridItemModel> extends BaseArrayAdapter<T> {

    /**
     * -1 means no selection. At most one item is checked at a time.
     */
    private int mLastItemSelectedPosition = -1;

    public BaseSingleSelectArrayAdapter(Context context) {
        super(context);
    }


    /**
     * The data list expect to import.
     *
     * @param data the item source holder
     * @param isSortOrder the flag for sorting the imported data
     */
    @Override
    public void setData(List<T> data, boolean isSortOrder) {
        super.setData(data, isSortOrder);

        // Positions from the old list do not apply to newly imported data, so the selection is
        // dropped.
        if (!isSortOrder) {
            resetLastItemSelectedPosition();
        }
    }

    /**
     * Clears the data list and the selection
     */
    @Override
    public void clear() {
        super.clear();

        resetLastItemSelectedPosition();
    }

    /**
     * Resets the selection when the data is sorted
     */
    @Override
    public void sortData() {
        // Sorting moves items, so a stored position would point at a different one.
        resetLastItemSelectedPosition();
    }

    protected void resetLastItemSelectedPosition() {
        mLastItemSelectedPosition = -1;
    }

    public int getLastItemSelectedPosition() {
        return mLastItemSelectedPosition;
    }

    /**
     * Single select
     * @param position the item position
     * @param isChecked the new checked state
     * @param isUpdate whether to notify the data set change
     */
    public void setItemChecked(int position, boolean isChecked, boolean isUpdate) {
        // Check if item can be processed
        if (!getItem(position).isCheckable()) {
            // Non-checkable items are ignored, and any previous selection stays.
            return;
        }

        if (isChecked) {
            if (mLastItemSelectedPosition != -1) {
                // Unchecks the previous item so only one stays checked. This expects the stored
                // position to still be in range.
                getItem(mLastItemSelectedPosition).setChecked(false);
            }

            mLastItemSelectedPosition = position;
        } else {
            // Unchecking any item clears the stored position, even when it is not the selected
            // one.
            resetLastItemSelectedPosition();
        }

        getItem(position).setChecked(isChecked);

        if (isUpdate) {
            // Without isUpdate the caller has to notify the adapter for the views to refresh.
            super.notifyDataSetChanged();
        }
    }
}
