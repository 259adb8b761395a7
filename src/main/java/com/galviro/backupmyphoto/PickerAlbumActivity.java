/*
 * Hosts one album-picker fragment in an activity built on the secured base, and lets that fragment
 * decide whether the back key may close the activity. The fragment is looked up by its tag first,
 * so a fragment restored after a configuration change is reused instead of being added a second
 * time.
 */
package com.galviro.backupmyphoto;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.galviro.backupmyphoto.base.BaseSecuredFragmentActivity;
import com.galviro.backupmyphoto.fragment.PickerAlbumFragment;

public class PickerAlbumActivity extends BaseSecuredFragmentActivity {
	
	// Data members
	private PickerAlbumFragment mPickerAlbumFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_album_picker);
		
		FragmentManager fManager = getSupportFragmentManager();
		
		mPickerAlbumFragment = (PickerAlbumFragment) fManager.findFragmentByTag("tag_fragment_picker_album");
		
		if (mPickerAlbumFragment == null) {
			mPickerAlbumFragment = PickerAlbumFragment.newInstance();
			
			fManager.beginTransaction()
	        .add(R.id.gridView_Holder, mPickerAlbumFragment, "tag_fragment_picker_album")
	        .commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only when the fragment's canFinish reports true; otherwise the
		// press is consumed and nothing else happens here.
		if (mPickerAlbumFragment.canFinish()) {
			super.onBackPressed();
		}
	}
}
