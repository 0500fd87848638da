/*
 * A LinearLayout row that, when marked MIDDLE through setPosition, draws a thin blue separator 2
 * px above its bottom edge; other positions draw nothing here.
 */
package com.seldevik.v4.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.lannedor.util.AppUtil;

public class MenuRow
	extends LinearLayout
{

	protected RowPosition position = RowPosition.BOTTOM;
	Paint paint;
	
	public MenuRow(Context context)
	{
		super(context);
	}
	
	public MenuRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas)
	{
		// The Paint is built on the first draw and reused afterwards.
		if(paint == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
		}
		
		if(position == RowPosition.MIDDLE) {
			paint.setStrokeWidth(1);
			paint.setColor(Color.rgb(91, 190, 222));
			
			// Left-gravity apps draw the line from x 0 to 90% of the width; otherwise it starts at
			// 20% of the height and runs to the right edge.
			if(AppUtil.appGravity == Gravity.LEFT)
				canvas.drawLine(0, getHeight() - 2, (float) (getWidth() * 0.9),getHeight() - 2, paint);
			else canvas.drawLine((float) (getHeight() * 0.2), getHeight() - 2,getWidth(), getHeight() - 2, paint);
		}
	}
	
	public void setPosition(RowPosition position)
	{
		this.position = position;
	}
	
	public enum RowPosition {TOP, BOTTOM, MIDDLE, FULL}
}
