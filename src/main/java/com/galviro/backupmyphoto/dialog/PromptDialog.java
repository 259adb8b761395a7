package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.util.C;

/**
 * @extends {@link BaseDialog}
 * @see {@link DialogInterface.OnClickListener}
 */

public class PromptDialog extends BaseDialog implements DialogInterface.OnClickListener {
    /**
     * @member mDialog An instance of {@link AlertDialog} class
     */
    private AlertDialog mDialog;
    /**
     * @field mTextViewMessage An instance of {@link TextView} class
     */
    private TextView mTextViewMessage;
    /**
     * @field mCheckBoxOpt An instance of {@link CheckBox} class
     */
    private CheckBox mCheckBoxOpt;


    /**
     * Static factory creates an instance of {@link PromptDialog}
     *
     * @param args {@link Bundle} arguments
     * @return An instance of {@link PromptDialog} class
     */
    public static PromptDialog newInstance (Bundle args) {
        // The arguments bundle is attached here and is the only input; every setting below is read
        // from it.
        PromptDialog dialog = new PromptDialog();
        dialog.setArguments (args);

        return dialog;
    }


    /**
     * Create an instance of {@link AlertDialog} class
     *
     * @param savedInstance Contains data supplied in
     *                      {@link BaseDialog#onSaveInstanceState(Bundle)}
     *
     * @return An instance of {@link AlertDialog} class
     */
    public Dialog onCreateDialog (Bundle savedInstance) {
        // The dialog is built once and cached, so later calls return the same instance and ignore
        // any later changes to args.
        if (mDialog == null) {
            Activity activity = getActivitySupport ();
            AlertDialog.Builder builder = new AlertDialog.Builder (activity);
            // The custom view holding the message and the opt-out checkbox is inflated only when
            // an opt key is given.
            String tempString = args.getString ("arg_str_opt_key");

            if (!C.isEmptyString (tempString)) {
                // This must run before the message step, because only initView assigns
                // mTextViewMessage, and that decides where the message goes.
                builder.setView (initView (activity));
            }

            /**
             *  Init dialog icon
             */
            int tempInt = args.getInt ("arg_int_icon");
            // A missing icon key reads as 0, which means no icon; only positive resource ids are
            // applied.
            if (tempInt > 0) {
                builder.setIcon (tempInt);
            }
            /**
             *  Init dialog title
             */
            tempString = args.getString ("arg_str_title");
            if (!C.isEmptyString (tempString)) {
                builder.setTitle (tempString);
            }

            /**
             *  Init dialog message
             */
            tempString = args.getString ("arg_str_message");
            if (!C.isEmptyString (tempString)) {
                // With the custom view the message goes into its TextView; without it the
                // builder's own message area is used.
                if (mTextViewMessage != null) {
                    mTextViewMessage.setText (tempString);
                } else {
                    builder.setMessage (tempString);
                }
            }

            /**
             *  Init positive button text
             */
            tempString = args.getString ("arg_str_positive_text");
            if (!C.isEmptyString (tempString)) {
                builder.setPositiveButton (tempString, this);
            } else {
                tempString = getString (R.string.OK);
                builder.setPositiveButton (tempString, this);
                // The default label is written back so the args sent with the response hold the
                // label that was actually shown.
                args.putString ("arg_str_positive_text", tempString);
            }

            /**
             *  Create dialog
             */
            mDialog = builder.create ();
        }

        return mDialog;
    }


    /**
     * Call {@link BaseDialog#dialogResponse(int, Bundle)}
     *
     * @param dialog The dialog that received the click
     * @param which  The button that was clicked or the position
     *               of the item clicked
     */
    public void onClick (DialogInterface dialog, int which) {

        String optKey = args.getString ("arg_str_opt_key");

        // The preference is written only when an opt key is set, the checkbox exists and it is
        // checked. When unchecked, neither the preference nor arg_bool_opt_checked is touched, and
        // args keeps its incoming value.
        if (!C.isEmptyString (optKey) && mCheckBoxOpt != null && mCheckBoxOpt.isChecked ()) {
            // The stored value is the negation of isChecked, so this branch always stores false.
            // commit() writes synchronously, so the value is saved before dialogResponse runs.
            PreferenceManager
                        .getDefaultSharedPreferences (getActivitySupport ())
                        .edit ().putBoolean (optKey, !mCheckBoxOpt.isChecked ()).commit ();
            args.putBoolean ("arg_bool_opt_checked", mCheckBoxOpt.isChecked ());
        }

        // Every button forwards the same mutable args bundle, including any default positive label
        // added in onCreateDialog.
        dialogResponse (which, args);
    }


    /**
     * Create instance of {@link View} with added layout args
     *
     * @param activity An instance of {@link Activity} object
     * @return An instance of {@link View} object
     */
    private View initView (Activity activity) {
        // The theme wrapper makes the inflated views use DialogTheme whatever the activity's theme
        // is.
        ContextThemeWrapper wrapper = new ContextThemeWrapper (activity, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from (wrapper);

        View view = inflater.inflate (R.layout.dialog_prompt_opt, null, false);

        mTextViewMessage = (TextView) view.findViewById (R.id.textView_Message);
        mCheckBoxOpt = (CheckBox) view.findViewById (R.id.checkBox_Opt);
        // A missing key gives false, so the checkbox starts unchecked.
        mCheckBoxOpt.setChecked (args.getBoolean ("arg_bool_opt_checked"));

        String optText = args.getString ("arg_str_opt_text");
        if (!C.isEmptyString (optText)) {
            mCheckBoxOpt.setText (optText);
        } else {
            // The checkbox is only hidden, not removed; onClick still reads it. A hidden box
            // started as checked through args still writes the preference.
            mCheckBoxOpt.setVisibility (View.GONE);
        }

        return view;
    }

}
