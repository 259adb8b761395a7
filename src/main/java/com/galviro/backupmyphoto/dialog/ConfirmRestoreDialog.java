/*
 * Builds a confirmation dialog for restoring selected backups. Once shown, it works out in the
 * background how much storage the restore needs, and only then decides whether the positive button
 * can be pressed. Arguments travel in the inherited args bundle: parallel arrays of backup ids and
 * album flags, plus an optional title, icon, message and button texts. Showing the dialog disables
 * the positive button and starts MyAsyncWorker. The worker sums file sizes from DatabaseHelper,
 * recursing through sub-albums, compares the total with usable external storage and hands a
 * composed message back to the UI thread. Dismissing the dialog cancels a worker that is still
 * running.
 */
package com.galviro.backupmyphoto.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConfirmRestoreDialog extends ConfirmDialog 
        implements DialogInterface.OnClickListener {
    
    /**
     * Current size-calculation task, replaced on each show and cleared only when a running task is
     * cancelled.
     */
    private AsyncTask<Void, Void, String> mAsyncWorker;
    
    /**
     * The message and the spinner swap visibility: the spinner shows while the worker runs, the
     * message once it finishes.
     */
    private TextView mTextViewMessage;
    private ProgressBar mProgressBarLoading;
    
    /**
     * Delegates to newRestoreInstance and returns the result typed as the ConfirmDialog base.
     */
    public static ConfirmDialog newInstance(Bundle args) {
        return ConfirmRestoreDialog.newRestoreInstance(args);
    }
    
    public static ConfirmRestoreDialog newRestoreInstance(Bundle args) {
        ConfirmRestoreDialog dialog = new ConfirmRestoreDialog();
        dialog.setArguments(args);  
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both arrays are required and must be the same length, because flag i says whether
        // backupIds[i] is an album or a single file. A mismatch fails here instead of in the
        // worker's loop.
        long[] backupIds = args.getLongArray("arg_ar_long_backup_ids");
        boolean[] backupIsAlbum = args.getBooleanArray("arg_ar_bool_backup_is_album");
        
        if (backupIds == null || backupIsAlbum == null) {
            throw new IllegalArgumentException("Required arguments not set.");
        } else if (backupIds.length != backupIsAlbum.length) {
            throw new IllegalArgumentException("Length of arguments are not same.");
        }
        
        // A missing or empty title is replaced with the default restore question and written back
        // into args, so onCreateDialog picks it up.
        if (C.isEmptyString(args.getString("arg_str_title"))) {
            args.putString("arg_str_title", getString(R.string.Restore_selected_backups_q));
        }     
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The built dialog is cached in mDialog, so a repeated call returns the same instance
        // without inflating the view again.
        if (mDialog == null) {
            Activity activity = getActivitySupport();
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setView(initView(activity));
            
            // getInt returns 0 when the icon key is absent, so only a positive resource id sets an
            // icon.
            int icon = args.getInt("arg_int_icon");
            if (icon > 0) {
                dialogBuilder.setIcon(icon);
            }
            
            String dialogTitle = args.getString("arg_str_title");
            if (!C.isEmptyString(dialogTitle)) {
                dialogBuilder.setTitle(dialogTitle);
            }
            
            String buttonPositive = args.getString("arg_str_positive_text");
            if (!C.isEmptyString(buttonPositive)) {
                dialogBuilder.setPositiveButton(buttonPositive, this);
            } else {
                // Default button labels are stored back into args, so the bundle passed to
                // dialogResponse holds the labels actually shown.
                buttonPositive = getString(R.string.OK);
                dialogBuilder.setPositiveButton(buttonPositive, this);
                args.putString("arg_str_positive_text", buttonPositive);
            }
            
            String buttonNegative = args.getString("arg_str_negative_text");
            if (!C.isEmptyString(buttonNegative)) {
                dialogBuilder.setNegativeButton(buttonNegative, this);
            } else {
                buttonNegative = getString(R.string.Cancel);
                dialogBuilder.setNegativeButton(buttonNegative, this);
                args.putString("arg_str_negative_text", buttonNegative);
            }
            
            mDialog = dialogBuilder.create();
            // The worker starts from onShow because getButton only returns the buttons once the
            // dialog is shown, and the worker toggles the positive button.
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                    // Disabled at once so the restore cannot be confirmed before the space check
                    // finishes; onPostExecute re-enables it only when there is room.
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    startAsyncWorker();
                }
            });       
        }
        
        return mDialog;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops a still-running size calculation so it does not keep querying the database after
        // the dialog is gone.
        stopAsyncWorker();
    }
    
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons route here and forward the button constant together with args.
        dialogResponse(which, args);
    }
    
    public View initView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(activity, R.style.DialogTheme));       
        View view = inflater.inflate(R.layout.dialog_confirm_restore, null, false);  
        
        mTextViewMessage  = (TextView) view.findViewById(R.id.textView_Message);
        mProgressBarLoading = (ProgressBar) view.findViewById(R.id.progressBar_Loading);
        
        return view;
    }
    
    private void stopAsyncWorker() {
        // Only a RUNNING task is cancelled and forgotten; a pending or finished task stays
        // referenced until startAsyncWorker replaces it. cancel(true) may interrupt the background
        // thread.
        if (mAsyncWorker != null && mAsyncWorker.getStatus().equals(AsyncTask.Status.RUNNING)) {
            try {
                mAsyncWorker.cancel(true);
                mAsyncWorker = null;
            } catch (Exception exception) {
                C.log(exception);
            }
        }
    }
    
    @SuppressLint("NewApi")
    private void startAsyncWorker() {
        // Any previous worker is cancelled first, so showing the dialog again does not leave two
        // calculations updating the same views.
        stopAsyncWorker();
        
        mAsyncWorker = new MyAsyncWorker();
        
        // When C.isApiHC() is true the task runs on the shared thread pool executor; otherwise
        // plain execute() is used.
        if (C.isApiHC()) {
            mAsyncWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mAsyncWorker.execute();
        }
    }
    
    //******************************************************************************
    // Private class
    //******************************************************************************
    private class MyAsyncWorker extends AsyncTask<Void, Void, String> {
        
        /**
         * Result of the space comparison, written in doInBackground and read in onPostExecute. It
         * starts false, so an early return or a failure before the comparison leaves the positive
         * button disabled.
         */
        private boolean mIsPositiveButtonEnabled;
        
        public MyAsyncWorker() {
            mIsPositiveButtonEnabled = false;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, resetting the views to the loading
            // state on every restart.
            mTextViewMessage.setVisibility(View.GONE);
            mProgressBarLoading.setVisibility(View.VISIBLE);
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The caller's message, possibly null, is the starting text; each later step wraps it
            // with more lines.
            String dialogMessage = args.getString("arg_str_message");
            
            long availableSpaces = 0;
            long requiredSpaces  = 0;

            try {
                // Show restore location
                dialogMessage = String.format(Locale.US, "%s\n\n%s", 
                    getString(R.string.Photos_will_be_saved_to_x, 
                    C.getExportFolder().getAbsolutePath() + File.separator), dialogMessage);
                
                DatabaseHelper database = new DatabaseHelper(getActivitySupport());
                
                // Required space
                long[] backupIds = args.getLongArray("arg_ar_long_backup_ids");
                boolean[] backupIsAlbum  = args.getBooleanArray("arg_ar_bool_backup_is_album");
                
                // Get all required files size
                Cursor cursor;    
                // The loop sums sizes in bytes: album entries go through the recursive
                // getAlbumLength, file entries read their single row. For example, a 2 MB file
                // plus an album holding 3 MB and a sub-album with 1 MB gives 6 MB required.
                int backupLength = backupIds.length;
                
                for (int i = 0; i < backupLength; i++) {
                    if (backupIsAlbum[i]) {
                        requiredSpaces += getAlbumLength(database, backupIds[i]);
                    } else {
                        cursor = database.getBackupFileById(backupIds[i]);
                        
                        // If a file id is not found, only the message with the restore location is
                        // returned and the button stays disabled. The size is read without moving
                        // the cursor, so a non-null cursor must already be on its row.
                        if (cursor == null) {
                            return dialogMessage;
                        }

                        // Column 3 holds the file size
                        requiredSpaces += cursor.getLong(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_LENGTH);                 
                        cursor.close();
                    }
                }
                
                // Available space
                File storageDev = Environment.getExternalStorageDirectory();
                availableSpaces = storageDev.getUsableSpace();
                
                String availableStorage = getString(R.string.Available) 
                    + " " + C.getReadableFileSize(availableSpaces);
                
                String requiredStorage  = getString(R.string.Required) 
                    + " " + C.getReadableFileSize(requiredSpaces);

                // The comparison is strictly greater: with 500 MB usable and exactly 500 MB
                // required, the restore is still refused.
                mIsPositiveButtonEnabled = availableSpaces > requiredSpaces;
                
                // Show available and required space
                if (mIsPositiveButtonEnabled) {
                    // With enough room, the storage summary is appended under the existing
                    // message.
                    dialogMessage = String.format(Locale.US, "%s\n\n%s\n%s\n%s", dialogMessage,
                        getString(R.string.Device_storage_info), availableStorage, requiredStorage);  
                } else {
                    // Without enough room, the existing message is dropped and the
                    // insufficient-storage warning leads, followed by the same storage summary.
                    dialogMessage = String.format(Locale.US, "%s\n\n%s\n%s\n%s", getString(R.string.Insufficient_storage),
                        getString(R.string.Device_storage_info), availableStorage, requiredStorage); 
                }
            } catch (Exception exception) {
                // On any failure the exception goes to C.log, and whatever message was built so
                // far is still shown.
                C.log(exception);
            }    
            
            return dialogMessage;
        }
        
        @Override
        protected void onPostExecute(String dialogMessage) { 
            super.onPostExecute(dialogMessage);
            
            // The fragment may be detached or the dialog gone by the time the task finishes, so
            // the views are touched only when both still exist.
            if (getActivity() != null && mDialog != null) {
                mProgressBarLoading.setVisibility(View.GONE);
                mTextViewMessage.setText(dialogMessage);
                mTextViewMessage.setVisibility(View.VISIBLE);
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mIsPositiveButtonEnabled);  
            }
        }
        
        /**
         * Returns an album's total file length in bytes, depth first: it recurses into every child
         * album found by parent id, then adds the files directly inside this album.
         */
        private long getAlbumLength(DatabaseHelper database, long albumId) {
            long length = 0;
            
            // Get all sub albums
            Cursor cursor = database.getAlbumByParentId(albumId);
            
            if (cursor != null) {
               // Child ids are copied out and the cursor is closed before recursing, so no cursor
               // stays open while deeper levels run.
               List<Long> albumIds = new ArrayList<Long>(); 
               
               // The do-while reads before moving, so a non-null cursor must arrive on its first
               // row; the same holds for the file cursor below.
               do {
                   albumIds.add(cursor.getLong(DatabaseHelper.ColumnIndex.ALBUM_ID));
               } while(cursor.moveToNext());
               
               cursor.close();
               
               for (Long id : albumIds) {
                   length += getAlbumLength(database, id);
               }
            }
            
            // Get all files
            cursor = database.getBackupFilesByAlbumId(albumId);
            
            if (cursor != null) {
                do {
                    length += cursor.getLong(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_LENGTH);                                  
                } while(cursor.moveToNext());
                
                cursor.close();
            }
            
            return length;
        }
    }
}
