/*
 * Generic confirm dialog built from an argument bundle. It shows an optional icon, title and
 * message, plus positive and negative buttons whose labels default to OK and Cancel when absent.
 * The dialog is built once and cached in mDialog, a field that subclasses reuse. Clicks on both
 * buttons are forwarded to dialogResponse together with the button id and the arguments.
 */
package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.util.C;

public class ConfirmDialog extends BaseDialog implements DialogInterface.OnClickListener {

    /**
     * Protected so that subclasses can build their own dialog into the same cache and reach its
     * buttons.
     */
    protected AlertDialog mDialog;

    public static ConfirmDialog newInstance(Bundle bundle) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    // Dialog initialize and show

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reusing the cached dialog returns the same instance across repeated onCreateDialog
        // calls.
        if (mDialog == null) {
            Activity activity = getActivitySupport();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Bundle.getInt gives 0 for a missing key, which leaves the dialog without an icon.
            int tempInt = args.getInt("arg_int_icon");

            if (tempInt > 0) {
                builder.setIcon(tempInt);
            }

            String tempString = args.getString("arg_str_title");

            if (!C.isEmptyString(tempString)) {
                builder.setTitle(tempString);
            }

            tempString = args.getString("arg_str_message");

            if (!C.isEmptyString(tempString)) {
                builder.setMessage(tempString);
            }

            tempString = args.getString("arg_str_positive_text");

            if (!C.isEmptyString(tempString)) {
                builder.setPositiveButton(tempString, this);
            } else {
                // When no label is given, the default is stored back into args, so the arguments
                // passed to dialogResponse hold the label actually shown.
                tempString = activity.getString(R.string.OK);
                builder.setPositiveButton(tempString, this); // default
                args.putString("arg_str_positive_text", tempString);
            }

            tempString = args.getString("arg_str_negative_text");

            if (!C.isEmptyString(tempString)) {
                builder.setNegativeButton(tempString, this);
            } else {
                tempString = activity.getString(R.string.Cancel);
                builder.setNegativeButton(tempString, this); // default
                args.putString("arg_str_negative_text", tempString);
            }

            mDialog = builder.create();
        }

        return mDialog;
    }

    // Handles click events on displayed dialog buttons
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogResponse(which, args);
    }
}
