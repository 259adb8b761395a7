/*
 * Lets the user browse the album tree stored in the database and return the open album's id as the
 * activity result. mCurrentGridItemModel is the open album, and one stack holds the parents passed
 * through while another holds the grid scroll states. Each move, refresh or new album calls
 * initLoader, which restarts loader 0 with the current album id. The loader reads the child albums
 * of that id into GridItemModels, and onLoadFinished hands them to the adapter and sets the path
 * title. Menu items go up a level, refresh or flip the sort order, and a button opens a dialog
 * that adds a child album under the current one.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseArrayAdapter;
import com.galviro.backupmyphoto.base.BaseAsyncTaskLoader;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.base.BaseGridFragment;
import com.galviro.backupmyphoto.base.BaseGridItemModel;
import com.galviro.backupmyphoto.dialog.SingleInputDialog;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.GridItemViewHolder;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * The 'picker album' fragment, shows folder structure of database
 */
public class PickerAlbumFragment extends BaseGridFragment implements 
	BaseDialog.Callbacks, LoaderManager.LoaderCallbacks<List<PickerAlbumFragment.GridItemModel>> {
	
	/** Fragment tag */
	public static final String TAG = "tag_fragment_picker_album";
	
	/** 'Add album' dialog ID */
	private final int DIALOG_ID_ADD_ALBUM = 100;
	
	/** Result key */
	public static final String RESULT_ARG_ALBUM_ID = "result_arg_album_id";
	
	/** Grid adapter */
	private MyArrayAdapter mAdapter;
	
	/** Use to store the user visited tree hierarchy */
	private Stack<Parcelable> mStackGridViewState;
	/**
	 * Holds the albums passed through, with the nearest parent on top; upOneLevel pops from it.
	 */
	private Stack<GridItemModel> mStackGridItemModel;
	/**
	 * The album whose children are listed and whose id the Ok button returns.
	 */
	private GridItemModel mCurrentGridItemModel;
	
	/** UI Controls */
	private TextView mTextViewFragmentTitle;	
	private Button mButtonNew;
	private Button mButtonOk;

	/**
	 * New instance for this fragment
	 * 
	 * @return The {@code PickerAlbumFragment} class
	 */
	public static PickerAlbumFragment newInstance() {
		
		// No arguments are needed, because browsing always starts at the root album.
		return new PickerAlbumFragment();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
        // Create stacks of visited albums and grid states
        mStackGridItemModel =  new Stack<GridItemModel>();
        mStackGridViewState = new Stack<Parcelable>();
        
        // Start at the root album
        mCurrentGridItemModel    = new GridItemModel();
        // The same root id is the loader's default when its Bundle lacks an album id.
        mCurrentGridItemModel.id = C.ALBUM_ID_TOP_LEVEL;
        
        // Set current folder name
        mCurrentGridItemModel.name = C.ALBUM_NAME_ROOT;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);	

        // Set empty text in grid view
        setEmptyText(getString(R.string.No_album_found));	    
        
        Activity activity = getActivity();
        
        // Get the fragment title text view
        mTextViewFragmentTitle = (TextView)activity.findViewById(R.id.textView_CurrentPath);
        // The title and buttons belong to the activity layout, so they are looked up here, once
        // the activity's views exist.
        mTextViewFragmentTitle.setVisibility(View.VISIBLE);
        
        mButtonNew = (Button)activity.findViewById(R.id.button_New);
        mButtonOk  = (Button)activity.findViewById(R.id.button_Ok);
        
        // Set button new click listener
        mButtonNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
	        	showAddAlbumDialog();
				
			}
		});
        
        // Set button ok click listener
        mButtonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				// Returns the album that is open, not a tapped one, so pressing Ok without
				// navigating returns the root id.
				intent.putExtra(RESULT_ARG_ALBUM_ID, mCurrentGridItemModel.id);
				C.resetTimer();
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				
			}
		});
		
		// No adapter, use loader
		if (mAdapter == null)
			initLoader();
		else
			initGridViewStyle();		
		
	}
	
	// added menu items in action bar
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		
		// Inflate the menu resource file
		inflater.inflate(R.menu.fragment_picker_album, menu);

		menu.setGroupVisible(R.id.menuGroup_Normal, true);
		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);

		// Up is hidden at the root; initLoader invalidates the menu after each move so this runs
		// again.
		menu.findItem(R.id.action_up_one_level).setVisible(mCurrentGridItemModel.id != C.ALBUM_ID_TOP_LEVEL);
		
	}

	// Menu item click 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean itemSelected = true;		
		
		switch (item.getItemId()) {
		
		// Up, refresh and sort are handled here; any other item goes to the superclass.
		case R.id.action_up_one_level:
			upOneLevel();
			break;
			
		case R.id.action_refresh:
			initLoader();
			break;
			
		case R.id.action_sort:
			toggleSortList();
			break;
			
		default:
			itemSelected = super.onOptionsItemSelected(item);
			break;
			
		}
		
		return itemSelected;
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// Column count and padding are resources, so they are read again for the new orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || 
			newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			initGridViewStyle();
		
	}	

	@Override
	public void onGridItemClick(GridView grid, View gridItemContent, int position, long id) {
		
		super.onGridItemClick(grid, gridItemContent, position, id);
		
		// Pushes the grid state and then a null for every step down. The child's load pops the
		// null, so it does not restore; going up later pops the parent's state. Example: tapping
		// album A at the root leaves [rootState]; Up restores rootState.
		mStackGridViewState.push(getGridView().onSaveInstanceState());
		mStackGridViewState.push(null);
		
		// Store current folder in to the stack
		mStackGridItemModel.push(mCurrentGridItemModel);
		
		// Get new GridItem from current selected item
		mCurrentGridItemModel = mAdapter.getItem(position);
		
		initLoader();
		
	}

	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
		
    	// Hiding the grid lets onLoadFinished take its branch that sets new data and restores the
    	// scroll.
    	if (isGridShown())
    		setGridShownNoAnimation(false);
        
        return new MyListLoader(getActivity(), args);
        
	}

	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
		
    	// The data is applied only while the grid is hidden, which onCreateLoader ensures for each
    	// load started here.
    	if (!isGridShown()) {
    		
        	if (mAdapter == null)
        		initAdapter();
        	
        	mAdapter.setData(data, true);
    		setGridAdapter(mAdapter);
    		
    		setGridShown(true);
    		
    		// Restore the scroll position of previous listView
    		if (!mStackGridViewState.isEmpty()) {
    			
    			// Each finished load pops one entry, so the pushes in onGridItemClick and these
    			// pops stay paired.
    			Parcelable gridViewState = mStackGridViewState.pop();
    			
    			if (gridViewState != null)
    				getGridView().onRestoreInstanceState(gridViewState);
    			
    		}
    		
    	}
    	
    	// Set current absolute path
    	mTextViewFragmentTitle.setText(DatabaseHelper.newInstance(getActivity())
    		.getAlbumFullPath(mCurrentGridItemModel.id));
		
	}

	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader) {
		
    	// The adapter may not exist yet if the loader resets before its first result.
    	if (mAdapter != null) {
    		
    		mAdapter.clear();
    		mAdapter.notifyDataSetChanged();
    		
    	}
		
	}
	
	@Override
	public void onDialogResponse(int dialogId, int which, Bundle bundle) {
				
		switch (dialogId) {		
		// The new album's parent is the open album; on success the list reloads so it shows up.
		case DIALOG_ID_ADD_ALBUM:
			
			// User clicked OK button
			if (which == Dialog.BUTTON_POSITIVE) {
				
				Activity activity = getActivity();
				DatabaseHelper databaseHelper = new DatabaseHelper(activity);
				
				boolean isAddAlbumSuccessful = databaseHelper.addAlbum(
					bundle.getString("arg_str_input"),
					mCurrentGridItemModel.id);
				
				if (isAddAlbumSuccessful) {
									
					// Refresh the list
					initLoader();
					
					// Show success message
					Toast.makeText(activity, R.string.Album_created, 
							Toast.LENGTH_SHORT).show();
					
				} else {
					
					// Show error message
					Toast.makeText(activity, R.string.Create_album_failed, 
							Toast.LENGTH_SHORT).show();
					
				}
				
			}
			break;

		}
		
	}
	
	/**
     * Show 'add album' {@code Dialog}
     */
    public void showAddAlbumDialog() {

        // New content of arguments
    	Bundle arguments = new Bundle();
    	arguments.putString("arg_str_title", getString(R.string.Add_album));
    	arguments.putString("arg_str_hint", getString(R.string.Add_album));
    	arguments.putString("arg_str_empty_error_text", 
    			getString(R.string.Album_name_cannot_be_empty));
    	// The dialog reads these argument keys, and its text comes back in the response Bundle
    	// under arg_str_input.
    	arguments.putBoolean("arg_bool_check_safe_string", true);

        // Show dialog
        SingleInputDialog.newInstance(arguments)
    	    .setDialogCallbacks(PickerAlbumFragment.this)
    	    .show(PickerAlbumFragment.this, DIALOG_ID_ADD_ALBUM);	    	
    	
    }	
	
	/**
     * Return true if current folder is root, otherwise go one level up
     * 
     * @return True if current is root 
     */
	public boolean canFinish() {
		
    	// Return if current folder is root
    	try {
    		
        	// Below the root, this goes up one level and returns false; for example, two levels
        	// deep, two calls return false and the third returns true. An exception is logged and
        	// the root case below runs.
        	if(mCurrentGridItemModel.id != C.ALBUM_ID_TOP_LEVEL) {
        		
        		upOneLevel();
        		
        		return false;
        		
        	}
        	
    	} catch (Exception error) { C.log(error); }
    	
    	// At the root, loading stops before true is returned.
    	stopLoader();
		
		return true;
		
	}
	
	private void initGridViewStyle() {
		
		// The padding value is used on all four sides of the grid.
		int padding = getResources().getDimensionPixelSize(R.dimen.grid_item_list_padding);
		
		GridView gridView = getGridView();
		
		gridView.setNumColumns(getResources().getInteger(R.integer.grid_item_list_num));
		gridView.setPadding(padding, padding, padding, padding);
		
	}	
	
	/**
     * Go one level up in the tree
     */
    private void upOneLevel() {
    	
    	// With an empty stack, going up does nothing, so calling it at the root is harmless.
    	if(!mStackGridItemModel.empty()) {
    		
    		mCurrentGridItemModel = mStackGridItemModel.pop();
    		
    		initLoader();
    		
    	}
    	
    }
    
    /**
     * Toggle sort list ascending or descending order
     */
    private void toggleSortList() {
    	
    	// The flipped preference is stored first because sortData reads the order back from
    	// preferences.
    	PreferenceHelper preferenceHelper = new PreferenceHelper(getActivity());
    	
    	boolean isAscending = preferenceHelper.isPhotoPickerListAscending();
    	preferenceHelper.setPhotoPickerListAscending(!isAscending);
    	
    	mAdapter.sortData();
    	
    }
	
	/**
	 * The grid item model for 'picker album'
	 */
	public static class GridItemModel extends BaseGridItemModel {
		
		public long id;
		public String name;
		
	}
	
	/**
	 * Grid adapter for 'picker album'
	 */
	public static class MyArrayAdapter extends BaseArrayAdapter<GridItemModel> {
		
		/**
		 * Decoded once for each adapter and shared by every item view.
		 */
		private final Bitmap mIcon;
		
		public MyArrayAdapter(Context context) {
			
			super(context);
			
			mIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_album);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			GridItemModel gridItemModel = getItem(position);
			
			GridItemViewHolder gridItemViewHolder;
			
			// Recycled views keep their holder, icon and background, so only the title is set for
			// each position.
			if (convertView != null)
				gridItemViewHolder = (GridItemViewHolder)convertView.getTag();
			else {
				
				convertView = getLayoutInflater().inflate(
						R.layout.view_grid_item_list_2, parent, false);
				
				gridItemViewHolder = new GridItemViewHolder(convertView);
				gridItemViewHolder.setBackgroundRes(R.drawable.grid_item_list);
				
				gridItemViewHolder.setThumbnailBitmap(mIcon);
				gridItemViewHolder.setSelectorVisibility(View.GONE);
				
				convertView.setTag(gridItemViewHolder);
				
			}
			
			gridItemViewHolder.setTitle(gridItemModel.name);
			
			return convertView;
			
		}
		
		@Override
		public void sortData() {
			
			// Check if grid adapter has items
			if (getCount() > 0) {
				
				// The order is read once for each sort and captured by the comparator; for
				// example, with ascending order, beta and Alpha sort as Alpha, then beta, ignoring
				// case.
				final boolean isAscending = PreferenceHelper.newInstance(getContext())
						.isPhotoPickerListAscending();
				
				super.sort(new Comparator<GridItemModel>() {
					
					@Override
					public int compare(GridItemModel lhs, GridItemModel rhs) {
						
						return isAscending ? lhs.name.compareToIgnoreCase(rhs.name) :
							rhs.name.compareToIgnoreCase(lhs.name);
						
					}
				});
				
			}
			
		}
		
	}
	
	/**
	 * The content loader for 'picker album'
	 */
	public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
		
		/** Arguments key */
		public static final String ARG_LONG_CURRENT_ALBUM_ID = "arg_long_current_album_id";
		
		/** Arguments variables */
		private final long mCurrentAlbumId;
		
		public MyListLoader(Context context, Bundle arguments) {
			
			super(context);
			
			// If the Bundle has no album id, the root level is loaded.
			mCurrentAlbumId = arguments.getLong(ARG_LONG_CURRENT_ALBUM_ID, C.ALBUM_ID_TOP_LEVEL);
			
		}

		@Override
		public List<GridItemModel> loadInBackground() {
			
			List<GridItemModel> gridItemModelList = new ArrayList<GridItemModel>();
			
			// Open data base
			DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
			
			// Get data in data base
			Cursor cursor = databaseHelper.getAlbumByParentId(mCurrentAlbumId);
			
			// The do-while reads the current row before moving on, so it relies on
			// getAlbumByParentId returning either null or a cursor that already sits on its first
			// row.
			if (cursor == null)
				return gridItemModelList;
			
			// A cancelled load stops adding rows, and the cursor is still closed below.
			do {
				
				// If internal wants stop
				if(isCancelled())
					break;
				
				GridItemModel model = new GridItemModel();
				model.id = cursor.getLong(DatabaseHelper.ColumnIndex.ALBUM_ID);
				model.name = cursor.getString(DatabaseHelper.ColumnIndex.ALBUM_NAME);
				
				gridItemModelList.add(model);
				
			} while (cursor.moveToNext());
			
			cursor.close();
				
			return gridItemModelList;
			
		}
		
	}
	
	/**
	 * Stop the loader
	 */
	private void stopLoader() {
		
		// Cancel the loading operation
		Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);
		
		// If loader exists
		if(loader != null)
			loader.stopLoading();		
		
	}
	
	/**
	 * Initialize the loader
	 */
	private void initLoader() {
		
		// Grid style and menu are refreshed before every load, and loader 0 is restarted when it
		// exists so it takes the new album id.
		LoaderManager loaderManager = getLoaderManager();
		
		// New content of arguments
		Bundle arguments = new Bundle();
		arguments.putLong(MyListLoader.ARG_LONG_CURRENT_ALBUM_ID, mCurrentGridItemModel.id);
		
		initGridViewStyle();
		
		getSherlockActivity().supportInvalidateOptionsMenu();
		
		// If loader exists
		if (loaderManager.getLoader(0) != null)
			loaderManager.restartLoader(0, arguments, this);
		else
			loaderManager.initLoader(0, arguments, this);		
		
	}
	
	/**
	 * Initialize the grid adapter 
	 */
	private void initAdapter() {
		
		// Built from the application context, so the adapter, which the retained fragment keeps
		// across recreation, refers to no single activity.
		mAdapter = new MyArrayAdapter(getActivity().getApplicationContext());
		
	}	

}
