/*
 * Array adapter base for grid item models. It fills itself from a list through setData, asks each
 * item model whether its row is enabled, and forwards every notifyDataSetChanged to an optional
 * Callbacks listener. Subclasses may override sortData, which setData calls after filling when
 * asked to.
 */
package com.galviro.backupmyphoto.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;

import java.util.List;

public abstract class BaseArrayAdapter<T extends BaseGridItemModel> extends ArrayAdapter<T> {
	
	// Data members
	private final LayoutInflater mInflater;
	/**
	 * Optional listener; when null, change notifications go no further than the adapter's
	 * registered observers.
	 */
	private Callbacks mCallbacksListener = null;

	public BaseArrayAdapter(final Context context) {
		super(context, R.id.gridItem_Title);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// --------------------------------------------------------------------------
	// Super:
	// --------------------------------------------------------------------------
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		if (getCallbacksListener() != null) {
			try {
				// A listener that throws is logged through C.log and does not interrupt the
				// notification.
				getCallbacksListener().onDataSetChangedListener();
			} catch (Exception e) {
				C.log(e);
			}
		}
	}
		
	@Override
	public boolean isEnabled(final int position) {
		// The enabled state comes straight from the model, so the hosting list view treats
		// disabled models as non-selectable rows.
		return getItem(position).isEnabled();
	}
	
	public void setData(final List<T> data, final boolean sortData) {
		// The contents are always cleared first, and a null list leaves the adapter empty and
		// skips sorting. With ArrayAdapter's default notify-on-change, clear and each add notify
		// observers, so the listener may be called once per item.
		clear();
		
		if (data != null) {			
			for (T i : data) {
				add(i);
			}
			
			if (sortData) {
				sortData();
			}
		}
	}
	
	protected LayoutInflater getLayoutInflater() {
		return mInflater;
	}
	
	/**
	 * Hook for subclasses; the base class keeps insertion order.
	 */
	public void sortData() {
		// No-op
	}
	
	public void setCallbacksListener(final Callbacks listener) {
		mCallbacksListener = listener;
	}
	
	public Callbacks getCallbacksListener() {
		return mCallbacksListener;
	}
	
	// Interface:
	public interface Callbacks {
		
		void onDataSetChangedListener();
	}
}
