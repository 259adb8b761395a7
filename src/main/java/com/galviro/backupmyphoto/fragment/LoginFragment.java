/*
 * Shows a key entry screen that checks the typed PIN or password against the stored login through
 * DatabaseHelper. newInstance packs the login or confirm flag into the fragment arguments, and
 * onCreate reads it back. onCreateView binds the views. onActivityCreated then reads the stored
 * login type, picks which input field, title and button label to show, and wires the listeners. On
 * a match, login mode opens BackupManagerActivity and confirm mode opens EditLoginActivity, and
 * either way the hosting activity is finished; a mismatch only shows a toast.
 */
package com.galviro.backupmyphoto.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.galviro.backupmyphoto.BackupManagerActivity;
import com.galviro.backupmyphoto.EditLoginActivity;
import com.galviro.backupmyphoto.PickerKeyActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;

/**
 * 
 * Lets the user enter the stored PIN or password, either to gain access to
 * the application or to confirm it before editing the login.
 * 
 */
public class LoginFragment extends SherlockFragment {
    
    public final static String TAG = "tag_fragment_login";

    /**
     * Argument key under which newInstance stores the flag and onCreate reads it back.
     */
    private static final String ARG_IS_LOGIN = "arg_is_login";
    
    /**
     * True when gaining access, false when confirming before editing the login; it decides the
     * title, the forgot link, the button label and which activity opens on success.
     */
    private boolean mIsLogin;
    
    /**
     * Holds the not-set value until onActivityCreated replaces it with the stored type; the click
     * handler uses it to decide which field holds the typed key.
     */
    private int mLoginType;
    
    private EditText mEditTextEnterPin;

    private EditText mEditTextEnterPassword;
    
    private TextView mTextViewForgotPinOrPassword;
    
    private Button mButtonLogin;
    
    /**
     * Create a new instance of LoginFragment.
     */
    public static LoginFragment newInstance() {
        // The no-argument form opens the fragment in login mode.
        return newInstance(true);
    }
    
    /**
     * Create a new instance of LoginFragment.
     */
    public static LoginFragment newInstance(boolean isLogin) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LOGIN, isLogin);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate is not run again and mIsLogin keeps
        // its value, while the views are still rebuilt in onCreateView.
        setRetainInstance(true);
        mLoginType = C.LOGIN_TYPE_NOTSET;
        mIsLogin = getArguments().getBoolean(ARG_IS_LOGIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mEditTextEnterPin = (EditText) rootView.findViewById(
                R.id.editText_EnterPin);
        mEditTextEnterPassword = (EditText) rootView.findViewById(
                R.id.editText_EnterPassword);
        mTextViewForgotPinOrPassword = (TextView) rootView.findViewById(
                R.id.textView_ForgotPinOrPassword);
        mButtonLogin = (Button) rootView.findViewById(R.id.button_Ok);
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Read from the database each time the activity is created, so a change to the stored type
        // shows up on the next creation.
        mLoginType = db.getLoginType();
        
        // Login type 1 is PIN, anything else is password
        if (mLoginType == C.LOGIN_TYPE_PIN) {
            // In confirm mode the title changes and the forgot link is hidden; for example,
            // confirming a PIN before editing shows the Confirm PIN title, only the PIN field and
            // an OK button.
            if (!mIsLogin) {
                getActivity().setTitle(R.string.Confirm_pin);
                mTextViewForgotPinOrPassword.setVisibility(View.GONE);
            } else {
                mTextViewForgotPinOrPassword.setVisibility(View.VISIBLE);
            }
            mEditTextEnterPin.setVisibility(View.VISIBLE);
            mEditTextEnterPassword.setVisibility(View.GONE);
        } else {
            if (!mIsLogin) {
                getActivity().setTitle(R.string.Confirm_password);
                mTextViewForgotPinOrPassword.setVisibility(View.GONE);
            } else {
                mTextViewForgotPinOrPassword.setVisibility(View.VISIBLE);
            }
            mEditTextEnterPin.setVisibility(View.GONE);
            mEditTextEnterPassword.setVisibility(View.VISIBLE);
        }
        
        // The listener is attached only when the link is shown, so in confirm mode it is never
        // wired.
        if (mTextViewForgotPinOrPassword.getVisibility() == View.VISIBLE) {
            mTextViewForgotPinOrPassword.setOnClickListener(
                    new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    Bundle arg = new Bundle();
                    // PickerKeyActivity is opened in its reset key mode, with the bundle nested
                    // under the extra named arg.
                    arg.putInt("arg_picker_key_type", PickerKeyActivity.TYPE_RESET_KEY);
                    
                    Intent intent = new Intent(getActivity(), 
                            PickerKeyActivity.class);
                    intent.setAction("action_call_from_parent");
                    intent.putExtra("arg", arg);
                    getActivity().startActivity(intent);
                }
            });
        }
        
        if (mIsLogin) {
            mButtonLogin.setText(R.string.Login);
        } else {
            mButtonLogin.setText(R.string.OK);
        }
        
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                Intent intent;
                Activity activity = getActivity();
                
                String userKey;
                // Reads whichever field was made visible, using the same type test as
                // onActivityCreated.
                userKey = (mLoginType == C.LOGIN_TYPE_PIN) ? 
                        mEditTextEnterPin.getText().toString() : 
                        mEditTextEnterPassword.getText().toString();
                
                DatabaseHelper db = new DatabaseHelper(activity);
                
                if (db.isLoginKeyMatch(userKey)) {
                    
                    if (mIsLogin) {
                        intent = new Intent(activity, 
                                BackupManagerActivity.class);
                    } else {
                        intent = new Intent(activity, EditLoginActivity.class);
                    }
                    intent.setAction("action_call_from_parent");
                    activity.startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from the next
                    // screen does not return to the key prompt.
                    activity.finish();
                } else {
                    // On a mismatch the typed text stays in the field and the user can try again.
                    Toast.makeText(activity, R.string.Incorrect_PIN_or_password, 
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
