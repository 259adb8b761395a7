package com.galviro.backupmyphoto.base;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.galviro.backupmyphoto.MainActivity;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.PreferenceHelper;

public abstract class BaseSecuredFragmentActivity extends BaseFragmentActivity {
    
    //------------------------------------------------------------------- LIFE CYCLE  ------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only a fresh start resets the timer. A restore from saved state keeps the timeout
        // running.
        if (savedInstanceState == null) {
            C.resetTimer();
        }
    }
    
    // Called at the start of the visible lifetime
    @Override
    protected void onStart() {
        super.onStart();
        
        int logoutTimeInterval = new PreferenceHelper(this).getLogoutTimeInterval();

        // An interval of 0 or less turns the timeout off.
        if ((logoutTimeInterval > 0) && (C.isTimedOut(logoutTimeInterval))) {
            // Timed out, return to the main screen
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP drops the activities above MainActivity when it is already in the task, so
            // Back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
    // Called at the end of the visible lifetime
    @Override
    protected void onStop() {
        super.onStop();
        
        // The timer restarts whenever this screen stops being visible. The next onStart measures
        // from this point.
        C.resetTimer();
    }
    
    //--------------------------------------------------------- ANDROID API  --------------
    
    // Called when an options item has been selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case android.R.id.home:
            // Up navigation stops the timer before the base class handles the item.
            C.stopTimer();
            break;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    // Called when the back key was pressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        C.stopTimer();
    }
}
