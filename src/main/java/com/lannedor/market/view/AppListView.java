/*
 * Shows app items in a GridView, draws divider lines over them, and passes clicked items that are
 * BaseModel instances to an OnAppItemClickListener. Both constructors set the theme divider color
 * and install the internal click handler; only the attribute constructor reads the dynamicHeight
 * flag. After the children draw, dispatchDraw paints vertical lines between columns and horizontal
 * lines under rows. It sizes them with getNumColumns and getColumnWidth, which measure the first
 * child instead on older API levels.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lannedor.market.R;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.util.ViewUtil;

/**
 * A View that will be extended from {@link GridView} but all of things 
 * must be faked, like columnWidth and numColumn, so it will be displayed
 *  in List Format.
 */
public class AppListView extends GridView
{
	/**
	 * Whether rows may differ in height, so dividers follow each row's bottom.
	 */
	boolean dynamicHeight = false;
	
	//needed to draw dividers
	Paint dividerPaint;
	
	/**
	 * Creating new instance.
	 */
	public AppListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// Only attributes actually set are visited. Unless dynamicHeight appears, it stays
		// false.
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
        final int N = ta.getIndexCount();
        for (int i=0; i<N; i++)
        {
            int attr = ta.getIndex(i);
            switch (attr)
            {
                // dynamicHeight attribute
                case R.styleable.MyControl_dynamicHeight:
                	dynamicHeight = ta.getBoolean(attr, false);
                    break;
                default:
                	break;
            }
        }
        // The TypedArray is recycled once reading ends and is not used after this.
        ta.recycle();
        
		dividerPaint = new Paint();
	    dividerPaint.setColor(ViewUtil.getThemeColor(context, R.attr.divider_color));
		
		// itemClicked is a field initializer, which runs right after super(), so it is already set
		// when passed here.
		setOnItemClickListener(itemClicked);
	}
	
	/**
	 * Creating new instance by having adapter before hand.
	 */
	public AppListView(Context context, BaseAdapter adapter)
	{
		// No attributes are read here, so dynamicHeight keeps its false default and row lines are
		// evenly spaced.
		super(context);

		setAdapter(adapter);
		
		dividerPaint = new Paint();
	    dividerPaint.setColor(ViewUtil.getThemeColor(context, R.attr.divider_color));
		
		setOnItemClickListener(itemClicked);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		// Children draw first, so the divider lines land on top of them.
		super.dispatchDraw(canvas);
		
        View v = this.getChildAt(0);
        if (v != null)
        {
        	int numColumns = getNumColumns();
			int columnWidth = getColumnWidth();				    
			// Children hold only the visible items, so the last visible one is at child index last
			// minus first.
			int bottom = this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom();	
			
			int numCellsForVerticalLines = ((this.getLastVisiblePosition() - this.getFirstVisiblePosition())+1) % numColumns;				
			int verticalLinesBottom = (numCellsForVerticalLines == 0) ? (bottom) : (bottom - v.getHeight()) ; 			
			for (int i = 1; i < numColumns; i++)
			{
				int startX = columnWidth * i;
				if (i <= numCellsForVerticalLines)
					canvas.drawLine(startX, 0, startX, bottom, dividerPaint);		
				else 
					canvas.drawLine(startX, 0, startX, verticalLinesBottom, dividerPaint);
			}
        }
        
        if (v != null)
        {
        	if (dynamicHeight == false)
        	{
	            int h = v.getHeight();
	            // startY is the first child's top, which is negative when that row is scrolled
	            // partly out of view.
	            int startY = v.getTop();
	
	            int ch = this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom(); 
	            int w = this.getMeasuredWidth();
	            int lineCount = (int) Math.ceil(((double)(this.getLastVisiblePosition() - this.getFirstVisiblePosition()) + 1) / getNumColumns());
	            int qch = this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getRight();
	            for (int i = 1; i <= lineCount; i++)
	            {
	                int stopY = startY + (h * i);    
	                
	                if (i == lineCount)
	                    canvas.drawLine(0, ch, qch, ch, dividerPaint);
	                else 
	                    canvas.drawLine(0, stopY, w, stopY, dividerPaint);                
	            }
        	}
        	else
        	{
        		final int firstVisiblePosition = this.getFirstVisiblePosition();
                final int lastVisiblePosition = this.getLastVisiblePosition();
                int oldY = -1;
                final int parentWidth = this.getMeasuredWidth();
                final int lastColumnRight = getChildAt(lastVisiblePosition - firstVisiblePosition).getRight();
                int numRows = (int) Math.ceil(((double) lastVisiblePosition - firstVisiblePosition + 1) / getNumColumns());

                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) 
                {
                    // Children of one row usually share a bottom, so oldY skips redrawing the same
                    // line. A row whose cells differ in height gets one line for each distinct
                    // bottom.
                    final int y = getChildAt(i -firstVisiblePosition).getBottom();

                    if (y != oldY) 
                    {
                        // The division is on ints before floor. With 3 columns, child index 4
                        // gives row 1, and the last row's line is shortened to lastColumnRight.
                        double row = Math.floor((i - firstVisiblePosition) / getNumColumns());
                        if (row + 1 == numRows) 
                        	canvas.drawLine(0, y, lastColumnRight, y, dividerPaint);
                        else 
                        	canvas.drawLine(0, y, parentWidth, y, dividerPaint);

                        oldY = y;
                    }
                }
        	}
        }
    }

	@Override
	public int getColumnWidth() 
	{
		int value = 0;
		// GridView.getColumnWidth exists only from API 16. Below that the first child's width is
		// used, and 0 is returned when there are no children.
		if (Build.VERSION.SDK_INT >= 16)
			value = super.getColumnWidth();
		else
		{
			View view = getChildAt(0);
			if (view != null)
				value = view.getWidth();
		}
		
		return value;
	}

	@Override
	public int getNumColumns() 
	{
		int value = 0;
		if (Build.VERSION.SDK_INT >= 11)
			value = super.getNumColumns();
		else
		{
			View view = getChildAt(0);
			// On API levels below 11, the column count is estimated from the measured width, e.g.
			// 480 / 160 = 3.
			if (view != null)
				value = this.getMeasuredWidth() / view.getWidth();
		}
			
		return value;
	}
	
	/**
	 * To Handle App Item clicked...
	 */
	AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView adapter, View view, int position,
				long id) 
		{
			if (itemClickListener != null)
			{
				// The item is read from whatever adapter is currently set, so this works with
				// either constructor.
				Object obj = AppListView.this.getAdapter().getItem(position);
				if (obj != null && obj instanceof BaseModel)
					itemClickListener.onAppItemClicked((BaseModel) obj);
			}
		}
	};
	
	/**
	 * Setting new Item Click listener.
	 * 
	 * @param clickListener clickListener
	 */
	public void setOnAppItemClickListener(OnAppItemClickListener clickListener)
	{
		// Passing null silences clicks, since itemClicked checks for a listener before reading the
		// item.
		this.itemClickListener = clickListener;
	}
	
	/**
	 * Listener Instance
	 */
	OnAppItemClickListener itemClickListener;
	
	/**
	 * Item Click Listener
	 */
	public interface OnAppItemClickListener
	{
		/**
		 * Whenever the item is clicked.
		 * @param model  data model assigned to item.
		 */
		public abstract void onAppItemClicked(BaseModel model);
	}

}
