/*
 * Drives a ListView whose rows are inflated from one layout and filled by view id. Each item holds
 * one value for each id in rowViews, optional text colours for each view, and a separate data
 * object. The controller owns the items list and shares it by reference with its CustomAdapter, so
 * addItem and clear change the list and then call notifyDataSetChanged. getView reads the
 * controller's text sizes and even/odd backgrounds each time it binds a row, so those settings
 * show on the next redraw.
 */
package com.lannedor.market.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimpleListViewController
{
	ListView listview=null;
	
	CustomAdapter adapter;
	/**
	 * The same list object is held by the adapter, so changes here are seen by getCount and
	 * getView without copying.
	 */
	List items = new ArrayList();
	
	int rowLayout=-1;
	
	int[] rowViews=null;
	
	/**
	 * Maps a row view id to a text size in sp, applied in getView to TextViews with that id.
	 */
	HashMap rowViewSizes = new HashMap();
	
	boolean highlightEvenOdd=false;
	/**
	 * Only used when highlightEvenOdd is true.
	 */
	Drawable colorEven,colorOdd;
	
	public SimpleListViewController(ListView listView,int rowLayout,int[] rowViews)
	{
		listview = listView;
		this.rowLayout=rowLayout;
		this.rowViews=rowViews;
		adapter = new CustomAdapter(this, listView.getContext(), items, rowLayout,rowViews);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Takes colour ints and wraps each in a ColorDrawable for use as a row background.
	 */
	public void setEvenOddHighlight(int cEven,int cOdd)
	{
		highlightEvenOdd=true;
		colorEven=new ColorDrawable(cEven);
		colorOdd=new ColorDrawable(cOdd);
	}
	
	public void setEvenOddHighlight(Drawable cEven,Drawable cOdd)
	{
		highlightEvenOdd=true;
		colorEven=cEven;
		colorOdd=cOdd;
	}
	
	public int addItem(Object[] rows,Object data)
	{
		ListItem item = new ListItem(this,rows,data);
		items.add(item);
		adapter.notifyDataSetChanged();
		// Returns the new item's index, which getItemData accepts as a slot.
		return items.size()-1;
	}
	
	/**
	 * When colors is given it needs one entry for each rowViews id; with null, the views keep
	 * their layout's default colours.
	 */
	public int addItem(Object[] rows,Integer[] colors,Object data)
	{
		ListItem item = new ListItem(this,rows,colors,data);
		items.add(item);
		adapter.notifyDataSetChanged();
		return items.size()-1;
	}
	
	public void clear()
	{
		items.clear();
		adapter.notifyDataSetChanged();
	}
	
	public int size()
	{
		return items.size();
	}
	
	/**
	 * An index out of range gives null rather than throwing.
	 */
	public Object getItemData(int slot)
	{
		if(slot>=0 && slot<items.size())
		 return ((ListItem)items.get(slot)).data;
		return null; 
	}
	
	//set Text size for a rowView(TextView)
	public void setViewSize(int id,int size)
	{
		// Applies to the TextView with this resource id in the row layout, from the next time its
		// row is bound.
		rowViewSizes.put(id, size);
	}

	public static class CustomAdapter extends BaseAdapter
	{
		private Context context;
	    private List items ;
	    private LayoutInflater inflater = null;
	    
	    final SimpleListViewController controller;
	    
	    int rowLayout=-1;
	    int rowViews[]=null;

	    public CustomAdapter(SimpleListViewController controller,Context context, List list,int rowLayout,int rowViews[]) 
	    {
	    	  this.controller=controller;
	          this.context = context;
	          inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          items = list;
	          this.rowLayout=rowLayout;
	          this.rowViews=rowViews;
	    }

	    @Override
	    public int getCount()
	    {
	          return items.size();
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	          return items.get(position);
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	          return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	ViewHolder holder=null;
	              
	          if(convertView == null) 
	          {
	                // A new row is inflated only when there is no recycled view to reuse.
	                convertView = inflater.inflate(rowLayout, null);
	        
	                // The holder stores each row view and its original text colours once per
	                // inflated row, so recycled rows skip findViewById.
	                holder  =  new ViewHolder(this);
	                
	                //find the row views
	                for(int i=0;i<rowViews.length;i++)
	                {
		                View v = convertView.findViewById(rowViews[i]);
		                holder.views.add(v);
		                // Default colours are taken from the fresh layout, before any item colour
		                // is applied, so they can be put back later; non-text views store null to
		                // keep the indices aligned.
		                holder.defaultColors.add(v instanceof TextView ? ((TextView)v).getTextColors() : null);
	                }
	                convertView.setTag(holder);
	          }
	          else 
	          {
	                // A recycled row already carries its holder from when it was inflated.
	                holder=(ViewHolder)convertView.getTag();
	          }
	          
	          //traverse holder.views and set values
	          for(int i=0;i<rowViews.length;i++)
	          {
	        	  // Holder views are in rowViews order, so index i matches values[i], and values
	        	  // must have at least rowViews.length entries.
	        	  View v = (View)holder.views.get(i);
	        	  // TextViews show the value's toString, or an empty string for null; ImageViews
	        	  // take the value as an Integer drawable resource id.
	        	  if(v instanceof TextView)
	        	  {
	        		  ((TextView)v).setText((((ListItem)items.get(position)).values[i]!=null?((ListItem)items.get(position)).values[i].toString():"") );
	        		  
	        		  //check if it has some sizes
	        		  if(controller.rowViewSizes.containsKey(rowViews[i]))
	        		  {
	        			  ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, (Integer)(controller.rowViewSizes.get(rowViews[i])));
	        		  }
	        		  
	        		  // Item colours win when present; otherwise the default colours are restored,
	        		  // so a recycled row does not keep the previous item's colour.
	        		  if(((ListItem)items.get(position)).colors!=null)
	        			  ((TextView)v).setTextColor(((ListItem)items.get(position)).colors[i]);
	        		  else
	        			  ((TextView)v).setTextColor((ColorStateList)holder.defaultColors.get(i));
	        	  }
	        	  else if(v instanceof ImageView)
	        	  {
	        		  ((ImageView)v).setImageResource((Integer)((ListItem)items.get(position)).values[i]);
	        	  }
	          }
	          
	          //check for highlighting even/odd stating at index 0
	          if(controller.highlightEvenOdd)
	          {
	        	  // Counting starts at 0, so rows 0, 2, 4 get colorEven and rows 1, 3, 5 get
	        	  // colorOdd.
	        	  ViewUtil.setBackgroundDrawable(convertView, (position%2==0?controller.colorEven:controller.colorOdd));
	          }
	            
	          return convertView;
	    }

	    static class ViewHolder
	    {
	        /**
	         * Kept in the same order as rowViews.
	         */
	        public List views;
	        public List defaultColors;
	        
	        final CustomAdapter adapter;
	        
	        ViewHolder(CustomAdapter ctrl)
	        {
	        	adapter=ctrl;
	        	views = new ArrayList();
	        	defaultColors = new ArrayList();
	        }
	    }
	}

	/**
	 * One row's data: values matches rowViews by index, colors is optional and indexed the same
	 * way, and data is returned by getItemData.
	 */
	static class ListItem
	{
	    public Object values[]=null;
	    public Integer colors[]=null;
	    
	    public Object data=null;
	    
	    final SimpleListViewController controller;
	    
	    public ListItem(SimpleListViewController ctrl)
	    {
	    	controller=ctrl;
	    }
	    
	    public ListItem(SimpleListViewController ctrl,Object v[],Object d)
	    {
	    	controller=ctrl;
	    	values=v;
	    	data=d;
	    }
	    
	    public ListItem(SimpleListViewController ctrl,Object v[],Integer c[],Object d)
	    {
	    	controller=ctrl;
	    	values=v;
	    	data=d;
	    	colors=c;
	    }
	}
}
