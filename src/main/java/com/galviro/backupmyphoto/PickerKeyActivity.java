/*
 * Hosts the key-picker fragment and builds it from a Bundle that the launching intent must carry
 * under ARG. The fragment also gets a veto over the back key. A fragment already registered under
 * its tag, such as one restored after rotation, is reused, and in that case the bundle is not read
 * again.
 */
package com.galviro.backupmyphoto;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.PickerKeyFragment;

public class PickerKeyActivity extends BaseFragmentActivity {
	
	// Data members
	public static final String ARG = "arg";
	public static final String ARG_PICKER_KEY_TYPE = "arg_picker_key_type";	
	public static final int TYPE_RESET_KEY = 100;
	public static final int TYPE_MASTER_KEY = 101;
	
	private PickerKeyFragment mKeyPickerFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gridview_button);
		
		FragmentManager fManager = getSupportFragmentManager();
		
		mKeyPickerFragment = (PickerKeyFragment) fManager.findFragmentByTag("tag_fragment_picker_key");
		
		if (mKeyPickerFragment == null) {
			final Bundle args = getIntent().getBundleExtra(ARG);
			
			// A fresh launch without the bundle fails here, rather than creating a fragment that
			// has no arguments.
			if (args == null) {
				throw new IllegalStateException("No argument (bundle) found for fragment.");
			}
			
			mKeyPickerFragment = PickerKeyFragment.newInstance(args);
			
			fManager.beginTransaction()
	        .add(R.id.gridView_Holder, mKeyPickerFragment, "tag_fragment_picker_key")
	        .commit();
		}
	}

	@Override
	public void onBackPressed() {
		// The same back rule as the other pickers: super.onBackPressed runs only when canFinish is
		// true.
		if (mKeyPickerFragment.canFinish()) {
			super.onBackPressed();
		}
	}
}
