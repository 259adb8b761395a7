/*
 * Shows the albums and backed-up photos recorded in the app database as a browsable grid, and lets
 * the user restore, move, rename, delete or add albums. MyListLoader reads one album level in the
 * background into GridItemModel rows, and onLoadFinished hands each result to MyArrayAdapter,
 * which sorts albums ahead of photos and loads photo thumbnails. Opening an album pushes the
 * current album and the grid scroll state onto two stacks and reloads; going up pops them again.
 * Checking items starts an action mode and swaps the bottom ad for a restore button. Guarded
 * actions may ask for a login before their confirm dialog, whose answer returns through
 * onDialogResponse.
 */
package com.galviro.backupmyphoto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.galviro.backupmyphoto.BackupPhotoViewerActivity;
import com.galviro.backupmyphoto.PickerAlbumActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.SettingsActivity;
import com.galviro.backupmyphoto.base.BaseArrayAdapter;
import com.galviro.backupmyphoto.base.BaseAsyncTaskLoader;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.base.BaseGridItemModel;
import com.galviro.backupmyphoto.base.BaseImageArrayAdapter;
import com.galviro.backupmyphoto.base.BaseMultiStyleGridFragment;
import com.galviro.backupmyphoto.dialog.ConfirmDialog;
import com.galviro.backupmyphoto.dialog.ConfirmRestoreDialog;
import com.galviro.backupmyphoto.dialog.LoginDialog;
import com.galviro.backupmyphoto.dialog.PromptDialog;
import com.galviro.backupmyphoto.dialog.SingleChoiceListDialog;
import com.galviro.backupmyphoto.dialog.SingleInputDialog;
import com.galviro.backupmyphoto.service.RestoreService;
import com.galviro.backupmyphoto.util.AnimationCollection;
import com.galviro.backupmyphoto.util.BitmapCache;
import com.galviro.backupmyphoto.util.BitmapWorker;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.GridItemViewHolder;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Acts as the loader callback for loader id 0 and as the dialog callback for every confirm and
 * input dialog it shows, telling the dialogs apart by the request ids declared below. Dialog ids
 * sit in the 100 range and activity request codes in the 200 range, but the album picker is
 * started with DIALOG_ID_MOVE as its activity request code, so onActivityResult also handles that
 * id.
 */
public class BackupManagerFragment extends BaseMultiStyleGridFragment
                                    implements LoaderManager.LoaderCallbacks<List<BackupManagerFragment.GridItemModel>>,
                                               BaseDialog.Callbacks {
    
    public static final String TAG = "tag_fragment_backup_manager";
    
    // Start: Dialogs request id
        private final int DIALOG_ID_CONFIRM_CLEAR_CACHE = 100,
                          DIALOG_ID_CONFIRM_RESTORE = 101,
                          DIALOG_ID_CONFIRM_DELETE = 102,
                          DIALOG_ID_CHANGE_VIEW = 103,
                          DIALOG_ID_ADD_ALBUM = 104,
                          DIALOG_ID_RENAME = 105,
                          DIALOG_ID_MOVE = 106;
    // Stop: Dialogs request id
                              
    // Start: Activities request id
        private final int REQUEST_CODE_PHOTO_VIEWER = 200,
                          REQUEST_CODE_SETTINGS = 201;
    // Stop: Activities request id
                          
    private final MyActionMode mDefaultActionMode;
    
    /**
     * Created on the first load that finishes and then reused for every later load; it stays alive
     * with the retained fragment, which is why onActivityCreated only reapplies the grid style
     * when it is already set.
     */
    private MyArrayAdapter mAdapter;
    
    /**
     * Title view in the hosting activity's layout; each finished load sets it to the full path of
     * the current album.
     */
    private TextView mTextViewFragmentTitle;
    
    /**
     * Album whose contents are listed. It starts as a synthetic root model with the top-level id,
     * and its id is what initLoader passes to the loader and what decides the empty text and
     * whether the up action is visible.
     */
    private GridItemModel mCurrentGridItemModel;

    /**
     * Saved grid scroll states, popped one per finished load. Opening an album pushes the parent's
     * state and then null. The load of the child pops the null, so the child opens at its top, and
     * the load after going up pops the parent's state and restores its scroll position.
     */
    private Stack<Parcelable> mStackGridViewState = new Stack<Parcelable>();

    /**
     * Parent album models, one pushed for each album opened; upOneLevel pops one to become the
     * current album, and an empty stack means the root is shown.
     */
    private Stack<GridItemModel> mStackGridItemModel = new Stack<GridItemModel>();

    /**
     * Reads and writes the lock flags, the sort direction and the duplicate name warning setting;
     * it is set in onActivityCreated, so it is null before then.
     */
    private PreferenceHelper mPrefHelper;
    
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; while set, a grid click
     * toggles the item's check instead of opening it.
     */
    private ActionMode mActionMode;
    
    /**
     * Cache folder handed to the photo viewer; it is fetched again after the cache is cleared.
     */
    private String mViewerCacheFolderPath;
    
    /**
     * mIsAdViewLoaded becomes true once an ad arrives and picks which bottom bar animation runs;
     * mHasLogin is true when a login type is set, and only then can a lock preference force the
     * login dialog.
     */
    private boolean mIsAdViewLoaded = false,
                    mHasLogin = false;
    
        // Start: Bottom bar controllers
    private FrameLayout mFrameLayoutBottomBar;

    /**
     * Shares the bottom bar with the restore button; only one of the two is meant to be visible at
     * a time.
     */
    private AdView mAdView;

    /**
     * Shown while at least one item is checked; a click starts the restore flow for the checked
     * items.
     */
    private Button mButtonRestore;
        // Stop: Bottom bar controllers
    
    public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {

        /**
         * Bundle key for the id of the album whose children are loaded.
         */
        public static final String ARG_LONG_CURRENT_ALBUM_ID = "arg_long_current_album_id";
        
        /**
         * Fixed for the loader's life; initLoader restarts the loader with new arguments to list
         * another album.
         */
        private final long mCurrentAlbumId;
        
        /**
         * The args bundle must not be null; a bundle without the key yields 0 from getLong.
         */
        public MyListLoader(final Context context, final Bundle args) {
            super(context);
            
            mCurrentAlbumId = args.getLong(ARG_LONG_CURRENT_ALBUM_ID);
        }

        /**
         * Builds the rows for one album level, with its child albums first and then its backup
         * files, each from its own database cursor. Both loops read the cursor's current row
         * before advancing, and they stop when moveToNext reports no more rows or when the load is
         * cancelled. A cancelled load returns the rows read so far. The adapter sorts the list
         * later, so the order here does not matter.
         */
        @Override
        public List<GridItemModel> loadInBackground() {
            final List<GridItemModel> list = new ArrayList<GridItemModel>();
            final DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
            final String appDataFolderPath = C.getBackupDataFolder(getContext()).getAbsolutePath(); 
            final String sizeText = getContext().getString(R.string.Size),
                         createdDateText = getContext().getString(R.string.Date_created);
            
            Cursor cursor = null;
            GridItemModel model;
            
            // Load albums first
            cursor = databaseHelper.getAlbumByParentId(mCurrentAlbumId);
            
            // A null cursor just skips albums, and photos are still loaded.
            if(cursor != null) {
                while(!isCancelled()) {
                	model = new GridItemModel();
                	model.id = cursor.getLong(DatabaseHelper.ColumnIndex.ALBUM_ID);
                	// Albums have no file on disk, so the file name and path stay empty and
                	// hasError stays false.
                	model.fakeName = "";
                	model.realName = cursor.getString(DatabaseHelper.ColumnIndex.ALBUM_NAME);
                    model.createdDate = cursor.getString(DatabaseHelper.ColumnIndex.ALBUM_CREATED_DATE);
                	model.hasError = false;
                    model.isAlbum = true;
                    // Albums show their created date as the subtitle in both list and details
                    // styles.
                    model.listDesc = model.createdDate;
                    model.detailsDesc = model.createdDate;
                    model.filePath = "";
                	
                	list.add(model);
                	
                	// Advancing at the end of the loop means the first row is read as the cursor
                	// is positioned when it is returned.
                	if(!cursor.moveToNext()) {
                	    break;
                	} // Stop: if(!cursor.moveToNext()) {
                } // Stop: while(!isCancelled()) {
                
                // Each cursor is closed before the next query, and also after a cancel ends the
                // loop early.
                cursor.close();
            } // Stop: if(cursor != null) {

            // Load photos
            cursor = databaseHelper.getBackupFilesByAlbumId(mCurrentAlbumId);
            
            if(cursor != null) {
                // Comes from the same call as appDataFolderPath, so the existence check and
                // filePath point at the same folder.
                final String backupFolderPath = C.getBackupDataFolder(getContext()).getAbsolutePath();

                while(!isCancelled()) {
                	model = new GridItemModel();

                    model.id = cursor.getLong(DatabaseHelper.ColumnIndex.BACKUPFILE_ID);
                    model.fakeName = cursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_FAKE);
                    model.realName = cursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_REAL);
                    model.createdDate = cursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_CREATED_DATE);
                    model.isPhoto = true;
                    // List subtitle, "Size" followed by the readable form of the stored byte
                    // length.
                    model.listDesc = sizeText + " " + C.getReadableFileSize(cursor.getLong(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_LENGTH));
                    // Details subtitle on three lines: the "Date created" label, the date, then
                    // the whole size line from listDesc.
                    model.detailsDesc = createdDateText + "\n" + model.createdDate + "\n" + model.listDesc;
                    // The file is stored under its fake name in the backup data folder; a fake
                    // name of "a1" gives "<backup folder>/a1".
                    model.filePath = appDataFolderPath + File.separator + model.fakeName;
                    // A row whose stored file no longer exists is marked broken, and a broken row
                    // shows the error icon and cannot open the viewer.
                    model.hasError = !(new File(backupFolderPath + File.separator + model.fakeName).exists());
                    
                    if(!model.hasError) {
                        list.add(model);
                    } else {
                        // Broken rows are listed only when the broken backups preference allows
                        // them; otherwise they are dropped from the list, although they remain in
                        // the database.
                        if(PreferenceHelper.newInstance(getContext()).isBrokenBackupsAllowed()) {
                            list.add(model);
                        } // Stop: if(PreferenceHelper.newInstance(getContext()).isBrokenBackupsAllowed()) {
                    } // Stop: if(!model.hasError) {

                    
                    if(!cursor.moveToNext()) {
                        break;
                    } // Stop: if(!cursor.moveToNext()) {
                } // Stop: while(!isCancelled()) {
                
                cursor.close();
            } // Stop: if(cursor != null) {
            
            // Never null; an album with no children and no files yields an empty list, which
            // onLoadFinished turns into an empty grid text.
            return list;
        }
        
    } // Stop: public static class MyListLoader extends BaseAsyncTaskLoader<List<GridItemModel>> {
    
    /**
     * Grid adapter for GridItemModel rows. It sorts albums ahead of photos, reports
     * case-insensitive name clashes found while sorting, and fills each cell from the memory
     * bitmap cache or an async BitmapWorker that writes back through onBitmapLoaded.
     */
    public static class MyArrayAdapter extends BaseImageArrayAdapter<GridItemModel>
                                        implements BitmapWorker.OnBitmapLoadedListener {
    	
        /**
         * Indexes into mIcons, so their order must match the array built in the constructor.
         */
        private final int ICON_ALBUM = 0,
                          ICON_ERROR = 1;
        
        /**
         * Adds a duplicate name signal to the base adapter callbacks; setData fires it after a
         * sort finds two equal names.
         */
        public interface Callbacks extends BaseArrayAdapter.Callbacks {
            
            public void onDataDuplicationFound();
        } // Stop: public interface Callbacks extends BaseArrayAdapter.Callbacks {
        
        /**
         * Decoded once per adapter and shared by every cell, both for album cells and as the error
         * image of each BitmapWorker.
         */
        private final Bitmap[] mIcons;
        
        /**
         * Folders that BitmapWorker uses for list thumbnails and for temporary files.
         */
        private final String mCacheListFolderPath, mCacheTmpFolderPath;
        
        private Callbacks mCallbacks;
        
        public MyArrayAdapter(final Context context) {
            super(context);
            
            mIcons = new Bitmap[] {
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_album),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_picture_error)
                    };
            
            mCacheListFolderPath = C.getCacheFolder(context, true, C.CACHE_FOLDER_LIST).getAbsolutePath();
            mCacheTmpFolderPath = C.getCacheFolder(context, true, C.CACHE_FOLDER_TMP).getAbsolutePath();
        } // Stop: public MyArrayAdapter(final Context context) {
        
        /**
         * Raised by the sort comparator when two rows compare equal. It is package visible because
         * the comparator, an anonymous inner class, sets it.
         */
        boolean mDuplicationFound = false;
        
        /**
         * The flag is cleared first, so only a comparison made during this call to super.setData
         * can raise it. The callback runs only for non-null data, and any exception it throws is
         * logged instead of breaking the data update. toggleSortList sorts without going through
         * here, so a clash found by that sort raises no callback.
         */
        @Override
        public void setData(final List<GridItemModel> data,
                            final boolean sortData,
                            final boolean clearCache) {
             mDuplicationFound = false;
             super.setData(data, sortData, clearCache);
             
             if(data != null) {
                 if(mDuplicationFound) {
                     if(getCallbacksListener() != null) {
                         try {
                             getCallbacksListener().onDataDuplicationFound();
                         } catch (Exception e) {
                             C.log(e);
                         }
                     } // Stop: if(getCallbacksListener() != null) {
                 } // Stop: if(mDuplicationFound) {
             } // Stop: if(data != null) {
        }
        
        /**
         * Sorts in place and leaves an empty adapter untouched. The direction is read from
         * preferences on every call, so toggleSortList only needs to flip the preference before
         * calling this.
         */
        @Override
        public void sortData() {
            if(getCount() == 0) {
                return;
            } // Stop: if(getCount() == 0) {
            
            final boolean isAscending = PreferenceHelper.newInstance(getContext()).isBackupManagerListAscending();
            
            // The comparator also sets mDuplicationFound whenever it returns 0.
            super.sort(new Comparator<GridItemModel>() {
                    
                    // Case-insensitive comparison on realName, with the operands swapped for
                    // descending order; a null realName would throw here.
                    private int compareName(final GridItemModel lhs, final GridItemModel rhs) {
                        if(isAscending) {
                            return lhs.realName.compareToIgnoreCase(rhs.realName);
                        } else {
                            return rhs.realName.compareToIgnoreCase(lhs.realName);
                        } // Stop: if(isAscending) {
                    } // Stop: private int compareName(final GridItemModel lhs, final GridItemModel rhs) {
                    
                    // Albums always come before photos in either direction, and only rows of the
                    // same kind compare by name. For example, album "Trip" against photo "a.jpg"
                    // gives -1, and albums "Trip" and "trip" give 0 and count as a duplicate.
                    @Override
                    public int compare(final GridItemModel lhs, final GridItemModel rhs) {
                        int result = 1;
                        
                        if(lhs.isAlbum) {
                            if(rhs.isAlbum) {
                                result = compareName(lhs, rhs);
                            } else {
                                result = -1;
                            }
                        } else {
                            if(rhs.isAlbum) {
                                result = 1;
                            } else {
                                result = compareName(lhs, rhs);
                            } // Stop: if(rhs.isAlbum) {
                        } // Stop: if(lhs.isAlbum) {
                        
                        // Only same-kind rows with names equal ignoring case reach 0, so an album
                        // and a photo with the same name never count as a duplicate.
                        if(result == 0) {
                        	mDuplicationFound = true;
                        } // Stop: if(result == 0) {
                        
                        return result;
                    } // Stop: public int compare(final GridItemModel lhs, final GridItemModel rhs) {
                });
        } // Stop: public void sortData() {

        /**
         * Reuses the view holder stored in the view tag, sets the title and a subtitle that
         * depends on the grid style, then picks a thumbnail. A valid photo takes its bitmap from
         * the memory cache or starts a BitmapWorker for it; albums and broken photos get a
         * centered icon. Finally it syncs the selector checkbox and background with the item's
         * checked state.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final GridItemModel model = getItem(position);
            GridItemViewHolder holder;
            
            if(convertView != null) {
                // Recycled views always carry a GridItemViewHolder, because only this method
                // inflates them and it tags each one.
                holder = (GridItemViewHolder)convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(getGridViewItemLayoutResId(),
                                                          parent,
                                                          false);
                
                holder = new GridItemViewHolder(convertView);
                // Subtitles may span three lines, which the details style needs for its date and
                // size lines.
                holder.setSubTitleMaxLines(3).setSelectorOnClickListener(null);
                
                convertView.setTag(holder);
            } // Stop: if(convertView != null) {

            holder.setTitle(model.realName);
            
            // The tile style sets no subtitle here.
            switch (getGridViewStyle()) {
                case C.GRID_VIEW_LIST: // List style
                	holder.setSubTitle(model.listDesc);
                    
                    break;
                case C.GRID_VIEW_DETAILS: // Details style
                    holder.setSubTitle(model.detailsDesc);
                    
                    break;
            } // Stop:  switch (getGridViewStyle()) {
            
            // Only photos whose file exists get a real thumbnail; a photo marked broken by the
            // loader or by a failed decode shows the error icon instead.
            if(model.isPhoto && !model.hasError) {
                // The cache is keyed by filePath, the same key onBitmapLoaded stores under.
                Bitmap bitmap = getBitmapCache().getBitmapFromCache(model.filePath);
                
                holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                
                if(bitmap != null) {
                	holder.setThumbnailBitmap(bitmap);
                } else {
                    // A worker is started each time the cell is bound while its bitmap is not yet
                    // cached. It receives the error icon for failed decodes and this adapter as
                    // the listener that caches its result.
                    BitmapWorker task = new BitmapWorker(getContext(),
                             							 holder.getThumbnailView(),
                             							 mCacheListFolderPath,
                             							 mCacheTmpFolderPath);
                    
                    task.setErrorBitmap(mIcons[ICON_ERROR]);
                    task.setOnBitmapLoadedListener(this);
                    task.loadBitmap(getContext().getResources(),
                                    position,
                                    holder.getThumbnailView(),
                                    true, // We handle the cache by callback OnBitmapLoadedListener
                                    model.filePath,
                                    getThumbnailSize());
                } // Stop: if(bitmap != null) {
            } else {
                // Icons are centered rather than cropped so they keep their drawn size.
                holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER);
                
                if(model.isAlbum) {
                	holder.setThumbnailBitmap(mIcons[ICON_ALBUM]);
                } else {
                    holder.setThumbnailBitmap(mIcons[ICON_ERROR]);
                } // Stop: if(model.isAlbum) {
            } // Stop: if(model.isPhoto && !model.hasError) {
            
            // Checked state comes from the adapter, not from the recycled view, so a reused cell
            // never keeps another row's check.
            boolean isChecked = this.isItemChecked(position);
            
            if(holder.hasSelector()) {
                CheckBox cbx = holder.getSelectorView();
                
                // The position tag tells the adapter's click handler which row the checkbox
                // belongs to.
                setPositionTag(cbx, position);
                cbx.setVisibility(View.VISIBLE);
                cbx.setChecked(isChecked);
                cbx.setOnClickListener(this);
            } // Stop: if(holder.hasSelector()) {
            
            // The activated background mirrors the checkbox, so a checked row stays marked even
            // when the holder has no selector.
            if(isChecked) {
                holder.setBackgroundRes(getGridViewItemBgActivatedResId());
            } else {
                holder.setBackgroundRes(getGridViewItemBgResId());
            } // Stop: if(isChecked) {
            
        	return convertView;
        } // Stop: public View getView(int position, View convertView, ViewGroup parent) {

        @Override
        public void onBitmapLoaded(final int position,
                                   final String filePath,
                                   final Bitmap bitmap) {
            // A loaded bitmap is cached under its file path for later getView() calls. A failed
            // load marks the item as an error, so a click shows a toast instead of opening the
            // viewer; one that ends after the list changed marks nothing.
            if(bitmap != null) {
                getBitmapCache().addBitmapToCache(filePath, bitmap);
            } else if(position < getCount() && filePath.equals(getItem(position).filePath)) {
                getItem(position).hasError = true;
            } // Stop: if(bitmap != null) {
            
        } // Stop: public void onBitmapLoaded(int position, String filePath, Bitmap bitmap) {
        
        public void setCallbacksListener(final Callbacks listener) {
            mCallbacks = listener;
        } // Stop: public void setCallbacksListener(final Callbacks listener) {

        /**
         * Returns the narrower Callbacks type, so setData can call onDataDuplicationFound without
         * a cast.
         */
        @Override
        public Callbacks getCallbacksListener() {
            return mCallbacks;
        } // Stop: public Callbacks getCallbacksListener() {
        
    } // Stop: public static class MyArrayAdapter extends BaseImageArrayAdapter<GridItemModel> {
    
    /**
     * One grid row: either an album or a backup photo. The fragment also uses it as the current
     * album marker, including the synthetic root.
     */
    public static class GridItemModel extends BaseGridItemModel {
        
        /**
         * Album id for album rows and backup file id for photo rows; isAlbum tells which table it
         * refers to when renaming, moving, deleting or restoring.
         */
        public long id;
        
        /**
         * Name of the stored file in the backup data folder; it is empty for albums.
         */
        public String fakeName;
        
        /**
         * Name shown in the cell, used for sorting, and prefilled in the rename dialog.
         */
        public String realName;
        
        public String createdDate;
        
        /**
         * True when the stored file is missing or its thumbnail failed to decode; a click on such
         * a row shows a toast instead of opening the viewer.
         */
        public boolean hasError;
        
        /**
         * Set for album rows and for the root marker; the loader sets isPhoto instead for file
         * rows.
         */
        public boolean isAlbum;
        
        public boolean isPhoto;
        
        /**
         * Subtitle for the list style: the created date for albums and the size line for photos.
         */
        public String listDesc;
        
        public String detailsDesc;
        
        /**
         * Absolute path of the stored file, used as the bitmap cache key and passed to the viewer;
         * it is empty for albums.
         */
        public String filePath;
        
    } // Stop: public static class GridItemModel extends BaseGridItemModel {
    
    /**
     * Action mode shown while items are checked. It publishes itself through mActionMode and
     * unchecks everything when it closes.
     */
    private class MyActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored here because initAdapter sets the title and invalidates the mode right after
            // startActionMode returns.
            mActionMode = mode;
            
            mode.getMenuInflater().inflate(R.menu.fragment_backup_manager, menu);
            // The same menu resource holds both groups; action mode shows only the action group,
            // while the options menu shows the normal group.
            menu.setGroupVisible(R.id.menuGroup_Action, true);
            
            return true;
        } // Stop: public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Rename is offered only for exactly one checked item, since the rename dialog
            // prefills the name of the first checked item.
            final boolean singleChecked = mAdapter.getCheckedItemPositions().size() == 1;
            
            menu.findItem(R.id.action_rename).setVisible(singleChecked);
            
            return true;
        } // Stop: public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    // Checks every row, which keeps the action mode open and updates its count
                    // through the adapter callback.
                    mAdapter.setAllItemsChecked(true, true);
                    
                    break;
                case R.id.action_rename:
                	showRenameDialog(true);
                    
                    break;
                case R.id.action_move:
                	showAlbumPicker(true);
                    
                    break;
                case R.id.action_delete:
                	showConfirmDeleteDialog(true);
                    
                    break;
                default:
                    handled = false;
            } // Stop: switch (item.getItemId()) {
                    
            return handled;
        }
        

        /**
         * Clearing mActionMode first lets the adapter callback fired by unchecking see no open
         * mode, so it does not try to finish it a second time.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mAdapter.setAllItemsChecked(false, true);
        } // Stop: public void onDestroyActionMode(ActionMode mode) {
        
    } // Stop: private class MyActionMode implements ActionMode.Callback {
    
    public static BackupManagerFragment newInstance() {
        
        return new BackupManagerFragment();
    } // Stop: public static BackupManagerFragment newInstance() {
    
    /**
     * The action mode callback is built once and reused for every selection session.
     */
    public BackupManagerFragment() {
        mDefaultActionMode = new MyActionMode();
    } // Stop: public BackupManagerFragment() {

    /**
     * Preference key under which the base grid fragment stores this screen's grid style.
     */
    @Override
    protected String onGetGridViewStylePrefKey() {
        return getString(R.string.prefKey_backup_manager_grid_view_style);
    } // Stop: protected String onGetGridViewStylePrefKey() {

    /**
     * The retained instance keeps the adapter, both stacks and the current album across activity
     * recreation. The current album starts as a root marker, which is never listed itself, so only
     * its id, name and album flag are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRetainInstance(true);
        setHasOptionsMenu(true);
        
        mCurrentGridItemModel = new GridItemModel();
        mCurrentGridItemModel.id = C.ALBUM_ID_TOP_LEVEL;
        mCurrentGridItemModel.realName = C.ALBUM_NAME_ROOT;
        mCurrentGridItemModel.isAlbum = true;
    } // Stop: public void onCreate(Bundle savedInstanceState) {
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	final Activity activity = this.getActivity();
    	
        // Prepare main member and grid view
        this.getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = true;
                
                if(mAdapter != null) {
                    mAdapter.toggleItemChecked(position, true);
                } else {
                    handled = false;
                }
                
                return handled;
            } // Stop: public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        });    
        
        // Prepare fragment title textview
        mTextViewFragmentTitle = (TextView)getActivity().findViewById(R.id.textView_CurrentPath);
        // The title view belongs to the activity layout, so it is shown again on every activity
        // creation.
        mTextViewFragmentTitle.setVisibility(View.VISIBLE);
        
        // Prepare bottom bar and AdView
        mFrameLayoutBottomBar = (FrameLayout)activity.findViewById(R.id.frameLayout_BottomBar);
        mAdView = (AdView)activity.findViewById(R.id.adView);
        // The listener runs when an ad finishes loading, which may happen while items are checked.
        mAdView.setAdListener(new AdListener() {

            // If the restore button is showing, the ad stays hidden and only mIsAdViewLoaded is
            // recorded, so unchecking later runs the animation that reveals the ad.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                
                mIsAdViewLoaded = true;
                
                if(mButtonRestore.getVisibility() == View.VISIBLE) {
                	mAdView.setVisibility(View.GONE);
                } else {
                	mFrameLayoutBottomBar.setVisibility(View.VISIBLE);
                	mAdView.setVisibility(View.VISIBLE);
                } // Stop: if(mButtonRestore.getVisibility() == View.VISIBLE) {
            } // Stop: public void onAdLoaded() {
        });
        
        // Get view cache folder with files
        mViewerCacheFolderPath = C.getCacheFolder(activity, true, C.CACHE_FOLDER_VIEWER).getAbsolutePath();
        
        // Get preference data
        mPrefHelper = new PreferenceHelper(activity);
        // Without any login type set, no lock preference can trigger the login dialog.
        mHasLogin = (DatabaseHelper.newInstance(activity).getLoginType() != C.LOGIN_TYPE_NOTSET);

        // Prepare restore button
        mButtonRestore = (Button)this.getActivity().findViewById(R.id.button_Ok);
        mButtonRestore.setText(R.string.Restore);
        // The button restores whatever items are checked when it is clicked, so it depends on the
        // adapter's current selection.
        mButtonRestore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmRestoreDialog(true);
            } // Stop: public void onClick(View v) {
        });

        // Start backup flow
        if(mAdapter == null) {
            // A first creation starts the load; a recreated activity with a retained adapter only
            // reapplies the grid style, and the loader manager delivers the existing data again.
            initLoader();
        } else { // Restore instance state
            initGridViewStyle();
        } // Stop: if(mAdapter == null) {
    } // Stop: public void onActivityCreated(Bundle savedInstanceState) {
    
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                    MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	inflater.inflate(R.menu.fragment_backup_manager, menu);
        // Only the normal group is shown here; action mode shows the action group from the same
        // menu.
        menu.setGroupVisible(R.id.menuGroup_Normal, true);
    } // Stop: public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
      //                                         MenuInflater inflater) {
    
    @Override
    public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	super.onPrepareOptionsMenu(menu);

        // The up action is hidden at the root and before a current album exists; initLoader
        // invalidates the menu, so this is evaluated again after every navigation.
        if(mCurrentGridItemModel != null) {
            menu.findItem(R.id.action_up_one_level).setVisible(mCurrentGridItemModel.id != C.ALBUM_ID_TOP_LEVEL);
        } else {
            menu.findItem(R.id.action_up_one_level).setVisible(false);
        } // Stop: if(mCurrentGridItemModel != null) {
    } // Stop: public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	boolean handled = true;
    	
    	switch(item.getItemId()) {
	        case R.id.action_up_one_level:
	            upOneLevel();
	            
	        	break;
	       // Reloads the current album from the database without changing the scroll stacks.
	       case R.id.action_refresh:
    	    	initLoader();
    	    
    	    	break;
	       case R.id.action_clear_cache:
    	    	showConfirmClearCacheDialog();
    	    
    	    	break;
	       case R.id.action_change_view:
	    	   showChangeViewDialog();
    	    
    	    	break;
	       case R.id.action_sort:
	           // Flips the stored sort direction and resorts the rows already loaded, without
	           // reloading them.
	           toggleSortList();
	           
	           break;
	       case R.id.action_add_album:
	    	   showAddAlbumDialog(true);
    	    
    	    	break;
	       case R.id.action_setting:
    	       showSettings(true);
    	   
    	           break;
    	   default:
    	    	handled = super.onOptionsItemSelected(item);
        } // Stop: switch(item.getItemId()) {
    	
    	return handled;
    } // Stop: public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    
    /**
     * While the action mode is open, a click toggles the row's check. Otherwise an album click
     * enters that album and a photo click opens the viewer, or shows a toast when the photo is
     * marked broken.
     */
    @Override
    public void onGridItemClick(final GridView l,
                                final View v,
                                final int position,
                                final long id) {
    	super.onGridItemClick(l, v, position, id);
        
        if(mActionMode != null) {
            mAdapter.toggleItemChecked(position, true);
        } else {
            GridItemModel model = mAdapter.getItem(position);
            
            if(model.isAlbum) { // Load files in current album
                // The parent's scroll state is pushed under a null, so the child's load pops the
                // null and starts at its top, while the parent's state waits for the load after
                // going up.
                mStackGridViewState.push(getGridView().onSaveInstanceState());
                mStackGridViewState.push(null);
                mStackGridItemModel.push(mCurrentGridItemModel);
                mCurrentGridItemModel = model;
                
                initLoader();
            } else {
                if(model.hasError) {
                	Toast.makeText(this.getActivity(), R.string.Unable_to_load_photo_file_error, Toast.LENGTH_SHORT).show();
                } else {
                    Bundle args = new Bundle();
                    // The viewer gets the stored file path and the viewer cache folder; its result
                    // is not used.
                    args.putString("arg_string_file_path", mAdapter.getItem(position).filePath);
                    args.putString("arg_str_cache_folder_path", mViewerCacheFolderPath);
                    
                    Intent intent = new Intent(getActivity(), BackupPhotoViewerActivity.class);
                    intent.setAction("action_call_from_parent");
                    intent.putExtra("arg", args);

                    startActivityForResult(intent, REQUEST_CODE_PHOTO_VIEWER);
                } // Stop: if(model.hasError) {
            } // Stop: if(model.isAlbum) {
        } // Stop: if(mActionMode != null) {
    } // Stop: public void onGridItemClick(final GridView l, View v, int position, long id) {

    /**
     * Hiding the grid before the load starts is what makes onLoadFinished take its full rebuild
     * path.
     */
    @Override
    public Loader<List<GridItemModel>> onCreateLoader(final int id,
                                                      final Bundle args) {
    	if(isGridShown()) {
            setGridShownNoAnimation(false);	    
    	} // Stop: if(isGridShown()) {

        return new MyListLoader(this.getActivity(), args);
    } // Stop: public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle args) {
    
    /**
     * The grid is normally hidden by onCreateLoader, so a finished load replaces the adapter data
     * with sorting and cache clearing, shows the grid and restores one saved scroll state. When
     * the grid is already shown, the data is applied only while the action mode is open. In both
     * cases it then sets the empty text and the path title.
     */
    @Override
    public void onLoadFinished(final Loader<List<GridItemModel>> loader,
                               final List<GridItemModel> data) {
        if(!isGridShown()) {
            if(mAdapter == null) {
                // The adapter is created here, on the first data, rather than in
                // onActivityCreated.
                initAdapter();
            } // if(mAdapter == null) {

            // Sorting here is what can raise the duplicate name callback.
            mAdapter.setData(data, true, true);
            setGridAdapter(mAdapter);
            setGridShown(true);
            
            // Restore previous GridView position
            if(!mStackGridViewState.isEmpty()) {
                // One state is popped per rebuild; a null entry leaves the grid at its top.
                Parcelable state = mStackGridViewState.pop();
                
                if(state != null) {
                	getGridView().onRestoreInstanceState(state);
                } // Stop: if(state != null) {
            } // Stop: if(!mStackGridViewState.isEmpty()) {
        } else {
            // With the grid already shown, data is applied only while the action mode is open.
            if(mActionMode != null && mAdapter != null) {
                mAdapter.setData(data, true, true);
                mAdapter.notifyDataSetChanged();
            } // Stop: if(mActionMode != null && mAdapter != null) {
        } // Stop: if(!isGridShown()) {
        
        // Uses the current album's id to choose the text: "no backup" at the root, "album is
        // empty" inside an album.
        if(mAdapter.getCount() == 0) {
        	if(mCurrentGridItemModel.id == C.ALBUM_ID_TOP_LEVEL) {
                setEmptyText(getString(R.string.No_backup_found));
            } else {
                setEmptyText(getString(R.string.Album_is_empty));
            } // Stop: if(mCurrentGridItemModel.id == C.ALBUM_ID_TOP_LEVEL) {
        } // Stop: if(mAdapter.getCount() == 0) {
        
        // The title shows the full path of the current album as the database reports it.
        mTextViewFragmentTitle.setText(DatabaseHelper.newInstance(getActivity()).getAlbumFullPath(mCurrentGridItemModel.id));
    } // Stop: public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {

    /**
     * Drops the adapter's rows and clears its cache so the grid holds no data from a discarded
     * loader.
     */
    @Override
    public void onLoaderReset(final Loader<List<GridItemModel>> loader) {
        if(mAdapter != null) {
            mAdapter.setData(null, false, true);
            mAdapter.notifyDataSetChanged();
        } // if(mAdapter != null) {
    } // Stop: public void onLoaderReset(Loader<List<GridItemModel>> loader) {
    
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	     
    	switch (requestCode) {
    		case REQUEST_CODE_PHOTO_VIEWER:
    			
    			break;
    		case REQUEST_CODE_SETTINGS:
                // Settings may change the login type, so the login flag is read again and the list
                // is reloaded, which also applies any changed preferences.
                mHasLogin = (DatabaseHelper.newInstance(getActivity()).getLoginType() != C.LOGIN_TYPE_NOTSET);
    	   
    			initLoader();
    
    			break;
    	   // Result of the album picker started by showAlbumPicker; a cancelled pick does nothing.
    	   case DIALOG_ID_MOVE:
    	       if(resultCode == Activity.RESULT_OK) {
        	       // Get checked items
    	           new AsyncTask<Intent, Void, Boolean>() { // true -> has error

                    private List<GridItemModel> mSelectedItems;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        
                        // The checked items are captured on the UI thread before they are
                        // unchecked and before the grid is hidden, because the background step
                        // works only on this copy.
                        mSelectedItems = mAdapter.getCheckedItems();
                        mAdapter.setAllItemsChecked(false, false);
                        setGridShown(false);
                    } // Stop: protected void onPreExecute() {

                    @Override
                    protected Boolean doInBackground(final Intent... params) {
                        final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                        final List<GridItemModel> albums = new ArrayList<GridItemModel>();
                        final List<GridItemModel> photos = new ArrayList<GridItemModel>();
                        // The destination comes from the picker's result; if it is missing, the
                        // items move to the top level.
                        long destinationAlbumId = params[0].getLongExtra("result_arg_album_id", C.ALBUM_ID_TOP_LEVEL);
                        boolean hasError = false;
                        
                        for(GridItemModel m : mSelectedItems) {
                            if(m.isAlbum) {
                                albums.add(m);
                            } else {
                                photos.add(m);
                            } // Stop: if(m.isAlbum) {
                        } // Stop: for(GridItemModel m : mSelectedItems) {
                        
                        // Start: Move albums first.
                        int length = albums.size();
                        if(length > 0) {
                            long[] albumIds = new long[length];
                
                            for(int i = 0; i < length; i++) {
                                albumIds[i] = albums.get(i).id;
                            } // Stop: for(int i = 0; i < length; i++) {
                
                            // All albums move in one database call, then all photos in another; a
                            // failure in either sets the error flag, and the other call still
                            // runs.
                            if(!databaseHelper.updateAlbumsParent(albumIds, destinationAlbumId)) {
                                hasError = true;
                            } // Stop: if(!databaseHelper.updateAlbumsParent(albumIds, destinationAlbumId)) {
                        } // Stop: if(length > 0) {
                        // Stop: Move albums first.
                        
                        // Start: Move photos last.
                        length = photos.size();
                        if(length > 0) {
                            long[] photoIds = new long[length];
                
                            for(int i = 0; i < length; i++) {
                                photoIds[i] = photos.get(i).id;
                            } // Stop: for(int i = 0; i < length; i++) {
                
                            if(!databaseHelper.updateBackupFilesAlbumId(photoIds, destinationAlbumId)) {
                                hasError = true;
                            } // Stop: if(!databaseHelper.updateBackupFilesAlbumId(photoIds, destinationAlbumId)) {
                        } // Stop: if(length > 0) {
                        // Stop: Move photos last.
                        
                        return hasError;
                    } // Stop: protected Boolean doInBackground(Intent... params) {

                    @Override
                    protected void onPostExecute(final Boolean result) {
                        super.onPostExecute(result);
                        
                        // The fragment may have left its activity while the task ran; then no
                        // toast or reload happens, and the grid stays hidden until the next load.
                        if(getActivity() != null) {
                            if(result) {
                                Toast.makeText(getActivity(), R.string.Move_albums_or_photos_failed, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.Move_succeed, Toast.LENGTH_SHORT).show();
                            } // Stop: if(result) {
                            
                            // Reload data
                            initLoader();
                        }
                        
                    } // Stop: protected void onPostExecute(final Boolean result) {
                   
                }.execute(data);
    	       } // Stop: if(resultCode == Activity.RESULT_OK) {
    		    
    		    break;
    	   
    	} // Stop: switch (requestCode) {
    } // Stop: public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    
    /**
     * Handles the positive button of every dialog shown with this fragment as callback, using its
     * request id. The style dialog instead reports its selected index as the button result.
     * Negative buttons and other results are ignored.
     */
    @Override
    public void onDialogResponse(final int requestCode,
                                 final int buttonResult,
                                 final Bundle args) {
        if(buttonResult == Dialog.BUTTON_POSITIVE) {
            if(requestCode == DIALOG_ID_ADD_ALBUM) {
            	DatabaseHelper databaseHelper = new DatabaseHelper(this.getActivity());
            	// The new album is created as a child of the album currently shown, and the list
            	// is reloaded only when it was added.
            	boolean wasAdded = databaseHelper.addAlbum(args.getString("arg_str_input"),
                                                           mCurrentGridItemModel.id);
            	
            	if(wasAdded) {
            	    Toast.makeText(this.getActivity(), R.string.Album_created, Toast.LENGTH_SHORT).show();
            	    initLoader();
            	} else {
            	    Toast.makeText(this.getActivity(), R.string.Create_album_failed, Toast.LENGTH_LONG).show();
            	} // Stop: if(wasAdded) {
            } else if(requestCode == DIALOG_ID_RENAME) {
            	// Hide list to prevent user perform new operation
            	setGridShown(false);
            	
            	DatabaseHelper databaseHelper = new DatabaseHelper(this.getActivity());
                // The rename action is visible only with exactly one checked item, so this loop
                // normally renames a single row, picking the album or backup file table by
                // isAlbum.
                List<GridItemModel> models = mAdapter.getCheckedItems();
                boolean hasError = false;
                
                for(GridItemModel m : models) {
                    if(m.isAlbum) {
                        hasError = !databaseHelper.updateAlbumName(m.id, args.getString("arg_str_input"));
                    } else {
                        hasError = !databaseHelper.updateBackupFileName(m.id, // Backup id column not album id column 
                                                                        args.getString("arg_str_input"));
                    } // Stop: if(m.isAlbum) {
                } // Stop: for(GridItemModel m : models) {
                
            	if(hasError) {
            	    Toast.makeText(this.getActivity(), R.string.Rename_albums_or_photos_failed, Toast.LENGTH_LONG).show();
            	    // The reload shows the grid again with what the database now holds.
            	    initLoader();
            	} else {
            		initLoader();
            		Toast.makeText(this.getActivity(), R.string.Rename_succeed, Toast.LENGTH_SHORT).show();
            	} // Stop: if(hasError) {
            } else if(requestCode == DIALOG_ID_CONFIRM_RESTORE) {
                // The restore service receives the checked album ids and photo ids as two separate
                // long arrays. Each array is added only when it is non-empty, so the service may
                // receive either extra, both, or neither.
                Intent intent = new Intent(getActivity(), RestoreService.class);

                List<GridItemModel> models = this.mAdapter.getCheckedItems();

                List<Long> albumIds = new ArrayList<Long>();
                List<Long> photoIds = new ArrayList<Long>();
                
                for(GridItemModel m : models) {
                    if(m.isAlbum) {
                        albumIds.add(m.id);
                    } else {
                        photoIds.add(m.id);
                    } // Stop: if(m.isAlbum) {
                } // Stop: for(GridItemModel m : models) {
 
                int length = albumIds.size();
                if(length > 0) {
                    long[] albumIdsArray = new long[length];
    
                    for(int i = 0; i < length; i++) {
                        albumIdsArray[i] = albumIds.get(i);
                    } // Stop: for(int i = 0; i < length; i++) {
    
                    intent.putExtra("arg_ls_long_album_ids", albumIdsArray);
                } // Stop: if(length > 0) {

                length = photoIds.size();
                if(length > 0) {
                    long[] photoIdsArray = new long[length];
    
                    for(int i = 0; i < length; i++) {
                        photoIdsArray[i] = photoIds.get(i);
                    } // Stop: for(int i = 0; i < length; i++) {
    
                    intent.putExtra("arg_ls_long_photo_ids", photoIdsArray);
                } // Stop: if(length > 0) {

                // After starting the service, the hosting activity is finished.
                getActivity().startService(intent);

                getActivity().finish();
            } else if(requestCode == DIALOG_ID_CONFIRM_DELETE) {
                // Deletes the checked rows off the UI thread, after capturing and unchecking them
                // in onPreExecute, then reports the result and reloads.
                new AsyncTask<Void, Void, Boolean>() { // true -> has error
                    
                    private List<GridItemModel> mSelectedItems;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        mSelectedItems = mAdapter.getCheckedItems();
                        mAdapter.setAllItemsChecked(false, false);
                        setGridShown(false);
                    } // Stop: protected void onPreExecute() {

                    @Override
                    protected Boolean doInBackground(final Void... params) {
                        final DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                        boolean hasError = false;
                        
                        for(GridItemModel m : mSelectedItems) {
                            if(m.isAlbum) {
                            	// Album deletion reports no result, so only failed photo deletions
                            	// set the error flag.
                            	databaseHelper.deleteAlbum(m.id);
                            } else {
                                if(!databaseHelper.deleteBackupFileById(m.id)) {
                                    hasError = true;
                                } // Stop: if(!databaseHelper.deleteBackupFileById(m.id)) {
                            } // Stop: if(m.isAlbum) {
                        } // Stop: for(GridItemModel m : mSelectedItems) {
                        
                        return hasError;
                    } // Stop: protected Boolean doInBackground(Void... params) {

                    @Override
                    protected void onPostExecute(final Boolean result) {
                        super.onPostExecute(result);
                        
                        if(getActivity() != null) {
                            if(result) {
                            	Toast.makeText(getActivity(), R.string.Delete_albums_or_photos_failed, Toast.LENGTH_LONG).show();
                            } else {
                            	Toast.makeText(getActivity(), R.string.Delete_succeed, Toast.LENGTH_SHORT).show();
                            } // Stop: if(result) {
                            
                            // Reload data
                            initLoader();
                        }
                        
                    } // Stop: protected void onPostExecute(final Boolean result) {
                   
                }.execute();
            } else if(requestCode == DIALOG_ID_CONFIRM_CLEAR_CACHE) {

                // The grid is hidden before the caches are cleared, so no cell asks for a bitmap
                // while they are emptied.
                setGridShownNoAnimation(false);
                
                // Reset adapter cache then clear view and thumbnail cache
                mAdapter.initCache();
                // Clears both the memory cache in the adapter and the stored thumbnail and viewer
                // caches, then reloads so thumbnails are built again.
                BitmapCache.clearCache(getActivity(), true);
                
                // Get clean cache again
                mViewerCacheFolderPath = C.getCacheFolder(getActivity(), true, C.CACHE_FOLDER_VIEWER).getAbsolutePath();
            	
            	initLoader();
            } // Stop: } else if(requestCode == DIALOG_ID_CONFIRM_CLEAR_CACHE) {
        } else if(buttonResult != Dialog.BUTTON_NEGATIVE
                  && requestCode == DIALOG_ID_CHANGE_VIEW
                  && buttonResult != Dialog.BUTTON_POSITIVE)  {
            // The selected index is delivered as buttonResult
            int newStyle = 0;

            // Maps the chosen index to a style in the order of the grid_view_styles array: 0 list,
            // 1 details, anything else tile. Picking index 1 while in list style gives details,
            // which differs, so the style is saved and the list reloaded; picking the current
            // style does nothing.
            switch(buttonResult) {
                case 0: newStyle = C.GRID_VIEW_LIST;
        
                        break;
                case 1: newStyle = C.GRID_VIEW_DETAILS;
        
                        break;
                default: newStyle = C.GRID_VIEW_TILE;
            } // Stop: switch(buttonResult) {

            // The style is applied and reloaded only when it differs from the current one.
            if(newStyle != getGridViewStyle()) {
            	switch(buttonResult) {
				    case 0: setGridViewStyle(C.GRID_VIEW_LIST, true);
	        	   
						    break;
				    case 1: setGridViewStyle(C.GRID_VIEW_DETAILS, true);
				   
					        break;
				    default: setGridViewStyle(C.GRID_VIEW_TILE, true);
			    } // Stop: switch(buttonResult) {

			    // Adapter's items will be updated after loader finish
                initLoader();
			} // Stop: if(newStyle != getGridViewStyle()) {
        } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
    } // Stop: public void onDialogResponse(final int requestCode, final int buttonResult, final Bundle args) {
    
    /**
     * The answer comes back to onDialogResponse as DIALOG_ID_CONFIRM_CLEAR_CACHE.
     */
    private void showConfirmClearCacheDialog() {
        Bundle args = new Bundle();
        args.putString("arg_str_title", getString(R.string.Confirm_clear_cache_q));

        ConfirmDialog dialog = ConfirmDialog.newInstance(args);
        dialog.setDialogCallbacks(this);
        dialog.show(this, DIALOG_ID_CONFIRM_CLEAR_CACHE);
    } // Stop: private void showConfirmClearCacheDialog() {
	
    /**
     * Shows the three grid styles with icons, in the same order that onDialogResponse maps indexes
     * back to styles.
     */
    private void showChangeViewDialog() {
        Bundle args = new Bundle();
        args.putString("arg_str_title", getString(R.string.Change_view));
        args.putString("arg_str_negative_text", getString(R.string.Cancel));
        args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.grid_view_styles));
        args.putIntArray("arg_ar_int_items_icon", new int[] { R.drawable.ic_grid_view_style_lists,
                                                              R.drawable.ic_grid_view_style_details,
                                                              R.drawable.ic_grid_view_style_grid});
        
        // Prepare selected index
        int selectedIndex = 0;
        
        // Inverse of the mapping in onDialogResponse, so the current style is preselected; any
        // style other than list and details preselects the tile entry.
        switch (getGridViewStyle()) {
            case C.GRID_VIEW_LIST:
                selectedIndex = 0;
                
                break;
            case C.GRID_VIEW_DETAILS:
                selectedIndex = 1;
                
                break;
            default:
                selectedIndex = 2;    
        } // Stop: switch (getGridViewStyle()) {
        
        args.putInt("arg_selected_index", selectedIndex);
        
        SingleChoiceListDialog dialog = SingleChoiceListDialog.newSingleChoiceInstance(args);
        dialog.setDialogCallbacks(this);
        dialog.show(this, DIALOG_ID_CHANGE_VIEW);
    } // Stop: private void showChangeViewDialog() {
    
    /**
     * Passing true checks the app lock first. When a login exists and restore is locked, a login
     * dialog is shown, and a successful login calls this again with false so the check is skipped
     * and the confirm dialog opens. The other guarded actions below follow the same pattern with
     * their own lock flag.
     */
    private void showConfirmRestoreDialog(final boolean wasCheckAppLock) {
        if(!wasCheckAppLock
           || !mHasLogin
           || !mPrefHelper.isRestoreItemLocked()) {
            // The ids and album flags are built as parallel arrays, so index i of both describes
            // the same checked item.
            List<GridItemModel> selectedItems = mAdapter.getCheckedItems();
            int length = selectedItems.size();
            long[] selectedItemIds = new long[length];
            boolean[] selectedItemTypes = new boolean[length];
            
            for(int i = 0; i < length; i++) {
                selectedItemIds[i] = selectedItems.get(i).id;
                selectedItemTypes[i] = selectedItems.get(i).isAlbum;
            } // Stop: for(int i = 0; i < length; i++) {
            
            Bundle args = new Bundle();
            args.putString("arg_str_title", getString(R.string.Restore_selected_backups_q));
            args.putString("arg_str_message", getString(R.string.Please_ensure_device_have_sufficient_storage));
            args.putLongArray("arg_ar_long_backup_ids", selectedItemIds);
            args.putBooleanArray("arg_ar_bool_backup_is_album", selectedItemTypes);
            
            ConfirmRestoreDialog dialog = ConfirmRestoreDialog.newRestoreInstance(args);
            dialog.setDialogCallbacks(this);
            dialog.show(this, DIALOG_ID_CONFIRM_RESTORE);
        } else {
            LoginDialog loginDialog = LoginDialog.newLoginInstance(new Bundle());
            // A cancelled login, or one without success, shows nothing further.
            loginDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
                    
                @Override
                public void onDialogResponse(final int requestCode,
                                             final int buttonResult,
                                             final Bundle args) {
                    if(buttonResult == Dialog.BUTTON_POSITIVE) {
                        if(args.getBoolean("arg_bool_authenticate_success")) {
                            showConfirmRestoreDialog(false);
                        }
                     } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
                } // Stop: public void onDialogResponse(int requestCode, int buttonResult, Bundle args) {
            });
            // The login dialog uses request id 0 and its own callback, so its answer never reaches
            // this fragment's onDialogResponse.
            loginDialog.show(BackupManagerFragment.this, 0);
        } // Stop: if(!wasCheckAppLock
          //         || !mHasLogin
          //         || !isRestoreItemLocked) {
    } // Stop: private void showConfirmRestoreDialog(final boolean wasCheckAppLock) {
    
    /**
     * Same lock pattern as restore, guarded by the delete lock flag; the confirmed answer arrives
     * as DIALOG_ID_CONFIRM_DELETE.
     */
    private void showConfirmDeleteDialog(final boolean wasCheckAppLock) {
        if(!wasCheckAppLock
           || !mHasLogin
           || !mPrefHelper.isDeleteItemLocked()) {
            Bundle args = new Bundle();
            args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
            args.putString("arg_str_title", getString(R.string.Delete_selected_items_q));
            args.putString("arg_str_message", getString(R.string.Items_will_be_deleted_permanently));

            ConfirmDialog dialog = ConfirmDialog.newInstance(args);
            dialog.setDialogCallbacks(this);
            dialog.show(this, DIALOG_ID_CONFIRM_DELETE);
        } else {
            LoginDialog loginDialog = LoginDialog.newLoginInstance(new Bundle());
            loginDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
                    
                    @Override
                    public void onDialogResponse(final int requestCode,
                                                 final int buttonResult,
                                                 final Bundle args) {
                        if(buttonResult == Dialog.BUTTON_POSITIVE) {
                            if(args.getBoolean("arg_bool_authenticate_success")) {
                                showConfirmDeleteDialog(false);
                            }
                        } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
                    } // Stop: public void onDialogResponse(int requestCode, int buttonResult, Bundle args) {
                });
            loginDialog.show(BackupManagerFragment.this, 0);
        } // Stop: if(!wasCheckAppLock
          //         || !mHasLogin
          //         || !isDeleteItemLocked) {}
            
    } // Stop: private void showConfirmDeleteDialog(final boolean wasCheckAppLock) {
    
    /**
     * Same lock pattern, guarded by the add album lock flag; the dialog rejects an empty name and
     * asks for a string check before reporting DIALOG_ID_ADD_ALBUM.
     */
    private void showAddAlbumDialog(final boolean wasCheckAppLock) {
        if(!wasCheckAppLock
           || !mHasLogin
           || !mPrefHelper.isAddAlbumLocked()) {
            Bundle args = new Bundle();
            args.putString("arg_str_title", getString(R.string.Add_album));
            args.putString("arg_str_hint", getString(R.string.Name_of_new_album));
            args.putString("arg_str_empty_error_text", getString(R.string.Album_name_cannot_be_empty));
            args.putBoolean("arg_bool_check_safe_string", true);
            
            SingleInputDialog dialog = SingleInputDialog.newInstance(args);
            dialog.setDialogCallbacks(this);
            dialog.show(this, DIALOG_ID_ADD_ALBUM);
    
        } else {
            LoginDialog loginDialog = LoginDialog.newLoginInstance(new Bundle());
            loginDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
            
                    @Override
                    public void onDialogResponse(final int requestCode,
                                                 final int buttonResult,
                                                 final Bundle args) {
                        if(buttonResult == Dialog.BUTTON_POSITIVE) {
                            if(args.getBoolean("arg_bool_authenticate_success")) {
                                showAddAlbumDialog(false);
                            }
                        } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
                    } // Stop: public void onDialogResponse(int requestCode, int buttonResult, Bundle args) {
                });
            loginDialog.show(BackupManagerFragment.this, 0);
        } // Stop: if(!wasCheckAppLock
       // Stop: private void showAddAlbumDialog(final boolean wasCheckAppLock) {
    }
    
    /**
     * Same lock pattern, guarded by the rename lock flag; the input is prefilled with the first
     * checked item's name.
     */
    private void showRenameDialog(final boolean wasCheckAppLock) {
        if(!wasCheckAppLock
           || !mHasLogin
           || !mPrefHelper.isRenameItemLocked()) {
            Bundle args = new Bundle();
            args.putString("arg_str_title", getString(R.string.Rename));
            args.putString("arg_str_hint", getString(R.string.New_name));
            // Requires at least one checked item, which the action mode guarantees because rename
            // is visible only with exactly one.
            args.putString("arg_str_input", mAdapter.getCheckedItems().get(0).realName);
            args.putString("arg_str_empty_error_text", getString(R.string.New_name_cannot_be_empty));
            args.putBoolean("arg_bool_check_safe_string", true);
    
            SingleInputDialog dialog = SingleInputDialog.newInstance(args);
            dialog.setDialogCallbacks(this);
            dialog.show(this, DIALOG_ID_RENAME);
        } else {
            LoginDialog loginDialog = LoginDialog.newLoginInstance(new Bundle());
            loginDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
            
                    @Override
                    public void onDialogResponse(final int requestCode,
                                                 final int buttonResult,
                                                 final Bundle args) {
                        if(buttonResult == Dialog.BUTTON_POSITIVE) {
                            if(args.getBoolean("arg_bool_authenticate_success")) {
                                showRenameDialog(false);
                            }
                        } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
                    } // Stop: public void onDialogResponse(int requestCode, int buttonResult, Bundle args) {
                });
            loginDialog.show(BackupManagerFragment.this, 0);
        } // Stop: if(!wasCheckAppLock
    } // Stop: private void showRenameDialog(final boolean wasCheckAppLock) {
    
    /**
     * Same lock pattern, guarded by the move lock flag; the picker activity answers through
     * onActivityResult with DIALOG_ID_MOVE as its request code.
     */
    private void showAlbumPicker(final boolean wasCheckAppLock) {
    	if(!wasCheckAppLock
           || !mHasLogin
           || !mPrefHelper.isMoveItemLocked()) {
            Intent intent = new Intent(getActivity(), PickerAlbumActivity.class);
            intent.setAction("action_call_from_parent");
    
            startActivityForResult(intent, DIALOG_ID_MOVE);
        } else {
            LoginDialog loginDialog = LoginDialog.newLoginInstance(new Bundle());
            loginDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
            
                    @Override
                    public void onDialogResponse(final int requestCode,
                                                 final int buttonResult,
                                                 final Bundle args) {
                        if(buttonResult == Dialog.BUTTON_POSITIVE) {
                            if(args.getBoolean("arg_bool_authenticate_success")) {
                                showAlbumPicker(false);
                            }
                        } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
                    } // Stop: public void onDialogResponse(int requestCode, int buttonResult, Bundle args) {
                });
            loginDialog.show(BackupManagerFragment.this, 0);
        } // Stop: if(!wasCheckAppLock
       // Stop: private void showAlbumPicker(final boolean wasCheckAppLock) {
    }
    
    /**
     * Same lock pattern, guarded by the settings lock flag; returning from settings rereads the
     * login state and reloads.
     */
    private void showSettings(final boolean wasCheckAppLock) {
        if(!wasCheckAppLock
           || !mHasLogin
           || !mPrefHelper.isAppSettingsLocked()) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.setAction("action_call_from_parent");
            
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        } else {
            LoginDialog loginDialog = LoginDialog.newLoginInstance(new Bundle());
            loginDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
        
                @Override
                public void onDialogResponse(final int requestCode,
                                             final int buttonResult,
                                             final Bundle args) {
                    if(buttonResult == Dialog.BUTTON_POSITIVE) {
                        if(args.getBoolean("arg_bool_authenticate_success")) {
                            showSettings(false);
                        }
                    } // Stop: if(buttonResult == Dialog.BUTTON_POSITIVE) {
                } // Stop: public void onDialogResponse(int requestCode, int buttonResult, Bundle args) {
            });
            loginDialog.show(BackupManagerFragment.this, 0);
        } // Stop: if(!wasCheckAppLock
       // Stop: private void showSettings(final boolean wasCheckAppLock) {
    }    
    
    /**
     * Back handling for the host: inside an album it goes up one level and returns false so the
     * host stays open. At the root, or if going up throws, it stops the loader and returns true.
     */
    public boolean canFinish() {
        try {
            if(mCurrentGridItemModel.id != C.ALBUM_ID_TOP_LEVEL) {
                upOneLevel();
                
                return false;
            } // Stop: if(mCurrentGridItemModel.id != C.ALBUM_ID_TOP_LEVEL) {
        } catch (Exception e) {
            C.log(e);
        } // Stop: } catch (Exception e) {
        
        stopLoader();

        return true;
    } // Stop: public boolean canFinish() {
    
    /**
     * Does nothing at the root, where the stack is empty; otherwise the reload pops the parent's
     * saved scroll state.
     */
    private void upOneLevel() {
        if(!mStackGridItemModel.empty()) {

            mCurrentGridItemModel = mStackGridItemModel.pop();

            initLoader();
        }
    } // Stop: private void upOneLevel() {
    
    /**
     * The flipped preference is read back by sortData, so the order reverses at once.
     */
    private void toggleSortList() {
        mPrefHelper.setBackupManagerListAscending(!mPrefHelper.isBackupManagerListAscending());

        mAdapter.sortData();
    } // Stop: private void toggleSortList() {
    
    /**
     * Starts or restarts loader 0 for the current album. It reapplies the grid style and refreshes
     * the options menu, so the up action matches the new album. It also clears the adapter's
     * memory cache before the new rows arrive. restartLoader is needed once the loader exists,
     * since initLoader would keep the old arguments.
     */
    private void initLoader() {
        LoaderManager lm = getLoaderManager();

        Bundle args = new Bundle();
        args.putLong(MyListLoader.ARG_LONG_CURRENT_ALBUM_ID, mCurrentGridItemModel.id);
        
        initGridViewStyle();
        this.getSherlockActivity().supportInvalidateOptionsMenu();
        
        if(mAdapter != null) {
            mAdapter.initCache();
            mAdapter.setGridViewStyle(getGridViewStyle());
        } // Stop: if(mAdapter != null) {

        if(lm.getLoader(0) != null) {
            lm.restartLoader(0, args, this);
        } else {
            lm.initLoader(0, args, this);
        }
    } // Stop: private void initLoader() {
    
    private void stopLoader() {
        Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);
        
        if(loader != null) {
        	loader.stopLoading();
        } /// Stop: if(loader != null) {
    } // Stop: private void stopLoader() {
    
    /**
     * The adapter outlives the activity in this retained fragment, so it gets the application
     * context. Its callbacks tie the checked count to the action mode and the bottom bar, and turn
     * a duplicate name report into a warning dialog.
     */
    private void initAdapter() {
        mAdapter = new MyArrayAdapter(this.getActivity().getApplicationContext());
        mAdapter.setGridViewStyle(getGridViewStyle());
        mAdapter.setCallbacksListener(new MyArrayAdapter.Callbacks() {
    
    	    @Override
            public void onDataSetChangedListener() {
                // Called when the data or the checks change; the checked count drives both the
                // action mode and the bottom bar.
                final int checkedItemCount = mAdapter.getCheckedItemPositions().size();
                
                if(checkedItemCount > 0) {
                    // Starting the mode runs onCreateActionMode, which stores mActionMode, so the
                    // title can be set on it just after.
                    if(mActionMode == null) { // Show action mode only if it is hiding
                        getSherlockActivity().startActionMode(mDefaultActionMode);
                    } // Stop: if(mActionMode == null) {
                    
                    // The title shows the number of checked items and is refreshed on every
                    // change; invalidate reruns onPrepareActionMode so rename follows the count.
                    mActionMode.setTitle(getString(R.string.x_selected, checkedItemCount));
                    mActionMode.invalidate();
                } else {
                    if(mActionMode != null) {
                        mActionMode.finish();
                    } // Stop: if(mActionMode != null) {
                } // Stop: if(checkedItemCount > 0) {

                if(checkedItemCount > 0) {
                    // Animations run only when the button's visibility actually has to change, so
                    // repeated checks do not replay them.
                    if(mButtonRestore.getVisibility() == View.GONE) { // Animate only visibility changed
                        AnimationCollection anim = new AnimationCollection(getActivity(),
                                                                           mButtonRestore,
                                                                           mAdView,
                                                                           mFrameLayoutBottomBar);

                        if(mIsAdViewLoaded) { // Run animation to hide AdView
                            anim.hideAdViewAndShowButton();
                        } else {
                            anim.showButtonAndFlashContainer();
                        } // Stop: if(mIsAdViewLoaded) {
                    } // Stop: if(mButtonRestore.getVisibility() == View.GONE) {
                } else {
                    // With no ad loaded, the button is just hidden; otherwise the ad is brought
                    // back in its place.
                    if(mButtonRestore.getVisibility() == View.VISIBLE) { // Animate only visibility changed
                        AnimationCollection anim = new AnimationCollection(getActivity(),
                                                                           mButtonRestore,
                                                                           mAdView,
                                                                           mFrameLayoutBottomBar);
                        
                        if(mIsAdViewLoaded) { // Run animation to show AdView
                            anim.hideButtonAndShowAdView();
                        } else {
                            anim.hideButton(true);
                        } // Stop: if(mIsAdViewLoaded) {
                    } // Stop: if(mButtonRestore.getVisibility() == View.VISIBLE) {
					
                } // Stop: if(checkedItemCount > 0) {
            } // Stop: public void onDataSetChangedListener() {

            // Warns about duplicate names unless the user turned the warning off. The dialog is
            // posted through a Handler so it shows after the current call, such as onLoadFinished,
            // has returned.
            @SuppressLint("HandlerLeak")
            @Override
            public void onDataDuplicationFound() {
            	if(!mPrefHelper.isNameDuplicationWarningEnabled()) {
            		return;
            	} // Stop: if(!mPrefHelper.isNameDuplicationWarningEnabled()) {
            			
                // The handler is created on the calling thread, which here is the UI thread, so
                // the message is handled there.
                Handler handler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        
                        if(msg.what == 1) {
                            Bundle args = new Bundle();
                            args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
                            args.putString("arg_str_title", getString(R.string.Name_duplication_found));
                            args.putString("arg_str_message", getString(R.string.desc_name_duplication));
                            // The dialog gets the same preference key that
                            // isNameDuplicationWarningEnabled() reads, so its option can turn this
                            // warning off.
                            args.putString("arg_str_opt_key", getString(R.string.prefKey_show_name_duplication_warning));
                            args.putString("arg_str_opt_text", getString(R.string.Do_not_show_this_messsage_again));

                            PromptDialog.newInstance(args).show(BackupManagerFragment.this, 0);
                        } // Stop: if(msg.what == 1) {
                    } // Stop: public void handleMessage(Message msg) {
                
                };
                
                // The message value 1 is the only one the handler acts on.
                handler.sendEmptyMessage(1);
            } // Stop: public void onDataDuplicationFound() {
            
        });
    } // Stop: private void initAdapter() {
	
} // Stop: public class BackupManagerFragment extends BaseMultiStyleGridFragment {
