/*
 * Hosts the photo-receiver picker fragment, reusing one restored under its tag instead of adding a
 * second copy. On destroy it starts CacheCleanerService with the clear-external-viewer-cache flag,
 * as the other photo pickers do. Unlike them it keeps no field for the fragment and leaves the
 * back key to the default handling.
 */
package com.galviro.backupmyphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.PickerPhotoReceiverFragment;
import com.galviro.backupmyphoto.service.CacheCleanerService;

public class PickerPhotoReceiverActivity extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gridview_button);
		
		FragmentManager fManager = getSupportFragmentManager();
		
		// Kept as a local variable, because the fragment is only needed here to decide whether it
		// must be added.
		PickerPhotoReceiverFragment mFragment = (PickerPhotoReceiverFragment) fManager.findFragmentByTag("tag_fragment_picker_photo_receiver");
		
		if (mFragment == null) {
			mFragment = PickerPhotoReceiverFragment.newInstance();
			
			fManager.beginTransaction()
	        .add(R.id.gridView_Holder, mFragment, "tag_fragment_picker_photo_receiver")
	        .commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		final Intent i = new Intent(this, CacheCleanerService.class);
		i.putExtra("arg_bool_clear_external_viewer_cache", true);
		startService(i);
		
		super.onDestroy();
	}
}
