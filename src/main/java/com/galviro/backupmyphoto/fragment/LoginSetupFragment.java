/*
 * Lets the user choose a PIN, a password or no login, enter the key twice and save it through
 * DatabaseHelper, either in first-time setup or when editing an existing login. The radio buttons
 * drive onCheckedChanged, which swaps the visible input fields. The OK button runs onClick, which
 * validates and saves, or, for the no-login choice, shows a ConfirmDialog whose answer comes back
 * through onDialogResponse. Both successful paths end in gotoNextActivity, which clears the
 * go-to-setup preference and then either closes the screen or opens BackupManagerActivity,
 * depending on mIsEditLogin.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.galviro.backupmyphoto.BackupManagerActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.dialog.ConfirmDialog;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;

/**
 * 
 * The Login Setup screen.
 * 
 */
public class LoginSetupFragment extends SherlockFragment 
implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, BaseDialog.Callbacks {
    
    public final static String TAG = "tag_fragment_login_setup";
    
    private static final String ARG_IS_EDIT_LOGIN = "arg_is_edit_login";
    
    /**
     * Request id passed to ConfirmDialog.show and matched in onDialogResponse to recognise the
     * skip confirmation.
     */
    private final int DIALOG_ID_SKIP = 100;
    
    /**
     * False for first-time setup, true when editing; it decides what a confirmed skip changes and
     * where gotoNextActivity goes.
     */
    private boolean mIsEditLogin;

    /**
     * Container for the key fields, hidden entirely when no login is chosen.
     */
    private LinearLayout mLinearLayoutInput;
    
    private RadioButton mRadioButtonPin;
    
    private RadioButton mRadioButtonPassword;
    
    private RadioButton mRadioButtonNone;
    
    private TextView mTextViewEnterTitle;
    
    private EditText mEditTextEnterPin;

    private EditText mEditTextConfirmPin;

    private EditText mEditTextEnterPassword;

    private EditText mEditTextConfirmPassword;

    private Button mButtonOk;
    
    /**
     * Create a new instance of LoginSetupFragment.
     */
    public static LoginSetupFragment newInstance() {
        // The no-argument form starts first-time setup rather than editing.
        return newInstance(false);
    }
    
    /**
     * Create a new instance of LoginSetupFragment.
     */
    public static LoginSetupFragment newInstance(boolean isEditLogin) {
        LoginSetupFragment fragment = new LoginSetupFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_EDIT_LOGIN, isEditLogin);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so mIsEditLogin survives without rereading the
        // arguments.
        setRetainInstance(true);
        mIsEditLogin = getArguments().getBoolean(ARG_IS_EDIT_LOGIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setup, container, 
                false);
        mLinearLayoutInput = (LinearLayout) rootView.findViewById(
                R.id.linearLayout_Input);
        mRadioButtonPin = (RadioButton) rootView.findViewById(
                R.id.radioButton_MethodPin);
        mRadioButtonPassword = (RadioButton) rootView.findViewById(
                R.id.radioButton_MethodPassword);
        mRadioButtonNone = (RadioButton) rootView.findViewById(
                R.id.radioButton_MethodNone);
        mTextViewEnterTitle = (TextView) rootView.findViewById(
                R.id.textView_EnterTitle);
        mEditTextEnterPin = (EditText) rootView.findViewById(
                R.id.editText_EnterPin);
        mEditTextConfirmPin = (EditText) rootView.findViewById(
                R.id.editText_EnterPinConfirm);
        mEditTextEnterPassword = (EditText) rootView.findViewById(
                R.id.editText_EnterPassword);
        mEditTextConfirmPassword = (EditText) rootView.findViewById(
                R.id.editText_EnterPasswordConfirm);
        mButtonOk = (Button) rootView.findViewById(R.id.button_Ok);
        // All three radios share this fragment as their listener, and onCheckedChanged tells them
        // apart by view id.
        mRadioButtonPin.setOnCheckedChangeListener(this);
        mRadioButtonPassword.setOnCheckedChangeListener(this);
        mRadioButtonNone.setOnCheckedChangeListener(this);
        mButtonOk.setOnClickListener(this);
        // Called directly so the screen starts with the PIN fields shown and focused, before any
        // radio event fires.
        onCheckedChanged(mRadioButtonPin, true);
        return rootView;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button is acted on; unchecked events are ignored so the layout is
        // set once per switch.
        if (isChecked) {
            
            // Clearing on every switch means text typed for one method never carries over to the
            // other.
            clearEditText();
            
            switch (buttonView.getId()) {
            case R.id.radioButton_MethodPin:
                mLinearLayoutInput.setVisibility(View.VISIBLE);
                mTextViewEnterTitle.setText(R.string.Enter_PIN);
                mEditTextEnterPin.setVisibility(View.VISIBLE);
                mEditTextConfirmPin.setVisibility(View.VISIBLE);
                mEditTextEnterPassword.setVisibility(View.GONE);
                mEditTextConfirmPassword.setVisibility(View.GONE);
                mEditTextEnterPin.requestFocus();
                break;
            case R.id.radioButton_MethodPassword:
                mLinearLayoutInput.setVisibility(View.VISIBLE);
                mTextViewEnterTitle.setText(R.string.Enter_password);
                mEditTextEnterPin.setVisibility(View.GONE);
                mEditTextConfirmPin.setVisibility(View.GONE);
                mEditTextEnterPassword.setVisibility(View.VISIBLE);
                mEditTextConfirmPassword.setVisibility(View.VISIBLE);
                mEditTextEnterPassword.requestFocus();
                break;
            default:
                // Reached for the None radio, where no key is entered.
                mLinearLayoutInput.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_Ok:
            
            // Choosing no login saves nothing here; the outcome is decided in onDialogResponse
            // after the warning dialog.
            if (mRadioButtonNone.isChecked()) {
                Bundle data = new Bundle();
                data.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
                data.putString("arg_str_title", 
                        getString(R.string.Backups_not_secured));
                data.putString("arg_str_message", 
                        getString(R.string.desc_skip_login_setup));
                ConfirmDialog.newInstance(data)
                        .setDialogCallbacks(this)
                        .show(this, DIALOG_ID_SKIP);
            } else {
                
            /* Get user input */
                
                String userKey;
                String userKeyConfirm;
                int loginType;
                
                // The key, its confirmation and the login type all come from the same radio test,
                // so a password choice reads the password fields and stores the password type.
                userKey = (mRadioButtonPin.isChecked()) ? mEditTextEnterPin
                        .getText().toString() : mEditTextEnterPassword.getText()
                        .toString();
                userKeyConfirm = (mRadioButtonPin.isChecked()) ? 
                        mEditTextConfirmPin.getText().toString() : 
                            mEditTextConfirmPassword.getText().toString();
                // Login type 1 is PIN, 2 is password
                loginType = (mRadioButtonPin.isChecked()) ? C.LOGIN_TYPE_PIN : C.LOGIN_TYPE_PASSWORD;
                        
            /* Validate the input */
                
                if (C.isEmptyString(userKey) || userKeyConfirm == null || 
                        userKeyConfirm.length() < 1) {
                    
                    // Checks run in order: empty, then length, then match, and the first failure
                    // shows its toast and returns. Both fields must be filled before any length
                    // check.
                    Toast.makeText(getActivity(), 
                            R.string.PIN_or_password_cannot_be_empty, 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if (mRadioButtonPin.isChecked()) { // PIN needs exactly 6 characters
                    // Only the confirmation length is tested, but because userKey must equal it
                    // further down, a key that passes every check has the same length. For
                    // example, 123456 with confirmation 12345 fails here, while 123456 with 123457
                    // passes here and fails the match check.
                    if (userKeyConfirm.length() != 6) {
                        Toast.makeText(getActivity(), 
                                R.string.PIN_length_must_be_in_range, 
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else { // Password needs 8 to 16 characters
                    // Bounds are inclusive: 8 and 16 characters pass, while 7 or 17 are rejected.
                    if (userKeyConfirm.length() < 8 || userKeyConfirm.length() > 16) {
                        Toast.makeText(getActivity(), 
                                R.string.Password_length_must_be_in_range, 
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                
                // The comparison is exact and case-sensitive, via String.equals.
                if (!userKey.equals(userKeyConfirm)) {
                    Toast.makeText(getActivity(), R.string.PIN_or_password_not_match, 
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                
            /* Save login data */
                
                DatabaseHelper db = new DatabaseHelper(getActivity());
                
                // Nothing is written unless every check passed; if saving fails, the user stays on
                // this screen with a toast.
                if (db.createUser(loginType, userKey)) {
                    
                    // A serial is created only when none is stored, so an existing serial is left
                    // as it is.
                    if (db.getAppSerial() == null) {
                        db.initAppSerial();
                    }
                    
                    gotoNextActivity();
                } else {
                    Toast.makeText(getActivity(), R.string.Unable_to_save_login_data, 
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    public void onDialogResponse(int dialogId, int whichButton, Bundle data) {
        // Any other button leaves the user on the setup screen with nothing changed.
        if (whichButton == Dialog.BUTTON_POSITIVE) {
            if (dialogId == DIALOG_ID_SKIP) {
                DatabaseHelper db = new DatabaseHelper(getActivity());
                
                if (mIsEditLogin) {
                    // When editing, confirming no login removes the stored user; in first-time
                    // setup the logout interval preference is set to -1 instead.
                    db.removeUser();
                } else {
                    PreferenceHelper settings = 
                        PreferenceHelper.newInstance(getActivity());
                    settings.setLogoutTimeInterval(-1);
                }
                gotoNextActivity();
            }
        }
    }

    /**
     * Clear all EditText fields.
     */
    private void clearEditText() {
        mEditTextEnterPin.setText("");
        mEditTextConfirmPin.setText("");
        mEditTextEnterPassword.setText("");
        mEditTextConfirmPassword.setText("");
    }
    
    /**
     * Go to the next activity.
     */
    private void gotoNextActivity() {
        Intent intent;
        Activity activity = getActivity();
        
        // Cleared on both paths, after a save or after a confirmed skip.
        PreferenceHelper.newInstance(activity).setGotoSetup(false);
        
        if (mIsEditLogin) {
            // In edit mode the screen resets the timer held by C and closes, returning to the
            // activity beneath it.
            C.resetTimer();
            activity.finish();
        } else {
            // First-time setup continues into BackupManagerActivity and finishes this activity, so
            // Back does not reopen setup.
            intent = new Intent(activity, BackupManagerActivity.class);
            intent.setAction("action_call_from_parent");
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
