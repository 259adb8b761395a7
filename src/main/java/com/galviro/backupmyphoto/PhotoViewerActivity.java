/*
 * Shows a photo full screen by hosting a photo viewer fragment in the content root. Unlike the
 * backup viewer, it extends BaseFragmentActivity and passes the "arg" bundle through without
 * adding a backup flag. The bundle is required on first creation, and after recreation the
 * fragment found by tag is reused.
 */
package com.galviro.backupmyphoto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.view.WindowManager;

import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.PhotoViewerFragment;

/**
 * Activity which hosts fragment {@link PhotoViewerFragment}.
 * 
 * @see {@link PhotoViewerFragment}
 * 
 */
public class PhotoViewerActivity extends BaseFragmentActivity {
	
	//---------- [Constants] ----------
	
	public static final String ARG = "arg";
	/**
	 * Key names for callers; this activity itself reads only ARG from the intent.
	 */
	public static final String ARG_STR_FILE_PATH = "arg_string_file_path";
    public static final String ARG_STR_CACHE_FOLDER_PATH = "arg_str_cache_folder_path";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		FragmentManager fManager = getSupportFragmentManager();
		Fragment fragment = fManager.findFragmentByTag("tag_fragment_photo_viewer");
		
		// Creates the instance of the fragment if it does not exists.
		if (fragment == null) {
			Bundle args = getIntent().getBundleExtra(ARG);
			
			// Missing arguments fail fast with IllegalStateException instead of creating a viewer
			// without a bundle.
			if (args == null) {
				throw new IllegalStateException("No argument (bundle) found for fragment.");
			}
			
			fragment = PhotoViewerFragment.newInstance(args);
			fManager.beginTransaction().add(android.R.id.content, fragment, "tag_fragment_photo_viewer").commit();
		}
	}
}
