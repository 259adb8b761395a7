/*
 * Shows a single-choice list dialog whose entries come from the args string array. Entries appear
 * either as a plain AlertDialog item list or, when a matching icon array is supplied, as a custom
 * ListView with a bitmap beside each entry. onCreate drops an icon array whose length differs from
 * the items, so the icon path only runs with one icon per item. Either way, a tap reports the
 * chosen index through dialogResponse and then dismisses the dialog.
 */
package com.galviro.backupmyphoto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.base.BaseDialog;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.GridItemViewHolder;

public class ListDialog extends BaseDialog 
        implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener  {
    
    /**
     * Assigned by initView and used only on the icon path.
     */
    protected ListView    mListView;
    protected AlertDialog mDialog;
    
    public static ListDialog newInstance(Bundle args) {
        ListDialog dialog = new ListDialog();
        dialog.setArguments(args);  
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String[] items = args.getStringArray("arg_ar_str_items_array");
        
        if (items == null) {
            throw new IllegalArgumentException("Required arguments not set.");
        } else {
            int[] icons = args.getIntArray("arg_ar_int_items_icon");
            
            // Mismatched icons are discarded rather than rejected: 3 items with 2 icons fall back
            // to the plain list instead of failing.
            if (icons != null && icons.length != items.length) {
                args.remove("arg_ar_int_items_icon");
            }
        }
    } 
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null) {
            Activity activity = getActivitySupport();
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            int[] icons = args.getIntArray("arg_ar_int_items_icon");
            
            if (icons != null) {
                // Data with icon
                dialogBuilder.setView(initView(activity));
                MyArrayAdapter adapter = 
                    new MyArrayAdapter(activity);
                
                adapter.setData(args.getStringArray("arg_ar_str_items_array"));
                // setIcons decodes every icon up front. getView then indexes the bitmaps by
                // position, which relies on the equal-length check in onCreate.
                adapter.setIcons(icons);
                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(this);
            } else {
                // Simple data
                dialogBuilder.setItems(args.getStringArray("arg_ar_str_items_array"), this); 
            }
            
            int icon = args.getInt("arg_int_icon");
            if (icon > 0) {
                dialogBuilder.setIcon(icon);
            }
            
            String dialogTitle = args.getString("arg_str_title");
            if (!C.isEmptyString(dialogTitle)) {
                dialogBuilder.setTitle(dialogTitle);
            }

            mDialog = dialogBuilder.create();      
        }
        
        return mDialog;
    }
    
    /**
     * Here which is the item index; the dialog is dismissed explicitly after reporting it.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialogResponse(which, args); 
        dismiss();
    }
    
    /**
     * The icon-path counterpart of onClick, so both paths report the same index for the same
     * entry.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        dialogResponse(pos, args); 
        dismiss();
    }

    protected View initView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(activity, R.style.DialogTheme));
        View view = inflater.inflate(R.layout.dialog_list, null, false);  
        
        mListView = (ListView) view.findViewById(R.id.listView);
        
        return view;
    }
    
    //******************************************************************************
    // Inner static class
    //****************************************************************************** 
    public static class MyArrayAdapter extends ArrayAdapter<String> {
        
        private Bitmap[] mDataIcons;
        private final LayoutInflater mInflater;
        
        public MyArrayAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
            
            // The inflater is chosen once: the system inflater when C.isApiHC() is true, otherwise
            // one wrapped in the dialog theme.
            if (C.isApiHC()) {
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } else {
                mInflater = LayoutInflater.from(new ContextThemeWrapper(
                    context, R.style.DialogTheme));
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemViewHolder holder;

            // Recycled rows reuse the holder stored in their tag. New rows inflate the item layout
            // and store a fresh holder, so later calls skip the view lookups.
            if (convertView != null) {
                holder = (GridItemViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(
                    R.layout.view_dialog_item_list, parent, false);
                
                holder = new GridItemViewHolder(convertView);
                // Resource id 0 removes the row root's background.
                holder.getRootView().setBackgroundResource(0);
                convertView.setTag(holder);
            }

            holder.getTitleView().setText(getItem(position));
            holder.getThumbnailView().setImageBitmap(mDataIcons[position]);
            
            return convertView;
        }
        
        /**
         * Replaces the adapter contents; a null array leaves the adapter empty.
         */
        public void setData(String[] items) {
            clear();
            
            if (items != null) {
                for (String item : items) {
                    add(item);
                }
            }
        }
        
        public void setIcons(int[] iconsId) {
            int length = iconsId.length;
            // Bitmaps are decoded eagerly for every id, so memory and time grow with the number of
            // icons.
            mDataIcons = new Bitmap[length];
            
            for (int i = 0; i < length; i++) {
                mDataIcons[i] = BitmapFactory.decodeResource(
                    getContext().getResources(), iconsId[i]);
            }
        }
        
        public Bitmap[] getIcons() {
            return mDataIcons;
        }
        
        protected LayoutInflater getLayoutInflater() {
            return mInflater;
        }
    }
}
