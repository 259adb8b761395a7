/*
 * Shows photos from a backup file in a full-screen, untitled window by hosting a photo viewer
 * fragment in the content root. The fragment's arguments come from the intent's "arg" bundle. That
 * bundle must be present on first creation, and it is marked as a backup file before the fragment
 * is built.
 */
package com.galviro.backupmyphoto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.galviro.backupmyphoto.base.BaseSecuredFragmentActivity;
import com.galviro.backupmyphoto.fragment.PhotoViewerFragment;

/**
 * Activity to view photos directly from the backup file.
 * 
 * @see {@link PhotoViewerFragment}
 * 
 */
public class BackupPhotoViewerActivity extends BaseSecuredFragmentActivity {
	
	public static final String ARG_BOOL_IS_BACKUP_FILE = "arg_bool_is_backup_file";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window feature and flags are set before super.onCreate, since requestWindowFeature has
		// to run before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		FragmentManager fManager = getSupportFragmentManager();
		Fragment fragment = fManager.findFragmentByTag("tag_fragment_photo_viewer");
		
		// After recreation the existing fragment is kept, so the argument check and the flag are
		// only applied on first creation.
		if (fragment == null) {
			Bundle args = getIntent().getBundleExtra("arg");
			
			if (args == null) {
				throw new IllegalStateException("No argument (bundle) found for fragment.");
			}
			
			args.putBoolean(ARG_BOOL_IS_BACKUP_FILE, true);
			fragment = PhotoViewerFragment.newInstance(args);
			fManager.beginTransaction().add(android.R.id.content, fragment, "tag_fragment_photo_viewer").commit();
		}
	}
}
