/*
 * Gives every fragment screen an Up button that acts according to how the screen was opened.
 * onCreate reads the mode from the launching intent or, after recreation, from saved state, and
 * onSaveInstanceState writes it back. onOptionsItemSelected acts on it when home is pressed.
 */
package com.galviro.backupmyphoto.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galviro.backupmyphoto.util.C;

/**
 * Base of the app's fragment screens. Up returns the way it came: a screen opened by its parent
 * (action C.ACTION_CALL_FROM_PARENT) just finishes, any other rebuilds the parent stack.
 */
public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

    /**
     * True when the screen was opened by its parent, and kept across recreation through the saved
     * state.
     */
    private boolean mIsCallFromParent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mIsCallFromParent = C.isCallFromParent(getIntent());
        } else {
            // A missing key reads as false, so Up then rebuilds the parent stack.
            mIsCallFromParent = savedInstanceState.getBoolean(C.STATE_IS_CALL_FROM_PARENT, false);
        }

        // Screens that requested FEATURE_NO_TITLE have no action bar.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(C.STATE_IS_CALL_FROM_PARENT, mIsCallFromParent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mIsCallFromParent) {
                finish();
            } else {
                // The builder puts the parent's own declared ancestors before it and starts them
                // together, so Back from the parent walks that rebuilt stack.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            }

            // Returning true consumes the home press, so no other handler also acts on it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
