/*
 * Shows a grid of four storage shortcuts and opens PickerPhotoStorageActivity on the chosen
 * folder. The shortcuts are the DCIM, Pictures and Downloads public directories and the external
 * storage root. On first creation, onActivityCreated starts a loader. onCreateLoader hides the
 * grid, MyListLoader builds the four GridItemModel entries off the main thread, and onLoadFinished
 * fills MyArrayAdapter and shows the grid. Because the instance is retained, a recreated activity
 * finds mAdapter already set and only reapplies padding and column count instead of loading again.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.galviro.backupmyphoto.PickerPhotoStorageActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseAsyncTaskLoader;
import com.galviro.backupmyphoto.base.BaseGridFragment;
import com.galviro.backupmyphoto.util.GridItemViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickerPhotoShortcutFragment extends BaseGridFragment implements LoaderManager.LoaderCallbacks<List<PickerPhotoShortcutFragment.GridItemModel>> {
	
    public static final String TAG = "tag_fragment_picker_photo_shortcut";
	
    // This is the Adapter being used to display the list's data.
    public MyArrayAdapter mAdapter;

    /**
     * Empty constructor required for fragment subclasses
     */
    public PickerPhotoShortcutFragment() { }
    
    public static PickerPhotoShortcutFragment newInstance() {
		return new PickerPhotoShortcutFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this fragment, and with it mAdapter, across activity recreation; onActivityCreated
		// relies on that to skip reloading.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(getString(R.string.Unable_to_load_data));
		
		// Create adapter & start loading
        if (mAdapter == null) {
        	initLoader();
		}
        else {
        	// The retained adapter still holds the data, but the new GridView needs its padding
        	// and column count set again.
        	initGridViewStyle();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the grid layout so the column count resource is read again for the new
		// orientation; other configuration changes leave the grid as it is.
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || 
			(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT))
			initGridViewStyle();
	}

	@Override
    public void onGridItemClick(GridView g, View v, int position, long id) {
		super.onGridItemClick(g, v, position, id);
        
        Activity activity = getActivity();
        // The position indexes the adapter, which holds the loader's list in its original order.
        GridItemModel model = mAdapter.getItem(position);
        
        // The folder is checked at click time because it can be missing on the device; a toast is
        // shown instead of opening the picker.
        if (new File(model.filePath).exists()) {
        	Bundle args = new Bundle();
			// The folder path travels inside a nested Bundle stored under the extra "arg".
			args.putString("arg_str_current_tag",
							model.filePath);
			
			Intent intent = new Intent(activity, PickerPhotoStorageActivity.class);
			intent.setAction("action_call_from_parent");
			intent.putExtra("arg", args);
			
			activity.startActivity(intent);
        }
        else {
        	Toast.makeText(activity, R.string.Folder_not_exists,
						   Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {		
        // Hiding the grid here is what lets onLoadFinished accept the result, since it only
        // applies data while the grid is hidden.
        if (isGridShown())
        	setGridShownNoAnimation(false);
        
        return new MyListLoader(getActivity(), args);
    }

	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
		// Results that arrive while the grid is already shown are not applied; the grid is hidden
		// again whenever a new loader is created.
		if (!isGridShown()) {
			if (mAdapter == null)
				initAdapter();
			
			// setData clears first, so this replaces the entries rather than appending to them.
			mAdapter.setData(data);
			
			setGridAdapter(mAdapter);
			setGridShown(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader) {
		// Clear the data in the adapter
		if (mAdapter != null) {
			// Drops the adapter's references to the loader's models and their bitmaps once the
			// loader data is reset.
			mAdapter.setData(null);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initLoader() {
		LoaderManager lm = getLoaderManager();
		
		initGridViewStyle();
		getSherlockActivity().supportInvalidateOptionsMenu();
		
		// Initialize loader
		Loader<?> loader = lm.getLoader(0);
		// Loader id 0 is the only one used; if it already exists, restarting forces a fresh load
		// instead of redelivering the old result.
		if (loader != null)
			lm.restartLoader(0, null, this);
		else
			lm.initLoader(0, null, this);
	}

	private void initAdapter() {
		// The adapter is built on the application context rather than an activity, since retention
		// lets it outlive activities.
		mAdapter = new MyArrayAdapter(getActivity().getApplicationContext());
	}
	
	private void initGridViewStyle() {
		int padding = getResources().getDimensionPixelSize(R.dimen.grid_item_list_padding);
		getGridView().setPadding(padding, padding, padding, padding);
		getGridView().setNumColumns(getResources().getInteger(R.integer.grid_cols_num_shortcut));
	}

	/**
     * A custom ArrayAdapter used to grid view data.
     */
    public static class MyArrayAdapter extends ArrayAdapter<GridItemModel> {
    	private final LayoutInflater mInflater;

        public MyArrayAdapter(Context context) {
            super(context, R.id.gridItem_Title);
            
            // The inflater is obtained once and reused for every newly created cell.
            mInflater = (LayoutInflater) context.getSystemService(
															Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Set new data for grid view
         * 
         * @param data New data, or <strong>null</strong> to clear
         */
        public void setData(List<GridItemModel> data) {
        	// ArrayAdapter's clear and add notify the grid by default, so observers see the new
        	// contents without a separate notify call.
        	clear();
        	
        	if (data != null) {
        		for (GridItemModel model : data) {
        			add(model);
        		}
        	}
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemViewHolder holder;
            GridItemModel model = getItem(position);

            // A recycled cell already carries its GridItemViewHolder in its tag, set below when it
            // was first inflated.
            if (convertView != null) {
            	holder = (GridItemViewHolder) convertView.getTag();
			}
            else {
            	// Overhead when initializing view first time, so used view holder design pattern
            	convertView = mInflater.inflate(R.layout.view_grid_item_list_1,
					parent, false);
            	
            	holder = new GridItemViewHolder(convertView);
				holder.setBackgroundRes(R.drawable.grid_item_list);
				
				convertView.setTag(holder);
            }
            
            // Both fields are overwritten on every call, because a recycled cell still shows the
            // previous item.
            holder.setTitle(model.name);
            holder.setThumbnailBitmap(model.icon);

            return convertView;
        }
    }
	
	/**
	 * Holds one shortcut cell: its label, its absolute folder path and its decoded icon bitmap.
	 */
	public static class GridItemModel {
		public String name;
		public String filePath;
		public Bitmap icon;
	}
    
	/**
	 * Helper for loading a list
	 */
	public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
		
		public MyListLoader(Context context, Bundle args) {
			super(context);
		}

		@Override
		public List<GridItemModel> loadInBackground() {
			List<GridItemModel> list = new ArrayList<GridItemModel>();
			
			Context context = getContext();
			Resources res = context.getResources();
			
			// Icons, names and paths are parallel arrays matched by index; entry i of each forms
			// one shortcut.
			int[] icons = { R.drawable.ic_camera, R.drawable.ic_picture,
							R.drawable.ic_download, R.drawable.ic_sd_card };
			
			String[] foldernames = res.getStringArray(R.array.shortcuts);
			String[] paths = { Environment.getExternalStoragePublicDirectory(
																	Environment.DIRECTORY_DCIM).getAbsolutePath(), 
							   Environment.getExternalStoragePublicDirectory(
																	Environment.DIRECTORY_PICTURES).getAbsolutePath(), 
							   Environment.getExternalStoragePublicDirectory(
							   														Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
							   Environment.getExternalStorageDirectory().getAbsolutePath() };
			
			// Add item
			for (int i = 0; i < 4; i++) {
				// The loop count is fixed at four, so the shortcuts string array must hold at
				// least four entries; any extra entries are ignored.
				GridItemModel model = new GridItemModel();
				model.name = foldernames[i];
				model.filePath = paths[i];
				// Bitmaps are decoded here on the loader thread, so getView only has to assign
				// them.
				model.icon = BitmapFactory.decodeResource(res, icons[i]);
				
				list.add(model);
			}
			
			return list;
		}
	}

}
