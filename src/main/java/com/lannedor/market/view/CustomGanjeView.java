/*
 * Grid whose item clicks go through GanjeItemClickForwarder to a plain View.OnClickListener, which
 * receives the clicked cell view rather than an adapter item. Both constructors register the
 * forwarder, and the two-argument one also sets the adapter. Column width and column count fall
 * back to first-child sizes on older API levels.
 */
package com.lannedor.market.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lannedor.market.model.BaseModel;

public class CustomGanjeView extends GridView {
	View.OnClickListener itemClickListener;
	AdapterView.OnItemClickListener itemClicked = new GanjeItemClickForwarder(this);
	 
	public CustomGanjeView(Context context, BaseAdapter adapter) {
		super(context);
		setAdapter(adapter);
		setOnItemClickListener(itemClicked);
	}

	public CustomGanjeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(itemClicked);
	}
	
	@SuppressLint("NewApi")
	@Override
	public int getColumnWidth() {
		if (Build.VERSION.SDK_INT >= 16)
			return super.getColumnWidth();
		else {
			View temp = getChildAt(0);
			return temp != null ? temp.getWidth() : 0;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public int getNumColumns() {
		// Below API 11 this is the measured width divided by the first child's width, or 0 without
		// children.
		if (Build.VERSION.SDK_INT >= 11)
			return super.getNumColumns();
		else {
			View temp = getChildAt(0);
			return temp != null ? getMeasuredWidth() / temp.getWidth() : 0;
		}
	}
	
	public void setOnAppItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}
	
	public interface OnAppItemClickListener {
		public void onAppItemClicked(BaseModel item);
	}
}
