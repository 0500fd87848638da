package com.lannedor.market.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lannedor.market.R;
import com.lannedor.market.adapter.AppListAdapter;
import com.lannedor.market.adapter.EndlessAppListAdapter;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.ViewUtil;

import java.util.List;

/**
 * A view said to display all apps byt category in grid pattern.
 */
public class AppGridView extends GridView
{
	Context mContext;
	int category;
	String title;
	boolean isRecommended;
	
	EndlessAppListAdapter adapter;
	
	AppItemClickListener itemClickListener;
	
	//needed to draw dividers
	Paint dividerPaint;
	
	public static final int WIDTH_DEF = 200;
	public static final int WIDTH_LDPI = 160;
	public static final int WIDTH_MDPI = 190;
	public static final int WIDTH_HDPI = 220;
	public static final int WIDTH_XHDPI = 310;
	public static final int WIDTH_XXHDPI = 470;
	public static final int WIDTH_XXXHDPI = 620;
	
	/**
	 * Creating new instance
	 * 
	 * @param category  the category of App to load
	 * @param title     the Title of this view to show
	 * @param isRecommended  whether recommended apps should be loaded
	 */
	public AppGridView(Context context, int category, String title, boolean isRecommended) 
	{
		super(context);
		
		this.mContext = context;
		this.category = category;
		this.title = title;
		this.isRecommended = isRecommended;
		
		initAdapter();
		
		dividerPaint = new Paint();
	    // The divider colour comes from a theme attribute of this context.
	    dividerPaint.setColor(ViewUtil.getThemeColor(context, R.attr.divider_color));
		
		// itemClicked is a field initializer, so it is already assigned when the constructor body
		// runs.
		setOnItemClickListener(itemClicked);
	}
	
	/**
	 * Initializing the ListAdapter
	 */
	void initAdapter()
	{
		AppListAdapter appListAdapter = new AppListAdapter(getContext());
		this.adapter = new EndlessAppListAdapter(getContext(), appListAdapter, 
				this.category, this.title, this.isRecommended);
		
		setAdapter(adapter);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// getMeasuredWidth is only valid after super.onMeasure has run.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int totalWidth = getMeasuredWidth();
		int densityDpi = DimenUtil.getDensityDPI();
		int columnWidth;
		
		// Here columnWidth holds a column count: the total width divided by a per-density cell
		// width. Example: 1080 px at XHIGH gives 1080 / 310 = 3 columns.
		switch (densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				columnWidth = (totalWidth / WIDTH_LDPI);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				columnWidth = (totalWidth / WIDTH_MDPI);
				break;
			// TV density shares the HIGH cell width.
			case DisplayMetrics.DENSITY_TV:
			case DisplayMetrics.DENSITY_HIGH:
				columnWidth = (totalWidth / WIDTH_HDPI);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				columnWidth = (totalWidth / WIDTH_XHDPI);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				columnWidth = (totalWidth / WIDTH_XXHDPI);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				columnWidth = (totalWidth / WIDTH_XXXHDPI);
				break;
			default:
				// Unlisted densities divide by the dpi value itself. Example: 1080 px at 400 dpi
				// gives 2 columns.
				columnWidth = (totalWidth / densityDpi);
				break;	
		}
		
		// at least one column, even when narrower than a cell
		if (columnWidth < 1)
			columnWidth = 1;
		 
	    // Each column gets an equal share, e.g. 1080 / 3 = 360 px. The minimum of 1 also keeps
	    // this division from dividing by zero.
	    setColumnWidth(totalWidth / columnWidth);
	    setNumColumns(columnWidth);
	}
	
	
	/**
	 * Resetting once again current adapter.
	 * 
	 * @param category  the category of App to load
	 * @param title     the Title of this view to show
	 * @param isRecommended  whether recommended apps should be loaded
	 */
	public void resetAdapter(int category, String title, boolean isRecommended)
	{
		adapter.reset(category, title, isRecommended);
	}
	
	/**
	 * Resetting once again current adapter.
	 * 
	 * @param category  the category of App to load
	 * @param title     the Title of this view to show
	 * @param isRecommended  whether recommended apps should be loaded
	 * @param dataSource  data source
	 */
	public void resetAdapter(int category, String title, boolean isRecommended, List dataSource)
	{
		adapter.reset(category, title, isRecommended, dataSource);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        View v = this.getChildAt(0);
        // vertical dividers between columns
        if (v != null){
			int numColumns = this.getNumColumns();
			int columnWidth = this.getColumnWidth();				    
			// Child indexes are relative to the first visible position, so this is the last
			// visible child.
			int bottom = this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom();	
			// Cells in the last, partly filled row; 0 means that row is full. Example: 7 visible
			// cells in 3 columns gives 1.
			int numCellsForVerticalLines = ((this.getLastVisiblePosition() - this.getFirstVisiblePosition())+1)%numColumns;				
			// When the last row is partial, lines past its filled cells stop one row height
			// higher. This uses the first child's height.
			int verticalLinesBottom = (numCellsForVerticalLines==0) ? (bottom) : (bottom - v.getHeight()) ; 			
			for (int i = 1; i < numColumns; i++){
				int startX = columnWidth * i;
				if (i <= numCellsForVerticalLines){
					canvas.drawLine(startX, 0, startX, bottom, dividerPaint);		
				} else {
					canvas.drawLine(startX, 0, startX, verticalLinesBottom, dividerPaint);
				}
			}
        }
        
        // horizontal dividers between rows
        if (v != null){
            int h = v.getHeight();
            int startY = v.getTop();

            int ch = this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getBottom(); 
            int w = this.getMeasuredWidth();
            // Rows rounded up. Example: 7 cells in 3 columns gives 3 rows.
            int lineCount = (int) Math.ceil(((double)(this.getLastVisiblePosition() - this.getFirstVisiblePosition()) + 1)/this.getNumColumns());
            int qch = this.getChildAt(this.getLastVisiblePosition() - this.getFirstVisiblePosition()).getRight();
            for (int i = 1; i <= lineCount;i++){
                
                // Assumes every row has the first child's height.
                int stopY = startY + (h * i);    
                
                // The last row's line ends at the right edge of its last cell, not at the full
                // width.
                if (i == lineCount){
                    canvas.drawLine(0, ch, qch, ch, dividerPaint);
                } else {
                    canvas.drawLine(0, stopY, w, stopY, dividerPaint);                
                } 
                
            }

        }
    }
	
	@Override
	public int getColumnWidth() 
	{
		int value = 0;
		// Below SDK 16 the first child's width is used instead, which is 0 when there are no
		// children.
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
		// Below SDK 11 the count is derived from the measured width and the first child's width,
		// and is 0 with no children.
		if (Build.VERSION.SDK_INT >= 11)
			value = super.getNumColumns();
		else
		{
			View view = getChildAt(0);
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
				// Items that are not a BaseModel are ignored.
				Object obj = AppGridView.this.adapter.getItem(position);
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
	public void setOnAppItemClickListener(AppItemClickListener clickListener)
	{
		this.itemClickListener = clickListener;
	}
	
	/**
	 * Item Click Listener
	 */
	public interface AppItemClickListener
	{
		/**
		 * Whenever the item is clicked.
		 * @param model  data model assigned to item.
		 */
		public abstract void onAppItemClicked(BaseModel model);
	}
}
