/*
 * Runs the home screen, where one button starts a backup through a list of source pickers and the
 * other a restore through the login screen. On a fresh start, when C.isServiceRunning() returns
 * false, it forwards share intents to the photo receiver and shows the welcome or getting-started
 * hint. onStart disables the buttons and binds to BackupService or RestoreService when that call
 * returns true, handing the service a ProgressReceiver. The receiver drives a progress dialog
 * until a final result arrives. Otherwise onStart checks the SD card and cancels processing
 * notifications. onStop undoes the binding and onDestroy starts the cache cleaner.
 */
package com.galviro.backupmyphoto;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.dialog.ListDialog;
import com.galviro.backupmyphoto.dialog.ProgressionDialog;
import com.galviro.backupmyphoto.dialog.PromptDialog;
import com.galviro.backupmyphoto.dialog.WebViewDialog;
import com.galviro.backupmyphoto.service.BackupService;
import com.galviro.backupmyphoto.service.CacheCleanerService;
import com.galviro.backupmyphoto.service.RestoreService;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.PreferenceHelper;

/**
 * Home Screen of the application.
 * <br /><br />
 * Contains two buttons for initializing the backup and restore process.
 * <br /><br />
 * Depending on the bound service (backup or restore) a progress dialog is displayed, if the service is running.
 * The buttons are disabled meanwhile, to prevent the opening of another backup or restore process in the background.
 * <br /><br />
 * <b>Managed Dialogs</b>
 * <br />
 * - ListDialog
 * <br />
 * - PromptDialog
 * <br />
 * - WebViewDialog
 * <br />
 * - ProgressionDialog
 * <br /><br />
 * <b>Layout associated to this activity.</b>
 * <br />
 * - activity_main.xml
 * 
 * @see {@link BackupService},
 *      {@link RestoreService},
 *      {@link CacheCleanerService}
 * 
 */
public class MainActivity extends SherlockFragmentActivity implements BaseDialog.Callbacks {
	
	//---------- [Constants] ---------
	
	private final int TYPE_BACKUP = 100;
	/**
	 * TYPE_BACKUP and TYPE_RESTORE only pick the progress dialog's title in
	 * ProgressReceiver.showDialog.
	 */
	private final int TYPE_RESTORE = 101;
	
	/**
	 * Dialog ids passed to show() come back as dialogId in onDialogResponse, which branches on
	 * them; the progress dialog uses id 0, which matches none of them.
	 */
	private final int DIALOG_ID_WELCOME_HINT = 200;
	private final int DIALOG_ID_GETTING_STARTED = 201;
	private final int DIALOG_ID_BACKUP_FROM = 202;
	
	/** Service Communication **/
	private ServiceConnection mSConnection;
	/**
	 * This is non-null only after onServiceConnected, until onStop unbinds.
	 */
	private Service mIService;
	
	// Layout's Widgets
    private Button mButtonBackup, mButtonRestore;
    private FrameLayout mFrameLayoutBottomBar;
    private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setContentView(R.layout.activity_main);
		
		// If no backup or restore service is running, incoming intents and the hints are handled.
		if (savedInstanceState == null && !C.isServiceRunning()) {
			Intent incomingIntent = getIntent();
			String incomingIntentAction = incomingIntent.getAction();
			
			// Forwards incoming share intents to the receiver activity
			if (incomingIntentAction != null &&
					(incomingIntentAction.equals(Intent.ACTION_SEND) || incomingIntentAction.equals(Intent.ACTION_SEND_MULTIPLE))) {
				// setClass rewrites the same intent object, so its action, type and extras reach
				// the receiver unchanged; this activity then finishes.
				incomingIntent.setClass(this, PickerPhotoReceiverActivity.class);
				startActivity(incomingIntent);
				finish();
			}
			
			PreferenceHelper prefHelper = new PreferenceHelper(this);
			
			// Checks for the preference. A share handed on above shows no hint.
			if (!isFinishing() && prefHelper.isWelcomeHintEnabled()) {
				Bundle args = new Bundle();
				args.putInt("arg_int_icon", R.drawable.ic_dialog_info);
				args.putString("arg_str_title", getString(R.string.Welcome));
				args.putString("arg_str_message", getString(R.string.desc_welcome));
				args.putString("arg_str_opt_key", getString(R.string.prefKey_show_welcome_hint));
				args.putString("arg_str_opt_text", getString(R.string.Do_not_show_this_messsage_again));
				// When the welcome dialog is answered, onDialogResponse chains into the
				// getting-started dialog if that hint is still enabled.
				PromptDialog.newInstance(args).setDialogCallbacks(this).show(this, DIALOG_ID_WELCOME_HINT, false);
			} else if (!isFinishing() && prefHelper.isGettingStartedHintEnabled()) {
			    // Displays the getting started dialog directly, if the welcome hint is disabled.
			    showHelpDialog();
			}
		}
		
		mFrameLayoutBottomBar = (FrameLayout) findViewById(R.id.frameLayout_BottomBar);
		
		mButtonBackup = (Button) findViewById(R.id.button_Backup);
		mButtonBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString("arg_str_title", getString(R.string.Backup_from));
				args.putStringArray("arg_ar_str_items_array", getResources().getStringArray(R.array.backup_from_locations));
				// The chosen row index comes back as which in onDialogResponse, where it is mapped
				// to a picker activity.
				ListDialog.newInstance(args).setDialogCallbacks(MainActivity.this).show(MainActivity.this, DIALOG_ID_BACKUP_FROM);
			}
		});
		
		mButtonRestore = (Button) findViewById(R.id.button_Restore);
		mButtonRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restore goes through the login screen first, using the same action string as the
				// picker launches.
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				intent.setAction("action_call_from_parent");
				startActivity(intent);
			}
		});
		
		mAdView = (AdView) findViewById(R.id.adView);
		// The bottom bar and ad become visible only once an ad has loaded, so a failed load leaves
		// whatever visibility the layout gave them.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mFrameLayoutBottomBar.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.VISIBLE);
			};
		});
		mAdView.loadAd(C.getAdRequest());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binds the backup or restore service, if it is running
		if (C.isServiceRunning()) {
			// ProgressReceiver.dismissDialog re-enables the buttons once a final result closes the
			// progress dialog.
			setButtonsEnabled(false);
			
			// When BackupService.isRunning() is false here, the running service is taken to be
			// RestoreService.
			if (BackupService.isRunning()) {
				mSConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						// The binder cast matches the service bound below; constructing
						// ProgressReceiver shows the progress dialog at once, so it appears as
						// soon as the connection is made.
						mIService = ((BackupService.ServiceBinder) service).getInstance();
						((BackupService) mIService).setResultReceiver(new ProgressReceiver(TYPE_BACKUP));
					}
					
					@Override
					public void onServiceDisconnected(ComponentName name) {
						((BackupService) mIService).setResultReceiver(null);
						mIService = null;
					}
				};
				// BIND_AUTO_CREATE creates the service if it is not alive; the connection is kept
				// in mSConnection so onStop can unbind it.
				bindService(new Intent(this, BackupService.class), mSConnection, Context.BIND_AUTO_CREATE);
			} else {
				mSConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						mIService = ((RestoreService.ServiceBinder) service).getInstance();
						((RestoreService) mIService).setResultReceiver(new ProgressReceiver(TYPE_RESTORE));
					}
					
					@Override
					public void onServiceDisconnected(ComponentName name) {
						((RestoreService) mIService).setResultReceiver(null);
						mIService = null;
					}
				};
				bindService(new Intent(this, RestoreService.class), mSConnection, Context.BIND_AUTO_CREATE);
			}
		} else { // Check for the SDCard
			// Without mounted external storage both actions stay disabled for this visit; the next
			// onStart checks again.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				setButtonsEnabled(false);
				Toast.makeText(this, R.string.sdcard_unmounted_error, Toast.LENGTH_LONG).show();
			} else {
				setButtonsEnabled(true);
				
				// Get the system notification manager
			    NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    
			    // With no backup or restore running, processing notifications from either service
			    // are cancelled.
			    nManager.cancel(BackupService.NOTIFICATION_ID_PROCESSING);
			    nManager.cancel(RestoreService.NOTIFICATION_ID_PROCESSING);
			}
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    mAdView.resume();
	}
	
	@Override
	protected void onPause() {
	    mAdView.pause();
	    super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Unbinding is attempted whenever onStart bound, connected or not. onStart binds again.
		if (mSConnection != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// registered; the exception is logged rather than ending the stop.
				unbindService(mSConnection);
			} catch (Exception e) {
				C.log(e);
			}
			// Both are cleared so a later onStop without a new bind skips the unbind.
			mSConnection = null;
			mIService = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		mAdView.destroy();
		
	    // Unlike BackupManagerActivity, which sets only the internal viewer cache flag, the home
	    // screen sets all four cleaner flags when it is destroyed.
	    Intent intent = new Intent(getApplicationContext(), CacheCleanerService.class);
	    intent.putExtra("arg_bool_trim_internal_cache", true);
	    intent.putExtra("arg_bool_trim_external_cache", true);
	    intent.putExtra("arg_bool_clear_internal_viewer_cache", true);
	    intent.putExtra("arg_bool_clear_external_viewer_cache", true);
	    startService(intent);
	    
	    super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    // isProcessed short-circuits the super call for the four handled items; any other item
	    // falls through to the superclass.
	    boolean isProcessed = false;
	    
	    switch (menuItem.getItemId()) {
	        case R.id.action_restore_app_master_key: restoreMasterKey();
	                                                 isProcessed = true;
	                                                 break;
	        
	        case R.id.action_rate: rateThisApp();
	                               isProcessed = true;
	                               break;
	                               
	        case R.id.action_share: shareThisApp();
	                                isProcessed = true;
	                                break;
	        
            case R.id.action_getting_started: showHelpDialog();
                                              isProcessed = true;
                                              break;
	    }
		
		return isProcessed || super.onOptionsItemSelected(menuItem);
	}
	
	// ---------- [Listener] -----------
	
	@Override
	public void onDialogResponse(int dialogId, int which, Bundle receivedData) {
		// For both hint dialogs the pressed button is ignored. If the getting-started hint is
		// enabled, its preference is switched off, and after the welcome dialog the
		// getting-started dialog follows. From the menu the help dialog appears regardless of the
		// preference.
		if (dialogId == DIALOG_ID_WELCOME_HINT || dialogId == DIALOG_ID_GETTING_STARTED) {

	        if (PreferenceHelper.newInstance(this).isGettingStartedHintEnabled()) {
	            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
	            sPref.edit().putBoolean(getString(R.string.prefKey_show_getting_started_hint), false).commit();
	        
	            if (dialogId == DIALOG_ID_WELCOME_HINT) {
	                showHelpDialog();
	            }
	        }
		} else if (which != Dialog.BUTTON_NEGATIVE) {
			if (dialogId == DIALOG_ID_BACKUP_FROM) {
				Intent intent = null;
				
				// which holds the row index: 0 opens the media picker, 1 the shortcut picker, 2
				// the storage picker with an empty arg bundle; any other index leaves intent null
				// and nothing starts.
				switch (which) {
					case 0: intent = new Intent(this, PickerPhotoMediaActivity.class);
							break;
							
					case 1: intent = new Intent(this, PickerPhotoShortcutActivity.class);
							break;
					
					case 2: intent = new Intent(this, PickerPhotoStorageActivity.class);
					        Bundle bundle = new Bundle();
					        intent.putExtra("arg", bundle);
							break;
				}
				
				if (intent != null) {
					intent.setAction("action_call_from_parent");
					startActivity(intent);
				}
			}
		}
	}
	
	// ---------- [Exposed Methods] -----------
	
	/**
	 * Sets the buttons enabled/disabled.
	 * 
	 * @param isEnabled True to enable, false otherwise.
	 * 
	 */
	public void setButtonsEnabled(boolean isEnabled) {
	    mButtonBackup.setEnabled(isEnabled);
        mButtonRestore.setEnabled(isEnabled);
	}

	// ---------- [Hidden Methods] ---------
	
	/**
	 * Restores the master key.
	 * 
	 */
	private void restoreMasterKey() {
	    Bundle bundleType = new Bundle();
	    // PickerKeyActivity receives its mode inside an "arg" bundle, the same wrapping the
	    // storage picker and photo viewers read.
	    bundleType.putInt("arg_picker_key_type", PickerKeyActivity.TYPE_MASTER_KEY);
	    
	    Intent intent = new Intent(this, PickerKeyActivity.class);
	    intent.putExtra("arg", bundleType);
	    intent.setAction("action_call_from_parent");
	    startActivity(intent);
	}
	
	/**
	 * Rates this app in the google play store.
	 * 
	 */
	private void rateThisApp() {
        try {
            // When C.isIntentSafe returns false a toast is shown instead of starting the intent;
            // any exception from the attempt is logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galviro.backupmyphoto"));
            
            if (C.isIntentSafe(this, intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.No_market_app_found, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            C.log(e);
        }
    }
	
	/**
	 * Shares this app with other users.
	 * 
	 */
	private void shareThisApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.galviro.backupmyphoto");

            if (C.isIntentSafe(this, intent)) {
                // The chooser makes the user pick a target each time instead of using a saved
                // default.
                startActivity(Intent.createChooser(intent, getString(R.string.Share_via)));
            } else {
                Toast.makeText(this, R.string.No_app_available_to_share_with, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            C.log(e);
        }
    }
	
    /**
     * Shows the help dialog.
     * 
     */
    private void showHelpDialog() {
        Bundle bArgs = new Bundle();
        bArgs.putString("arg_str_title", getString(R.string.Getting_started));
        bArgs.putString("arg_str_asset_file_path", C.ASSET_PATH_GETTING_START_EN);
        bArgs.putString("arg_str_positive_text", getString(R.string.Close));
        // Its close comes back as DIALOG_ID_GETTING_STARTED in onDialogResponse.
        WebViewDialog.newInstance(bArgs).setDialogCallbacks(this).show(this, DIALOG_ID_GETTING_STARTED);
    }
    
    // ---------- [ProgressReceiver] ---------
    
    private class ProgressReceiver extends ResultReceiver {
		
		// Dialog Widgets
		private ProgressionDialog mDialog;
		/**
		 * Once a finished or error code is handled, this flag makes the receiver ignore any
		 * further results, including late progress updates.
		 */
		private boolean mIsFinalResultShown;
		
		public ProgressReceiver(int type) {
			// A Handler created on the main thread makes onReceiveResult run there, so it can
			// touch the dialog and the buttons.
			super(new Handler());
			// The dialog is shown before any result can arrive, since the service only gets this
			// receiver after construction.
			showDialog(type);
			mIsFinalResultShown = false;
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			
			if (!mIsFinalResultShown) {
				switch (resultCode) {
					// Both services' processing codes share one branch; the bundle carries
					// details, progress and max. For example details "IMG_1.jpg", progress 3 and
					// max 10 show the processing text plus " IMG_1.jpg" at 3 of 10.
					case BackupService.RESULT_CODE_BACKUP_PROCESSING:
					case RestoreService.RESULT_CODE_RESTORE_PROCESSING: String details = resultData.getString("result_str_details");
						      int progress = resultData.getInt("result_int_progress");
						      int max = resultData.getInt("result_int_max");
						      mDialog.setProgressInfo(new StringBuilder(getString(R.string.processing)).append(" ").append(details).toString(), progress, max);
						      break;
					
					case BackupService.RESULT_CODE_BACKUP_FINISHED: showToast(R.string.Backup_completed);
					          break;
					
					case BackupService.RESULT_CODE_BACKUP_ERROR: showToast(R.string.Backup_failed);
					          break;
					
					case RestoreService.RESULT_CODE_RESTORE_FINISHED: showToast(R.string.Restore_completed);
					          break;
					
					case RestoreService.RESULT_CODE_RESTORE_ERROR: showToast(R.string.Restore_failed);
					          break;
				}
			}
		}
		
		/**
		 * Dismisses the dialog (final result) and shows the toast with the specified text,
		 * if enabled in the preferences.
		 * 
		 * @param stringResId Resource id of the text to show.
		 * 
		 */
		private void showToast(int stringResId) {
			// Without a dialog only the flag is set and no toast appears; otherwise the dialog
			// closes and the toast depends on the after-backup or after-restore preference matched
			// by the message's resource id.
			if (mDialog != null) {
				dismissDialog();
				
				boolean showNotification = false;
				PreferenceHelper prefHelper = new PreferenceHelper(MainActivity.this);
				
				// Switching on resource ids works because R.string values are compile-time
				// constants in the app module.
				switch (stringResId) { 
					case R.string.Backup_completed:
					case R.string.Backup_failed: showNotification = prefHelper.showNotificationAfterBackup();
						                         break;
					
					case R.string.Restore_completed:
					case R.string.Restore_failed: showNotification = prefHelper.showNotificationAfterRestore();
										          break;
				}
				
				if (showNotification) {
				    Toast.makeText(MainActivity.this, stringResId, Toast.LENGTH_SHORT).show();
				}
			}
			
			mIsFinalResultShown = true;
		}
		
	    /**
	     * Removes the dialog from the screen.
	     * 
	     */
	    private void dismissDialog() {
	    	if (mDialog != null) {
		        try {
		            // The buttons are re-enabled only when dismiss succeeds; a failure is logged.
		            mDialog.dismiss();
					setButtonsEnabled(true);
		        } catch (Exception e) {
		            C.log(e);
		        } 
	    	}
	    }
	    
		/**
	     * Sets the dialog title according to the task (backup/restore) and displays it.
	     * 
	     * @param type Type of the task, backup or restore.
	     * 
	     */
	    private void showDialog(int type) {
	    	Bundle bArgs = new Bundle();
	    	bArgs.putBoolean("arg_bool_allow_run_in_background", true);
			bArgs.putString("arg_str_title", getString(type == TYPE_BACKUP? R.string.Backup : R.string.Restore));
			mDialog = ProgressionDialog.newInstance(bArgs);
			mDialog.setDialogCallbacks(MainActivity.this).show(MainActivity.this, 0, false);
			// The bound service may report before the dialog's transaction runs, so it runs now.
			getSupportFragmentManager().executePendingTransactions();
	    }
	}
}
