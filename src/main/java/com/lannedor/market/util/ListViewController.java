/*
 * Binds a ListView to an in-memory list of rows. Each row holds an Object[] of values matched by
 * index to the view ids in rowViews, with optional colors and an attached data object. The
 * constructors choose either a single row layout or even/odd layouts, optionally with first and
 * last row layouts. Each addItem call refreshes the inner CustomAdapter. The adapter shares the
 * controller's items list and reads its layout flags, maps and click handler while building each
 * row. Checkbox changes flow back into each ListItem's selected flag.
 */
package com.lannedor.market.util;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lannedor.market.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//
// ListViewController
//
public class ListViewController
{
	ListView listview = null;
	CustomAdapter adapter;
	/**
	 * This same list instance is handed to CustomAdapter, so changes here are what the adapter
	 * shows once notifyDataSetChanged runs.
	 */
	List items = new ArrayList();
	int rowLayout = -1;
	int[] rowViews = null;
	/**
	 * Id of an optional CheckBox in each row; any value of zero or less, including the default -1,
	 * means rows have no selection box.
	 */
	int selectView = -1;
	
	//
	//  개별 view의 속정값 설정을 위한 데이터
	//
	HashMap rowViews_size = new HashMap();
	/**
	 * Both maps are keyed by view ids from rowViews. Sizes are applied to TextViews in sp.
	 * Layout-param values must be ViewGroup.LayoutParams, because getView casts them.
	 */
	HashMap rowViews_layoutParams = new HashMap();
	
	//
	//  짝수/홀수 row에 따른 레이아웃 설정을 위한 옵션 정보
	//
	boolean bEvenOddRowLayout = false;
	//
	//  첫 row에 대한 별도의 레이아웃 설정을 위한 옵션 
	//
	boolean bFirstRowLayout = false;
	//
	//  마지막 row에 대한 별도의 레이아웃 설정을 위한 옵션
	//
	boolean bLastRowLayout = false;
	/**
	 * Only read when bLastRowLayout is set; -1 matches no position.
	 */
	int lastRowPosition = -1;
	int evenRowLayout, oddRowLayout, firstRowLayout, lastRowLayout;	
	
	//
	//  버튼 클릭 시 처리 핸들러  
	//	
	View.OnClickListener onButtonClicked = new View.OnClickListener()
													{
														// Reads the position and listener that getView
														// stored as tags. Any failure, such as a missing
														// tag, is swallowed and the click is ignored.
														public void onClick(View view)
														{ 
															try
														    {												    		
												    			int pos = (Integer)view.getTag(R.id.item_position);											    			
												    			OnViewClickListener listener = (OnViewClickListener)view.getTag(R.id.activity_handler); 											    			
															    if (listener != null) 
															    {
															    	int id = view.getId();
															    	listener.onViewClicked(id, pos);
															    }
														    }
														    catch (Exception ex) { }
														}
													};
	
	
	/**
	 * A row value that implements this interface turns the matching view into a clickable control
	 * instead of showing text; the callback gets the view id and the row position.
	 */
	public interface OnViewClickListener
	{
		void onViewClicked(int view_id, int pos);
	}

	
	public ListViewController(ListView listview, int rowLayout, int[] rowViews)
	{
		this.listview = listview;
		this.rowLayout = rowLayout;
		this.rowViews = rowViews;
		this.adapter = new CustomAdapter(this, this.listview.getContext(), items, this.rowLayout, this.rowViews);
		this.listview.setAdapter(this.adapter);		
	}
	
	public ListViewController(ListView listview, int rowLayout, int[] rowViews, int selectView)
	{
		this.listview = listview;
		this.rowLayout = rowLayout;
		this.rowViews = rowViews;
		this.selectView = selectView;
		this.adapter = new CustomAdapter(this, this.listview.getContext(), items, this.rowLayout, this.rowViews, selectView);
		this.listview.setAdapter(this.adapter);
	}
	
	public ListViewController(ListView listview, int evenRowLayout, int oddRowLayout, int[] rowViews)
	{
		this.listview = listview;
		
		this.bEvenOddRowLayout = true;
		this.evenRowLayout = evenRowLayout;
		this.oddRowLayout = oddRowLayout;
		
		this.rowViews = rowViews;
		
		// rowLayout stays -1 in the even/odd constructors; getView never reads it there, because
		// it takes the even/odd branch whenever bEvenOddRowLayout is set.
		this.adapter = new CustomAdapter(this, this.listview.getContext(), items, this.rowLayout, this.rowViews);
		this.listview.setAdapter(this.adapter);		
	}

	public ListViewController(ListView listview, int evenRowLayout, int oddRowLayout, int firstRowLayout, int[] rowViews)
	{
		this.listview = listview;
		
		this.bEvenOddRowLayout = true;
		this.evenRowLayout = evenRowLayout;
		this.oddRowLayout = oddRowLayout;

		this.bFirstRowLayout = true;
		this.firstRowLayout = firstRowLayout;
		
		this.rowViews = rowViews;
		
		this.adapter = new CustomAdapter(this, this.listview.getContext(), items, this.rowLayout, this.rowViews);
		this.listview.setAdapter(this.adapter);
	}

	/**
	 * lastRow is a fixed position that does not follow later addItem calls; if it is 0, the
	 * first-row layout takes precedence.
	 */
	public ListViewController(ListView listview, int evenRowLayout, int oddRowLayout, int firstRowLayout, int lastRowLayout, int lastRow, int[] rowViews)
	{
		this.listview = listview;
		
		this.bEvenOddRowLayout = true;
		this.evenRowLayout = evenRowLayout;
		this.oddRowLayout = oddRowLayout;

		this.bFirstRowLayout = true;
		this.firstRowLayout = firstRowLayout;
		
		this.bLastRowLayout = true;
		this.lastRowLayout = lastRowLayout;
		this.lastRowPosition = lastRow;
		
		this.rowViews = rowViews;
		
		this.adapter = new CustomAdapter(this, this.listview.getContext(), items, this.rowLayout, this.rowViews);
		this.listview.setAdapter(this.adapter);
	}
	
	/**
	 * Returns the new item's position, which is the index later used by getItemData,
	 * isItemSelected and listener callbacks.
	 */
	public int addItem(Object[] values, Object data)
	{
		ListViewController.ListItem item = new ListViewController.ListItem(this, values, data);
		items.add(item);
		this.adapter.notifyDataSetChanged();
		
		return items.size()-1;
	}

	public int addItem(Object[] values, Integer[] colors, Object data)
	{
		ListViewController.ListItem item = new ListViewController.ListItem(this, values, colors, data);
		items.add(item);
		this.adapter.notifyDataSetChanged();
		
		return items.size()-1;
	}
	
	public void clear()
	{
		items.clear();
		this.adapter.notifyDataSetChanged();
	}
	
	public Object getItemData(int pos)
	{
		// Out-of-range positions give null rather than throwing.
		return (pos >= 0 && pos < items.size()) ? ((ListItem)items.get(pos)).data : null;
	}

	/**
	 * Reflects the CheckBox state written back in getView; it stays false for out-of-range
	 * positions or when no selectView was set.
	 */
	public boolean isItemSelected(int pos)
	{
		return (pos >= 0 && pos < items.size()) ? ((ListItem)items.get(pos)).selected : false;
	}	
	
	public void setViewSize(int viewId, int size)
	{
		rowViews_size.put(viewId, size);
	}
	
	public void setViewLayoutParams(int viewId, Object layoutParams)
	{
		rowViews_layoutParams.put(viewId, layoutParams);
	}
	
	//
	//  리스트 아템 정의
	//
	class ListItem
	{
		final ListViewController owner;
		public boolean selected;
		public Object[] values = null;
		public Object data = null;
		/**
		 * When set, colors is indexed like values, and each entry becomes the text color of the
		 * matching TextView.
		 */
		public Integer[] colors = null;
		
		public ListItem(ListViewController owner)
		{
			this.owner = owner;
			
			this.selected = false;
		}
		
		public ListItem(ListViewController owner, Object[] values, Object data)
		{
			this.owner = owner;
			
			this.selected = false;
			this.values = values;
			this.data = data;
		}
		
		public ListItem(ListViewController owner, Object[] values, Integer[] colors, Object data)
		{
			this.owner = owner;
			
			this.selected = false;
			this.values = values;
			this.data = data;
			this.colors = colors;
		}
	}

	//
	//  Custom Adapter for ListView Control
	//
	public class CustomAdapter extends BaseAdapter 
	{
		final ListViewController owner;
		private Context context;
	    private LayoutInflater inflater=null;
	    List items;
	    int rowLayout = -1;
	    int[] rowViews = null;
	    int selectView = -1;
	    
	    //
	    //  Constructors 
	    //
	    public CustomAdapter(ListViewController owner, Context context, List items, int rowLayout, int[] rowViews)
	    {
	    	this.owner = owner;
	    	
	    	this.context = context;
	    	this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	this.items = items;
	    	this.rowLayout = rowLayout;
	    	this.rowViews = rowViews;
	    }

	    public CustomAdapter(ListViewController owner, Context context, List items, int rowLayout, int[] rowViews, int selectView)
	    {
	    	this.owner = owner;
	    	
	    	this.context = context;
	    	this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	this.items = items;
	    	this.rowLayout = rowLayout;
	    	this.rowViews = rowViews;
	    	this.selectView = selectView;
	    }

	    @Override
		public int getCount() { return items.size(); }

	    @Override
		public Object getItem(int pos) { return items.get(pos); }

	    @Override
		public long getItemId(int pos) { return pos; }

	    @Override
		public View getView(final int pos, View convertView, ViewGroup parent) 
	    {
	    	View row_vview = null;
	    	
	    	int row_layout = rowLayout;
	    	
	    	// Layouts are chosen in this order: first row, then the fixed last row, then even/odd
	    	// by position, else the single rowLayout. For example, with first and even/odd
	    	// layouts, positions 0, 1 and 2 get the first, odd and even layouts.
	    	if (this.owner.bFirstRowLayout == true && pos == 0)
	    	{
	    		row_vview = inflater.inflate(this.owner.firstRowLayout, null);
	    	}
	    	else if (this.owner.bLastRowLayout == true && pos == this.owner.lastRowPosition)
	    	{
	    		row_vview = inflater.inflate(this.owner.lastRowLayout, null);
	    	}
	    	else
	    	{
		    	if (this.owner.bEvenOddRowLayout == true)
		    	{
			    	if (pos % 2 == 0) row_layout = this.owner.evenRowLayout;
			    	else row_layout = this.owner.oddRowLayout;
			    	
			    	row_vview = inflater.inflate(row_layout, null);
		    	}
		    	else
		    	{
		    		row_vview = inflater.inflate(rowLayout, null);
		    	}    		
	    	}
	    	
	    	// values must have at least as many entries as rowViews, since values[i] is read for
	    	// each rowViews[i].
	    	for (int i=0;i<this.rowViews.length;i++) 
	    	{
	    		View view = row_vview.findViewById(this.rowViews[i]);
	    		
	    		// A listener value wires a click handler through tags instead of setting content;
	    		// onButtonClicked reads the position and listener back from those tags.
	    		if (((ListViewController.ListItem)items.get(pos)).values[i] instanceof ListViewController.OnViewClickListener)
	    		{
	    			view.setTag(R.id.item_position, pos);
	    			view.setTag(R.id.activity_handler, ((ListItem)items.get(pos)).values[i]);
	    			view.setOnClickListener(this.owner.onButtonClicked);
	    		}
	    		else
	    		{
		    		// A TextView shows the value's toString, or an empty string for null. An
		    		// ImageView takes the value as a drawable resource id, so it must be an
		    		// Integer.
		    		if (view instanceof TextView) {
		    			((TextView)view).setText(((ListItem)items.get(pos)).values[i] != null ? ((ListItem)items.get(pos)).values[i].toString() : "");
		    			
		    			if (this.owner.rowViews_size.containsKey(this.rowViews[i])) {
		    				((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, (Integer)this.owner.rowViews_size.get(this.rowViews[i]));
		    			}
		    			
		    			if (((ListItem)items.get(pos)).colors != null) {
		    				((TextView)view).setTextColor(((ListItem)items.get(pos)).colors[i]);
		    			}
		    		} else if (view instanceof ImageView){
		    			((ImageView)view).setImageResource((Integer)((ListItem)items.get(pos)).values[i]);
		    		}
	    		}
	    		
	    		if (this.owner.rowViews_layoutParams.containsKey(this.rowViews[i]))
	    		{
	    			view.setLayoutParams((ViewGroup.LayoutParams)this.owner.rowViews_layoutParams.get(this.rowViews[i]));
	    		}
	    	}

	    	// Selection is enabled only by a positive selectView and a CheckBox found in the row.
	    	// The position is stored in the CheckBox tag so the listener can find its ListItem.
	    	// The box is checked from the stored flag before the listener is attached, so
	    	// restoring it does not write back.
	    	if (this.selectView > 0) {
		    	View select = row_vview.findViewById(this.selectView);
		    	if (select != null && select instanceof CheckBox) {
		    		CheckBox check = (CheckBox)select;
		    		check.setTag(pos);
		    		check.setChecked(((ListItem)items.get(pos)).selected);
		    		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener ()
		    		{
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							// Toggling the box updates only the ListItem's selected flag; no
							// notifyDataSetChanged is issued.
							int position = (Integer)button.getTag();
							((ListViewController.ListItem)items.get(position)).selected = isChecked;
						}
		    		});
		    	}
	    	}
	    	
	        return row_vview;
	    }
	}
}
