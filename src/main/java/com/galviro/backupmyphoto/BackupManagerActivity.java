/*
 * Hosts the backup manager fragment under an ad banner inside a secured activity. The fragment is
 * added once and found again by tag after a recreation. The ad view is loaded in onCreate and then
 * paused, resumed and destroyed in step with the activity. On destroy, the activity starts the
 * cache cleaner service with the internal viewer cache flag set. The back key only leaves the
 * screen once the fragment's canFinish agrees.
 */
package com.galviro.backupmyphoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.galviro.backupmyphoto.base.BaseSecuredFragmentActivity;
import com.galviro.backupmyphoto.fragment.BackupManagerFragment;
import com.galviro.backupmyphoto.service.CacheCleanerService;
import com.galviro.backupmyphoto.util.C;

public class BackupManagerActivity extends BaseSecuredFragmentActivity {
    
    private BackupManagerFragment mFragmentBackupManager;
    private AdView mAdView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gridview_button);
        
        FragmentManager fManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already re-added the fragment, so
        // looking it up by tag avoids stacking a second instance.
        mFragmentBackupManager = (BackupManagerFragment) fManager.findFragmentByTag("tag_fragment_backup_manager");
        
        if (mFragmentBackupManager == null) {
            mFragmentBackupManager = BackupManagerFragment.newInstance();
            fManager.beginTransaction().add(R.id.gridView_Holder, mFragmentBackupManager, "tag_fragment_backup_manager").commit();
        }
        
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(C.getAdRequest());
    }
    
    @Override
    protected void onPause() {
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
        
        Intent intent = new Intent(this, CacheCleanerService.class);
        intent.putExtra("arg_bool_clear_internal_viewer_cache", true);
        startService(intent);
        
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When canFinish returns false the back press is consumed here and the activity stays
        // open.
        if (mFragmentBackupManager.canFinish()) {
            super.onBackPressed();
        }
    }
}
