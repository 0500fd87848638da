/*
 * Grid of app items that picks its column count from the measured width and screen density, draws
 * divider lines between the visible cells, and forwards item clicks as BaseModel callbacks. init
 * sets up the divider paint and registers an AppItemClickForwarder. The forwarder reads
 * itemClickListener on each click, so setOnAppItemClickListener can be called at any time. onDraw
 * relies on getNumColumns and getColumnWidth, which fall back to first-child sizes on older API
 * levels.
 */
package com.lannedor.market.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lannedor.market.R;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.ViewUtil;

public class CustomAppGridView extends GridView {
	AppItemClickListener itemClickListener;
	AdapterView.OnItemClickListener itemClicked = new AppItemClickForwarder(this);
	Context mContext;
	
	Paint dividerPaint;
	public CustomAppGridView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public CustomAppGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	void init() {
		dividerPaint = new Paint();
		dividerPaint.setColor(ViewUtil.getThemeColor(mContext, R.attr.divider_color));
		
		setOnItemClickListener(itemClicked);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!isInEditMode()) {
			int measured_width = getMeasuredWidth();
			int numCol = 1;
			int dpi = DimenUtil.getDensityDPI();
			
			// Each density bucket divides the width by its own cell width in pixels. At
			// DENSITY_HIGH, a 1080 px width gives 1080 / 220 = 4 columns of 270 px. Any other
			// density divides by the dpi value itself.
			switch (dpi) {
			case DisplayMetrics.DENSITY_LOW: numCol = measured_width / 160; break;
			case DisplayMetrics.DENSITY_MEDIUM: numCol = measured_width / 190; break;
			case DisplayMetrics.DENSITY_TV:
			case DisplayMetrics.DENSITY_HIGH: numCol = measured_width / 220; break;
			case DisplayMetrics.DENSITY_XHIGH: numCol = measured_width / 310; break;
			case DisplayMetrics.DENSITY_XXHIGH: numCol = measured_width / 470; break;
			case DisplayMetrics.DENSITY_XXXHIGH: numCol = measured_width / 620; break;
			default: numCol = measured_width / dpi;
			}
			
			// a narrow view still gets one column
			if (numCol < 1)
				numCol = 1;
			
	        setColumnWidth(measured_width / numCol);
	        setNumColumns(numCol);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Every row line and column line is spaced by this first child's size.
		View temp = getChildAt(0);
		
		//vertical
		if (temp != null) {
			int columns = getNumColumns();
			int w = getColumnWidth();
			int x = w;
			int y = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
			// Number of items in the last row when it is only partly filled. With 3 columns and 7
			// visible items this is 1: the first column line runs to the bottom of the last item,
			// and the second stops one row higher, where no cell sits beside it.
			int last_item = (getLastVisiblePosition() - getFirstVisiblePosition() + 1) % columns;
			//if there is no item in last row
			if (last_item == 0) {
				for (int i = 1; i < columns; i++, x += w)
					canvas.drawLine(x, 0, x, y, dividerPaint);
			} else {
				y -= temp.getHeight();
				for (int i = 1; i < columns; i++, x += w) {
					if (i <= last_item)
						canvas.drawLine(x, 0, x, y + temp.getHeight(), dividerPaint);
					else
						canvas.drawLine(x, 0, x, y, dividerPaint);
				}
			}
		}
		
		//horizontal
		if (temp != null) {
			int h = temp.getHeight(), x = 0, y = temp.getTop();
			int bottom = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getBottom();
			int measured_width = getMeasuredWidth();
			int height = 0;
	        // Visible row count, rounded up: 7 items in 3 columns give 3 rows.
	        height = (int) Math.ceil((getLastVisiblePosition() - getFirstVisiblePosition() + 1) / (float)getNumColumns());
	        int t_right = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getRight();
			for (int i = 1; i <= height; i++) {
				// Inner row lines are spaced by the first child's height from its top. The last
				// line sits at the last item's bottom and stops at that item's right edge, under a
				// partial row.
				int t_y = i == height ? bottom : y + (h * i);
				int t_w = i == height ? t_right : measured_width;
				canvas.drawLine(x, t_y, t_w, t_y, dividerPaint);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int getColumnWidth() {
		// Below API 16 this is the first child's width, or 0 when there are no children.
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
		// Below API 11 this is the measured width divided by the first child's width.
		if (Build.VERSION.SDK_INT >= 11)
			return super.getNumColumns();
		else {
			View temp = getChildAt(0);
			return temp != null ? getMeasuredWidth() / temp.getWidth() : 0;
		}
	}
	
	public void setOnAppItemClickListener(AppItemClickListener listener) {
		itemClickListener = listener;
	}
	
	public interface AppItemClickListener {
		public void onAppItemClicked(BaseModel item);
	}
}
