/*
 * Shows a title, a message and a progress bar that callers update through setProgressInfo. When
 * args set the run-in-background flag, the dialog adds a positive button that closes the dialog
 * and finishes the hosting activity.
 */
package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.util.C;

public class ProgressionDialog extends BaseDialog {
    
    private TextView mProgressDetail;
    private ProgressBar mProgressBar;
 
    private AlertDialog mDialog;
    
    public static ProgressionDialog newInstance(Bundle args) {
        ProgressionDialog dialog = new ProgressionDialog();
        dialog.setArguments(args);  
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once and cached. initView assigns the two views that setProgressInfo
        // writes to, so it must have run before any progress update.
        if (mDialog == null) {
            Activity activity = getActivitySupport();
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);  
            dialogBuilder.setView(initView(activity));
           
            String tempString = args.getString("arg_str_title");
            if (!C.isEmptyString(tempString)) {
                dialogBuilder.setTitle(tempString);
            }
            
            boolean allowRunInBackground = 
                args.getBoolean("arg_bool_allow_run_in_background");
            
            if (allowRunInBackground) {
                // A null listener here only creates the button; its real handler is attached in
                // onShow below.
                dialogBuilder.setPositiveButton(R.string.run_in_background, null);
            }
                       
            mDialog = dialogBuilder.create();   
            
            if (allowRunInBackground) {
                // The handler is attached after show, when getButton can return the button. It
                // replaces the builder's default click handling, so the dismiss and then the
                // finish happen in this order.
                mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // User will leave the application, so just finish it
                                mDialog.dismiss();
                                getActivitySupport().finish();
                            }
                        });
                    }
                });
            }
        }

        return mDialog;
    }
    
    private View initView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(activity, R.style.DialogTheme));
        View view  = inflater.inflate(R.layout.dialog_progress, null, false);

        mProgressDetail = (TextView) view.findViewById(R.id.textView_Message);
        mProgressBar    = (ProgressBar) view.findViewById(R.id.progressBar_Progress);
        
        return view;
    }
    
    /**
     * Max is set before progress because ProgressBar clamps progress to the current max. For
     * example, going from a max of 100 to 150 of 200 with progress set first would stick at 100.
     */
    public void setProgressInfo(String message, int pos, int max) {
        mProgressDetail.setText(message);
        mProgressBar.setMax(max);
        mProgressBar.setProgress(pos);
    }
}
