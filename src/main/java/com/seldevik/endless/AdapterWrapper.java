/*
 * Decorates a ListAdapter: each BaseAdapter method returns the wrapped adapter's answer. The
 * constructor registers an observer that relays the wrapped adapter's change and invalidation
 * notices to this adapter's own observers, so a list bound to the wrapper refreshes when the
 * wrapped data changes.
 */
package com.seldevik.endless;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A ListAdapter that hands every call to the adapter it wraps. Subclasses override what they
 * change. A data-set change of the wrapped adapter is passed on to this adapter's observers.
 */
public class AdapterWrapper extends BaseAdapter {
	private ListAdapter wrapped=null;

	/**
	 * wrapped must not be null; a null fails with a NullPointerException at the
	 * registerDataSetObserver call.
	 */
	public AdapterWrapper(ListAdapter wrapped) {
		super();

		this.wrapped=wrapped;

		// The anonymous observer holds a reference to this wrapper, so the wrapper stays reachable
		// for as long as the wrapped adapter keeps the observer.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public Object getItem(int position) {
		return (wrapped.getItem(position));
	}

	@Override
	public int getCount() {
		return (wrapped.getCount());
	}

	@Override
	public int getViewTypeCount() {
		return (wrapped.getViewTypeCount());
	}

	@Override
	public int getItemViewType(int position) {
		return (wrapped.getItemViewType(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return (wrapped.areAllItemsEnabled());
	}

	@Override
	public boolean isEnabled(int position) {
		return (wrapped.isEnabled(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return (wrapped.getView(position, convertView, parent));
	}

	@Override
	public long getItemId(int position) {
		return (wrapped.getItemId(position));
	}

	@Override
	public boolean hasStableIds() {
		return (wrapped.hasStableIds());
	}

	@Override
	public boolean isEmpty() {
		return (wrapped.isEmpty());
	}

	/**
	 * Gives callers the inner adapter, for calls that need its own type.
	 */
	public ListAdapter getWrappedAdapter() {
		return (wrapped);
	}
}
