/*
 * Lists the folders and image files of one storage folder in a grid, lets the user check images,
 * and passes the checked paths to BackupService. Moving to a folder sets mCurrentPath and calls
 * initLoader, which restarts loader 0. MyListLoader then builds models in the background, and
 * onLoadFinished hands them to MyArrayAdapter, which sorts them and fetches thumbnails through
 * BitmapWorker into a bitmap cache. Checked state lives in the adapter, and its data-change
 * callback starts or ends the action mode and swaps the backup button with the ad banner. Dialogs
 * report back through onDialogResponse, told apart by their dialog ids.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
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
import android.widget.TextView;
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
import com.galviro.backupmyphoto.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Acts as both the loader callback for loader 0 and the receiver for every dialog it opens, so all
 * results return to this one instance.
 */
public class PickerPhotoStorageFragment extends BaseMultiStyleGridFragment
	implements LoaderManager.LoaderCallbacks<List<PickerPhotoStorageFragment.GridItemModel>>, BaseDialog.Callbacks
{
	public static final String TAG = "tag_fragment_picker_photo_storage";
	
	/**
	 * Holds one directory entry. The loader fills every field once per listing, and the adapter
	 * only reads them, except for hasError.
	 */
	public static class GridItemModel extends BaseGridItemModel
	{
		public String name;
		public String filePath;
		/**
		 * listDesc is the one-line subtitle for list style, and detailsDesc is the multi-line
		 * subtitle for details style.
		 */
		public String listDesc;
		public String detailsDesc;
		public boolean isFolder;
		public boolean isPicture;
		/**
		 * Set only by onBitmapLoaded after a failed thumbnail load, so getView shows the error
		 * icon without trying again.
		 */
		public boolean hasError;
		
		public GridItemModel()
		{
			super();
			
			this.isFolder = false;
			this.isPicture = false;
			this.hasError = false;
		}
	}
	
	/**
	 * Renders models as grid cells and keeps thumbnails in the base class bitmap cache, keyed by
	 * file path.
	 */
	public static class MyArrayAdapter extends BaseImageArrayAdapter<GridItemModel>
		implements BitmapWorker.OnBitmapLoadedListener
	{
		/**
		 * These constants are indices into mIcons and must match the order of the array built in
		 * the constructor.
		 */
		private final int ICON_FOLDER = 0;
		private final int ICON_FILE = 1;
		private final int ICON_ERROR = 2;
		
		private final String mCacheFolderPath;
		/**
		 * Decoded once per adapter and shared by every cell that shows a placeholder icon.
		 */
		private final Bitmap[] mIcons;
		
		public MyArrayAdapter(Context context)
		{
			super(context);
			
			mCacheFolderPath = C.getCacheFolder(getContext(), false, C.CACHE_FOLDER_LIST)
				.getAbsolutePath();
			
			mIcons = new Bitmap[] {
				BitmapFactory.decodeResource(
					getContext().getResources(), R.drawable.ic_folder),
				BitmapFactory.decodeResource(
					getContext().getResources(), R.drawable.ic_file),
				BitmapFactory.decodeResource(
					getContext().getResources(), R.drawable.ic_picture_error)
			};
		}
		
		/**
		 * Reads the sort direction from preferences on each call, so toggleSortList only has to
		 * flip the preference and call this again.
		 */
		@Override
		public void sortData()
		{
			if (getCount() > 0)
			{
				final boolean isAscending = PreferenceHelper.newInstance(
					getContext()).isPhotoPickerListAscending();
				
				// Folders come first, then entries are ordered by name
				super.sort(new Comparator<GridItemModel>()
				{
					// Names are compared without regard to case, and descending order simply swaps
					// the operands.
					private int compareName(GridItemModel lhs, GridItemModel rhs)
					{
						if (isAscending)
						{
							return lhs.name.compareToIgnoreCase(rhs.name);
						}
						
						return rhs.name.compareToIgnoreCase(lhs.name);
					}
					
					@Override
					public int compare(GridItemModel lhs, GridItemModel rhs)
					{
						// The folder rule is checked before the direction. With folder "Zoo" and
						// files "b.jpg" and "a.png", ascending order gives Zoo, a.png, b.jpg, and
						// descending gives Zoo, b.jpg, a.png, so folders stay first either way.
						if (lhs.isFolder)
						{
							if (rhs.isFolder)
							{
								return compareName(lhs, rhs);
							}
							
							return -1;
						}
						else if (rhs.isFolder)
						{
							return 1;
						}
						
						return compareName(lhs, rhs);
					}
				});
			}
		}
		
		/**
		 * Recycles cells through the GridItemViewHolder stored in the view tag, so every branch
		 * below has to reset the thumbnail, scale type, selector and background, or a reused cell
		 * would keep the previous item's look.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GridItemModel model = getItem(position);
			GridItemViewHolder holder = null;
			
			if (convertView != null)
			{
				holder = (GridItemViewHolder)convertView.getTag();
			}
			else
			{
				convertView = getLayoutInflater().inflate(
					getGridViewItemLayoutResId(), parent, false);
				holder = new GridItemViewHolder(convertView);
				// The selector click listener is cleared here because it is set again per position
				// further down, and only for checkable items.
				holder.setSubTitleMaxLines(3).setSelectorOnClickListener(null);
				convertView.setTag(holder);
			}
			
			holder.setTitle(model.name);
			
			// 1 = list style, 2 = details style
			switch (getGridViewStyle())
			{
				case C.GRID_VIEW_LIST:
					holder.setSubTitle(model.listDesc); break;
				case C.GRID_VIEW_DETAILS:
					holder.setSubTitle(model.detailsDesc); break;
			}
			
			// Photos fill the cell with CENTER_CROP. Placeholder icons use CENTER, so they are
			// drawn at their natural size.
			if (model.isPicture)
			{
				if (!model.hasError)
				{
					// A cache hit is drawn at once. On a miss, a BitmapWorker loads the image
					// asynchronously with the position and path, and reports back through
					// onBitmapLoaded.
					Bitmap bitmap = getBitmapCache().getBitmapFromCache(model.filePath);
					holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					if (bitmap != null)
					{
						holder.setThumbnailBitmap(bitmap);
					}
					else
					{
						BitmapWorker task = new BitmapWorker(
							getContext(), holder.getThumbnailView(), mCacheFolderPath);
						task.setErrorBitmap(mIcons[ICON_ERROR]);
						task.setOnBitmapLoadedListener(this);
						task.loadBitmap(
							getContext().getResources(),
							position,
							holder.getThumbnailView(),
							model.filePath,
							getThumbnailSize()
						);
					}
				}
				else
				{
					holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER);
					holder.setThumbnailBitmap(mIcons[ICON_ERROR]);
				}
			}
			else
			{
				holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER);
				
				if (model.isFolder)
				{
					holder.setThumbnailBitmap(mIcons[ICON_FOLDER]);
				}
				else
				{
					holder.setThumbnailBitmap(mIcons[ICON_FILE]);
				}
			}
			
			// Folders are made non-checkable by the loader, so they reach the else branch and
			// never show a checkbox.
			if (model.isCheckable())
			{
				final boolean isChecked = isItemChecked(position);
				CheckBox cbx = null;
				
				if (holder.hasSelector())
				{
					cbx = holder.getSelectorView();
					// The checkbox is tagged with its position before this adapter is set as its
					// click listener, and it shows the adapter's current checked state for that
					// position.
					setPositionTag(cbx, position);
					cbx.setVisibility(View.VISIBLE);
					cbx.setChecked(isChecked);
					cbx.setOnClickListener(this);
				}
				
				if (isChecked)
				{
					holder.setBackgroundRes(getGridViewItemBgActivatedResId());
				}
				else
				{
					holder.setBackgroundRes(getGridViewItemBgResId());
				}
			}
			else
			{
				holder.setSelectorVisibility(View.GONE)
					  .setBackgroundRes(getGridViewItemBgResId());
			}
			
			return convertView;
		}

		/**
		 * Called by BitmapWorker when a load ends. A decoded bitmap is cached under its path so
		 * later getView calls for the same file skip the worker.
		 */
		@Override
		public void onBitmapLoaded(int position, String filePath, Bitmap bitmap)
		{
			if (bitmap != null)
			{
				getBitmapCache().addBitmapToCache(filePath, bitmap);
			}
			else if (position < getCount() && filePath.equals(getItem(position).filePath))
			{
				// Marking the model lets later getView calls show the error icon directly instead
				// of retrying the load. Models are rebuilt on every load, so the flag lasts until
				// the next listing, and a load that ends after the list changed marks nothing.
				getItem(position).hasError = true;
			}
		}	
	}
	
	/**
	 * Lists one folder off the main thread and turns each entry into a GridItemModel. The folder
	 * comes from the same argument key that initLoader fills.
	 */
	public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>>
	{
		/**
		 * Copied into the file filter as its hidden-entry flag, so hidden files and folders are
		 * listed only when the user has turned that option on.
		 */
		public static final String ARG_BOOL_SHOW_HIDDEN_FILE = "arg_bool_show_hidden_file";
				
		private final String mPath;
		private final boolean mShowHidden;
		
		public MyListLoader(Context context, Bundle args)
		{
			super(context);
			
			mShowHidden = args.getBoolean(ARG_BOOL_SHOW_HIDDEN_FILE);
			mPath = args.getString("arg_str_current_tag");
		}

		/**
		 * Accepts folders and non-writable entries, filters hidden ones by the flag, and formats
		 * sizes and dates with localized labels.
		 */
		@Override
		public List<GridItemModel> loadInBackground()
		{
			final List<GridItemModel> list = new ArrayList<GridItemModel>();
			Bundle args = new Bundle();
			args.putBoolean("arg_bool_accept_folder", true);
			args.putBoolean("arg_bool_accept_non_writable", true);
			args.putBoolean("arg_bool_accept_hidden", mShowHidden);
			ImageFileFilter fileFilter = new ImageFileFilter(args);
			File[] files = new File(mPath).listFiles(fileFilter);
			
			// listFiles returns null when the path is not a readable folder, and this gives the
			// same empty list as an empty folder, so the grid shows its empty text.
			if (files != null && files.length > 0)
			{
				final String sizeText = getContext().getString(R.string.Size);
				final String lastModifiedText =
					getContext().getString(R.string.Last_modified_date);
				
				for (File f : files)
				{
					GridItemModel model = new GridItemModel();
					model.name = f.getName();
					model.filePath = f.getAbsolutePath();
					
					if (f.isDirectory())
					{
						// Folders cannot be checked, so only files can be added to a backup. Their
						// subtitle is just the modification time.
						model.setCheckable(false);
						model.isFolder = true;
						model.listDesc = C.getReadableDateTime(f.lastModified());
						model.detailsDesc = new StringBuilder(lastModifiedText)
							.append("\n").append(model.listDesc).toString();
					}
					else
					{
						// Every entry that is not a folder and gets past the filter is treated as
						// a picture, so the adapter will try to load a thumbnail for it.
						model.isPicture = true;
						
						// The details subtitle reuses listDesc, so it has three lines: the date
						// label, the date, and the size line.
						model.listDesc = new StringBuilder(sizeText)
							.append(" ")
							.append(C.getReadableFileSize(f.length()))
							.toString();
						
						model.detailsDesc = new StringBuilder(lastModifiedText)
							.append("\n")
							.append(C.getReadableDateTime(f.lastModified()))
							.append("\n")
							.append(model.listDesc)
							.toString();
					}
					
					list.add(model);
				}
			}
			
			return list;
		}	
	}
	
	/**
	 * Drives the selection action bar. It is started by the adapter callback when the first item
	 * is checked and finished when the count returns to zero.
	 */
	private final class MyActionMode implements ActionMode.Callback
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// The mode is stored here because the adapter callback uses mActionMode right after
			// starting the mode, to set its title.
			mActionMode = mode;
			mode.getMenuInflater().inflate(
				R.menu.fragment_picker_photo, menu);
			menu.setGroupVisible(
				R.id.menuGroup_Action, true);
			
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Details and view-with act on the first checked position, so they are shown only when
			// exactly one item is checked and it is a picture.
			List<Integer> indices = mAdapter.getCheckedItemPositions();
			
			if (indices.size() == 1 &&
				mAdapter.getItem(indices.get(0)).isPicture)
			{
				menu.findItem(R.id.action_details).setVisible(true);			
				menu.findItem(R.id.action_view_with).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.action_details).setVisible(false);			
				menu.findItem(R.id.action_view_with).setVisible(false);
			}
			
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean result = true;
			
			switch (item.getItemId())
			{
				case R.id.action_select_all:
					// Checks every checkable item, which fires the adapter callback and updates
					// the title count.
					mAdapter.setAllItemsChecked(true, true);
					break;
				case R.id.action_details:
					showPhotoDetailsDialog();
					break;
				case R.id.action_view_with:
					viewPhotoWithOtherApps();
					break;
				default:
					result = false;
			}
			
			return result;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionMode = null;
			// Clearing mActionMode first means the uncheck-all callback sees no active mode and
			// does not try to finish it a second time.
			mAdapter.setAllItemsChecked(false, true);
		}
	}
	
	/**
	 * These ids route each dialog's answer in onDialogResponse. The request code marks returns
	 * from PhotoViewerActivity.
	 */
	private final int DIALOG_ID_CHANGE_VIEW = 100;
	private final int DIALOG_ID_CONFIRM_BACKUP = 101;
	private final int DIALOG_ID_CONFIRM_CLEAR_CACHE = 102;
	private final int REQUEST_CODE_PHOTO_VIEWER = 200;
	private final MyActionMode mDefaultActionMode = new MyActionMode();
	
	private MyArrayAdapter mAdapter;
	
	private String mRootPath;
	private String mCurrentPath;
	private String mViewerCacheFolderPath;
	/**
	 * Stores saved grid scroll states for the folders above the current one. Each entry into a
	 * folder pushes the parent's state and then a null marker.
	 */
	private Stack<Parcelable> mStackGridViewState = new Stack<Parcelable>();
	
	private AdView mAdView;
	private FrameLayout mFrameLayoutBottomBar;
	private Button mButtonBackup;
	private TextView mTextViewFragmentTitle;
	private ActionMode mActionMode;
	
	/**
	 * Becomes true once an ad has loaded, and decides which bottom-bar animation runs when the
	 * backup button appears or hides.
	 */
	private boolean mIsAdViewLoaded = false;
	/**
	 * Mirrors the stored show-hidden preference and is passed to every loader run.
	 */
	private boolean mShowHidden = false;
	
	public static PickerPhotoStorageFragment newInstance(Bundle args)
	{
		PickerPhotoStorageFragment fragment =
			new PickerPhotoStorageFragment();
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps mAdapter, the paths and the scroll stack across activity
		// re-creation, and onActivityCreated relies on that.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		Bundle args = getArguments();
		
		mRootPath = args.getString("arg_str_root_path");
		mCurrentPath = args.getString("arg_str_current_tag");
		
		// Without arguments, the root falls back to the filesystem root and the start folder to
		// external storage, so canFinish and the up action always have two non-empty paths to
		// compare.
		if (C.isEmptyString(mRootPath))
		{
			mRootPath = File.separator;
		}
		
		if (C.isEmptyString(mCurrentPath))
		{
			mCurrentPath =
				Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(getString(R.string.Empty_folder_no_photo_found));
		
		final Activity activity = getActivity();
		
		mShowHidden = 
			PreferenceHelper.newInstance(activity).isShowHiddenFileEnabled();
		
		// A long press checks or unchecks a checkable item, and returning true consumes the event.
		// Folders return false, so the press is not consumed.
		getGridView().setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(
					AdapterView<?> parent, View v, int position, long id)
				{
					boolean result = false;
					
					if (mAdapter != null &&
						mAdapter.getItem(position).isCheckable())
					{
						mAdapter.toggleItemChecked(position, true);
						result = true;
					}
					
					return result;
				}
			}
		);
		
		// These views belong to the activity layout. They are looked up again on every activity
		// creation because the retained fragment outlives the old views.
		mTextViewFragmentTitle = (TextView)activity.findViewById(
			R.id.textView_CurrentPath);
		mTextViewFragmentTitle.setVisibility(View.VISIBLE);
		
		mFrameLayoutBottomBar = (FrameLayout)activity.findViewById(
			R.id.frameLayout_BottomBar);
		mAdView = (AdView)activity.findViewById(R.id.adView);
		mAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				
				mIsAdViewLoaded = true;
				
				// A visible backup button means items are checked, so a newly loaded ad stays
				// hidden until the selection is cleared.
				if (mButtonBackup.getVisibility() == View.VISIBLE)
				{
					mAdView.setVisibility(View.GONE);
				}
				else
				{
					mFrameLayoutBottomBar.setVisibility(View.VISIBLE);
					mAdView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mViewerCacheFolderPath =
			C.getCacheFolder(activity, false, C.CACHE_FOLDER_VIEWER).getAbsolutePath();
		
		mButtonBackup = (Button)activity.findViewById(R.id.button_Ok);
		mButtonBackup.setText(R.string.Backup);
		mButtonBackup.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showConfirmBackupDialog();
				}
			}
		);
		
		// A retained adapter means a listing already exists, so only the grid style is applied
		// again and no reload starts.
		if (mAdapter == null)
		{
			initLoader();
		}
		else
		{
			initGridViewStyle();
		}
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_picker_photo, menu);
		menu.setGroupVisible(R.id.menuGroup_Normal, true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// The up action is offered only below the root. initLoader refreshes the menu on each
		// navigation so this is evaluated again.
		if (!C.isEmptyString(mRootPath) && !C.isEmptyString(mCurrentPath))
		{
			final boolean isBelowRoot = !mCurrentPath.equals(mRootPath);
			
			menu.findItem(R.id.action_up_one_level).setVisible(isBelowRoot);
		}
		else
		{
			menu.findItem(R.id.action_up_one_level).setVisible(false);
		}
		
		if (mShowHidden)
		{
			menu.findItem(R.id.action_show_hidden).setChecked(mShowHidden);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId())
		{
			case R.id.action_up_one_level:
				upOneLevel(); break;
			case R.id.action_refresh:
				initLoader(); break;
			case R.id.action_clear_cache:
				showConfirmClearCacheDialog(); break;
			case R.id.action_change_view:
				showChangeViewDialog(); break;
			case R.id.action_sort:
				toggleSortList(); break;
			case R.id.action_show_hidden:
				// The toggle is saved to preferences and the folder is listed again with the new
				// hidden-file flag.
				PreferenceHelper helper =
					PreferenceHelper.newInstance(getActivity());
				mShowHidden = !mShowHidden;
				helper.setShowHiddenFileEnabled(mShowHidden);
				initLoader(); break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onGridItemClick(GridView l, View v, int position, long id)
	{
		super.onGridItemClick(l, v, position, id);
		
		// While the action mode is open, a tap changes the selection instead of navigating or
		// opening a photo.
		if (mActionMode != null)
		{
			mAdapter.toggleItemChecked(position, true);
		}
		else
		{
			GridItemModel model = mAdapter.getItem(position);
			File f = new File(model.filePath);
			
			// An entry deleted since the listing gives a toast and a fresh listing of the current
			// folder.
			if (!f.exists())
			{
				Toast.makeText(
					getActivity(),
					R.string.Folder_is_missing,
					Toast.LENGTH_SHORT)
					.show();
				initLoader();
			}
			else if (model.isFolder)
			{
				// Pushes the current scroll state and then a null. The load for the child folder
				// pops the null and restores nothing, which leaves the parent's state on top for
				// the load that follows an upOneLevel.
				mStackGridViewState.push(
					getGridView().onSaveInstanceState());
				mStackGridViewState.push(null);
				
				mCurrentPath = model.filePath;
				initLoader();
			}
			else
			{
				// The viewer is given the file path and the viewer cache folder. It is started for
				// a result so onActivityResult can reload if no listing exists.
				Bundle args = new Bundle();
				args.putString(
					"arg_string_file_path",
					mAdapter.getItem(position).filePath);
				args.putString(
					"arg_str_cache_folder_path",
					mViewerCacheFolderPath);
				
				Intent intent = new Intent(
					getActivity(),
					PhotoViewerActivity.class);
				intent.setAction("action_call_from_parent");
				intent.putExtra("arg", args);
				
				startActivityForResult(intent, REQUEST_CODE_PHOTO_VIEWER);
			}
		}
	}
	
	@Override
	public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args)
	{
		// Hiding the grid here is what makes onLoadFinished take its first branch and install the
		// new data for this run.
		if (isGridShown()) setGridShownNoAnimation(false);
		
		return new MyListLoader(getActivity(), args);
	}
	
	@Override
	public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data)
	{
		// After a navigation or refresh the grid is hidden, so the adapter gets the new data and
		// the next stacked scroll state, if one is there, is popped.
		if (!isGridShown())
		{
			if (mAdapter == null) initAdapter();
			
			mAdapter.setData(data, true, true);
			setGridAdapter(mAdapter);
			setGridShown(true);
			
			if (!mStackGridViewState.isEmpty())
			{	
				Parcelable state = mStackGridViewState.pop();
				
				if (state != null) getGridView().onRestoreInstanceState(state);
			}
		}
		else if (mActionMode != null && mAdapter != null)
		{	
			mAdapter.setData(data, true, true);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<GridItemModel>> loader)
	{
		// Empties the adapter when the loader's data goes away, so no cell shows stale models.
		if (mAdapter != null)
		{
			mAdapter.setData(null, false, true);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected String onGetGridViewStylePrefKey()
	{	
		return getString(R.string.prefKey_photo_picker_storage_grid_view_style);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only reloads when no listing was ever delivered, which shows up as a null adapter.
		if (requestCode == REQUEST_CODE_PHOTO_VIEWER && mAdapter == null)
		{
			initLoader();
		}
	}

	@Override
	public void onDialogResponse(int dialogId, int whichButton, Bundle data)
	{
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			// The backup dialog returns the selected paths and the delete-source choice in its
			// bundle, and these go to BackupService before the hosting activity is finished.
			if (dialogId == DIALOG_ID_CONFIRM_BACKUP)
			{
				Intent intent = new Intent(getActivity(), BackupService.class);
				intent.putExtra(
					"arg_ar_str_file_paths",
					data.getStringArray(
						"arg_ar_str_file_paths"));
				intent.putExtra(
					"arg_bool_delete_source",
					data.getBoolean("arg_bool_delete_source"));
				getActivity().startService(intent);
				getActivity().finish();
			}
			else if (dialogId == DIALOG_ID_CONFIRM_CLEAR_CACHE)
			{
				// Hides the grid, resets the adapter's memory cache and clears the stored bitmaps,
				// then resolves the viewer cache folder again before relisting, so thumbnails are
				// rebuilt.
				setGridShownNoAnimation(false);
				mAdapter.initCache();
				BitmapCache.clearCache(getActivity(), false);
				
				mViewerCacheFolderPath =
					C.getCacheFolder(getActivity(), false, C.CACHE_FOLDER_VIEWER).getAbsolutePath();
				
				initLoader();
			}
		}
		else if (dialogId == DIALOG_ID_CHANGE_VIEW)
		{
			// For the style dialog, whichButton holds the chosen item index. Index 0 selects list,
			// 1 details, and anything else tile, matching the item order set in
			// showChangeViewDialog.
			int gridViewStyle = -1;
			
			if (whichButton != DialogInterface.BUTTON_NEGATIVE &&
				whichButton != DialogInterface.BUTTON_POSITIVE)
			{
				// 1 = list, 2 = details, 3 = grid
				switch (whichButton)
				{
					case 0: gridViewStyle = C.GRID_VIEW_LIST; break;
					case 1: gridViewStyle = C.GRID_VIEW_DETAILS; break;
					default: gridViewStyle = C.GRID_VIEW_TILE;
				}
				
				// Choosing the current style again does nothing. A new style is saved, and the
				// folder is reloaded so cells are inflated with the new layout.
				if (gridViewStyle != getGridViewStyle())
				{
					switch (whichButton)
					{
						case 0: setGridViewStyle(C.GRID_VIEW_LIST, true); break;
						case 1: setGridViewStyle(C.GRID_VIEW_DETAILS, true); break;
						default: setGridViewStyle(C.GRID_VIEW_TILE, true);
					}
					
					initLoader();
				}
			}
		}
	}
	
	private void showConfirmClearCacheDialog()
	{
		final Bundle args = new Bundle();
		args.putString(
			"arg_str_title", getString(R.string.Confirm_clear_cache_q));
		
		ConfirmDialog.newInstance(args)
			.setDialogCallbacks(this)
			.show(this, DIALOG_ID_CONFIRM_CLEAR_CACHE);
	}
	
	private void showChangeViewDialog()
	{
		Bundle args = new Bundle();
		args.putString(
			"arg_str_title", getString(R.string.Change_view));
		args.putString(
			"arg_str_negative_text", getString(R.string.Cancel));
		args.putStringArray(
			"arg_ar_str_items_array",
			getResources().getStringArray(R.array.grid_view_styles));
		args.putIntArray(
			"arg_ar_int_items_icon",
			new int[] {
				R.drawable.ic_grid_view_style_lists,
				R.drawable.ic_grid_view_style_details,
				R.drawable.ic_grid_view_style_grid
			});
		
		// Turns the current style back into an item index, the inverse of the mapping in
		// onDialogResponse, so the dialog opens with the active style marked.
		int selectedIndex;
		
		switch (getGridViewStyle())
		{
			case C.GRID_VIEW_LIST: selectedIndex = 0; break;
			case C.GRID_VIEW_DETAILS: selectedIndex = 1; break;
			default: selectedIndex = 2;
		}
		
		args.putInt(
			"arg_selected_index", selectedIndex);
		
		SingleChoiceListDialog.newSingleChoiceInstance(args)
			.setDialogCallbacks(this)
			.show(this, DIALOG_ID_CHANGE_VIEW);
	}
	
	private void showConfirmBackupDialog()
	{
		// Turns checked positions into file paths now, because the dialog hands back only its
		// bundle and the listing may change meanwhile.
		List<Integer> indices = mAdapter.getCheckedItemPositions();
		List<String> paths = new ArrayList<String>();
		
		for (int i = 0, length = indices.size(); i < length; i++)
		{
			paths.add(mAdapter.getItem(indices.get(i)).filePath);
		}
		
		Bundle dialogArgs = new Bundle();
		dialogArgs.putStringArray(
			"arg_ar_str_file_paths",
			paths.toArray(new String[paths.size()]));
		
		ConfirmBackupDialog.newBackupInstance(dialogArgs)
			.setDialogCallbacks(this)
			.show(this, DIALOG_ID_CONFIRM_BACKUP);
	}
	
	private void showPhotoDetailsDialog()
	{
		// Reached only from the action mode, where the menu item is visible only when exactly one
		// picture is checked, so the first checked position is that picture.
		GridItemModel model = mAdapter.getItem(mAdapter.getCheckedItemPositions().get(0));
		
		File f = new File(model.filePath);
		
		// Reads name, size, date and path from the file itself instead of the model, so the dialog
		// shows current values. A missing file gives a toast and a reload.
		if (f.exists())
		{
			StringBuilder contentSb = new StringBuilder();
			contentSb.append(getString(R.string.Name) + "\n")
				.append(f.getName() + "\n\n")
				.append(getString(R.string.Size) + "\n")
				.append(C.getReadableFileSize(f.length()) + "\n\n")
				.append(getString(R.string.Last_modified_date) + "\n")
				.append(C.getReadableDateTime(f.lastModified()) + "\n\n")
				.append(getString(R.string.File_path) + "\n")
				.append(f.getAbsolutePath());
			
			Bundle args = new Bundle();
			args.putString("arg_str_title", getString(R.string.Details));
			args.putString("arg_str_message", contentSb.toString());
			
			// Opened with dialog id 0 and no callbacks, since the prompt needs no answer.
			PromptDialog.newInstance(args).show(this, 0);
		}
		else
		{	
			Toast.makeText(
				getActivity(),
				R.string.Photo_is_missing,
				Toast.LENGTH_SHORT)
			.show();
			
			initLoader();
		}
	}
	
	/**
	 * Returns false after moving up one level when below the root, and returns true only at the
	 * root, after stopping the loader.
	 */
	public boolean canFinish()
	{
		if (!mCurrentPath.equals(mRootPath))
		{
			upOneLevel();
			return false;
		}
		
		stopLoader();
		return true;
	}
	
	private void upOneLevel()
	{
		File file = new File(mCurrentPath);
		
		// A deleted current folder sends the user back to external storage instead of to its
		// parent.
		if (!file.exists())
		{
			file = Environment.getExternalStorageDirectory();
			
			Toast.makeText(
				getActivity(),
				R.string.Folder_is_missing,
				Toast.LENGTH_SHORT)
			.show();
		}
		else
		{
			file = file.getParentFile();
		}
		
		// getParentFile is null at the filesystem root, so going up from the top changes nothing
		// and starts no reload.
		if (file != null)
		{
			mCurrentPath = file.getAbsolutePath();
			initLoader();
		}
	}
	
	private void toggleSortList()
	{
		// Flips the stored direction and sorts the existing data in place, without listing the
		// folder again.
		PreferenceHelper prefHelper = new PreferenceHelper(getActivity());
		
		prefHelper.setPhotoPickerListAscending(
			!prefHelper.isPhotoPickerListAscending());
		mAdapter.sortData();
	}
	
	private void initLoader()
	{
		// Every listing uses loader id 0, the same id stopLoader looks up.
		LoaderManager lm = getLoaderManager();
		Bundle args = new Bundle();
		args.putString("arg_str_current_tag", mCurrentPath);
		args.putBoolean(MyListLoader.ARG_BOOL_SHOW_HIDDEN_FILE, mShowHidden);
				
		initGridViewStyle();
		
		// Refreshes the menu so the up action's visibility follows the new path, and shows the
		// path as the title.
		getSherlockActivity().supportInvalidateOptionsMenu();
		mTextViewFragmentTitle.setText(mCurrentPath);
		
		// The adapter's memory cache is reset and the current style is copied to it before new
		// data arrives.
		if (mAdapter != null)
		{
			mAdapter.initCache();
			mAdapter.setGridViewStyle(getGridViewStyle());
		}
		
		// restartLoader is used when loader 0 exists, because initLoader would reuse the existing
		// loader and its old arguments, keeping the old folder and hidden flag.
		if (lm.getLoader(0) != null)
		{
			lm.restartLoader(0, args, this);
		}
		else
		{
			lm.initLoader(0, args, this);
		}
	}
	
	private void stopLoader()
	{
		// Stops loader 0 only if it was ever created.
		Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);
		
		if (loader != null) loader.stopLoading();
	}
	
	private void initAdapter()
	{
		// Built with the application context, since the retained adapter outlives each activity.
		mAdapter = new MyArrayAdapter(getActivity().getApplicationContext());
		mAdapter.setGridViewStyle(getGridViewStyle());
		mAdapter.setCallbacksListener(
			new BaseArrayAdapter.Callbacks()
			{
				@Override
				public void onDataSetChangedListener()
				{
					// Runs after every data or checked-state change and keeps the action mode and
					// bottom bar in step with the checked count.
					final int numChecked =
						mAdapter.getCheckedItemPositions().size();
					
					if (numChecked > 0)
					{
						if (mActionMode == null)
						{
							// After startActionMode, mActionMode holds the mode set by
							// onCreateActionMode, and the title below depends on that.
							getSherlockActivity().startActionMode(mDefaultActionMode);
						}
						
						mActionMode.setTitle(
							getString(R.string.x_selected, numChecked));
						mActionMode.invalidate();
					}
					else if (mActionMode != null)
					{
						// Finishing the mode runs onDestroyActionMode, which unchecks everything
						// and calls back here with a count of zero.
						mActionMode.finish();
					}
					
					if (numChecked > 0)
					{
						// The show animation runs only when the button is hidden, so repeated
						// changes while items stay checked do not replay it.
						if (mButtonBackup.getVisibility() == View.GONE)
						{
							AnimationCollection anim = new AnimationCollection(
								getActivity(),
								mButtonBackup,
								mAdView,
								mFrameLayoutBottomBar
							);
							
							// With an ad loaded, the ad is swapped out for the button. Otherwise
							// the button is shown and the container is flashed.
							if (mIsAdViewLoaded)
								anim.hideAdViewAndShowButton();
							else
								anim.showButtonAndFlashContainer();
						}
					}
					else if (mButtonBackup.getVisibility() == View.VISIBLE)
					{
						AnimationCollection anim = new AnimationCollection(
							getActivity(),
							mButtonBackup,
							mAdView,
							mFrameLayoutBottomBar
						);
						
						// Reverses the show step, bringing the ad back only if one has loaded.
						if (mIsAdViewLoaded)
							anim.hideButtonAndShowAdView();
						else
							anim.hideButton(true);
					}
				}
			}
		);
	}
	
	private void viewPhotoWithOtherApps()
	{
		File sourceFile = new File(
			mAdapter.getItem(mAdapter.getCheckedItemPositions().get(0)).filePath);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Sends the file URI with a generic image type, so any installed app that views images can
		// receive it.
		intent.setDataAndType(Uri.fromFile(sourceFile), "image/*");
		
		// The activity is started only when this check passes. Otherwise the tap does nothing.
		if (C.isIntentSafe(getActivity(), intent))
		{
			startActivity(intent);
		}
	}
}
