/*
 * Lets a grid fragment switch between layout styles, each with its own column count and padding
 * taken from resources. The current style is cached in a field and loaded lazily from preferences
 * under a key that the subclass supplies. setGridViewStyle updates the cache and can also save it.
 * initGridViewStyle reads the style and applies the matching columns and padding to the grid. It
 * runs again on each orientation change so that resource values for the new configuration take
 * effect.
 */
package com.galviro.backupmyphoto.base;

import android.content.res.Configuration;
import android.widget.GridView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.PreferenceHelper;

public abstract class BaseMultiStyleGridFragment extends BaseGridFragment {

    private String mGridViewStylePrefkey;
    /**
     * -1 means not loaded yet. Any value of zero or less counts as unloaded, so getGridViewStyle
     * reads preferences again until a positive style is cached.
     */
    private int mGridViewStyle = -1;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                || config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Re-reading the integer and dimension resources here picks up the values for the new
            // orientation.
            initGridViewStyle();
        }
    }

    /**
     * Supplies the preference key under which this fragment's style is stored. It is fetched on
     * first use and then kept in mGridViewStylePrefkey.
     */
    protected abstract String onGetGridViewStylePrefKey();

    protected int getGridViewStyle() {
        if (mGridViewStyle <= 0) {
            if (C.isEmptyString(mGridViewStylePrefkey)) {
                mGridViewStylePrefkey = onGetGridViewStylePrefKey();
            }

            mGridViewStyle = PreferenceHelper.newInstance(getActivity())
                    .getGridViewStyle(mGridViewStylePrefkey);
        }

        return mGridViewStyle;
    }

    /**
     * When saveToPreference is false, the new style lives only in this instance. This method does
     * not touch the grid, so initGridViewStyle must run before the change is visible.
     */
    protected void setGridViewStyle(int style, boolean saveToPreference) {
        if (saveToPreference) {
            if (C.isEmptyString(mGridViewStylePrefkey)) {
                mGridViewStylePrefkey = onGetGridViewStylePrefKey();
            }

            PreferenceHelper.newInstance(getActivity()).setGridViewStyle(mGridViewStylePrefkey, style);
        }

        mGridViewStyle = style;
    }

    protected void initGridViewStyle() {
        GridView gridView = getGridView();
        int numColId;
        int gridViewPadding;

        // Any style other than list or details falls back to the tile column count and padding.
        switch (getGridViewStyle()) {
            case C.GRID_VIEW_LIST:
                numColId = R.integer.grid_item_list_num;
                gridViewPadding = getResources()
                        .getDimensionPixelSize(R.dimen.grid_item_list_padding);
                break;

            case C.GRID_VIEW_DETAILS:
                numColId = R.integer.grid_item_details_num;
                gridViewPadding = getResources()
                        .getDimensionPixelSize(R.dimen.grid_item_details_padding);
                break;

            default:
                numColId = R.integer.grid_item_tile_num;
                gridViewPadding = getResources()
                        .getDimensionPixelSize(R.dimen.grid_item_tile_padding);
                break;
        }

        gridView.setNumColumns(getResources().getInteger(numColId));
        gridView.setPadding(gridViewPadding, gridViewPadding, gridViewPadding, gridViewPadding);
    }
}
