/*
 * Hosts the storage photo picker, whose fragment is built from a Bundle carried in the launching
 * intent under ARG, alongside a banner ad. The bundle is checked on every create; then the
 * fragment is reused by tag or created from the bundle and added to the grid holder. The ad
 * follows the activity lifecycle, destroy also starts CacheCleanerService with the
 * clear-external-viewer-cache flag, and back proceeds only when the fragment's canFinish allows
 * it.
 */
package com.galviro.backupmyphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.PickerPhotoStorageFragment;
import com.galviro.backupmyphoto.service.CacheCleanerService;
import com.galviro.backupmyphoto.util.C;

public class PickerPhotoStorageActivity extends BaseFragmentActivity {
	
	// Data members
	public static final String ARG = "arg";
	public static final String ARG_STR_ROOT_PATH = "arg_str_root_path";
	/**
	 * The stored key string is "arg_str_current_tag", so any code that reads or writes this entry
	 * must use the constant rather than a literal built from the field name.
	 */
	public static final String ARG_STR_CURRENT_PATH = "arg_str_current_tag";
	
	private AdView mAdView;
	private PickerPhotoStorageFragment mFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gridview_button);
		
		final Bundle args = getIntent().getBundleExtra(ARG);
		
		// Unlike PickerKeyActivity, this check runs before the tag lookup, so the bundle is
		// required even when a fragment is restored, and every intent that starts this activity
		// must carry it.
		if (args == null) {
			throw new IllegalStateException("No argument (bundle) found for fragment.");
		}
		
		FragmentManager fManager = getSupportFragmentManager();
		
		mFragment = (PickerPhotoStorageFragment) fManager.findFragmentByTag("tag_fragment_picker_photo_storage");
		
		if (mFragment == null) {
			mFragment = PickerPhotoStorageFragment.newInstance(args);
			
			fManager.beginTransaction()
	        .add(R.id.gridView_Holder, mFragment, "tag_fragment_picker_photo_storage")
	        .commit();
		}
		
		// The ad request is built by C.getAdRequest and loaded on each create.
		mAdView = (AdView) findViewById(R.id.adView);
	    mAdView.loadAd(C.getAdRequest());
	}
	
	@Override
	protected void onPause() {
		// The ad is paused before the activity pauses and resumed only after the activity has
		// resumed.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed first, then the cache-cleaning service is started, and the
		// superclass teardown runs last.
		mAdView.destroy();
		
		final Intent i = new Intent(this, CacheCleanerService.class);
		i.putExtra("arg_bool_clear_external_viewer_cache", true);
		startService(i);
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if (mFragment.canFinish()) {
			super.onBackPressed();
		}
	}
}
