/*
 * Lists the files shared into the app through a send intent, lets the user pick some of them and
 * hands the chosen paths to BackupService. onActivityCreated wires the bottom bar and calls
 * initLoader, which passes the activity's intent to MyListLoader. The loader turns each shared URI
 * into a GridItemModel off the main thread. onLoadFinished fills MyArrayAdapter and checks every
 * item, and the adapter's data-set callback then keeps the action mode, backup button and ad in
 * step with the checked count. Dialog answers come back through onDialogResponse, keyed by the
 * DIALOG_ID constants, and the retained instance keeps mAdapter alive across rotation.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.galviro.backupmyphoto.PhotoViewerActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseArrayAdapter;
import com.galviro.backupmyphoto.base.BaseAsyncTaskLoader;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.base.BaseGridItemModel;
import com.galviro.backupmyphoto.base.BaseImageArrayAdapter;
import com.galviro.backupmyphoto.base.BaseMultiStyleGridFragment;
import com.galviro.backupmyphoto.dialog.ConfirmBackupDialog;
import com.galviro.backupmyphoto.dialog.ConfirmDialog;
import com.galviro.backupmyphoto.dialog.PromptDialog;
import com.galviro.backupmyphoto.dialog.SingleChoiceListDialog;
import com.galviro.backupmyphoto.service.BackupService;
import com.galviro.backupmyphoto.util.AnimationCollection;
import com.galviro.backupmyphoto.util.BitmapWorker;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.GridItemViewHolder;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PickerPhotoReceiverFragment extends BaseMultiStyleGridFragment implements 
									LoaderManager.LoaderCallbacks<List<PickerPhotoReceiverFragment.GridItemModel>>, BaseDialog.Callbacks {
	public static final String TAG = "tag_fragment_picker_photo_receiver";
	
	/**
	 * These three ids are the only way onDialogResponse can tell which dialog answered, so each
	 * must be distinct.
	 */
	private final int DIALOG_ID_CHANGE_VIEW = 100;
	private final int DIALOG_ID_CONFIRM_BACKUP = 101;
	private final int DIALOG_ID_CONFIRM_REMOVE = 102;
	
	/**
	 * Checked in onActivityResult to react only when PhotoViewerActivity returns.
	 */
	private final int REQUEST_CODE_PHOTO_VIEWER = 200;
	
	private Button mButtonBackup;
	private AdView mAdView;
	private FrameLayout mFrameLayoutBottomBar;
	
	/**
	 * Non-null exactly while the selection action mode is open: onCreateActionMode sets it and
	 * onDestroyActionMode clears it. onGridItemClick uses it to choose between toggling a check
	 * and opening the viewer.
	 */
	private ActionMode mActionMode;
	private final MyActionMode mDefaultActionMode = new MyActionMode();
	private MyArrayAdapter mAdapter;
	private String mViewerCacheFolderPath;
	
	/**
	 * Set once the ad has loaded; the selection callback reads it to pick between ad-aware and
	 * button-only animations.
	 */
	private boolean mIsAdViewLoaded = false;
	
	public static PickerPhotoReceiverFragment newInstance() {		
		return new PickerPhotoReceiverFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps mAdapter through configuration changes, so
		// onActivityCreated then only restyles the grid instead of loading again.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
					
		setEmptyText(getString(R.string.No_files_or_failed_to_retrieve));
					
		final Activity activity = getActivity();
		
		// A long press toggles the item's check, which starts action mode through the adapter
		// callback; returning false without an adapter leaves the press unhandled.
		getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				boolean itemConsumed = true;
				
				if (mAdapter != null) {
					mAdapter.toggleItemChecked(position, true);					
				} else {
					itemConsumed = false;
				}
				
				return itemConsumed;
			}			
		});
		
		mFrameLayoutBottomBar = (FrameLayout) activity.findViewById(R.id.frameLayout_BottomBar);
		mAdView = (AdView) activity.findViewById(R.id.adView);
		// When the ad loads while the backup button is showing, the ad stays hidden so the bar
		// keeps the button; otherwise the bar and ad are shown.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				
				mIsAdViewLoaded = true;
				
				if (mButtonBackup.getVisibility() == View.VISIBLE) {
					mAdView.setVisibility(View.GONE);
				} else {
					mFrameLayoutBottomBar.setVisibility(View.VISIBLE);
					mAdView.setVisibility(View.VISIBLE);
				}			
			}
		});
					
		// The viewer cache path is computed once here and handed to PhotoViewerActivity on every
		// item tap.
		File viewerCacheFolder = C.getCacheFolder(activity, false, C.CACHE_FOLDER_VIEWER);
		mViewerCacheFolderPath = viewerCacheFolder.getAbsolutePath();
		
		mButtonBackup = (Button) getActivity().findViewById(R.id.button_Ok);
		mButtonBackup.setText(R.string.Backup);
		mButtonBackup.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showConfirmBackupDialog();
			}
		});
				
		// A null adapter means a first start, so the list is loaded; a retained adapter only needs
		// its grid style reapplied.
		if (mAdapter == null) {
			initLoader();
		} else {
			initGridViewStyle();
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
				
		inflater.inflate(R.menu.fragment_picker_photo_receiver, menu);
		// Only the normal group is shown here; the action group is made visible by MyActionMode in
		// its own menu.
		menu.setGroupVisible(R.id.menuGroup_Normal, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemConsumed = true;
		
		switch (item.getItemId()) {
		case R.id.action_change_view:
			showChangeViewDialog();			
			break;
			
		case R.id.action_sort:
			toggleSortList();
			break;
				
		default:
			itemConsumed = super.onOptionsItemSelected(item);
			break;
		}
		
		return itemConsumed;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only landscape and portrait changes re-run initGridViewStyle; other orientation values
		// leave the grid as it is.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
		case Configuration.ORIENTATION_PORTRAIT:
			initGridViewStyle();
			break;			
		}
	}
	
	@Override
	protected String onGetGridViewStylePrefKey() {				
		return getString(R.string.prefKey_photo_picker_storage_grid_view_style);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Returning from the viewer reloads the list only when no adapter exists yet.
		if (requestCode == REQUEST_CODE_PHOTO_VIEWER) {
			if (mAdapter == null) {
				initLoader();
			}
		}		
	}
	
	@Override
	public void onGridItemClick(GridView l, View v, int position, long id) {
		super.onGridItemClick(l, v, position, id);
		
		// While action mode is open a tap only toggles the check; otherwise the tapped file path
		// and the viewer cache folder go to the viewer.
		if (mActionMode != null) {
			mAdapter.toggleItemChecked(position, true);
		} else {
			Bundle args = new Bundle();
			args.putString("arg_string_file_path", 
					mAdapter.getItem(position).filePath);
			args.putString("arg_str_cache_folder_path", 
					mViewerCacheFolderPath);
			
			Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
			intent.setAction("action_call_from_parent");
			intent.putExtra("arg", args);
			startActivityForResult(intent, REQUEST_CODE_PHOTO_VIEWER);
		}
	}
		
	@Override
	public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
		// Backup confirmation forwards the dialog's path array and delete-source flag to
		// BackupService and closes the activity; removal rebuilds the list without the checked
		// positions.
		if (whichButton ==  DialogInterface.BUTTON_POSITIVE) {
			if (dialogId == DIALOG_ID_CONFIRM_BACKUP) {
				Intent intent = new Intent(getActivity(), BackupService.class);
				intent.putExtra("arg_ar_str_file_paths", 
						data.getStringArray("arg_ar_str_file_paths"));
				intent.putExtra("arg_bool_delete_source", 
						data.getBoolean("arg_bool_delete_source"));
				
				getActivity().startService(intent);
				getActivity().finish();
			} else if (dialogId == DIALOG_ID_CONFIRM_REMOVE) {
				// The adapter's items are copied into a new list so positions can be removed
				// before the list is handed back with setData.
				List<GridItemModel> newList = new ArrayList<GridItemModel>();
				
				int adapterCount = mAdapter.getCount();
				
				for (int i = 0; i < adapterCount; ++i) {
					GridItemModel gridItem = mAdapter.getItem(i);
					
					newList.add(gridItem);
				}
				
				List<Integer> positions = mAdapter.getCheckedItemPositions();
				
				// Remove from the end so earlier positions stay valid
				for (int i = positions.size() - 1; i >= 0; --i) {					
					newList.remove(positions.get(i).intValue());
				}
				
				mAdapter.setData(newList, false, false);					
			}
		} else if (dialogId == DIALOG_ID_CHANGE_VIEW
				&& whichButton != DialogInterface.BUTTON_NEGATIVE
				&& whichButton != DialogInterface.BUTTON_POSITIVE) {
			int gridViewStyle;
			
			switch (whichButton) {
			case 0:
				gridViewStyle = C.GRID_VIEW_LIST;
				break;
			
			case 1:
				gridViewStyle = C.GRID_VIEW_DETAILS;
				break;
				
			default:
				gridViewStyle = C.GRID_VIEW_TILE;
				break;
			}
			
			// Choosing the style already in use does nothing; a new style is saved and applied,
			// then initLoader rebinds the adapter.
			if (gridViewStyle != getGridViewStyle()) {
				switch (whichButton) {
				case 0:
					setGridViewStyle(C.GRID_VIEW_LIST, true);
					break;
				
				case 1:
					setGridViewStyle(C.GRID_VIEW_DETAILS, true);
					break;
					
				default:
					setGridViewStyle(C.GRID_VIEW_TILE, true);
					break;
				}
				
				initLoader();
			}			
		}
	}
	
	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
		// Hiding the grid while loading is what lets onLoadFinished take its first-load branch.
		if (isGridShown()) {			
			setGridShownNoAnimation(false);
		}
		
		return new MyListLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {		
		// First display builds the adapter, shows the grid and checks every item, which through
		// the adapter callback opens action mode and brings up the backup button.
		if (!isGridShown()) {
			if (mAdapter == null) {
				initAdapter();
			}
			
			mAdapter.setData(data, true, true);
			
			setGridAdapter(mAdapter);
			setGridShown(true);
			
			mAdapter.setAllItemsChecked(true, true);
		} else {
			// Once the grid is shown, new loader data is applied only while action mode is open,
			// and it re-checks all items.
			if (mActionMode != null && mAdapter != null) {
				mAdapter.setData(data, true, true);
				
				mAdapter.setAllItemsChecked(true, true);
			}
		}		
	}
	
	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader) {
		// Drops the adapter's data when the loader is reset.
		if (mAdapter != null) {
			mAdapter.setData(null, false, true);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Flips the stored sort direction first, because sortData reads the preference when it runs.
	 */
	private void toggleSortList() {
		PreferenceHelper prefHelper = new PreferenceHelper(getActivity());		
		prefHelper.setPhotoPickerListAscending(!prefHelper.isPhotoPickerListAscending());
		
		mAdapter.sortData();
	}
	
	private void initLoader() {
		LoaderManager lm = getLoaderManager();
		Bundle args = new Bundle();
		// The activity's intent travels in the loader args, which is how MyListLoader reaches the
		// shared URIs.
		args.putParcelable(Intent.EXTRA_INTENT, getActivity().getIntent());
		
		initGridViewStyle();
		// Invalidating the options menu refreshes it after the grid style is applied.
		getSherlockActivity().supportInvalidateOptionsMenu();
		
		// With an adapter present nothing is reloaded: its cache is rebuilt, the current style
		// applied and it is attached again.
		if (mAdapter != null) {
			setGridShownNoAnimation(false);
			
			mAdapter.initCache();
			mAdapter.setGridViewStyle(getGridViewStyle());			
		    setGridAdapter(mAdapter);
		    setGridShown(true);
		} else {
			// Loader 0 is restarted when it already exists so the fresh args are used; otherwise
			// it is created.
			if (lm.getLoader(0) != null) {
				lm.restartLoader(0, args, this);
			} else {
				lm.initLoader(0, args, this);
			}        
		}		
	}
	
	private void initAdapter() {
		mAdapter = new MyArrayAdapter(getActivity().getApplicationContext());
		mAdapter.setGridViewStyle(getGridViewStyle());
		// Runs after the adapter's data or checks change. For three checked items it opens action
		// mode if needed, sets the title from x_selected with 3 and invalidates so
		// onPrepareActionMode runs again; at zero it ends action mode.
		mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {			
			@Override
			public void onDataSetChangedListener() {				
				int checkedCount = mAdapter.getCheckedItemPositions().size();
				
				if (checkedCount > 0) {
					if (mActionMode == null) {
						getSherlockActivity().startActionMode(mDefaultActionMode);
					}
					
					// startActionMode calls onCreateActionMode, which assigns mActionMode before
					// it is used here.
					mActionMode.setTitle(getString(
							R.string.x_selected, checkedCount));
					mActionMode.invalidate();
				} else if (mActionMode != null) {
					mActionMode.finish();
				}				
				
				// The button is animated only on a real change of state, so repeated callbacks
				// with items still checked leave it alone.
				if (checkedCount > 0) {
					if (mButtonBackup.getVisibility() == View.GONE) {
						AnimationCollection anim = new AnimationCollection(
								getActivity(), mButtonBackup, mAdView, mFrameLayoutBottomBar);
						
						if (mIsAdViewLoaded) {
							anim.hideAdViewAndShowButton();
						} else {							
							anim.showButtonAndFlashContainer(); 
						}
					}
				} else {					
					if (mButtonBackup.getVisibility() == View.VISIBLE) {
						AnimationCollection anim = new AnimationCollection(
								getActivity(), mButtonBackup, mAdView, mFrameLayoutBottomBar);
						
						if (mIsAdViewLoaded) {
							anim.hideButtonAndShowAdView();
						} else {
							anim.hideButton(true);
						}						
					}
				}
			}			
		});
	}
	
	private void showChangeViewDialog() {
		int selectedIndex;
		Bundle args = new Bundle();
		args.putString("arg_str_title", getString(R.string.Change_view));
		args.putString("arg_str_negative_text", 
				getString(R.string.Cancel));
		args.putStringArray("arg_ar_str_items_array", 
				getResources().getStringArray(R.array.grid_view_styles));
		args.putIntArray("arg_ar_int_items_icon", new int[] {
				R.drawable.ic_grid_view_style_lists, 
				R.drawable.ic_grid_view_style_details, 
				R.drawable.ic_grid_view_style_grid
		});
		
		// Maps the current style to the row to preselect, the inverse of the mapping in
		// onDialogResponse.
		switch (getGridViewStyle()) {
		case C.GRID_VIEW_LIST:
			selectedIndex = 0;
			break;
		
		case C.GRID_VIEW_DETAILS:
			selectedIndex = 1;
			break;
			
		default:
			selectedIndex = 2;
			break;
		}
		
		args.putInt("arg_selected_index", selectedIndex);
		
		SingleChoiceListDialog.newSingleChoiceInstance(args)
				.setDialogCallbacks(this)
				.show(this, DIALOG_ID_CHANGE_VIEW);
	}
	
	private void showConfirmBackupDialog() {
		// Collects the file path of each checked item, in the order the adapter reports the
		// positions.
		List<Integer> positions = mAdapter.getCheckedItemPositions();		
		List<String> filePaths = new ArrayList<String>();		
				
		int positionsCount = positions.size();
		
		for (int i = 0; i < positionsCount; ++i) {
			GridItemModel gridItem = mAdapter.getItem(positions.get(i));
			
			filePaths.add(gridItem.filePath);
		}
		
		Bundle args = new Bundle();
		args.putStringArray("arg_ar_str_file_paths", 
				filePaths.toArray(new String[filePaths.size()]));
		
		ConfirmBackupDialog.newBackupInstance(args)
				.setDialogCallbacks(this)
				.show(this, DIALOG_ID_CONFIRM_BACKUP);
	}
	
	private void showPhotoDetailsDialog() {				
		// Reached only from action_details, which is visible only with exactly one item checked,
		// so the first checked position is that item.
		GridItemModel gridItem = mAdapter.getItem(mAdapter.getCheckedItemPositions().get(0));
		File selectedPhoto = new File(gridItem.filePath);
		
		if (selectedPhoto.exists()) {
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.Name) + "\n").append(selectedPhoto.getName() + "\n\n")
				.append(getString(R.string.Size) + "\n").append(C.getReadableFileSize(selectedPhoto.length()) + "\n\n")
				.append(getString(R.string.Last_modified_date) + "\n").append(C.getReadableDateTime(selectedPhoto.lastModified()) + "\n\n")
				.append(getString(R.string.File_path) + "\n").append(selectedPhoto.getAbsolutePath());
			
			Bundle args = new Bundle();
			args.putString("arg_str_title", 
					getString(R.string.Details));
			args.putString("arg_str_message", message.toString());
			
			PromptDialog.newInstance(args).show(this, 0);
		} else {
			// A file gone since loading shows a toast and calls initLoader instead of opening the
			// dialog.
			Toast.makeText(getActivity(), 
					R.string.Photo_is_missing, Toast.LENGTH_SHORT).show();
			initLoader();
		}								
	}
	
	private void showConfirmRemoveDialog() {
		Bundle args = new Bundle();
		args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
		args.putString("arg_str_title", 
				getString(R.string.Remove_selected_items_from_list_q));
		
		ConfirmDialog.newInstance(args)
					.setDialogCallbacks(this)
					.show(this, DIALOG_ID_CONFIRM_REMOVE);
	}
	
	private void viewPhotoWithOtherApps(int position) {
		// Any position below 1, including the 0 passed from action mode, is replaced by the first
		// checked position; with item 4 checked the call opens item 4.
		if (position < 1) {
			position = mAdapter.getCheckedItemPositions().get(0);
		}
		
		File selectedPhoto = new File(mAdapter.getItem(position).filePath);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(selectedPhoto), "image/*");

        // The view intent is started only when C.isIntentSafe approves it.
        if (C.isIntentSafe(getActivity(), intent)) {
        	startActivity(intent);
        }
	}
		
	/**
	 * Drives the selection action mode that the adapter callback opens and closes as items are
	 * checked.
	 */
	private final class MyActionMode implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {			
			// Stored so the adapter callback can set the title, invalidate or finish this mode.
			mActionMode = mode;
						
			mode.getMenuInflater().inflate(R.menu.fragment_picker_photo_receiver, menu);
			menu.setGroupVisible(R.id.menuGroup_Action, true);
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Details and view-with act on a single file, so two or more checked items hide both.
			boolean enabled = mAdapter.getCheckedItemPositions().size() == 1;
						
			menu.findItem(R.id.action_details).setVisible(enabled);
			menu.findItem(R.id.action_view_with).setVisible(enabled);
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {			
			boolean itemConsumed = true;
			
			switch (item.getItemId()) {
			case R.id.action_select_all:
				mAdapter.setAllItemsChecked(true, true);
				break;
			
			case R.id.action_delete:
				showConfirmRemoveDialog();
				break;
				
			case R.id.action_details:
				showPhotoDetailsDialog();
				break;
				
			case R.id.action_view_with:
				viewPhotoWithOtherApps(0);
				break;
				
			default:
				itemConsumed = false;
				break;
			}
			
			return itemConsumed;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// mActionMode is cleared before unchecking; the callback fired by setAllItemsChecked
			// then finds it null and does not finish this mode a second time, and it hides the
			// backup button.
			mActionMode = null;
			
			mAdapter.setAllItemsChecked(false, true);
		}		
	}
		
	/**
	 * One listed file; name is the sort key and filePath identifies it in the cache, the viewer
	 * and the backup request.
	 */
	public static class GridItemModel extends BaseGridItemModel {
		public String name;
		public String filePath;
		
		public String listDesc;
		public String detailsDesc;		
		
		/**
		 * Set by the adapter when a thumbnail load fails, after which getView shows the error
		 * bitmap without decoding again.
		 */
		public boolean hasError;
		
		public GridItemModel(File file, String sizeText, String lastDateModifiedText) {
			this.name = file.getName();
			this.filePath = file.getAbsolutePath();
			
			// The size label and readable size joined by a space; detailsDesc puts the date label,
			// the date and this text on three lines.
			this.listDesc = sizeText + " " + C.getReadableFileSize(file.length());
			
			this.detailsDesc = lastDateModifiedText + "\n"
					+ C.getReadableDateTime(file.lastModified()) + "\n"
					+ listDesc;			
			
			this.hasError = false;
		}
	}
	
	public static class MyArrayAdapter extends BaseImageArrayAdapter<GridItemModel> 
															implements BitmapWorker.OnBitmapLoadedListener {		
		/**
		 * Disk cache folder handed to every BitmapWorker this adapter starts.
		 */
		private final String mCacheFolderPath;		
		private final Bitmap mErrorBitmap;
		
		public MyArrayAdapter(final Context context) {			
			super(context);
			
			mCacheFolderPath = C.getCacheFolder(getContext(), false, C.CACHE_FOLDER_LIST).getAbsolutePath();			
			// Decoded once and shared by all failed rows and workers.
			mErrorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_picture_error);
		}
		
		@Override
		public void sortData() {
			// Sorts by name ignoring case, in the direction read from preferences at sort time; an
			// empty adapter is left untouched.
			if (getCount() > 0) {
				final boolean isAscending = PreferenceHelper.newInstance(getContext()).isPhotoPickerListAscending();
				
				super.sort(new Comparator<GridItemModel>() {					
					@Override
					public int compare(GridItemModel lhs, GridItemModel rhs) {
						return isAscending ? lhs.name.compareToIgnoreCase(rhs.name) : 
									rhs.name.compareToIgnoreCase(lhs.name);
					}
				});
			}		
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemModel model = getItem(position);
			GridItemViewHolder holder;

			// Recycled views carry their holder in the tag, so only new views are inflated and
			// given a holder.
			if (convertView != null) {
				holder = (GridItemViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(getGridViewItemLayoutResId(), parent, false);
				holder = new GridItemViewHolder(convertView);				
				holder.setSubTitleMaxLines(3).setSelectorOnClickListener(null);
				
				convertView.setTag(holder);
			}
			
			holder.setTitle(model.name);
			
			// Tile style sets only the title; list and details add their matching description.
			switch (getGridViewStyle()) {
			case C.GRID_VIEW_LIST:
				holder.setSubTitle(model.listDesc);
				break;
				
			case C.GRID_VIEW_DETAILS:
				holder.setSubTitle(model.detailsDesc);
				break;
			}
			
			if (!model.hasError) {
				// The memory cache is checked first; on a miss a BitmapWorker decodes the file and
				// reports back through onBitmapLoaded with this position and path.
				Bitmap bitmap = getBitmapCache().getBitmapFromCache(model.filePath);
				
				holder.getThumbnailView().setScaleType(ScaleType.CENTER_CROP);
				
				if (bitmap != null) {					
					holder.setThumbnailBitmap(bitmap);					
				} else {				
					BitmapWorker task = new BitmapWorker(getContext(), holder.getThumbnailView(), mCacheFolderPath);
					task.setErrorBitmap(mErrorBitmap);
					task.setOnBitmapLoadedListener(this);
					task.loadBitmap(getContext().getResources(), position, holder.getThumbnailView(), model.filePath, getThumbnailSize());
				}
			} else {
				// A known failure shows the error bitmap centered rather than cropped.
				holder.getThumbnailView().setScaleType(ScaleType.CENTER);
				holder.setThumbnailBitmap(mErrorBitmap);
			}
			
			boolean isChecked = isItemChecked(position);

			if (holder.hasSelector()) {
				CheckBox cbx = holder.getSelectorView();
				
				// The checkbox is tagged with its position so the adapter's click handler can tell
				// which row was toggled.
				setPositionTag(cbx, position);
				cbx.setVisibility(View.VISIBLE);
				cbx.setChecked(isChecked);
				cbx.setOnClickListener(this);
			}
			
			// The background shows the checked state even when the row has no checkbox.
			if (isChecked) {				
				holder.setBackgroundRes(getGridViewItemBgActivatedResId());
			} else {				
				holder.setBackgroundRes(getGridViewItemBgResId());
			}
			
			return convertView;
		}

		@Override
		public void onBitmapLoaded(int position, String filePath, Bitmap bitmap) {
			// A decoded bitmap is cached by file path, so the next getView for that file skips the
			// worker.
			if (bitmap != null) {				
				getBitmapCache().addBitmapToCache(filePath, bitmap);
			} else if (position < getCount() && filePath.equals(getItem(position).filePath)) {
				// The failure is recorded so later getView calls skip decoding this item. A load
				// that ends after the list changed marks nothing.
				getItem(position).hasError = true;
			}
		}		
	}
	
	/**
	 * Loads the models for the shared files in the background.
	 */
	public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
		private final Intent mIntent; 
		
		public MyListLoader(Context context, Bundle args) {
			super(context);
			
			// The args must carry the intent under EXTRA_INTENT, as initLoader puts it.
			mIntent = args.getParcelable(Intent.EXTRA_INTENT);
		}

		@Override
		public List<GridItemModel> loadInBackground() {
			List<GridItemModel> list = new ArrayList<GridItemModel>();
			List<Uri> uris = new ArrayList<Uri>();
			String action = mIntent.getAction();
			
			// A missing or empty action, or SEND_MULTIPLE without streams, yields no URIs and an
			// empty list, so the empty text is shown.
			if (!C.isEmptyString(action)) {
				if (action.equals(Intent.ACTION_SEND)) {
					// A single share carries one stream URI.
					uris.add(mIntent.getParcelableExtra(Intent.EXTRA_STREAM));
				} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)
						&& mIntent.hasExtra(Intent.EXTRA_STREAM)) {
					uris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				}
			}
			
			ContentResolver cr = getContext().getContentResolver();
			String[] projection = { MediaStore.MediaColumns.DATA };
			String sizeText = getContext().getString(R.string.Size);
			String lastDateModifiedText = getContext().getString(R.string.Last_modified_date);
			
			// Each URI is tried on its own: a path naming an existing file is used directly, any
			// other is looked up in the provider. An exception is logged and skips only that URI.
			for (Uri uri : uris) {
				try {
					File photo = new File(uri.getPath());
					
					if (photo.exists()) {
						// Files inside the app's own data directory are left out of the list.
						if (!isAppPrivateFile(photo)) {
							list.add(new GridItemModel(photo, sizeText, lastDateModifiedText));
						}
					} else {
						// Not a plain file path, so resolve it through the content provider's data column
						Cursor cursor = cr.query(uri, projection, null, null, null);

						if (cursor != null && cursor.moveToFirst()) {
							int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
							
							File pathFile = new File(cursor.getString(dataColumn));
							
							if (pathFile.exists() && !isAppPrivateFile(pathFile)) {
								list.add(new GridItemModel(pathFile, sizeText, lastDateModifiedText));		
							}					
						}
						
						if (cursor != null) {
							cursor.close();
						}
					}
				} catch (Exception e) {
					C.log(e);
				}
			}
			
			return list;
		}
		
		/**
		 * Canonical paths resolve links and dot segments before comparing. The separator check
		 * matches only the directory itself or paths under it: with a data dir of /d/app, /d/app/x
		 * matches but /d/app2/x does not.
		 */
		private boolean isAppPrivateFile(File file) throws IOException {
			String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
	}
}
