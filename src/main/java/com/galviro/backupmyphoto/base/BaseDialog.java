/*
 * Base for the app's dialogs, which can be shown in two ways: as a support DialogFragment through
 * a FragmentManager, or, for a plain Activity, as a bare Dialog created by calling onCreate and
 * onCreateDialog directly (legacy mode). Each show records a dialog id chosen by the caller.
 * Subclasses report button presses through dialogResponse, which passes that id, the button and a
 * data Bundle to the registered Callbacks. The fragment route registers every instance under one
 * shared tag, so showing a dialog first removes any earlier one with that tag.
 */
package com.galviro.backupmyphoto.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galviro.backupmyphoto.util.C;

public abstract class BaseDialog extends DialogFragment {
	
	// Data members
	public final static String ARG_INT_ICON = "arg_int_icon";
	public final static String ARG_STR_TITLE = "arg_str_title";
	public final static String ARG_STR_MESSAGE = "arg_str_message";
	
	public final static String ARG_STR_POSITIVE_TEXT = "arg_str_positive_text";
	public final static String ARG_STR_NEGATIVE_TEXT = "arg_str_negative_text";
	public final static String ARG_STR_HINT = "arg_str_hint";
	public final static String ARG_STR_INPUT = "arg_str_input";
	public final static String ARG_STR_EMPTY_ERROR_TEXT = "arg_str_empty_error_text";
	
	public final static String ARG_AR_INT_ITEMS_ICON = "arg_ar_int_items_icon";
	public final static String ARG_AR_STR_ITEMS_ARRAY = "arg_ar_str_items_array";
	public final static String ARG_AR_BOOL_CHECKED_ITEMS = "arg_ar_bool_checked_items";
	
	public final static String ARG_LS_ITEM_POSITIONS = "arg_ls_item_positions";
	
	public final static String ARG_AR_LONG_BACKUP_IDS = "arg_ar_long_backup_ids";
	public final static String ARG_AR_BOOL_BACKUP_IS_ALBUM = "arg_ar_bool_backup_is_album";

	public final static String ARG_STR_OPT_KEY = "arg_str_opt_key";
	public final static String ARG_STR_OPT_TEXT = "arg_str_opt_text";
	
	public final static String ARG_AR_STR_FILE_PATHS = "arg_ar_str_file_paths";
	
	public final static String ARG_BOOL_ALLOWS_EMPTY = "arg_bool_allows_empty";
	
	public final static String ARG_BOOL_CHECK_SAFE_STRING = "arg_bool_check_safe_string";
	
	public final static String ARG_INT_SELECTED_INDEX = "arg_selected_index";
	
	public final static String ARG_BOOL_OPT_CHECKED = "arg_bool_opt_checked";
	
	public final static String ARG_STR_ASSET_FILE_PATH = "arg_str_asset_file_path";
	
	public final static String ARG_BOOL_ALLOW_RUN_IN_BACKGROUND = "arg_bool_allow_run_in_background";
	
	public final static String ARG_BOOL_DELETE_SOURCE = "arg_bool_delete_source";
	
	public final static String ARG_BOOL_AUTHENTICATE_SUCCESS = "arg_bool_authenticate_success";
	
	
	/**
	 * Arguments Bundle copied in onCreate; it is null when no arguments were set.
	 */
	protected Bundle args;
	
	/**
	 * Every instance uses the same tag, so a FragmentManager keeps only one BaseDialog. For
	 * example, showing dialog B while A is showing removes A first.
	 */
	private final String dialogTag = "dialog_tag_base";
	/**
	 * Activity used in legacy mode; it is set by show(Activity, ...) and returned by
	 * getActivitySupport.
	 */
	private Activity mLegacyActivity;
	/**
	 * Receiver for dialogResponse; when it is null, responses are dropped.
	 */
	private Callbacks mCallbacks;
	private int mDialogId;
	private boolean mIsLegacyDialog = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// In legacy mode the fragment is never added to a FragmentManager, so the framework's
		// onCreate is skipped and only the retain flag and the arguments are set.
		if (!mIsLegacyDialog) {
			super.onCreate(savedInstanceState);
		}
				
		// Retaining the instance keeps mCallbacks and mDialogId across configuration changes,
		// because neither is written to the saved-state Bundle.
		setRetainInstance(true);
		this.args = getArguments();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Legacy mode returns null here, so a subclass used with show(Activity, ...) must override
		// this method to build its Dialog; that show calls setCancelable and show on the result.
		if (!mIsLegacyDialog) {
			return super.onCreateDialog(savedInstanceState);
		} else {
			return null;
		}
	}
	
	protected Activity getActivitySupport() {
		if (mIsLegacyDialog) {
			return mLegacyActivity;
		} else {
			// A target fragment's activity takes precedence over the dialog's own host activity.
			return (getTargetFragment() != null) ? getTargetFragment().getActivity() : getActivity();
		}
	}
	
	protected int getDialogId() {
		return mDialogId;
	}
	
	protected void setDialogId(final int dialogId) {
		mDialogId = dialogId;
	}

	// --------------------------------------------------------------------------
	// Dialog-Request:
	// --------------------------------------------------------------------------
	public void show(final FragmentActivity fragmentActivity, final int dialogId) {
		show(fragmentActivity, dialogId, true);
	}
	
	public void show(final FragmentActivity fragmentActivity, final int dialogId, final boolean cancelable) {
		show(fragmentActivity.getSupportFragmentManager(), dialogId, cancelable);
	}
	
	public void show(final Fragment targetFragment, final int dialogId) {
		show(targetFragment, dialogId, true);
	}
	
	public void show(final Fragment targetFragment, final int dialogId, final boolean cancelable) {
		// Uses request code 0. The target fragment must already be attached, because its activity
		// supplies the FragmentManager.
		super.setTargetFragment(targetFragment, 0);
		show(targetFragment.getActivity().getSupportFragmentManager(), dialogId, cancelable);
	}
	
	private void show(FragmentManager fragmentManager, final int dialogId, final boolean cancelable) {
		// Any dialog under the shared tag is removed in its own transaction before this one is
		// shown under the same tag.
		Fragment dialog = fragmentManager.findFragmentByTag(dialogTag);
		
		if (dialog != null) {
			fragmentManager.beginTransaction().remove(dialog).commit();
		}
		
		// The id is stored before showing so that dialogResponse can report it. For example,
		// show(activity, 7) followed by a button press reaches onDialogResponse(7, whichButton,
		// data).
		mDialogId = dialogId;
		super.setCancelable(cancelable);
		super.show(fragmentManager, dialogTag);
	}
	
	public void show(final Activity activity, final int dialogId) {
		show(activity, dialogId, true);
	}
	
	public void show(final Activity activity, final int dialogId, final boolean cancelable) {
		mDialogId = dialogId;
		mLegacyActivity = activity;
		// The flag is set before onCreate and onCreateDialog are called, so both take their legacy
		// branches.
		mIsLegacyDialog = true;
		
		onCreate(null);
		
		final Dialog dialog = onCreateDialog(null);
		dialog.setCancelable(cancelable);
		dialog.show();		
	}

	// --------------------------------------------------------------------------
	// Dialog-Response:
	// --------------------------------------------------------------------------
	protected void dialogResponse(final int whichButton, final Bundle data) {
		dialogResponse(whichButton, data, true);
	}
	
	/**
	 * Responses with no registered callbacks are dropped, and an exception thrown by the callback
	 * is logged through C.log instead of reaching the subclass.
	 */
	protected void dialogResponse(final int whichButton, final Bundle data, final boolean ensureCallbacks) {
		if (mCallbacks != null) {
			try {
				mCallbacks.onDialogResponse(mDialogId, whichButton, data);
			} catch (Exception e) {
				C.log(e);
			}
		}
	}
	
	public Callbacks getDialogCallbacks() {
		return mCallbacks;
	}
	
	/**
	 * Returns this so the call can be chained with show, for example
	 * dialog.setDialogCallbacks(listener).show(activity, id).
	 */
	public BaseDialog setDialogCallbacks(final Callbacks callbacks) {
		mCallbacks = callbacks;
		return this;
	}
	
	// --------------------------------------------------------------------------
	// Interface:
	// --------------------------------------------------------------------------
	public interface Callbacks {
		
		/**
		 * dialogId is the value that was given to show, and response is the button passed to
		 * dialogResponse.
		 */
		void onDialogResponse(final int dialogId, final int response, final Bundle data);
	}
}
