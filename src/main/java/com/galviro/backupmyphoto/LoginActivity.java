/*
 * Chooses, from the stored login type, whether to show the login fragment, the login setup
 * fragment, or to skip straight to the backup manager. Whether it was opened from the settings is
 * read from the intent on first creation and from saved state afterwards. That flag steers both
 * the fragment arguments and the timeout check in onStart. The timer calls on C bracket the
 * screen: reset on a fresh start and on stop, stopped on Home and Back.
 */
package com.galviro.backupmyphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.LoginFragment;
import com.galviro.backupmyphoto.fragment.LoginSetupFragment;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;

public class LoginActivity extends BaseFragmentActivity {
	
	public final static String EXTRA_CALL_FROM_SETTINGS = "extra_call_from_settings";
	
	private boolean mIsCallFromSetting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    if (savedInstanceState == null) {
	    	C.resetTimer();
	    	// Only the presence of the extra counts; its value is ignored.
	    	mIsCallFromSetting = getIntent().hasExtra(EXTRA_CALL_FROM_SETTINGS);
	    } else {
	        mIsCallFromSetting = savedInstanceState.getBoolean(EXTRA_CALL_FROM_SETTINGS, false);
	    }
	    
	    DatabaseHelper databaseHelper = new DatabaseHelper(this);
	    FragmentManager fManager = getSupportFragmentManager();
	    
	    // A login type other than LOGIN_TYPE_NOTSET selects the login fragment, which gets true
	    // unless the screen was opened from settings.
	    if (databaseHelper.getLoginType() != C.LOGIN_TYPE_NOTSET) {
	    	setTitle(R.string.Login);
	    	Fragment fragment = fManager.findFragmentByTag("tag_fragment_login");
			
			if (fragment == null) {
				fManager.beginTransaction().add(android.R.id.content, LoginFragment.newInstance(!mIsCallFromSetting),
						                        "tag_fragment_login").commit();
			}
	    } else {
	    	// With no login type, a normal launch goes straight to the backup manager unless the
	    	// preferences ask for setup; a launch from settings always shows setup.
	    	if (!mIsCallFromSetting && !PreferenceHelper.newInstance(this).isGotoSetup()) {
	    		startActivity(new Intent(this, BackupManagerActivity.class));
	    		finish();
	    	} else {
	    		setTitle(R.string.Setup);
    	    	Fragment fragment = fManager.findFragmentByTag("tag_fragment_login_setup");
    			
    			if (fragment == null) {
    				fManager.beginTransaction().add(android.R.id.content,
    						                        LoginSetupFragment.newInstance(mIsCallFromSetting), "tag_fragment_login_setup").commit();
    			}
	    	}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (mIsCallFromSetting) {
			int value = new PreferenceHelper(this).getLogoutTimeInterval();
			
			// A value of zero or less skips the check; otherwise, once C.isTimedOut returns true,
			// MainActivity is started with CLEAR_TOP, which closes the activities above it if it
			// is already in the task.
			if (value > 0 && C.isTimedOut(value)) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		C.resetTimer();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_CALL_FROM_SETTINGS, mIsCallFromSetting);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: C.stopTimer();
                                    break;
        }
        
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		C.stopTimer();
	}
}
