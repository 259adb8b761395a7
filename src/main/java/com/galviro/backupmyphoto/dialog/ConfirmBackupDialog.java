/*
 * Confirmation dialog for backing up a set of files: it checks storage before it lets the user
 * confirm. onCreate rejects arguments that lack a file-path array and fills in a default title.
 * onCreateDialog builds an alert dialog around a custom view; each time the dialog is shown, it
 * disables the positive button and starts a background worker. The worker sums the sizes of the
 * files that exist and compares the total with usable external storage. Only if space suffices
 * does it enable confirmation and show the delete-source checkbox. Dismissing the dialog cancels a
 * running worker, and button clicks pass the argument bundle, including the checkbox state, to
 * dialogResponse.
 */
package com.galviro.backupmyphoto.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;

import java.io.File;
import java.util.Locale;

public class ConfirmBackupDialog extends ConfirmDialog implements DialogInterface.OnClickListener {

    //------------------------------------------------------------------------ MEMBER -------

    private TextView mTextViewMessage;
    private ProgressBar mProgressBarLoading;
    private CheckBox mCheckBoxDeleteSource;
    /**
     * Holds the current storage check. It is replaced on each showing and cancelled on dismiss if
     * it is still running.
     */
    private AsyncTask<Void, Void, String> mAsyncWorker;

    //------------------------------------------------------------------ CONSTRUCTORS -------

    public static ConfirmDialog newInstance(Bundle bundle) {
        // Hides ConfirmDialog.newInstance, so calling it on this class yields the backup variant.
        return ConfirmBackupDialog.newBackupInstance(bundle);
    }

    public static ConfirmBackupDialog newBackupInstance(Bundle bundle) {
        ConfirmBackupDialog dialog = new ConfirmBackupDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public interface Callbacks {
        /**
         * Lets a host receive the confirm result together with the delete-source choice.
         */
        void onDialogPositiveButtonClicked(int requestCode, boolean isDeleteSourceAfterBackup);
    }

    //------------------------------------------------------------------ LIFE CYCLE  --------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check init data
        if (args.getStringArray("arg_ar_str_file_paths") == null) {
            // The worker loops over this array, so a dialog without it would have nothing to
            // measure.
            throw new IllegalArgumentException("File paths not set.");
        }

        if (C.isEmptyString(args.getString("arg_str_title"))) {
            // Set default title
            args.putString("arg_str_title", getString(R.string.Backup_selected_files_q));
        }
    }

    //-------------------------------------------------------------- ANDROID API  -----------

    // Dialog initialize and show
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once per fragment instance. Later calls return the same dialog, so
        // the show listener is attached only once.
        if (mDialog == null) {
            Activity activity = getActivitySupport();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(initView(activity));

            // Bundle.getInt returns 0 for a missing key, so an absent icon id means no icon is
            // set.
            int tempInt = args.getInt("arg_int_icon");

            if (tempInt > 0) {
                builder.setIcon(tempInt);
            }

            String tempString = args.getString("arg_str_title");

            if (!C.isEmptyString(tempString)) {
                builder.setTitle(tempString);
            }

            tempString = args.getString("arg_str_positive_text");

            if (!C.isEmptyString(tempString)) {
                builder.setPositiveButton(tempString, this);
            } else {
                // When no label is given, the default is written back into args so that later
                // readers of the arguments see the label actually shown.
                tempString = getString(R.string.OK);
                builder.setPositiveButton(tempString, this); // default
                args.putString("arg_str_positive_text", tempString);
            }

            tempString = args.getString("arg_str_negative_text");

            if (!C.isEmptyString(tempString)) {
                builder.setNegativeButton(tempString, this);
            } else {
                tempString = getString(R.string.Cancel);
                builder.setNegativeButton(tempString, this); // default
                args.putString("arg_str_negative_text", tempString);
            }

            mDialog = builder.create();

            // Start backup check
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                // Runs on every showing, so the storage check is repeated each time the dialog
                // appears.
                @Override
                public void onShow(DialogInterface dialog) {
                    // Disable positive button until storage checked is finished
                    mDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

                    // Check device storage in background
                    startAsyncWorker();
                }
            });
        }

        return mDialog;
    }

    // Stop worker after dialog dismiss
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A cancelled AsyncTask skips onPostExecute, so a closed dialog's views are not updated.
        stopAsyncWorker();
    }

    // Handles click events on displayed dialog buttons
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons route here, so the positive and negative choices reach dialogResponse
        // together with args.
        dialogResponse(which, args);
    }

    //-------------------------------------------------------------- PUBLIC  ----------------

    public View initView(Activity activity) {
        // Inflating through a ContextThemeWrapper applies DialogTheme to the custom view. No
        // parent is passed because the builder attaches the view.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity,
                R.style.DialogTheme));
        View view = inflater.inflate(R.layout.dialog_confirm_backup, null, false);

        mTextViewMessage = (TextView) view.findViewById(R.id.textView_Message);
        mProgressBarLoading = (ProgressBar) view.findViewById(R.id.progressBar_Loading);
        mCheckBoxDeleteSource = (CheckBox) view.findViewById(R.id.checkBox_DeleteSource);
        mCheckBoxDeleteSource.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The checkbox state is stored in the argument bundle, which onClick hands to
                // dialogResponse.
                args.putBoolean("arg_bool_delete_source", isChecked);
            }
        });

        return view;
    }

    //----------------------------------------------------------- PRIVATE  ----------------

    private void stopAsyncWorker() {
        // Only a running task is cancelled. A finished task stays in the field until the next
        // start replaces it.
        if (mAsyncWorker != null
                && mAsyncWorker.getStatus().equals(AsyncTask.Status.RUNNING)) {
            try {
                mAsyncWorker.cancel(true);
                mAsyncWorker = null;
            } catch (Exception e) {
                C.log(e);
            }
        }
    }

    @SuppressLint("NewApi")
    private void startAsyncWorker() {
        // Stopping first keeps an earlier check that is still running from racing the new one over
        // the same views.
        stopAsyncWorker();
        mAsyncWorker = new MyAsyncWorker();

        // Check android version and run in parallel
        if (C.isApiHC()) {
            // THREAD_POOL_EXECUTOR lets this check run without waiting behind other AsyncTasks on
            // the default serial executor. The SuppressLint annotation covers this newer API.
            mAsyncWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mAsyncWorker.execute();
        }
    }

    //--------------------------------------------------------- INNER CLASS  -------------

    private class MyAsyncWorker extends AsyncTask<Void, Void, String> {

        /**
         * Written on the worker thread and read in onPostExecute. Because it starts false, an
         * exception leaves confirmation disabled.
         */
        private boolean mIsPositiveButtonEnabled = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mTextViewMessage.setVisibility(View.GONE);
            mCheckBoxDeleteSource.setVisibility(View.GONE);
            // While sizes are computed, only the spinner is visible.
            mProgressBarLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // This default hint is returned unchanged if anything below throws.
            String message = getString(R.string.Please_ensure_device_have_sufficient_storage);

            try {
                // Determine to be backup files size
                long requiredSpaces = 0;

                // Missing files add nothing. For example, existing files of 3 MB and 2 MB plus one
                // deleted path give 5 MB required.
                for (String filePath : args.getStringArray("arg_ar_str_file_paths")) {
                    File file = new File(filePath);

                    if (file.exists()) {
                        requiredSpaces += file.length();
                    }
                }

                // Check device storage
                long availableSpaces = Environment.getExternalStorageDirectory().getUsableSpace();

                String availableSpacesReadable = getString(R.string.Available) + " "
                        + C.getReadableFileSize(availableSpaces);
                String requiredSpacesReadable = getString(R.string.Required) + " "
                        + C.getReadableFileSize(requiredSpaces);

                // Insufficient storage ?
                mIsPositiveButtonEnabled = (availableSpaces > requiredSpaces);

                if (mIsPositiveButtonEnabled) {
                    // Enable all backup options
                    message = String.format(Locale.US, "%s\n\n%s\n%s\n%s",
                            message, getString(R.string.Device_storage_info),
                            availableSpacesReadable, requiredSpacesReadable);
                } else {
                    // Insufficient storage, disable the backup but allow manual cancel
                    message = String.format(Locale.US, "%s\n\n%s\n%s\n%s",
                            getString(R.string.Insufficient_storage),
                            getString(R.string.Device_storage_info),
                            availableSpacesReadable, requiredSpacesReadable);
                }
            } catch (Exception e) {
                C.log(e);
            }

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);

            // The fragment may have been detached while the worker ran, so the views are touched
            // only while an activity and the dialog are still present.
            if (getActivity() != null && mDialog != null) {
                mProgressBarLoading.setVisibility(View.GONE);
                mTextViewMessage.setText(message);
                mTextViewMessage.setVisibility(View.VISIBLE);
                // The delete-source option is offered only when the backup itself can proceed.
                mCheckBoxDeleteSource.setVisibility((mIsPositiveButtonEnabled)
                        ? View.VISIBLE : View.GONE);

                // Enable positive button if check storage is finished
                mDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(mIsPositiveButtonEnabled);
            }
        }
    }
}
