/*
 * Settings screen built from the pref XML. onCreate wires the listeners for entries that never
 * change state, while onStart rebinds the entries that depend on the stored login type or on
 * export dates, so they refresh after returning from LoginActivity. The key exports write strings
 * built by EncryptHelper from DatabaseHelper values into the export folder and record the export
 * time in PreferenceHelper, which also backs the lock and notification checkboxes. Two background
 * tasks reconcile the backup data folder with the database: one adds records for files it does not
 * know, the other deletes files it does not list. On start and resume the activity starts
 * MainActivity with CLEAR_TOP when C.isTimedOut reports a timeout, when C.isServiceRunning() is
 * true, or when external storage is not mounted.
 */
package com.galviro.backupmyphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.dialog.ConfirmDialog;
import com.galviro.backupmyphoto.dialog.PromptDialog;
import com.galviro.backupmyphoto.dialog.WebViewDialog;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Hosts the preference list under an action bar with an Up button; R.layout.activity_preference
 * supplies the list view that adjustActivityLayout pads.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	/**
	 * True when C.isCallFromParent accepted the launching intent; Up navigation reads it to choose
	 * between finish() and rebuilding the parent stack. It is set only on a fresh start, so after
	 * recreation from saved state it keeps its default of false.
	 */
	private boolean mIsCallFromParent = false;
	/**
	 * Used by the listeners and dialog callbacks to read and write the lock flags, notification
	 * flags and last-export dates.
	 */
	private PreferenceHelper mPrefHelper;
	/**
	 * Created once in initOnPreferenceChangeListener; it must exist before
	 * bindOnPreferenceChangeListener runs, because that method calls it directly.
	 */
	private OnPreferenceChangeListener mOnPreferenceChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// C.resetTimer and the call-source check run only on a fresh launch, not when the activity
		// is recreated from saved state.
		if (savedInstanceState == null) {
			C.resetTimer();
			mIsCallFromParent = C.isCallFromParent(getIntent());
		}

		mPrefHelper = new PreferenceHelper(this);

		// The preference hierarchy must be loaded before any init method runs, since each one
		// looks up its entry with findPreference and calls a method on the result.
		addPreferencesFromResource(R.xml.pref);

		initOnPreferenceChangeListener();

		initLoginMethodOnClick();
		initImportBrokenBackupsOnClick();
		initDeleteBrokenBackupsOnClick();
		initNotificationOnClick();
		initAboutOnClick();
		initRateThisAppOnClick();
		initShareThisAppOnClick();
		initGettingStartedOnClick();
        
        adjustActivityLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// These three run on every start rather than once, so the login-type checks and stored
		// export dates are read again each time the activity becomes visible, for example after
		// LoginActivity returns.
		initExportResetKey();
		initLockFunctionsOnClick();
		initExportMasterKey();
		
		// An interval of 0 or below skips the timeout check entirely.
		int logoutTimeInterval = new PreferenceHelper(this).getLogoutTimeInterval();
		
		if (logoutTimeInterval > 0 && C.isTimedOut(logoutTimeInterval)) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	        // If MainActivity is already in the back stack, CLEAR_TOP removes this activity and
	        // anything else above it.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
	        startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume. Either condition leaves the settings screen through the same
		// CLEAR_TOP redirect.
		if (C.isServiceRunning() || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Paired with the C.isTimedOut check in onStart, which runs after the next start.
		C.resetTimer();
	}    

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up and Back both call C.stopTimer and set RESULT_OK before leaving, so the
				// caller sees the same result either way.
				C.stopTimer();
				setResult(Activity.RESULT_OK);
				
				// When opened by a parent, finishing returns to it. Otherwise the parent activity
				// declared for this one is rebuilt as a new task stack.
				if (mIsCallFromParent) {
					finish();
				} else {
					Intent upIntent = NavUtils.getParentActivityIntent(this);
					TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Other orientation values, such as undefined, are ignored.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			adjustActivityLayout();
		}
	}
	
	@Override
    public void onBackPressed() {
    	C.stopTimer();
		setResult(Activity.RESULT_OK);
		
		super.onBackPressed();
	}

	private void adjustActivityLayout() {
    	int padding = 0;

		// Padding is nonzero only when C.isApiHC() returns true. Otherwise both sides are set to 0
		// explicitly, so running this again after a rotation never adds up.
		if (C.isApiHC()) padding = getResources().getDimensionPixelSize(R.dimen.activity_padding);

		getListView().setPadding(padding, 0, padding, 0);
	}

	/**
	 * Attaches the shared listener, then invokes it once with the stored string (an empty string
	 * if nothing is stored), so the summary shows the saved value before the user changes
	 * anything.
	 */
	private void bindOnPreferenceChangeListener(Preference preference) {
    	preference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        mOnPreferenceChangeListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }
    
    private void showExportResetKeyDialog() {
    	Bundle args = new Bundle();
    	args.putString("arg_str_title", getString(R.string.Export_reset_key));
    	// The message shows the full target path, built from the same folder, name and extension
    	// as the File written in the callback.
    	args.putString("arg_str_message", getString(R.string.desc_export_reset_key, (C.getExportFolder() + File.separator + C.KEY_FILENAME_RESET + C.KEY_FILENAME_EXTENSION)));
    	
    	ConfirmDialog confirmDialog = ConfirmDialog.newInstance(args);
    	confirmDialog.setDialogCallbacks(new BaseDialog.Callbacks() {				
			@Override
			public void onDialogResponse(int id, int which, Bundle data) {
				// Only the positive button triggers the export; any other button just closes the
				// dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					DatabaseHelper dbHelper = new DatabaseHelper(SettingsActivity.this);
					String export = EncryptHelper.getExportKeyString(dbHelper.getAppSerial(), dbHelper.getLoginKey());
					FileWriter out = null;
					
					try {
						File file = new File(C.getExportFolder(), C.KEY_FILENAME_RESET + C.KEY_FILENAME_EXTENSION);
					
						// FileWriter replaces any existing file with the same name, so each export
						// overwrites the previous one.
						out = new FileWriter(file);
						out.write(export);    				
						out.flush();
						
						// The date is stored only after the write and flush succeed. On an
						// exception, the old date and summary are kept and a failure toast is
						// shown.
						mPrefHelper.setLastExportResetKeyDate(C.getReadableDateTime(new Date().getTime()));
						findPreference(getString(R.string.prefKey_export_reset_key)).setSummary(mPrefHelper.getLastExportResetKeyDate());
						
						Toast.makeText(SettingsActivity.this, R.string.Key_exported, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						C.log(e);
						Toast.makeText(SettingsActivity.this, R.string.Key_export_failed, Toast.LENGTH_SHORT).show();
					} finally {
						try {
							// Closing in finally releases the writer on both success and failure;
							// a close error is only logged.
							if (out != null) out.close();
						} catch (Exception e) {
							C.log(e);
						}
					}
				}
			}
		});
    	confirmDialog.show(this, 0);		
    }

    private void showExportMasterKeyDialog() {
    	Bundle args = new Bundle();
    	args.putString("arg_str_title", getString(R.string.Export_master_key));
    	args.putString("arg_str_message", getString(R.string.desc_export_master_key, (C.getExportFolder() + File.separator + C.KEY_FILENAME_MASTER + C.KEY_FILENAME_EXTENSION)));
    	
    	ConfirmDialog dialog = ConfirmDialog.newInstance(args);
    	dialog.setDialogCallbacks(new BaseDialog.Callbacks() {
			@Override
			public void onDialogResponse(int id, int which, Bundle data) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					DatabaseHelper dbHelper = new DatabaseHelper(SettingsActivity.this);
					// Unlike the reset key, this export is built from the app serial alone,
					// without the login key.
					String export = EncryptHelper.getEncryptedAppSerial(dbHelper.getAppSerial());
					FileWriter out = null;
					
					try {
						File file = new File(C.getExportFolder(), C.KEY_FILENAME_MASTER + C.KEY_FILENAME_EXTENSION);
						
						out = new FileWriter(file);
						out.write(export);    				
						out.flush();
						
						// As with the reset key, the summary changes to the new date only when the
						// write succeeded.
						mPrefHelper.setLastExportMasterKeyDate(C.getReadableDateTime(new Date().getTime()));
						findPreference(getString(R.string.prefKey_export_master_key)).setSummary(mPrefHelper.getLastExportMasterKeyDate());
						
						Toast.makeText(SettingsActivity.this, R.string.Key_exported, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						C.log(e);
						Toast.makeText(SettingsActivity.this, R.string.Key_export_failed, Toast.LENGTH_SHORT).show();
					} finally {
						try {
							if (out != null) out.close();
						} catch (Exception e) {
							C.log(e);
						}
					}
				}
			}
		});
    	dialog.show(this, 0);
	}
    
    private void showImportBrokenBackupsDialog() {
    	Bundle args = new Bundle();
    	args.putString("arg_str_title", getString(R.string.Import_broken_backups));
    	// The shared broken-backups description comes first, followed by the import-specific text
    	// after a blank line.
    	args.putString("arg_str_message", (getString(R.string.desc_broken_backups) + "\n\n" + getString(R.string.desc_import_broken_backups)));
    	
    	ConfirmDialog dialog = ConfirmDialog.newInstance(args);
    	dialog.setDialogCallbacks(new BaseDialog.Callbacks() {
			@Override
			public void onDialogResponse(int id, int which, Bundle data) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Starts the background import, which shows its own progress dialog.
					importBrokenBackups();
				}
			}
		});    	
    	dialog.show(this, 0);
	}
    
    private void showDeleteBrokenBackupsDialog() {
    	Bundle args = new Bundle();
    	args.putString("arg_str_title", getString(R.string.Delete_broken_backups));
    	args.putString("arg_str_message", getString(R.string.desc_broken_backups) + "\n\n" + getString(R.string.desc_delete_broken_backups));
    	
    	ConfirmDialog confirmDialog = ConfirmDialog.newInstance(args);
    	confirmDialog.setDialogCallbacks(new BaseDialog.Callbacks() {
			@Override
			public void onDialogResponse(int id, int which, Bundle data) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Files are deleted only after the positive button is pressed.
					deleteBrokenBackups();
				}
			}
		});    	
    	confirmDialog.show(this, 0);
    }
    
    private void showAboutDialog() {
    	Bundle args = new Bundle();
    	args.putInt("arg_int_icon", R.drawable.ic_dialog_info);
    	args.putString("arg_str_title", getString(R.string.About));
    	args.putString("arg_str_message", getString(R.string.about_app));
    	args.putString("arg_str_positive_text", getString(R.string.Close));
    			
    	PromptDialog dialog = PromptDialog.newInstance(args);
    	dialog.show(this, 0);
	}
    
    private void showHelpDialog() {
    	Bundle args = new Bundle();
    	args.putString("arg_str_title", getString(R.string.Getting_started));
    	args.putString("arg_str_positive_text", getString(R.string.Close));
    	// The body is loaded from the asset path C.ASSET_PATH_GETTING_START_EN instead of from a
    	// message argument.
    	args.putString("arg_str_asset_file_path", C.ASSET_PATH_GETTING_START_EN);
    	
    	WebViewDialog dialog = WebViewDialog.newInstance(args);
    	dialog.show(this, 0);
    }

    private void initLoginMethodOnClick() {
		findPreference(getString(R.string.prefKey_login_method)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
				// The action and the boolean extra tag this launch of LoginActivity as coming from
				// settings.
				intent.setAction("action_call_from_parent");
				intent.putExtra("extra_call_from_settings", true);
                
				startActivity(intent);
				return true;
			}
		});
	}

	private void initExportResetKey() {
		Preference pref = findPreference(getString(R.string.prefKey_export_reset_key));
		
		DatabaseHelper dbHelper =  new DatabaseHelper(this);
		int loginType = dbHelper.getLoginType();
		
		// With no login type set, the entry is disabled and its summary cleared. Otherwise the
		// stored last-export date is shown and a click opens the confirm dialog.
		if (loginType == C.LOGIN_TYPE_NOTSET) {
			pref.setEnabled(false);
			pref.setSummary(null);
		} else {
			pref.setEnabled(true);
			pref.setSummary(mPrefHelper.getLastExportResetKeyDate());
			
			// Each run of onStart replaces the previous listener with a new one.
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showExportResetKeyDialog();
					
					return true;
				}
			});
		}
	}

    private void initLockFunctionsOnClick() {
    	Preference pref = findPreference(getString(R.string.prefKey_lock_functions));
    	
    	DatabaseHelper dbHelper =  new DatabaseHelper(this);
    	int loginType = dbHelper.getLoginType();
    	
    	if (loginType == C.LOGIN_TYPE_NOTSET) {
    		pref.setEnabled(false);
    	} else  {
    		pref.setEnabled(true);
    	}
    	
		// When the entry is disabled, no listener is attached here, though one set by an earlier
		// onStart stays in place.
		if (pref.isEnabled()) {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The six labels, the checked flags and the switch cases below must stay in
					// the same order. Index 2, for example, is Rename_item, isRenameItemLocked and
					// setRenameItemLocked.
					final String[] listItems = new String[6];
					listItems[0] = getString(R.string.Access_settings);
					listItems[1] = getString(R.string.Add_album);
					listItems[2] = getString(R.string.Rename_item);
					listItems[3] = getString(R.string.Move_item);
					listItems[4] = getString(R.string.Delete_item);
					listItems[5] = getString(R.string.Restore_item);
					
					final boolean[] checkedItems = {mPrefHelper.isAppSettingsLocked(), mPrefHelper.isAddAlbumLocked(), mPrefHelper.isRenameItemLocked(),
											  mPrefHelper.isMoveItemLocked(), mPrefHelper.isDeleteItemLocked(), mPrefHelper.isRestoreItemLocked()};
					
					AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
																	.setTitle(R.string.Lock_functions)
																	.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {															 
																		@Override
																		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
																			// Each tap saves the new state at once. There is no
																			// OK button, so Close only dismisses the dialog.
																			switch (which) {
																				case 0:
																					mPrefHelper.setAppSettingsLocked(isChecked);
																					break;
																					
																				case 1:
																					mPrefHelper.setAddAlbumLocked(isChecked);
																					break;
																					
																				case 2:
																					mPrefHelper.setRenameItemLocked(isChecked);																				
																					break;
																					
																				case 3:
																					mPrefHelper.setMoveItemLocked(isChecked);																				
																					break;
																					
																				case 4:
																					mPrefHelper.setDeleteItemLocked(isChecked);																				
																					break;
																					
																				case 5:
																					mPrefHelper.setRestoreItemLocked(isChecked);																				
																					break;

																				default:
																					break;
																			}
																		}
																	}).setNegativeButton(R.string.Close, null).create();
					
					dialog.show();
					return true;
				}
			});
		}
	}
	
    private void initExportMasterKey() {
		Preference pref = findPreference(getString(R.string.prefKey_export_master_key));
		// Unlike the reset key, this entry stays enabled whatever the login type.
		pref.setSummary(mPrefHelper.getLastExportMasterKeyDate());
		
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showExportMasterKeyDialog();
				
				return true;
			}
		});
	}
    
    private void initNotificationOnClick() {
		findPreference(getString(R.string.prefKey_notifications)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
													
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Index 0 maps to backup and index 1 to restore, in both the checked array and the
				// switch; each toggle is saved at once.
				final String[] listItems = new String[2];
				listItems[0] = getString(R.string.When_backup_finished);
				listItems[1] = getString(R.string.When_restore_finished);
				
				final boolean[] checkedItems = {mPrefHelper.showNotificationAfterBackup(), mPrefHelper.showNotificationAfterRestore()};
				
				AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
															.setTitle(R.string.Show_notification)
															.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {													 
																@Override
																public void onClick(DialogInterface dialog, int which, boolean isChecked) {
																	switch (which) {
																		case 0:
																			mPrefHelper.setShowNotificationAfterBackup(isChecked);
																			break;
																			
																		case 1:
																			mPrefHelper.setShowNotificationAfterRestore(isChecked);
																			break;

																		default:
																			break;
																	}
																}
															}).setNegativeButton(R.string.Close, null).create();
				
				dialog.show();
				return true;
			}
		});
	}

	private void initImportBrokenBackupsOnClick() {
		findPreference(getString(R.string.prefKey_import_broken_backups)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showImportBrokenBackupsDialog();
				
				return true;
			}
		});
	}

	private void initDeleteBrokenBackupsOnClick() {
		findPreference(getString(R.string.prefKey_clear_broken_backups)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDeleteBrokenBackupsDialog();
				
				return true;
			}
		});
	}

	private void initAboutOnClick() {
		findPreference(getString(R.string.prefKey_about)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAboutDialog();
				
				return true;
			}
		});
	}

	private void initRateThisAppOnClick() {
		findPreference(getString(R.string.prefKey_rate_this_app)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returns true whenever no exception occurs, whether the store page opened or only
				// the toast was shown.
				boolean status = false;
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galviro.backupmyphoto"));
					// The intent is started only if C.isIntentSafe returns true; otherwise a toast
					// is shown instead.
					if (C.isIntentSafe(SettingsActivity.this, intent)) {
						startActivity(intent);
					} else {
						Toast.makeText(SettingsActivity.this, R.string.No_market_app_found, Toast.LENGTH_SHORT).show();
					}
					
					status = true;
				} catch (Exception e) {
					C.log(e);
				}
        		
				return status;
			}
		});
	}

	private void initShareThisAppOnClick() {
		findPreference(getString(R.string.prefKey_share_this_app)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean status = false;
				
				try {
					// Shares the store link as plain text through a chooser, so the user picks the
					// target app.
					Intent intent = new Intent(Intent.ACTION_SEND);
				    intent.setType("text/plain");
				    intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.galviro.backupmyphoto");
				    
				    if (C.isIntentSafe(SettingsActivity.this, intent)) {
				    	startActivity(Intent.createChooser(intent, getString(R.string.Share_via)));
				    } else {
				    	Toast.makeText(SettingsActivity.this, R.string.No_app_available_to_share_with, Toast.LENGTH_SHORT).show();
				    }
				    
				    status = true;
				} catch (Exception e) {
					C.log(e);
				}
        		
				return status;				
			}
		});
	}

	private void initGettingStartedOnClick() {
		findPreference(getString(R.string.prefKey_getting_started)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showHelpDialog();
				return true;
			}
		});
	}
	
	private void initOnPreferenceChangeListener() {
		mOnPreferenceChangeListener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
            	// Returning false for any other preference makes the framework reject the change;
            	// only the auto-logout list is handled.
            	boolean status = true;
            	String preferenceKey = preference.getKey();
            	
            	if (preference instanceof ListPreference && preferenceKey.equals(getString(R.string.prefKey_auto_logout))) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 for an unknown value, such as the empty default
                    // passed by bindOnPreferenceChangeListener when nothing is stored. Neither
                    // branch then runs, and the summary is left as it was.
                    int index = listPreference.findIndexOfValue(value.toString());
                    
                    if (index == 0) {
                        preference.setSummary(R.string.Never_auto_logout);
                    } else if (index > 0){
                        // For any index above 0, the summary is the selected entry label followed
                        // by the after_app_moved_to_background text, joined by a space.
                        preference.setSummary(String.format("%s %s", listPreference.getEntries()[index], getString(R.string.after_app_moved_to_background)));
                    }
                } else {
                	status = false;
                }
            	
                return status;
            }
        };
    	
    	// Binding must come after the listener is assigned, because bindOnPreferenceChangeListener
    	// calls it straight away.
    	bindOnPreferenceChangeListener(findPreference(getString(R.string.prefKey_auto_logout)));
	}
	
    private void importBrokenBackups() {
    	// Neither back nor a touch outside can dismiss this dialog, so it stays up until
    	// onPostExecute closes it.
    	final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setTitle(R.string.Import_broken_backups);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);			
		pDialog.show();

    	
		new AsyncTask<Void, Integer, Boolean>() {
			// Both counters are written in doInBackground and read in onPostExecute, which
			// AsyncTask runs after the background work finishes.
			private int mSuccessCount = 0;
			private int mFailCount = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				File backupDataFolder = C.getBackupDataFolder(SettingsActivity.this);
				
				// Only readable, non-hidden regular files are candidates; subfolders are skipped.
				File[] files = backupDataFolder.listFiles(new FileFilter() {					
					@Override
					public boolean accept(File pathname) {
						return (pathname.isFile() && pathname.canRead() && !pathname.isHidden());
					}
				});
				
				// listFiles returns null when the folder cannot be listed. That case and an empty
				// folder both return false, which leads to the Import_failed toast.
				if (files != null) {									
					int total = files.length;
					
					if (total > 0) {
						DatabaseHelper dbHelper = new DatabaseHelper(SettingsActivity.this);
						int progress = 0;
						// The first update, with a count of 0, sets the bar's maximum to total
						// before any file is processed.
						publishProgress(progress, total);
						
						for (File file : files) {
							progress++;
							
							String fileName = "";
							
							try {								
								// The display name comes from the first entry inside the zip. An
								// empty name, a file that is not a zip, or a zip with no entries
								// falls back to the file's own name.
								ZipFile zipFile = new ZipFile(file);
								FileHeader fileHeader = (FileHeader) zipFile.getFileHeaders().get(0);
								
								fileName = fileHeader.getFileName();
								if (C.isEmptyString(fileName)) fileName = file.getName();
							} catch (Exception e) {
								C.log(e);
								fileName = file.getName();
							}
							
							// Files already recorded under their on-disk name are skipped and
							// counted in neither total. With 10 files, 7 already known and 1
							// failing to add, the result reads 2 succeeded and 1 failed.
							if (dbHelper.getBackupFileByFakeName(file.getName()) == null) {
								if (!dbHelper.addBackupFile(file, file.getName(), fileName)) {
									mFailCount++;
								} else {
									mSuccessCount++;
								}
							}
							
							publishProgress(progress, total);
						}
						
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				
				try {
					if (pDialog != null) {
						// values holds the current count, then the total, in the order they were
						// passed to publishProgress.
						pDialog.setProgress(values[0]);
						pDialog.setMax(values[1]);
					}
				} catch (Exception e) {
					C.log(e);
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				try {
					if (pDialog != null) pDialog.dismiss();
					
					// True means at least one file was scanned, even if every file was skipped or
					// failed; the dialog then reports both counts.
					if (result) {
						AlertDialog alert = new AlertDialog.Builder(SettingsActivity.this)
															.setTitle(R.string.Import_broken_backups)
															.setMessage(getString(R.string.Import_completed_success_x_failure_x, mSuccessCount, mFailCount))
															.setNegativeButton(R.string.Close, null)
															.create();
						
						alert.show();						
					} else {
						Toast.makeText(SettingsActivity.this, getString(R.string.Import_failed), Toast.LENGTH_LONG).show();
					}								
				} catch (Exception e) {
					C.log(e);
				}					
			}
			
		}.execute();
	}

    private void deleteBrokenBackups() {
    	final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setTitle(R.string.Delete_broken_backups);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Indeterminate because this task never publishes progress.
		pDialog.setIndeterminate(true);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);			
		pDialog.show();
    	
		new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					File backupDataFolder = C.getBackupDataFolder(getApplicationContext());
					// Unlike the import, this lists every entry, including folders and hidden
					// files, so any entry without a matching database row is passed to delete.
					File[] files = backupDataFolder.listFiles();
				
					if (files != null) {
						// Copied into an ArrayList because Arrays.asList returns a fixed-size list
						// that cannot have items removed.
						List<File> backupFiles = new ArrayList<File>(Arrays.asList(files));
					
						DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
						Cursor cursor = dbHelper.getBackupFiles();
					
						if (cursor != null) {
							// Each database row removes at most one file whose name equals the
							// row's fake-name column. The row is read before moveToNext, so the
							// first pass uses the cursor position that getBackupFiles returns.
							do {
								int size = backupFiles.size();
								
								for (int i = 0; i < size; i++) {
									if (backupFiles.get(i).getName().equals(cursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_FAKE))) {
										// The break right after remove stops the index loop from
										// reading past the shortened list.
										backupFiles.remove(i);
										break;
									}
								}								
							} while (cursor.moveToNext());
							
							// What remains has no database row. For example, files a, b and c with
							// rows for a and c leave only b to delete.
							if (backupFiles.size() > 0) { 
								deleteRemainingFiles(backupFiles);
							}
							
							cursor.close();
						} else {
							// With no cursor at all, every listed file is treated as unlisted and
							// deleted.
							deleteRemainingFiles(backupFiles);
						}
					}				
					
					// Returns true even when the folder could not be listed; only an exception
					// yields false.
					return true;
				} catch (Exception e) {
					C.log(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				try {
					if (pDialog != null) pDialog.dismiss();
					
					// The toast text is chosen by the task result alone.
					Toast.makeText(SettingsActivity.this, result ? R.string.Delete_completed
							: R.string.Delete_albums_or_photos_failed, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					C.log(e);
				}				
			}
			
			private void deleteRemainingFiles(List<File> list) {
				for (File file : list) {
					// The boolean returned by delete is ignored, so a file that fails to delete
					// still ends in Delete_completed.
					file.delete();
				}
			}
			
		}.execute();
	}
}
