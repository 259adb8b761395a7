package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.GridItemViewHolder;

/**
 * Dialog class instance of {@link ListDialog}, which allows single selection
 *
 * @extends {@link ListDialog}
 * @see {@link DialogInterface.OnClickListener}
 * @see {@link AdapterView.OnItemClickListener}
 */

public class SingleChoiceListDialog extends ListDialog {


    /**
     * Wrapper for: {@link #newSingleChoiceInstance(Bundle)}
     *
     * @param args {@link Bundle} arguments
     * @return An instance of {@link SingleChoiceListDialog}
     * @see {@link #newSingleChoiceInstance(Bundle)}
     */
    public static ListDialog newInstance (Bundle args) {
        // Delegates to newSingleChoiceInstance, so both factories return the same kind of
        // fragment.
        return newSingleChoiceInstance (args);
    }


    /**
     * Static factory, create an instance of {@link SingleChoiceListDialog}
     *
     * @param args {@link Bundle} arguments
     * @return An instance of {@link SingleChoiceListDialog}
     */
    public static SingleChoiceListDialog newSingleChoiceInstance (Bundle args) {
        SingleChoiceListDialog dialog = new SingleChoiceListDialog ();
        dialog.setArguments (args);

        return dialog;
    }


    /**
     * @param savedInstance Returns data supplied in
     *                      {@link BaseDialog#onSaveInstanceState(Bundle)}
     */
    public void onCreate (Bundle savedInstance) {
        super.onCreate (savedInstance);

        // Any negative or missing index is normalised to -1, e.g. -5 becomes -1. An index of -1
        // matches no row, so nothing starts checked in either list mode.
        int selectedIndex = args.getInt ("arg_selected_index", -1);
        if (selectedIndex < 0) {
            args.putInt ("arg_selected_index", -1);
        }
    }


    /**
     * Create an instance of {@link AlertDialog} class
     *
     * @param savedInstance Returns data supplied in
     *                      {@link BaseDialog#onSaveInstanceState(Bundle)}
     * @return An instance of {@link AlertDialog}
     */
    public Dialog onCreateDialog (Bundle savedInstance) {
        if (mDialog == null) {
            Activity activity = getActivitySupport ();
            AlertDialog.Builder builder = new AlertDialog.Builder (activity);
            String tempString;

            /**
             * Initialize dialog items and set item click listener
             */
            int[] tempArInt = args.getIntArray ("arg_ar_int_items_icon");
            // An icon array switches to the custom adapter list; otherwise the builder's built-in
            // single-choice list is used.
            if (tempArInt != null) {
                builder.setView (initView (activity));
                SingleChoiceListDialog.MyArrayAdapter adapter =
                        new SingleChoiceListDialog.MyArrayAdapter (activity, args.getInt ("arg_selected_index"));
                adapter.setData (args.getStringArray ("arg_ar_str_items_array"));
                // getView looks up one icon per item position, so the icon array must cover every
                // entry of the items array.
                adapter.setIcons (tempArInt);

                mListView.setAdapter (adapter);
                // In icon mode, item clicks go to onItemClick, which also writes
                // arg_selected_index back into args.
                mListView.setOnItemClickListener (this);
            } else {
                // In this mode, tapping an item calls onClick with the item's index as which.
                builder.setSingleChoiceItems (args.getStringArray ("arg_ar_str_items_array"),
                                args.getInt ("arg_selected_index"), this);
            }

            /**
             *  Init dialog icon
             */
            int tempInt = args.getInt ("arg_int_icon");
            if (tempInt > 0) {
                builder.setIcon (tempInt);
            }
            /**
             *  Init dialog title
             */
            tempString = args.getString ("arg_str_title");
            if (!C.isEmptyString (tempString)) {
                builder.setTitle (tempString);
            }
            /**
             * Initialize negative (cancel) button
             */
            tempString = args.getString ("arg_str_negative_text");
            if (!C.isEmptyString (tempString)) {
                builder.setNegativeButton (tempString, this);
            } else {
                // The default label is written back so the args reported later hold the label that
                // was shown.
                tempString = getString (R.string.Cancel);
                builder.setNegativeButton (tempString, this);
                args.putString ("arg_str_negative_text", tempString);
            }

            /**
             * Create single choice list dialog
             */
            mDialog = builder.create ();
        }

        return mDialog;
    }


    /**
     * Call {@link BaseDialog#dialogResponse(int, Bundle)}
     *
     * @param dialogInt The dialog that received the click
     * @param which     The button that was clicked or the position
     *                  of the item clicked
     */
    public void onClick (DialogInterface dialogInt, int which) {
        // which is either an item index or the negative-button constant, so Cancel stores
        // DialogInterface.BUTTON_NEGATIVE (-2) as the selected index.
        args.putInt ("arg_selected_index", which);
        dialogResponse (which, args);
        // A selection closes the dialog at once; there is no confirm button.
        dismiss ();
    }


    /**
     * Call {@link BaseDialog#dialogResponse(int, Bundle)}
     *
     * @param adapterView {@link AdapterView} the item clicked
     * @param view        {@link View} the item that was clicked
     * @param position    {@link Integer}, the selected item position from the list
     * @param id          {@link Long}, the selected view id
     */
    public void onItemClick (AdapterView<?> adapterView, View view, int position, long id) {
        args.putInt ("arg_selected_index", position);
        dialogResponse (position, args);
        dismiss ();
    }


    /**
     * @class MyArrayAdapter Checked list adapter
     */
    public static class MyArrayAdapter extends ListDialog.MyArrayAdapter {
        /**
         * @field mSelectedIndex Index of the checked item
         */
        private int mSelectedIndex;


        /**
         * Constructor
         *
         * @param context An instance of {@link Context} object
         * @param selected An instance {@link Integer} of selected
         *                 item in dialog list
         */
        public MyArrayAdapter (Context context, int selected) {
            super (context);
            // The checked row is fixed when the adapter is built; clicks do not change it because
            // the dialog is dismissed right away.
            mSelectedIndex = selected;
        }


        /**
         * Returns the item view with thumbnail and checkable title
         *
         * @param position The position of the item within the adapter's data set
         * @param convertView Old view to reuse, if possible. Note: You should check
         *                    that this view is non-null and of an appropriate type
         *                    before using. If it is not possible to convert this view
         *                    to display the correct data, this method can create a new view.
         *                    Heterogeneous lists can specify their number of view types, so
         *                    that this View is always of the right type
         * @param parent The parent that this view will eventually be attached to
         * @return An instance of {@link View}
         */
        public View getView (int position, View convertView, ViewGroup parent) {
            GridItemViewHolder holder;

            if (convertView != null) {
                holder = (GridItemViewHolder) convertView.getTag ();
            } else {
                convertView = getLayoutInflater ().inflate (R.layout.view_dialog_item_list_1,
                                parent, false);

                holder = new GridItemViewHolder (convertView);
                // Clearing the background is done only on new rows; recycled rows already had it
                // cleared.
                holder.getRootView ().setBackgroundResource (0);
                convertView.setTag (holder);
            }

            holder.getTitleView ().setText (getItem (position));
            holder.getThumbnailView ().setImageBitmap (getIcons()[position]);
            ((CheckedTextView) holder.getTitleView ()).setChecked (mSelectedIndex == position);

            return convertView;
        }

    }

}
