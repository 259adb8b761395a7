/*
 * Lets the user browse the device's folders in a grid and pick a key file, then uses that file
 * either to reset the PIN or password or to restore the master key, depending on the key type
 * passed in the arguments. Browsing starts at external storage and can climb to the file-system
 * root. Each folder change stores the new path and restarts loader 0, which lists that folder on a
 * background thread and hands the result to the adapter. Picking a file opens a confirm dialog,
 * and its positive response reads the file's first line and checks it against the database. A
 * stack of saved grid states lets going up a level bring back the parent's scroll position.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galviro.backupmyphoto.MainActivity;
import com.galviro.backupmyphoto.PickerKeyActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseArrayAdapter;
import com.galviro.backupmyphoto.base.BaseAsyncTaskLoader;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.base.BaseGridFragment;
import com.galviro.backupmyphoto.base.BaseGridItemModel;
import com.galviro.backupmyphoto.dialog.ConfirmDialog;
import com.galviro.backupmyphoto.dialog.PromptDialog;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.GridItemViewHolder;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class PickerKeyFragment extends BaseGridFragment
    implements LoaderManager.LoaderCallbacks<List<PickerKeyFragment.GridItemModel>>, BaseDialog.Callbacks {
  //---------------------------------------------
  public static final String TAG = "tag_fragment_picker_key";
  //---------------------------------------------
  private final int DIALOG_ID_CONFIRM_SELECT_KEY = 100;
  //---------------------------------------------
  private int mKeyType;
  private MyArrayAdapter mAdapter;
  private TextView mTextViewFragmentTitle;
  /**
   * The file separator, so the root is "/"; when the current path equals it, the up action is
   * hidden and canFinish returns true.
   */
  private String mRootPath;
  private String mCurrentPath;
  /**
   * Entries are pushed two at a time when entering a folder: the parent grid's saved state, then a
   * null. Every load that finishes while the grid is hidden pops one entry. Entering a folder
   * therefore pops the null (no restore), and the next load pops the parent's state, bringing back
   * its scroll position.
   */
  private Stack<Parcelable> mStackGridViewState = new Stack<>();
  private boolean mShowHidden = false;

  //---------------------------------------------

  public static PickerKeyFragment newInstance(Bundle argBundle) {
    PickerKeyFragment fragment = new PickerKeyFragment();
    fragment.setArguments(argBundle);
    return fragment;
  }

  //---------------------------------------------

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is retained, so fields such as mAdapter, mCurrentPath and the state stack
    // survive rotation; onActivityCreated relies on this.
    setRetainInstance(true);
    setHasOptionsMenu(true);
    mKeyType = getArguments().getInt("arg_picker_key_type");
    mRootPath = File.separator;
    // Browsing starts at external storage rather than at mRootPath, so the up action can climb
    // above it.
    mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    // Set empty definition
    setEmptyText(getString(R.string.Empty_folder_no_key_found));
    // Set fragment title
    mTextViewFragmentTitle = (TextView) activity.findViewById(R.id.textView_CurrentPath);
    mTextViewFragmentTitle.setVisibility(View.VISIBLE);
    // Get preference
    PreferenceHelper pref = new PreferenceHelper(activity);
    mShowHidden = pref.isShowHiddenFileEnabled();
    // If first time to launch app then call initLoader() else initGridViewStyle()
    if (mAdapter == null) {
      initLoader();
    } else {
      initGridViewStyle();
    }
    // Show hint message
    if (mKeyType == PickerKeyActivity.TYPE_RESET_KEY
        && pref.isResetPinPasswordHintEnabled()) {
      Bundle argBundle = new Bundle();
      // Set dialog icon
      argBundle.putInt("arg_int_icon", R.drawable.ic_dialog_info);
      // Set dialog title
      argBundle.putString("arg_str_title", getString(R.string.Reset_PIN_or_password));
      // Set dialog message
      argBundle
          .putString("arg_str_message",
              getString(R.string.Please_select_exported_reset_key_to_reset));
      // Set dialog selection key
      argBundle
          .putString("arg_str_opt_key",
              getString(R.string.prefKey_show_reset_pin_password_hint));
      // Set dialog selection text
      argBundle
          .putString("arg_str_opt_text",
              getString(R.string.Do_not_show_this_messsage_again));
      PromptDialog.newInstance(argBundle).show(this, 0);
    } else if (mKeyType == PickerKeyActivity.TYPE_MASTER_KEY
        && pref.isRestoreMasterKeyHintEnabled()) {
      Bundle argBundle = new Bundle();
      // Set dialog icon
      argBundle.putInt("arg_int_icon", R.drawable.ic_dialog_info);
      // Set dialog title
      argBundle.putString("arg_str_title", getString(R.string.Restore_master_key));
      // Set dialog message
      argBundle.putString("arg_str_message",
          getString(R.string.Please_select_exported_master_key_to_restore));
      // Set dialog selection key
      argBundle
          .putString("arg_str_opt_key",
              getString(R.string.prefKey_show_restore_master_key_hint));
      // Set dialog selection text
      argBundle
          .putString("arg_str_opt_text",
              getString(R.string.Do_not_show_this_messsage_again));
      PromptDialog.newInstance(argBundle).show(this, 0);
    }
  }

  //---------------------------------------------

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_picker_key, menu);
    // Show normal menu item only
    menu.setGroupVisible(R.id.menuGroup_Normal, true);
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Hide up one level menu item at root
    if (!C.isEmptyString(mRootPath)
        && !C.isEmptyString(mCurrentPath)) {
      menu.findItem(R.id.action_up_one_level).setVisible(!mCurrentPath.equals(mRootPath));
    } else {
      menu.findItem(R.id.action_up_one_level).setVisible(false);
    }
    // Check menu item
    if (mShowHidden) {
      menu.findItem(R.id.action_show_hidden).setChecked(mShowHidden);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean isDone = true;
    switch (item.getItemId()) {
      case R.id.action_up_one_level:
        upOneLevel();
        break;
      case R.id.action_refresh:
        initLoader();
        break;
      case R.id.action_sort:
        toggleSortList();
        break;
      case R.id.action_show_hidden:
        PreferenceHelper helper = PreferenceHelper.newInstance(getActivity());
        // The flag is flipped and saved first, then the loader is restarted, so the new listing
        // uses the new value.
        mShowHidden = !mShowHidden;
        helper.setShowHiddenFileEnabled(mShowHidden);
        initLoader();
        break;
      default:
        isDone = super.onOptionsItemSelected(item);
        break;
    }
    return isDone;
  }

  //---------------------------------------------

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Column count and padding come from resources that can differ by orientation, so the grid is
    // restyled when orientation changes.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      initGridViewStyle();
    }
  }

  @Override public void onGridItemClick(GridView listView, View v, int position, long id) {
    super.onGridItemClick(listView, v, position, id);
    GridItemModel item = mAdapter.getItem(position);
    File myFile = new File(item.filePath);
    // A file deleted since the listing was built shows a toast and reloads the current folder
    // instead of acting on it.
    if (myFile.exists()) {
      if (item.isFolder) {
        // Save item state
        mStackGridViewState.push(getGridView().onSaveInstanceState());
        mStackGridViewState.push(null);
        mCurrentPath = item.filePath;
        initLoader();
      } else {
        showConfirmSelectKeyDialog(position);
      }
    } else {
      Toast.makeText(getActivity(), R.string.Folder_is_missing, Toast.LENGTH_SHORT).show();
      initLoader();
    }
  }

  //---------------------------------------------

  @Override
  public Loader<List<GridItemModel>> onCreateLoader(int id, Bundle argBundle) {
    // Hiding the grid here marks a load as pending; onLoadFinished only applies data while the
    // grid is hidden.
    if (isGridShown()) {
      setGridShownNoAnimation(false);
    }
    return new MyListLoader(getActivity(), argBundle);
  }

  @Override
  public void onLoadFinished(Loader<List<GridItemModel>> loader, List<GridItemModel> data) {
    if (!isGridShown()) {
      if (mAdapter == null) {
        initAdapter();
      }
      mAdapter.setData(data, true);
      // Set the new data in the adapter.
      setGridAdapter(mAdapter);
      // The list should now be shown.
      setGridShown(true);
      // Restore grid view position and selection
      if (!mStackGridViewState.isEmpty()) {
        // One entry is popped per finished load; a null entry means no position to restore.
        Parcelable previous = mStackGridViewState.pop();
        if (previous != null) {
          getGridView().onRestoreInstanceState(previous);
        }
      }
    }
  }

  @Override public void onLoaderReset(Loader<List<GridItemModel>> loader) {
    if (mAdapter != null) {
      // The adapter drops its list when the loader's data is invalidated, so it never shows rows
      // the loader has released.
      mAdapter.setData(null, true);
      mAdapter.notifyDataSetChanged();
    }
  }

  //---------------------------------------------

  @Override public void onDialogResponse(int dialogId, int which, Bundle argBundle) {
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        switch (dialogId) {
          case DIALOG_ID_CONFIRM_SELECT_KEY:
            List<Integer> iList = argBundle.getIntegerArrayList("arg_ls_item_positions");
            // The dialog carries a single position, put there by showConfirmSelectKeyDialog; a
            // negative one is reported as unreadable.
            int position = iList.get(0);
            if (position < 0) {
              Toast.makeText(getActivity(), R.string.Unable_to_read_key, Toast.LENGTH_LONG).show();
              break;
            }
            GridItemModel item = mAdapter.getItem(position);
            File myFile = new File(item.filePath);
            BufferedReader bufReader = null;
            String myKey;

            try {
              bufReader = new BufferedReader(new FileReader(myFile));
              // Only the first line of the key file is used; an empty file makes readLine return
              // null, which is treated as a read failure and shows a warning prompt.
              myKey = bufReader.readLine();
              if (myKey == null) {
                throw new Exception("Read key file failed.");
              }
            } catch (Exception e) {
              C.log(e);
              Bundle promptDialogBundle = new Bundle();
              // Set dialog icon
              promptDialogBundle.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
              // Set dialog title
              promptDialogBundle
                  .putString("arg_str_title", getString(R.string.Read_key_failed));
              // Set dialog message
              promptDialogBundle
                  .putString("arg_str_message", getString(R.string.Please_select_valid_key));
              // Show dialog
              PromptDialog.newInstance(promptDialogBundle).show(this, 0);
              break;
            } finally {
              try {
                bufReader.close();
              } catch (Exception e) {
                C.log(e);
              }
            }

            DatabaseHelper db = new DatabaseHelper(getActivity());
            int resId = 0;
            boolean isDone = false;
            if (mKeyType == PickerKeyActivity.TYPE_RESET_KEY) {
              // The expected reset key is the EncryptHelper.getMD5String result of the app serial
              // followed by the login key; the file's line is trimmed before comparing, so extra
              // whitespace around it still matches.
              String compareKey = EncryptHelper.getMD5String(
                  String.format(Locale.US, "%s%s", db.getAppSerial(), db.getLoginKey()));
              if (compareKey.equals(myKey.trim())) {
                isDone = db.removeUser();
                resId = R.string.Reset_PIN_or_password_succeed;
              }
            } else if (mKeyType == PickerKeyActivity.TYPE_MASTER_KEY) {
              // Stays 0 unless a valid separator index is found, and a 0 index fails the range
              // check below, so the key is rejected.
              int keyFileSepIndex = 0;
              if (myKey.contains("c"))
                try {
                  int tmpKeyFileSepIndex = myKey.lastIndexOf("c");
                  // Text after the last "c" is parsed as the length of the serial. For example
                  // "abcdef12c6": the last "c" is at 8, "6" parses to 6, which lies between 0 and
                  // the length 10, so the serial stored is "abcdef". Text after the last "c" that
                  // does not parse drops to the catch and leaves 0.
                  keyFileSepIndex = Integer.parseInt(myKey.substring(++tmpKeyFileSepIndex));
                } catch (Exception e) {
                  C.log(e);
                  keyFileSepIndex = 0;
                }
              if (keyFileSepIndex > 0 && keyFileSepIndex < myKey.length()) {
                isDone = db.setAppSerial(myKey.substring(0, keyFileSepIndex));
                resId = R.string.Restore_completed;
              }
            }
            // resId is set only on the success paths, so it is valid whenever isDone is true.
            if (isDone) {
              Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
              // Restart app from main activity
              Intent intent = new Intent(getActivity(), MainActivity.class);
              // CLEAR_TOP makes the main activity come back on top of the stack instead of
              // stacking a new copy above this picker.
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
            } else {
              Bundle promptDialogBundle = new Bundle();
              // Set dialog icon
              promptDialogBundle.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
              // Set dialog title
              promptDialogBundle
                  .putString("arg_str_title", getString(R.string.Invalid_key));
              // Set dialog message
              promptDialogBundle
                  .putString("arg_str_message", getString(R.string.Please_select_valid_key));
              // Show dialog
              PromptDialog.newInstance(promptDialogBundle).show(this, 0);
            }
            break;
        }
        break;
      default:
        break;
    }
  }

  //---------------------------------------------

  private void showConfirmSelectKeyDialog(int position) {
    // The position travels in the dialog's bundle and comes back in onDialogResponse, which looks
    // the item up in the adapter again.
    List<Integer> iList = new ArrayList<>();
    iList.add(position);
    Bundle argBundle = new Bundle();
    argBundle.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
    argBundle.putIntegerArrayList("arg_ls_item_positions", (ArrayList<Integer>) iList);
    if (mKeyType == PickerKeyActivity.TYPE_RESET_KEY) {
      argBundle.putString("arg_str_title", getString(R.string.Reset_PIN_or_password_q));
      argBundle.putString("arg_str_message",
          getString(R.string.PIN_or_password_will_be_reset_warning));
    } else if (mKeyType == PickerKeyActivity.TYPE_MASTER_KEY) {
      argBundle.putString("arg_str_title", getString(R.string.Restore_master_key_q));
      argBundle.putString("arg_str_message",
          getString(R.string.Master_key_will_be_reset_warning));
    }
    // Show dialog
    ConfirmDialog.newInstance(argBundle).setDialogCallbacks(this)
        .show(this, DIALOG_ID_CONFIRM_SELECT_KEY);
  }

  /**
   * Returns true only at "/", after stopping the loader; anywhere else it moves up one level and
   * returns false.
   */
  public boolean canFinish() {
    boolean isFinish = false;
    if (!mCurrentPath.equals(mRootPath)) {
      upOneLevel();
    } else {
      isFinish = true;
      stopLoader();
    }
    return isFinish;
  }

  private void upOneLevel() {
    File curFolder = new File(mCurrentPath);
    // If the current folder has vanished, browsing jumps back to external storage; otherwise it
    // moves to the parent. At "/" getParentFile returns null, so nothing changes.
    if (!curFolder.exists()) {
      curFolder = Environment.getExternalStorageDirectory();
      Toast.makeText(getActivity(), R.string.Folder_is_missing, Toast.LENGTH_SHORT).show();
    } else {
      curFolder = curFolder.getParentFile();
    }
    if (curFolder != null) {
      mCurrentPath = curFolder.getAbsolutePath();
      initLoader();
    }
  }

  private void toggleSortList() {
    // Get preference
    PreferenceHelper pref = new PreferenceHelper(getActivity());
    // The preference is flipped before sorting because sortData reads the order from it.
    boolean isAscending = !pref.isKeyPickerListAscending();
    pref.setKeyPickerListAscending(isAscending);
    mAdapter.sortData();
  }

  private void stopLoader() {
    // Loader id 0 is the one initLoader creates, so this stops the folder listing in progress.
    Loader<List<GridItemModel>> loader = getLoaderManager().getLoader(0);
    if (loader != null) {
      loader.stopLoading();
    }
  }

  private void initLoader() {
    LoaderManager loaderManager = getLoaderManager();
    // Prepare bundle argument for loader
    Bundle argBundle = new Bundle();
    argBundle.putString(MyListLoader.ARG_STR_CURRENT_PATH, mCurrentPath);
    argBundle.putBoolean(MyListLoader.ARG_BOOL_SHOW_HIDDEN_FILE, mShowHidden);
    // Apply grid view style
    initGridViewStyle();
    // This will cause existing options menu to destroy and a call to create a new options menu
    getSherlockActivity().supportInvalidateOptionsMenu();
    // The title bar shows the path being loaded as soon as the load starts.
    mTextViewFragmentTitle.setText(mCurrentPath);
    // An existing loader is restarted so that it picks up the new bundle; initLoader alone would
    // reuse the old loader with its old path and hidden-file flag.
    if (loaderManager.getLoader(0) != null) {
      loaderManager.restartLoader(0, argBundle, this);
    } else {
      loaderManager.initLoader(0, argBundle, this);
    }
  }

  private void initAdapter() {
    // The application context is used, so the adapter, kept by the retained fragment, holds no
    // reference to an activity that may be recreated.
    mAdapter = new MyArrayAdapter(getActivity().getApplicationContext());
  }

  private void initGridViewStyle() {
    /**
     * Grid column count and padding come from resources,
     * so each configuration picks its own values.
     * */
    int padding = getResources().getDimensionPixelSize(R.dimen.grid_item_list_padding);
    GridView grid = getGridView();
    // The column count comes from resources, so each configuration can give its own value.
    grid.setNumColumns(getResources().getInteger(R.integer.grid_item_list_num));
    grid.setPadding(padding, padding, padding, padding);
  }

  //---------------------------------------------

  private class MyArrayAdapter extends BaseArrayAdapter<GridItemModel> {
    /**
     * Indexes into mIcons; both bitmaps are decoded once per adapter and shared by every row.
     */
    private final int ICON_FOLDER = 0, ICON_KEY = 1;
    private final Bitmap mIcons[] = {BitmapFactory.decodeResource(getResources(),
        R.drawable.ic_folder), BitmapFactory.decodeResource(getResources(), R.drawable.ic_key)};

    public MyArrayAdapter(Context context) {
      super(context);
    }

    @Override
    public void sortData() {
      final int itemCount = getCount();
      // An empty list is left unsorted; otherwise the comparator reads the order preference once
      // and uses it for the whole sort.
      if (itemCount > 0) {
        PreferenceHelper pref = PreferenceHelper.newInstance(getContext());
        final boolean isOrderAsc = pref.isKeyPickerListAscending();
        super.sort(new Comparator<GridItemModel>() {
          @Override
          public int compare(GridItemModel firstItem, GridItemModel secondItem) {
            if (isOrderAsc) {
              return firstItem.name.compareToIgnoreCase(secondItem.name);
            } else {
              // Descending order is got by swapping the arguments of the case-insensitive name
              // compare.
              return secondItem.name.compareToIgnoreCase(firstItem.name);
            }
          }
        });
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;
      GridItemViewHolder holder = null;
      GridItemModel item = getItem(position);

      // A recycled row already carries its view holder in its tag; a new row is inflated and given
      // one, so each row is set up only once.
      if (rowView != null) {
        holder = (GridItemViewHolder) rowView.getTag();
      } else {
        rowView = getLayoutInflater().inflate(R.layout.view_grid_item_list_1, parent, false);
        holder = new GridItemViewHolder(rowView);
        // Set background
        holder.setBackgroundRes(R.drawable.grid_item_list);
        // Store the view holder in the tag
        rowView.setTag(holder);
      }

      holder.setTitle(item.name);
      // Folders get the folder icon and everything else the key icon, since the loader lets
      // through only folders and key files.
      if (item.isFolder) {
        holder.setThumbnailBitmap(mIcons[ICON_FOLDER]);
      } else {
        holder.setThumbnailBitmap(mIcons[ICON_KEY]);
      }

      return rowView;
    }
  }

  public static class MyListLoader extends
      BaseAsyncTaskLoader<List<PickerKeyFragment.GridItemModel>> {
    //----------------------------------------
    public static final String ARG_STR_CURRENT_PATH = "arg_str_current_path";
    public static final String ARG_BOOL_SHOW_HIDDEN_FILE = "arg_bool_show_hidden_file";
    //----------------------------------------
    final boolean mShowHidden;
    private final String mPath;

    public MyListLoader(Context context, Bundle argBundle) {
      super(context);
      mShowHidden = argBundle.getBoolean(ARG_BOOL_SHOW_HIDDEN_FILE);
      mPath = argBundle.getString(ARG_STR_CURRENT_PATH);
    }

    @Override
    public List<GridItemModel> loadInBackground() {
      // A Stack is used only as a List here; items keep the order in which listFiles returned
      // them.
      List<GridItemModel> itemList = new Stack<>();
      File curFolder = new File(mPath);
      FileFilter pickerKeyFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
          // Hidden entries are dropped unless showing is on. Folders are kept only if readable,
          // and files only if their names end in C.KEY_FILENAME_EXTENSION.
          if (file.isHidden() && !mShowHidden) {
            return false;
          } else if (file.isDirectory()) {
            return file.canRead();
          } else {
            return file.getName().endsWith(C.KEY_FILENAME_EXTENSION);
          }
        }
      };

      File[] fileList = curFolder.listFiles(pickerKeyFilter);
      // listFiles returns null when the path is not a readable folder, and then an empty list is
      // returned, so the grid shows its empty text.
      if (fileList != null) {
        for (File f : fileList) {
          GridItemModel item = new GridItemModel();
          item.name = f.getName();
          item.filePath = f.getAbsolutePath();
          item.isFolder = f.isDirectory();
          // Use this boolean to enable and disable grid item in adapter
          item.setCheckable(!item.isFolder);
          itemList.add(item);
        }
        return itemList;
      } else {
        return itemList;
      }
    }
  }

  /**
   * One grid row: the display name, the absolute path used to open or read the entry, and whether
   * it is a folder.
   */
  public static class GridItemModel extends BaseGridItemModel {
    public String name;
    public String filePath;
    public boolean isFolder = false;
  }
}
