/*
 * Hosts the photo-media picker fragment together with a banner ad whose lifecycle follows the
 * activity. The fragment is reused by tag when restored. The ad view is paused, resumed and
 * destroyed along with the activity. On destroy, a CacheCleanerService request is started with the
 * flag for clearing the external viewer cache, and back presses reach the activity only when the
 * fragment allows it.
 */
package com.galviro.backupmyphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.galviro.backupmyphoto.base.BaseFragmentActivity;
import com.galviro.backupmyphoto.fragment.PickerPhotoMediaFragment;
import com.galviro.backupmyphoto.service.CacheCleanerService;
import com.galviro.backupmyphoto.util.C;

public class PickerPhotoMediaActivity extends BaseFragmentActivity {
	
	// Data members
	private PickerPhotoMediaFragment mFragment;
	private AdView mAdView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gridview_button);
		
		FragmentManager fManager = getSupportFragmentManager();
		
		mFragment = (PickerPhotoMediaFragment) fManager.findFragmentByTag("tag_fragment_picker_photo_media");
		
		if (mFragment == null) {
			mFragment = PickerPhotoMediaFragment.newInstance();
			
			fManager.beginTransaction()
	        .add(R.id.gridView_Holder, mFragment, "tag_fragment_picker_photo_media")
	        .commit();
		}
		
		// The ad request is built by C.getAdRequest and loaded on every create, including
		// recreations.
		mAdView = (AdView) findViewById(R.id.adView);
	    mAdView.loadAd(C.getAdRequest());
	}
	
	@Override
	protected void onPause() {
		// The ad is paused before the activity's own pause and resumed after the activity's own
		// resume.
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
		mAdView.destroy();
		
		// Started before the superclass teardown, with the clear-external-viewer-cache flag set to
		// true.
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
