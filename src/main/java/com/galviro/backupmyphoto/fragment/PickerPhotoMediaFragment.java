/*
 * Lets the user browse the device's MediaStore images, first as a list of albums (one entry per
 * bucket) and then as the photos of a tapped album, and hands the selected files to BackupService.
 * initLoader packs mAlbumId and mIsAlbum into the args of loader 0, and MyListLoader turns a
 * MediaStore query into GridItemModel rows. onLoadFinished feeds those rows to MyArrayAdapter,
 * which draws each item and fetches thumbnails through a cache and BitmapWorker. The adapter's
 * change callback turns the checked-item count into the action mode and the bottom-bar Backup
 * button. mStackGridViewState carries the album grid's scroll state across one trip into an album
 * and back.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.ImageView;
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
import com.galviro.backupmyphoto.util.BitmapCache;
import com.galviro.backupmyphoto.util.BitmapWorker;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.GridItemViewHolder;
import com.galviro.backupmyphoto.util.ImageFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Serves as the loader callback for its own MyListLoader and as the dialog callback for every
 * dialog it shows.
 */
public class PickerPhotoMediaFragment extends BaseMultiStyleGridFragment
                                      implements LoaderManager.LoaderCallbacks<List<PickerPhotoMediaFragment.GridItemModel>>,
                                                 BaseDialog.Callbacks {
	public static final String TAG = "tag_fragment_picker_photo_media";
	
	/**
	 * Keys of the loader args bundle; MyListLoader reads them back with defaults 0 and true.
	 */
	public static final String ARG_LONG_ALBUM_ID = "arg_long_album_id";
	public static final String ARG_BOOL_IS_ALBUM = "arg_bool_is_album";
	
	private MyArrayAdapter mAdapter;
	private ActionMode mActionMode;
	private Button mButtonBackup;
	private AdView mAdView;
	private FrameLayout mFrameLayoutBottomBar;
	
	/**
	 * Passed to each dialog's show() and returned as the id in onDialogResponse.
	 */
	private final int DIALOG_ID_CHANGE_VIEW = 100;
	private final int DIALOG_ID_CONFIRM_BACKUP = 101;
	private final int DIALOG_ID_CONFIRM_CLEAR_CACHE = 102;
	
	private final int REQUEST_CODE_PHOTO_VIEWER = 200;
	
	/**
	 * One callback object is reused every time an action mode is started.
	 */
	private final MyActionMode mDefaultActionMode = new MyActionMode();
	
	/**
	 * Entering an album pushes the album grid's saved state and then null. Each load that shows
	 * the grid pops one entry, so the album's own load takes the null and the load after going up
	 * restores the album list's scroll position.
	 */
	private Stack<Parcelable> mStackGridViewState = new Stack<Parcelable>();
	
	/**
	 * Passed to PhotoViewerActivity, and recomputed after the cache is cleared.
	 */
	private String mViewerCacheFolderPath;
	
	/**
	 * True while the album list is shown; false while the photos of bucket mAlbumId are shown.
	 */
	private boolean mIsAlbum = true;
	/**
	 * Set once an ad has loaded; it picks which bottom-bar animation runs when the selection
	 * changes.
	 */
	private boolean mIsAdViewLoaded = false;
	
	private long mAlbumId = 0;
	
	/* Constructor */
	
	public PickerPhotoMediaFragment() { }
	
	/* Lifecycle events */
	
	public static PickerPhotoMediaFragment newInstance() {
		return new PickerPhotoMediaFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained instance keeps mAdapter when the activity is recreated, which is why
		// onActivityCreated can skip reloading.
		setRetainInstance(true);
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(getString(mIsAlbum ? R.string.No_album_available
				: R.string.Album_is_empty));
	    
		final Activity activity = getActivity();
		
		// A long press checks or unchecks the item. Without an adapter the press is reported as
		// not consumed.
		getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean hasConsumed = true;
				
				if (mAdapter != null) {
					mAdapter.toggleItemChecked(position, true);
				} else {
					hasConsumed = false;
				}
				
				return hasConsumed;
			}
			
		});
		
		// These views belong to the host activity, so they are looked up again each time the
		// fragment is attached to an activity.
		mFrameLayoutBottomBar = (FrameLayout) activity.findViewById(R.id.frameLayout_BottomBar);
        mAdView = (AdView) activity.findViewById(R.id.adView);
		
		// While the Backup button is visible, meaning items are checked, a freshly loaded ad stays
		// hidden; otherwise the bar and the ad are shown.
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
		
		mViewerCacheFolderPath = C.getCacheFolder(activity, false, C.CACHE_FOLDER_VIEWER).getAbsolutePath();

		mButtonBackup = (Button) activity.findViewById(R.id.button_Ok);
		
		mButtonBackup.setText(R.string.Backup);
		mButtonBackup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfirmBackupDialog();
			}
			
		});
		
		// On the first attach there is no adapter, so a load starts; a retained instance only
		// reapplies the grid style to the existing data.
		if (mAdapter == null) {
			initLoader();
		} else {
			initGridViewStyle();
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
		inflater.inflate(R.menu.fragment_picker_photo, menu);

		// The Normal group is the one shown here; the Action group from the same menu file is
		// shown by MyActionMode.
		menu.setGroupVisible(R.id.menuGroup_Normal, true);
		
		// Hide unused option in this fragment.
		menu.findItem(R.id.action_sort).setVisible(false);
		menu.findItem(R.id.action_show_hidden).setVisible(false);
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Going up only makes sense inside an album; initLoader invalidates the menu so this is
		// checked again after every level change.
		menu.findItem(R.id.action_up_one_level).setVisible(!mIsAlbum);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hasConsumed = true;

        switch (item.getItemId()) {
            case R.id.action_up_one_level:
            	upOneLevel();
            break;

            case R.id.action_refresh:
            	// Reloads the current level with the same album id.
            	initLoader();
            break;

            case R.id.action_clear_cache:
            	showConfirmClearCacheDialog();
            break;

            case R.id.action_change_view:
            	showChangeViewDialog();
            break;
            
            default:
            	hasConsumed = super.onOptionsItemSelected(item);
            break;
        }

        return hasConsumed;
	}
	
	@Override
	public void onGridItemClick(GridView gridView, View view, int position, long id) {
		super.onGridItemClick(gridView, view, position, id);
		
		// While the action mode is open, a tap changes the selection instead of opening the item.
		if (mActionMode != null) {
			mAdapter.toggleItemChecked(position, true);
		} else {
			GridItemModel model = mAdapter.getItem(position);
			
			if (model.isAlbum) {
                // Two entries: the album grid's state, used after going back up, and a null that
                // the album's own load pops so nothing is restored there.
                mStackGridViewState.push(getGridView().onSaveInstanceState());
                mStackGridViewState.push(null);

                getSherlockActivity().getSupportActionBar().setSubtitle(model.name);

                // initLoader reads these two fields when it builds the loader args.
                mAlbumId = model.albumId;
                mIsAlbum = false;

                initLoader();
			} else {
				// The viewer gets the photo path and the viewer cache folder inside one bundle
				// stored under the extra "arg".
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
	}
	
	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
        // Hiding the grid marks the coming result as a fresh load, so onLoadFinished takes its
        // first branch and shows the grid again.
        if (isGridShown()) {
            setGridShownNoAnimation(false);
        }

        return new MyListLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
		// A hidden grid means this result comes from a load that onCreateLoader just set up. The
		// adapter is created lazily on the first result.
		if (!isGridShown()) {
			if (mAdapter == null) {
				initAdapter();
			}
			
            mAdapter.setData(data, false, true);
			
            setGridAdapter(mAdapter);

            setGridShown(true);

            // Pops exactly one entry per shown load; a null entry means keep the default position.
            if (!mStackGridViewState.isEmpty()) {
                Parcelable bundle = mStackGridViewState.pop();

                if (bundle != null) {
                    getGridView().onRestoreInstanceState(bundle);
                }
            }

		} else {
            // A result that arrives while the grid is already shown is applied only when an action
            // mode is open and an adapter exists; otherwise it is dropped.
            if (mActionMode != null && mAdapter != null) {
                mAdapter.setData(data, false, true);
                mAdapter.notifyDataSetChanged();
            }
		}
	}

	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader) {
		// Empties the adapter so it holds no rows from a loader that was reset.
		if (mAdapter != null) {
            mAdapter.setData(null, false, true);
            mAdapter.notifyDataSetChanged();
        }
	}
	
	@Override
	protected String onGetGridViewStylePrefKey() {
		// The base class stores and reads the chosen grid style under this preference key.
		return getString(R.string.prefKey_photo_picker_media_grid_view_style);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
			case REQUEST_CODE_PHOTO_VIEWER:
				// Coming back from the viewer reloads only when no adapter exists yet.
				if (mAdapter == null) {
					initLoader();
				}
			break;
		}
	}

	/* Callbacks events */
	
	@Override
	public void onDialogResponse(int id, int which, Bundle data) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			switch (id) {
				case DIALOG_ID_CONFIRM_BACKUP:
					// The file paths and the delete-source flag both come from the confirm
					// dialog's response bundle. The host activity finishes once the service is
					// started.
					Intent intent = new Intent(getActivity(), BackupService.class);
					
					intent.putExtra("arg_ar_str_file_paths",
							data.getStringArray("arg_ar_str_file_paths"));
					
					intent.putExtra("arg_bool_delete_source",
							data.getBoolean("arg_bool_delete_source"));
					
					getActivity().startService(intent);
					getActivity().finish();
				break;
				
				case DIALOG_ID_CONFIRM_CLEAR_CACHE:
					// Hides the grid and resets the adapter's cache. It clears the bitmap cache
					// and recomputes the viewer folder path before reloading, so nothing points at
					// the cleared data.
					setGridShownNoAnimation(false);

					// Before the first load there is no adapter, and no cache of its own yet.
					if (mAdapter != null) {
						mAdapter.initCache();
					}
					BitmapCache.clearCache(getActivity(), false);
					mViewerCacheFolderPath = C.getCacheFolder(getActivity(), false, C.CACHE_FOLDER_VIEWER).getAbsolutePath();

					initLoader();
				break;
			}
		} else if (id == DIALOG_ID_CHANGE_VIEW) {
			// Any other value of which is an index in the style list.
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				int gridViewStyle;
				
				// Index mapping 0 = list, 1 = details, anything else = tile. This matches the item
				// order and icons in showChangeViewDialog.
				switch (which) {
					case 0: gridViewStyle = C.GRID_VIEW_LIST; break;
					case 1: gridViewStyle = C.GRID_VIEW_DETAILS; break;
					default: gridViewStyle = C.GRID_VIEW_TILE; break;
				}
				
				// Only an actual change of style is applied. The reload that follows makes
				// initLoader pass the new style to the adapter, which picks item layouts from it.
				if (gridViewStyle != getGridViewStyle()) {
					switch (which) {
						case 0: setGridViewStyle(C.GRID_VIEW_LIST, true); break;
						case 1: setGridViewStyle(C.GRID_VIEW_DETAILS, true); break;
						default: setGridViewStyle(C.GRID_VIEW_TILE, true); break;
					}
					
					initLoader();
				}
			}
		}
	}
	
	/* Action mode */
	
	private final class MyActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode actionMode, Menu menu) {
			// Stored so that taps and the adapter callback know a selection mode is open;
			// onDestroyActionMode clears it.
			mActionMode = actionMode;
			
			actionMode.getMenuInflater().inflate(R.menu.fragment_picker_photo, menu);
			
			menu.setGroupVisible(R.id.menuGroup_Action, true);
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode actionMode, Menu menu) {
			// Details and view-with act on the first checked photo, so they are offered only when
			// exactly one photo is checked. Albums never get them.
			if (mIsAlbum) {
				menu.findItem(R.id.action_details).setVisible(false);
				menu.findItem(R.id.action_view_with).setVisible(false);
			} else {
				boolean singleItemSelected = mAdapter.getCheckedItemPositions().size() == 1;
				
				menu.findItem(R.id.action_details).setVisible(singleItemSelected);
				menu.findItem(R.id.action_view_with).setVisible(singleItemSelected);
			}
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode actionMode, MenuItem item) {
			boolean hasConsumed = true;
			
			switch (item.getItemId()) {
	        
	            case R.id.action_select_all:
	            	mAdapter.setAllItemsChecked(true, true);
	            break;

	            case R.id.action_details:
	            	showPhotoDetailsDialog();
	            break;

	            case R.id.action_view_with:
	            	viewPhotoWithOtherApps();
	            break;

	            default:
	            	hasConsumed = false;
	            break;
	        }

	        return hasConsumed;
		}

		@Override
		public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode actionMode) {
			// mActionMode is cleared before the items are unchecked, so code reacting to the
			// emptied selection sees no open action mode.
			mActionMode = null;
			
			mAdapter.setAllItemsChecked(false, true);
		}
		
	}
	
	/**
	 * Returns true if is album, false otherwise.
	 */
	public boolean canFinish() {
		// Inside an album this moves up a level and returns false; at album level it stops loader
		// 0 and returns true.
		boolean isAlbum = true;
		
		if (!mIsAlbum) {
			upOneLevel();
			isAlbum = false;
		} else {
			stopLoader();
		}
		
		return isAlbum;
	}
	
	/**
	 * Returns to upper level of the list.
	 */
	private void upOneLevel() {
		// The load that follows pops the album grid state pushed when the album was entered.
		mAlbumId = 0;
        mIsAlbum = true;

        initLoader();
	}
	
	/**
	 * restartLoader is used whenever loader 0 already exists, because LoaderManager.initLoader
	 * would reuse the existing loader and ignore the new args.
	 */
	private void initLoader() {
        LoaderManager lm = getLoaderManager();
        Bundle args = new Bundle();

        args.putLong(ARG_LONG_ALBUM_ID, mAlbumId);
        args.putBoolean(ARG_BOOL_IS_ALBUM, mIsAlbum);

        initGridViewStyle();

        // Makes onPrepareOptionsMenu run again so up-one-level follows the new level.
        getSherlockActivity().supportInvalidateOptionsMenu();

        if (mIsAlbum) {
            getSherlockActivity().getSupportActionBar().setSubtitle(null);
        }

        // Resets the adapter's cache and gives it the item layouts for the level about to load.
        if (mAdapter != null) {
            mAdapter.initCache();
            mAdapter.setGridViewStyle(getGridViewStyle(), mIsAlbum);
        }

        Loader<List<GridItemModel>> loader = lm.getLoader(0);

        if (loader != null) {
            lm.restartLoader(0, args, this);
        } else {
            lm.initLoader(0, args, this);
        }
	}
	
	private void stopLoader() {
		Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);
		
		if (loader != null) {
			loader.stopLoading();
		}
	}
	
	/**
	 * Initializes the adapter.
	 */
	private void initAdapter() {
		// The adapter is built with the application context rather than the activity.
		mAdapter = new MyArrayAdapter(getActivity().getApplicationContext());
		mAdapter.setGridViewStyle(getGridViewStyle(), mIsAlbum);
		
		mAdapter.setCallbacksListener(new BaseArrayAdapter.Callbacks() {

			@Override
			public void onDataSetChangedListener() {
				// Runs after each change to the adapter's data or selection. The number of checked
				// items drives both the action mode and the bottom bar.
				int numItems = mAdapter.getCheckedItemPositions().size();
				
				if (numItems > 0) {
					if (mActionMode == null) {
						// MyActionMode.onCreateActionMode assigns mActionMode, which the title
						// update below uses.
						getSherlockActivity().startActionMode(mDefaultActionMode);
					}

					mActionMode.setTitle(getString(R.string.x_selected, numItems));
					mActionMode.invalidate();
				} else {
					if (mActionMode != null) {
						mActionMode.finish();
					}
				}
				
				// The button appears when the first item is checked and disappears when the last
				// one is unchecked. The animation used depends on whether an ad has loaded and
				// takes its place.
				if (numItems > 0) {
					if (mButtonBackup.getVisibility() == View.GONE) {
						AnimationCollection anim =
						new AnimationCollection(getActivity(),
								mButtonBackup,
								mAdView,
								mFrameLayoutBottomBar);
										
						if (mIsAdViewLoaded) {
							anim.hideAdViewAndShowButton();
						} else {
							anim.showButtonAndFlashContainer();
						}
					}
				} else {
					if (mButtonBackup.getVisibility() == View.VISIBLE) {
						AnimationCollection anim =
						new AnimationCollection(getActivity(),
								mButtonBackup,
								mAdView,
								mFrameLayoutBottomBar);
										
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
	
	/* Dialogs */
	
	private void showConfirmClearCacheDialog() {
		Bundle args = new Bundle();
		
		args.putString("arg_str_title", getString(R.string.Confirm_clear_cache_q));
		
		ConfirmDialog.newInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_CONFIRM_CLEAR_CACHE);
	}
	
	private void showChangeViewDialog() {
		Bundle args = new Bundle();
		int[] ar_int_items_icon;
		
		args.putString("arg_str_title", getString(R.string.Change_view));
		args.putString("arg_str_negative_text", getString(R.string.Cancel));
		
		args.putStringArray("arg_ar_str_items_array",
				getResources().getStringArray(R.array.grid_view_styles));
		
		// Three icons in list, details and grid order, matching the style strings and the index
		// mapping in onDialogResponse.
		ar_int_items_icon = new int[3];
		
		ar_int_items_icon[0] = R.drawable.ic_grid_view_style_lists;
		ar_int_items_icon[1] = R.drawable.ic_grid_view_style_details;
		ar_int_items_icon[2] = R.drawable.ic_grid_view_style_grid;
		
		args.putIntArray("arg_ar_int_items_icon", ar_int_items_icon);
		
		// Preselects the current style with the same index mapping.
		switch (getGridViewStyle()) {
			case C.GRID_VIEW_LIST: args.putInt("arg_selected_index", 0); break;
			case C.GRID_VIEW_DETAILS: args.putInt("arg_selected_index", 1); break;
			default: args.putInt("arg_selected_index", 2); break;
		}
		
		SingleChoiceListDialog.newSingleChoiceInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_CHANGE_VIEW);
	}

	private void showConfirmBackupDialog() {
		List<Integer> positions =	mAdapter.getCheckedItemPositions();
		List<String>  files = new ArrayList<String>();
		
		int numItems = positions.size();
		String[]      ar_str_file_paths;
		
		// At album level each checked album's detailsDesc holds its folder, and every image file
		// in that folder is sent. Missing, non-directory or unlistable folders add nothing. At
		// photo level the checked items' own paths are sent.
		if (mIsAlbum) {
			final ImageFileFilter imageFileFilter = new ImageFileFilter(null);
			
			for (int position = 0; position < numItems; position++) {
				// The album from "/sdcard/DCIM/Camera/a.jpg" has detailsDesc
				// "/sdcard/DCIM/Camera", so every image in that folder goes into the list.
				File file = new File(mAdapter.getItem(positions.get(position)).detailsDesc);
				File[] list;
				
				if (!file.exists()) { continue; }
				if (!file.isDirectory()) { continue; }
				
				list = file.listFiles(imageFileFilter);
				
				// Unreadable folder.
				if (list == null) { continue; }
				
				for (File imageFile : list) {
					files.add(imageFile.getAbsolutePath());
				}
			}
			
			ar_str_file_paths = files.toArray(new String[files.size()]);
		} else {
			for (int position = 0; position < numItems; position++) {
				files.add(mAdapter.getItem(positions.get(position)).filePath);
			}
			
			ar_str_file_paths = files.toArray(new String[files.size()]);
		}
		
		Bundle args = new Bundle();
		
		args.putStringArray("arg_ar_str_file_paths", ar_str_file_paths);
		
		ConfirmBackupDialog.newBackupInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_CONFIRM_BACKUP);
	}
	
	/* File or photo operations */
	
	private void showPhotoDetailsDialog() {
		// Uses the first checked position; the menu offers this action only when exactly one photo
		// is checked.
		File file = new File(
				mAdapter.getItem(mAdapter.getCheckedItemPositions().get(0)).filePath);
		
		if (file.exists()) {
			StringBuilder sb = new StringBuilder();
			Bundle args = new Bundle();

			sb.append(getString(R.string.Name) + "\n")
			  .append(file.getName() + "\n\n")
			  .append(getString(R.string.Size) + "\n")
			  .append(C.getReadableFileSize(file.length()) + "\n\n")
			  .append(getString(R.string.Last_modified_date) + "\n")
			  .append(C.getReadableDateTime(file.lastModified()) + "\n\n")
			  .append(getString(R.string.File_path) + "\n")
			  .append(file.getAbsolutePath());

			args.putString("arg_str_title", getString(R.string.Details));
			args.putString("arg_str_message", sb.toString());

			PromptDialog.newInstance(args).show(this, 0);
		} else {
			// The file was removed since the list was built, so the list is reloaded to drop it.
			Toast.makeText(getActivity(), R.string.Photo_is_missing, Toast.LENGTH_SHORT).show();
			initLoader();
		}
	}
	
	private void viewPhotoWithOtherApps() {
		File selectedPhoto = new File(
				mAdapter.getItem(mAdapter.getCheckedItemPositions().get(0)).filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		// A file URI with a generic image type; the intent starts only when C.isIntentSafe accepts
		// it.
		intent.setDataAndType(Uri.fromFile(selectedPhoto), "image/*");
		
		if (C.isIntentSafe(getActivity(), intent)) {
			startActivity(intent);
		}
	}
	
	/* Custom classes */

	public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
		private final long mAlbumId;
		private final boolean mIsAlbum;

		/* Constructor */

		public MyListLoader(Context context, Bundle args) {
			super(context);
			
			// Missing keys fall back to the album level with id 0.
			mAlbumId = args.getLong(ARG_LONG_ALBUM_ID, 0);
            mIsAlbum = args.getBoolean(ARG_BOOL_IS_ALBUM, true);
		}

		/* Inherited methods */
		
		@Override
		public List<GridItemModel> loadInBackground() {
			List<GridItemModel>   data = new ArrayList<GridItemModel>();
			ContentResolver       cr   = getContext().getContentResolver();
            String[]              projection;
            String                sortOrder;
            Cursor                cursor;

            // Photo level: images whose BUCKET_ID equals mAlbumId, newest modified first
            // (projection[2] is DATE_MODIFIED).
            if (!mIsAlbum) {
	            projection = new String[] { MediaStore.Images.Media.DATA,
	                                        MediaStore.Images.Media.TITLE,			  // Name
	                                        MediaStore.Images.Media.DATE_MODIFIED,
	                                        MediaStore.Images.Media.SIZE };
	            
	            sortOrder = projection[2] + " desc";
	            
	            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	            		          projection,
	            		          MediaStore.Images.Media.BUCKET_ID + " = ?",
	            		          new String[] { String.valueOf(mAlbumId) },
	            		          sortOrder);
            } else {
	            // Album level: every image, sorted by bucket name and then newest first. Within
	            // one bucket the first row kept is therefore its newest image, which becomes the
	            // album's thumbnail.
	            projection = new String[] { MediaStore.Images.Media.BUCKET_ID,
	            							MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // Name
				                            MediaStore.Images.Media.DATA,
				                            MediaStore.Images.Media.DATE_MODIFIED };
				
				sortOrder = projection[1] + ", " + projection[3] + " desc";
				
				cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	            		          projection,
	            		          null,
	            		          null,
	            		          sortOrder);
            }

			// A null or empty cursor yields an empty list.
			if ((cursor != null) && cursor.moveToFirst()) {
				if (!mIsAlbum) {
					String sizeWord = getContext().getString(R.string.Size);
					String lastModifiedWord = getContext().getString(R.string.Last_modified_date);
					
					do {
						// In a do-while, continue jumps to moveToNext, so skipping a row whose
						// file no longer exists still advances the cursor.
						File file = new File(cursor.getString(0));
						
		    			if (!file.exists()) { continue; }
		    			
		    			GridItemModel model = new GridItemModel();
		    			
		    			model.name = cursor.getString(1);
		    			model.filePath = cursor.getString(0);
		    			// listDesc is the Size word plus a readable size. detailsDesc puts the
		    			// date word and the date above it, making three lines, which matches the
		    			// subtitle limit set in getView.
		    			model.listDesc = sizeWord + " " + C.getReadableFileSize(cursor.getLong(3));
		    			model.detailsDesc = lastModifiedWord + "\n" +
		    					            C.getReadableDateTime(cursor.getLong(2)) + "\n" +
		    					            model.listDesc;
		    			
		    			data.add(model);
					} while (cursor.moveToNext());
				} else {
					do {
						File file = new File(cursor.getString(2));
						
		    			if (!file.exists()) { continue; }
		    			
		    			GridItemModel model = new GridItemModel();
		    			
		    			model.name = cursor.getString(1);
		    			model.filePath = cursor.getString(2);
        				model.albumId = cursor.getLong(0);
        				model.isAlbum = true;

        				// A row is dropped when a kept row has the same bucket id and name. Each
        				// bucket therefore appears once, and each row is compared against all
        				// albums kept so far.
        				boolean isDuplicatedName = false;

        				for (GridItemModel checkItem : data) {
    	    				if (checkItem.albumId == model.albumId) {
    	    					if (checkItem.name.equals(model.name)) {
									isDuplicatedName = true;
									break;
								}
							}
        				}
        				
        				if (isDuplicatedName) { continue; }

    					// Keeps the folder part of the path, which showConfirmBackupDialog later
    					// lists. A path without a separator is kept whole.
    					if (model.filePath.contains(File.separator)) {
    						model.detailsDesc =
   						    model.filePath.substring(0, model.filePath.lastIndexOf(File.separator));
    					} else {
    						model.detailsDesc = model.filePath;
    					}

    					data.add(model);
					} while (cursor.moveToNext());
				}
			}
			
			if (cursor != null) {
				// Closed on every path that got a cursor, including an empty one.
				cursor.close();
			}
			
			return data;
		}

	}
	
	/**
	 * Class GridItemModel.
	 */
	public static class GridItemModel extends BaseGridItemModel {
		public String name;
		public String filePath;
		public String listDesc;
		public String detailsDesc;

		/**
		 * isAlbum decides whether a tap opens an album or the viewer. hasError is set by the
		 * adapter when a thumbnail fails and makes getView draw the error bitmap.
		 */
		public boolean isAlbum = false;
		public boolean hasError = false;

		public long albumId = 0;
	}

	/**
	 * Custom image array adapter.
	 */
	public static class MyArrayAdapter extends BaseImageArrayAdapter<GridItemModel>
                                       implements BitmapWorker.OnBitmapLoadedListener {
		/**
		 * Thumbnail cache folder handed to each BitmapWorker.
		 */
		private final String mCacheFolderPath;
		
		private final Bitmap mErrorBitmap;
		
		public MyArrayAdapter(Context context) {
			super(context);
			
			mCacheFolderPath = C.getCacheFolder(getContext(), false, C.CACHE_FOLDER_LIST).getAbsolutePath();
			// Decoded once and shared by every failed item.
			mErrorBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_picture_error);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemModel item = getItem(position);
			GridItemViewHolder holder;
			boolean isCheckedItem;
			
			// A recycled view carries its holder in its tag, which avoids repeated lookups.
			if (convertView != null) {
				holder = (GridItemViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().
                              inflate(getGridViewItemLayoutResId(), parent, false);
				
				holder = new GridItemViewHolder(convertView);
				
				// Three subtitle lines fit the three-line detailsDesc of a photo.
				holder.setSubTitleMaxLines(3).
				       setSelectorOnClickListener(null);
				
				convertView.setTag(holder);
			}
			
			holder.setTitle(item.name);

			// Only list and details set a subtitle; other styles leave it untouched.
			switch (getGridViewStyle()) {
    			case C.GRID_VIEW_LIST:
        			holder.setSubTitle(item.listDesc);
        		break;

    			case C.GRID_VIEW_DETAILS:
        			holder.setSubTitle(item.detailsDesc);
        		break;
			}
			
			if (!item.hasError) {
    			// A cache hit is drawn at once. On a miss a worker loads the thumbnail and reports
    			// back to onBitmapLoaded with this position and path.
    			Bitmap bitmap = getBitmapCache().getBitmapFromCache(item.filePath);
    			
    			holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER_CROP);
    			
    			if (bitmap != null) {
    				holder.setThumbnailBitmap(bitmap);
    			} else {
    				BitmapWorker worker = new BitmapWorker(getContext(), holder.getThumbnailView(),
    						mCacheFolderPath);
    				
    				worker.setErrorBitmap(mErrorBitmap);
    				worker.setOnBitmapLoadedListener(this);
    				worker.loadBitmap(getContext().getResources(),
    						position,
    						holder.getThumbnailView(),
    						item.filePath,
    						getThumbnailSize());
    			}
			} else {
				holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER);
				holder.setThumbnailBitmap(mErrorBitmap); 
			}
			
			isCheckedItem = isItemChecked(position);
			
			if (holder.hasSelector()) {
				CheckBox selector = holder.getSelectorView();
				
				// The checkbox carries its position, and the adapter itself handles its clicks.
				setPositionTag(selector, position);
				selector.setVisibility(View.VISIBLE);
				selector.setChecked(isCheckedItem);
				selector.setOnClickListener(this);
			}
			
			if (isCheckedItem) {
				holder.setBackgroundRes(getGridViewItemBgActivatedResId());
			} else {
				holder.setBackgroundRes(getGridViewItemBgResId());
			}

			return convertView;
		}

		@Override
		public void onBitmapLoaded(int position, String filePath, Bitmap bitmap) {
			// Successful thumbnails are cached by file path. A failure marks the item only if the
			// position still exists and still holds the same path.
			if (bitmap != null) {
				getBitmapCache().addBitmapToCache(filePath, bitmap);
			} else if (position < getCount() && filePath.equals(getItem(position).filePath)) {
				// Marks the item so that getView shows the error bitmap instead of retrying. A load
				// that ends after the list changed marks nothing.
				getItem(position).hasError = true;
			}
		}
		
		public void setGridViewStyle(int gridViewStyle, boolean isAlbum) {
			super.setGridViewStyle(gridViewStyle);
			
			// Only album list and album tile get their own layouts; every other case keeps what
			// the base setGridViewStyle chose.
			if (isAlbum) {
				switch (gridViewStyle) {
					case C.GRID_VIEW_LIST:
						setGridViewItemLayoutResId(R.layout.view_grid_item_list_2);
					break;
	
					case C.GRID_VIEW_TILE:
						setGridViewItemLayoutResId(R.layout.view_grid_item_tile_2);
					break;
				}
			}
		}
		
	}
	
}
