/*
 * Hosts the photo-shortcut picker fragment in the activity_gridview layout. The fragment is looked
 * up by its tag and is created and added only when none exists, so a fragment restored after a
 * configuration change is not duplicated. Back and destroy keep the default behaviour.
 */
package com.galviro.backupmyphoto;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.PickerPhotoShortcutFragment;

public class PickerPhotoShortcutActivity extends BaseFragmentActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gridview);
		
		FragmentManager fManager = getSupportFragmentManager();
		
		PickerPhotoShortcutFragment mPickerPhotoShortcutFragment = (PickerPhotoShortcutFragment) fManager.findFragmentByTag("tag_fragment_picker_photo_shortcut");
		
		if (mPickerPhotoShortcutFragment == null) {
			mPickerPhotoShortcutFragment = PickerPhotoShortcutFragment.newInstance();
			
			fManager.beginTransaction()
	        .add(R.id.gridView_Holder, mPickerPhotoShortcutFragment, "tag_fragment_picker_photo_shortcut")
	        .commit();
		}
	}
}
