/*
 * Overlay that dims everything except a window over one target view. The target comes either from
 * the view attribute, looked up in the hosting Activity's window during construction, or from
 * setFocusView later. onDraw maps the target's bounds into this view's parent and shifts them up
 * by yOffset. It then lightly shades the target and fills the four surrounding bands with the dim
 * color.
 */
package com.lannedor.market.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lannedor.market.R;
import com.lannedor.market.util.DimenUtil;

public class FocusView extends View {
	Paint dimPaint;
	Paint windowPaint;
	View focusView;
	int dimColor;
	private int yOffset;
	
	Context context;
	/**
	 * This constructor runs init without attributes, so the default dim color is used.
	 */
	public FocusView(Context context) {
		super(context);
		this.context = context;
		init(null);
	}

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(attrs);
	}

	public FocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs);
	}

	void init(AttributeSet attrs) {
		// Exceptions are only printed. With a context that is not an Activity the focus view is
		// not looked up, but the paints are still created.
		try {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyControl);
			dimColor = array.getColor(R.styleable.MyControl_dimColor, 0x99000000);
			int focus = array.getResourceId(R.styleable.MyControl_view, 0);
			array.recycle();
			
			// The lookup needs both an id and an Activity. If the id is not yet in the window,
			// focusView stays null and nothing extra is drawn.
			if (focus != 0 && context instanceof Activity)
				focusView = ((Activity)context).getWindow().getDecorView().getRootView().findViewById(focus);
			
			dimPaint = new Paint();
			dimPaint.setStyle(Paint.Style.FILL);
			dimPaint.setColor(dimColor);
			
			windowPaint = new Paint();
			windowPaint.setStyle(Paint.Style.FILL);
			windowPaint.setColor(0x22000000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFocusView(View view) {
		setFocusView(view, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (focusView != null) {
			// The parent must be a ViewGroup. Target bounds are taken relative to it, while the
			// dim bands are drawn from this view's own origin.
			ViewGroup parent = (ViewGroup) getParent();
			int top = DimenUtil.getRelativeTop(focusView, parent) - yOffset;
			int bottom = DimenUtil.getRelativeBottom(focusView, parent) - yOffset;
			int left = DimenUtil.getRelativeLeft(focusView, parent);
			int right = DimenUtil.getRelativeRight(focusView, parent);
			
			canvas.drawRect(left, top, right, bottom, windowPaint);
			
			// The top and bottom bands span the full width. The side bands cover only the target's
			// rows and leave a one-pixel gap beside each edge. A band with no space is skipped.
			if (top > 0)
				canvas.drawRect(0, 0, getMeasuredWidth(), top, dimPaint);
			if (bottom < getMeasuredHeight())
				canvas.drawRect(0, bottom, getMeasuredWidth(), getMeasuredHeight(), dimPaint);
			
			if (left > 0)
				canvas.drawRect(0, top, left - 1, bottom, dimPaint);
			if (right < getMeasuredWidth())
				canvas.drawRect(right + 1, top, getMeasuredWidth(), bottom, dimPaint);
			
		}
	}

	public void setFocusView(View focusView, int yOffset) {
		this.focusView = focusView;
		this.yOffset = yOffset;
		// postInvalidate lets this be called from any thread. A yOffset of 40 draws the window 40
		// px above the target's laid-out position.
		postInvalidate();
	}
}
