/*
 * Asks for the app's PIN or password and checks it against DatabaseHelper before letting the
 * caller continue. initView reads the stored login type and shows only the matching input field,
 * while onCreate fills in a default warning icon and title. onShow replaces both button handlers
 * so the dialog stays open after a wrong entry. A match puts the input and a success flag into
 * args and reports the positive button; the fifth wrong entry closes the dialog and relaunches
 * MainActivity.
 */
package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galviro.backupmyphoto.MainActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;

public class LoginDialog extends SingleInputDialog {
    
    /**
     * Failed attempts for this dialog instance; incremented on each mismatch and never reset in
     * this class.
     */
    private int mRetry;
    
    public static SingleInputDialog newInstance(Bundle args) {
        return LoginDialog.newLoginInstance(args);
    }
    
    public static LoginDialog newLoginInstance(Bundle args) {
        LoginDialog dialog = new LoginDialog();
        dialog.setArguments(args);  
        return dialog;
    }
    
    public LoginDialog() {
        mRetry = 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Update dialog icon
        int iconDialog = args.getInt("arg_int_icon", -1);
        
        if (iconDialog == -1) {
            args.putInt("arg_int_icon", R.drawable.ic_dialog_warning);
        }
        
        // Update dialog title
        if (C.isEmptyString(args.getString("arg_str_title"))) {
            args.putString("arg_str_title", getString(R.string.Access_verification));
        }
    }
    
    @Override
    public void onShow(DialogInterface dialog) {       
        // Setting the button's own View.OnClickListener after show replaces AlertDialog's click
        // handling. The dialog no longer closes by itself, so each branch below calls dismiss when
        // it should.
        getInputDialog().getButton(DialogInterface.BUTTON_POSITIVE).
            setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                try {             
                    String inputVal = getEditTextInput()
                        .getText().toString();
           
                    // Empty input is reported by throwing; the catch below turns the message into
                    // a toast, and focus returns to the field.
                    if (C.isEmptyString(inputVal)) {
                        getEditTextInput().requestFocus();
                        throw new Exception(getString(R.string.PIN_or_password_cannot_be_empty));
                    } else {
                        DatabaseHelper database = 
                            DatabaseHelper.newInstance(getActivity());
                        
                        // On a match, the entered value and a success flag go into args together
                        // with the positive button.
                        if (database.isLoginKeyMatch(inputVal)) {
                            // User is allowed to continue
                            args.putString("arg_str_input", inputVal);
                            args.putBoolean("arg_bool_authenticate_success", true);
                            dialogResponse(DialogInterface.BUTTON_POSITIVE, args);  
                            dismiss();
                        } else {
                            // Increase the failed attempt
                            mRetry++;
                            
                            // Attempts 1 to 4 show a short toast and keep the dialog open. On the
                            // fifth, mRetry reaches 5, the dialog closes and MainActivity is
                            // started again.
                            if (mRetry < 5) {
                                // Tell user to re-enter pin or password
                                Toast.makeText(getActivity(), 
                                    R.string.Incorrect_PIN_or_password, Toast.LENGTH_SHORT).show();
                            } else {
                                // Maximum entry is up, restart the application
                                Toast.makeText(getActivity(),
                                    R.string.Incorrect_PIN_or_password_max_retry, Toast.LENGTH_LONG).show();                        
                                dismiss();
                                
                                // Restart application
                                Intent intent = new Intent(getActivitySupport(), MainActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the
                                // front, finishing the activities above it in the task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivitySupport().startActivity(intent);
                            } 
                        }    
                    }                                            
                } catch(Exception exception) {
                    // Show the validation or lookup error
                    Toast.makeText(getActivitySupport(), 
                        exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        
        
        getInputDialog().getButton(DialogInterface.BUTTON_NEGATIVE).
            setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Cancelling reports the negative button with no bundle, so no input or success
                // flag is passed on.
                dialogResponse(DialogInterface.BUTTON_NEGATIVE, null);  
                dismiss();
            }
        });
    }
    
    @Override
    protected View initView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(activity, R.style.DialogTheme));
        View view = inflater.inflate(R.layout.dialog_login, null, false);
        
        EditText editTextPin      = (EditText) view.findViewById(R.id.editText_EnterPin);
        EditText editTextPassword = (EditText) view.findViewById(R.id.editText_EnterPassword);
        
        DatabaseHelper database = new DatabaseHelper(activity);
        // Only an exact C.LOGIN_TYPE_PIN value selects the PIN field; any other value falls
        // through to the password field.
        int loginType = database.getLoginType(); 
        
        if (loginType == C.LOGIN_TYPE_PIN) {
            // User is using pin
            args.putString("arg_str_hint", getString(R.string.Enter_PIN));
            editTextPassword.setVisibility(View.GONE);
            // setEditTextInput records which field the positive handler reads from; the other
            // field is hidden.
            setEditTextInput(editTextPin);
        } else {
            // User is using password
            args.putString("arg_str_hint", getString(R.string.Enter_password));
            editTextPin.setVisibility(View.GONE);
            setEditTextInput(editTextPassword);
        }
        
        return view;
    }
}
