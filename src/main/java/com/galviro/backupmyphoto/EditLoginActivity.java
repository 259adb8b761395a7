/*
 * Opens the login setup screen in edit mode: a secured activity whose only content is a
 * LoginSetupFragment created with true, added to the content root once and found again by tag
 * after recreation.
 */
package com.galviro.backupmyphoto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.galviro.backupmyphoto.base.BaseSecuredFragmentActivity;
import com.galviro.backupmyphoto.fragment.LoginSetupFragment;

public class EditLoginActivity extends BaseSecuredFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fManager = getSupportFragmentManager();
		Fragment fragment = fManager.findFragmentByTag("tag_fragment_login_setup");
		
		if (fragment == null) {
			fManager.beginTransaction().add(android.R.id.content, LoginSetupFragment.newInstance(true), "tag_fragment_login_setup").commit();
		}
	}
}
