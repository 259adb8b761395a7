package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.util.C;

/**
 * A text-input dialog whose OK button closes it only after the input passes validation.
 */
public class SingleInputDialog extends BaseDialog implements DialogInterface.OnShowListener {
    /**
     * @member mDialog An instance of {@link AlertDialog}
     */
    private AlertDialog mDialog;
    /**
     * @member mEditTextInput An instance of {@code EditText}
     */
    private EditText mEditTextInput;
    /**
     * @constant STATE_DIALOG_ID Saved instance state case
     */
    private final String STATE_DIALOG_ID = "state_dialog_id";
    /**
     * @constant STATE_INPUT Saved instance state case
     */
    private final String STATE_INPUT = "state_input";


    /**
     * Static factory creates an instance of {@link SingleInputDialog}
     *
     * @param args {@link Bundle} of data
     * @return An instance of {@link SingleInputDialog}
     */
    public static SingleInputDialog newInstance (Bundle args) {
        SingleInputDialog dialog = new SingleInputDialog ();
        dialog.setArguments (args);

        return dialog;
    }


    /**
     * @param savedInstance Contains data supplied in
     *                      {@link BaseDialog#onSaveInstanceState(Bundle)}
     */
    public void onCreate (Bundle savedInstance) {
        super.onCreate (savedInstance);

        // A default error text is stored up front so the empty-input check always has a message
        // for the Toast.
        String emptyErrorText = args.getString ("arg_str_empty_error_text");
        if (C.isEmptyString (emptyErrorText)) {
            args.putString ("arg_str_empty_error_text",
                            getString (R.string.Input_cannot_be_empty));
        }
    }


    /**
     * Create an instance of {@code AlertDialog}
     *
     * @param savedInstanceState Contains data supplied in
     *                           {@link BaseDialog#onSaveInstanceState(Bundle)}
     *
     * @return An instance of {@code AlertDialog}
     */
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        if (mDialog == null) {
            Activity activity = getActivitySupport ();
            View view = initView (activity);

            AlertDialog.Builder builder = new AlertDialog.Builder (activity);
            builder.setView (view);
            String tempString;

            /**
             * Set dialog title
             */
            tempString = args.getString ("arg_str_title");
            if (!C.isEmptyString (tempString)) {
                builder.setTitle (tempString);
            }

            /**
             * Set icon
             */
            int tempInt = args.getInt ("arg_int_icon");
            if (tempInt > 0) {
                builder.setIcon (tempInt);
            }

            /**
             * Set positive/OK button
             */
            tempString = args.getString ("arg_str_positive_text");
            if (!C.isEmptyString (tempString)) {
                // A null listener here, because the real handlers are set in onShow. The buttons
                // exist only once the dialog is shown, and replacing their click listeners stops
                // the automatic dismiss.
                builder.setPositiveButton (tempString, null);

            } else {
                tempString = getString (R.string.OK);
                builder.setPositiveButton (tempString, null);
                args.putString ("arg_str_positive_text", tempString);
            }

            /**
             * Set negative/Cancel button
             */
            tempString = args.getString ("arg_str_negative_text");
            if (!C.isEmptyString (tempString)) {
                builder.setNegativeButton (tempString, null);
            } else {
                tempString = getString (R.string.Cancel);
                builder.setNegativeButton (tempString, null);
                args.putString ("arg_str_negative_text", tempString);
            }

            /**
             * Create an instance of {@code AlertDialog}
             */
            mDialog = builder.create ();
            // The show listener is attached only once, because the dialog is cached.
            mDialog.setOnShowListener (this);
        }

        return mDialog;
    }


    /**
     * Set {@link View.OnClickListener} to buttons, so the dialog stays open
     * while the input is not accepted
     *
     * @param dialogInt The dialog that was shown
     */
    public void onShow (DialogInterface dialogInt) {
        mDialog.getButton (AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener (new View.OnClickListener () {
                                public void onClick (View v) {
                                    String input;

                                    try {
                                        input = mEditTextInput.getText ().toString ();

                                        // A missing arg_bool_allows_empty key reads as false, so
                                        // empty input is rejected unless it is explicitly allowed.
                                        if (!args.getBoolean ("arg_bool_allows_empty") &&
                                                            C.isEmptyString (input)) {
                                            mEditTextInput.requestFocus ();
                                            // Throwing skips dismiss(), so the dialog stays open
                                            // and the catch block shows this message. Any other
                                            // exception in this block, including from
                                            // dialogResponse, is also shown as a Toast and keeps
                                            // the dialog open.
                                            throw new Exception (args.getString ("arg_str_empty_error_text"));
                                        }

                                        if (args.getBoolean ("arg_bool_check_safe_string")
                                                            && !C.isFilenameSafe (input)) {
                                            // The text is selected only if focus was actually
                                            // obtained.
                                            if (mEditTextInput.requestFocus ()) {
                                                mEditTextInput.selectAll ();
                                            }
                                            throw new Exception (getString (R.string.Unaccepted_filename_chars_found));
                                        }

                                        // The input is saved under the same key that initView uses
                                        // to seed the EditText, so a rebuild from these args shows
                                        // it again.
                                        args.putString ("arg_str_input", input);
                                        dialogResponse (DialogInterface.BUTTON_POSITIVE, args);
                                        dismiss ();

                                    } catch (Exception ex) {
                                        Toast.makeText (getActivitySupport (), ex.getMessage (),
                                                            Toast.LENGTH_LONG).show ();
                                    }
                                }
                            });

        mDialog.getButton (AlertDialog.BUTTON_NEGATIVE)
                            .setOnClickListener (new View.OnClickListener () {
                                public void onClick (View v) {
                                    // Cancel reports a null bundle, so receivers get no args on
                                    // this button.
                                    dialogResponse (DialogInterface.BUTTON_NEGATIVE, null);
                                    dismiss ();
                                }
                            });
    }


    /**
     * Restore the state of the dialog
     *
     * @param savedInstance Contains data supplied in
     *                      {@link BaseDialog#onSaveInstanceState(Bundle)}
     */
    public void onActivityCreated (Bundle savedInstance) {
        super.onActivityCreated (savedInstance);

        // This needs mEditTextInput, which initView assigns inside onCreateDialog; that runs
        // earlier in the fragment lifecycle.
        if (savedInstance != null) {
            setDialogId (savedInstance.getInt (STATE_DIALOG_ID));
            // Restored text replaces the arg_str_input seed set by initView.
            mEditTextInput.setText (savedInstance.getString (STATE_INPUT));
        }

        // Asks for the soft keyboard to be shown when the dialog window gets focus.
        getDialog ().getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    /**
     * Save instance, dialog ID and input text
     *
     * @param outState Contains bundles of data to be saved
     */
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // The dialog id is saved here and restored in onActivityCreated.
        outState.putInt (STATE_DIALOG_ID, getDialogId ());
        outState.putString (STATE_INPUT, mEditTextInput.getText ().toString ());
    }


    /**
     * Create instance of {@link View} with the dialog
     *
     * @param activity An instance of {@link Activity}
     * @return An instance of {@link View}
     */
    protected View initView (Activity activity) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper (activity, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from (wrapper);
        View view = inflater.inflate (R.layout.dialog_single_input, null, false);

        mEditTextInput = (EditText) view.findViewById (R.id.editText_Input);
        // Hint and initial text come only from args.
        mEditTextInput.setHint (args.getString ("arg_str_hint"));
        mEditTextInput.setText (args.getString ("arg_str_input"));

        return view;
    }


    /**
     * Get instance of {@link AlertDialog}
     *
     * @return An instance of {@link AlertDialog}
     */
    protected AlertDialog getInputDialog () {

        return mDialog;
    }


    /**
     * Set instance of {@link AlertDialog}
     *
     * @param dialog An instance of {@link AlertDialog}
     */
    protected void setInputDialog (AlertDialog dialog) {
        // onShow and onSaveInstanceState use mDialog directly, so a replacement must be set before
        // the dialog is shown.
        mDialog = dialog;
    }


    /**
     * Get {@link EditText} instance
     *
     * @return An instance of {@link EditText}
     */
    protected EditText getEditTextInput () {

        return mEditTextInput;
    }


    /**
     * Set instance {@link EditText}
     *
     * @param editText An instance of {@link EditText}
     */
    protected void setEditTextInput (EditText editText) {
        // initView, onShow, onActivityCreated and onSaveInstanceState all use mEditTextInput, so a
        // replacement must be in place before any of them run.
        mEditTextInput = editText;
    }
}
