/*
 * Wraps a list adapter and, while appending is on, adds one extra row after the wrapped rows that
 * shows a pending view. The first time that row is drawn, an AppendTask runs the subclass's
 * cacheInBackground off the UI thread and then appendCachedData on the UI thread. After that the
 * row is dropped and the list is refreshed. The boolean result, or onException on failure, decides
 * whether the extra row comes back, and the two listeners hear of each successful append and of
 * the end of appending.
 */
package com.lannedor.market.util.endless;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.seldevik.endless.AdapterWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends AdapterWrapper {
	private View pendingView=null;
	/**
	 * Atomic because the flag is read during layout and written from task callbacks; true means
	 * the pending row is counted.
	 */
	private AtomicBoolean keepOnAppending=new AtomicBoolean(true);
	protected Context context;
	/**
	 * Layout id inflated by the default getPendingView; it stays -1 with the one-argument
	 * constructor, which needs getPendingView overridden.
	 */
	private int pendingResource=-1;
	private OnDataAppendedListener onDataAppendedListener=null;
	private OnFinishAppendingListener onFinishAppendingListener=null;

	public interface OnDataAppendedListener {
		void onDataAppended();
	}

	public interface OnFinishAppendingListener {
		void onFinish();
	}

	public EndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public EndlessAdapter(Context context,ListAdapter wrapped, int pendingResource) {
		super(wrapped);
		this.context=context;
		this.pendingResource=pendingResource;
	}

	public EndlessAdapter(Context context,ListAdapter wrapped, int pendingResource, boolean keepOnAppending) {
		this(context, wrapped, pendingResource);
		this.keepOnAppending.set(keepOnAppending);
	}

	@Override
	public int getCount() {
		// With 20 wrapped rows and appending on, this returns 21, and position 20 is the pending
		// row.
		if (keepOnAppending.get()) {
			return (super.getCount() + 1);
		}

		return (super.getCount());
	}

	@Override
	public int getItemViewType(int position) {
		// -1 is the ignore type for Android adapter views, so the pending row is not recycled as a
		// regular row.
		return (position == getWrappedAdapter().getCount() ? -1
				: super.getItemViewType(position));
	}

	@Override
	public int getViewTypeCount() {
		return (super.getViewTypeCount() + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;

		// A non-null pendingView marks a task in flight, so drawing the last row again starts no
		// second AppendTask until the posted runnable clears it.
		if (position == super.getCount() && keepOnAppending.get()) {
			if (pendingView == null) {
				pendingView = getPendingView(parent);
				new AppendTask().execute();
			}

			result = pendingView;
		}
		else {
			result = super.getView(position, convertView, parent);
		}

		return (result);
	}

	public void setKeepOnAppending(boolean keepOnAppending) {
		this.keepOnAppending.set(keepOnAppending);
	}

	public void reset() {
		setKeepOnAppending(true);
		notifyDataSetChanged();
	}

	public void restartAppending() {
		reset();
	}

	public void setOnDataAppendedListener(OnDataAppendedListener listener) {
		this.onDataAppendedListener=listener;
	}

	public void setOnFinishAppendingListener(OnFinishAppendingListener listener) {
		this.onFinishAppendingListener=listener;
	}

	abstract protected boolean cacheInBackground() throws Exception;

	abstract protected void appendCachedData();

	/**
	 * By default errors end appending: returning false switches the flag off and the pending row
	 * disappears. An override can return true to keep the row and retry.
	 */
	protected boolean onException(View pendingView, Exception e) {
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);

		return (false);
	}

	protected View getPendingView(ViewGroup parent) {
		if (this.context == null) {
			throw new RuntimeException(
					"You must either override getPendingView() or supply a pending View resource via the constructor");
		}
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (inflater.inflate(this.pendingResource, parent, false));
	}

	protected Context getContext() {
		return (this.context);
	}

	class AppendTask extends AsyncTask<Void, Void, Exception> {
		// kept until the data is appended on the UI thread: the pending row stays counted till then
		boolean more;

		@Override
		protected Exception doInBackground(Void... params) {
			Exception result = null;

			try {
				more = cacheInBackground();
			}
			catch (Exception e) {
				result = e;
			}

			return (result);
		}

		@Override
		protected void onPostExecute(final Exception e) {
			// The append runs in a later UI-thread pass, and pendingView is cleared only inside
			// it, so no second task starts in between.
			pendingView.post(new Runnable() {
				@Override
				public void run() {
					if (e == null) {
						keepOnAppending.set(more);
						appendCachedData();
					}
					else {
						keepOnAppending.set(onException(pendingView, e));
					}

					pendingView = null;
					// The refresh comes after the flag update so that getCount reflects whether
					// the extra row stays.
					notifyDataSetChanged();
					if (e == null && onDataAppendedListener != null) {
						onDataAppendedListener.onDataAppended();
					}
					// Fires whether appending stopped because cacheInBackground returned false or
					// because onException returned false.
					if (!keepOnAppending.get() && onFinishAppendingListener != null) {
						onFinishAppendingListener.onFinish();
					}
				}
			});
		}
	}
}
