/*
 * A drop-down selector: a LinearLayout that shows the chosen item's text in a single-line,
 * right-aligned TextView and opens a PopupMenu when the box or its text is clicked. The box and
 * the popup share one MenuAdapter. setAdapter must be called before any selection method, because
 * those methods read item text from the adapter. A pick in the popup comes back through the
 * listener wired in init. That listener forwards the pick to the caller's listener and then
 * updates the shown text.
 */
package com.seldevik.v4.menu;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannedor.util.AppUtil;

public class ComboBox
	extends LinearLayout
	implements View.OnClickListener
{
	TextView text;
	PopupMenu popup;
	int selectedIndex = 0;
	MenuAdapter adapter;
	AdapterView.OnItemSelectedListener listener;
	boolean light;
	/**
	 * Translucent (alpha 150) fill for the focus or press highlight; hiColor is the same hue fully
	 * opaque and draws its border.
	 */
	int lowColor = Color.argb(150, 58, 156, 207);
	int hiColor = Color.rgb(58, 156, 207);
	
	public ComboBox(Context context)
	{
		super(context);
		init();
	}
	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() 
	{
		setFocusable(true);
		setBackgroundDrawable(new PaintDrawable()
		{
			public void draw(Canvas canvas)
			{
				Paint paint = new Paint();
				
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(2);
				
				// Light mode, set by lightOn, swaps dark gray for white; a disabled box is light
				// gray either way.
				if(!light)
					paint.setColor(isEnabled() ? Color.DKGRAY: Color.LTGRAY);
				else paint.setColor(isEnabled() ? Color.WHITE: Color.LTGRAY);
				
				paint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.SOLID));
				Rect bound = getBounds();
				int height = bound.height();
				
				// The path runs along the bottom, 5 px above the height, then closes into a
				// triangle in the bottom-right corner; with height 60 the line sits at y 55 and
				// the triangle spans x right-25 to right-5 and y 35 to 55.
				Path trianglePath = new Path();
				trianglePath.moveTo(bound.left, height - 5);
				trianglePath.lineTo(bound.right - 5, height - 5);
				trianglePath.lineTo(bound.right - 5, height - 25);
				trianglePath.lineTo(bound.right - 25, height - 5);
				canvas.drawPath(trianglePath, paint);
				
				if(isFocused() || isPressed()) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(lowColor);
					canvas.drawRect(bound, paint);
					
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(hiColor);
					paint.setStrokeWidth(3);;
					canvas.drawRoundRect(new RectF(bound), 3, 3, paint);
				}
			}
		});
		
		popup = new PopupMenu(getContext());
		popup.setListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
									int index, long id)
			{
				// The caller's listener runs before setSelection, so getSelectedIndex still
				// returns the old index inside that callback.
				if(listener != null)
					listener.onItemSelected(adapter, view, index, id);
				setSelection(index);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				if(listener != null)
					listener.onNothingSelected(parent);
			}
		});
		
		text = new TextView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A right margin of 40 keeps the text clear of the 20-pixel corner triangle drawn 5 px
		// from the right edge.
		params.rightMargin = 40;
		params.bottomMargin = 5;
		params.gravity = Gravity.BOTTOM;
		text.setLayoutParams(params);
		text.setClickable(true);
		text.setOnClickListener(this);
		text.setTypeface(AppUtil.regularFace());
		text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		text.setIncludeFontPadding(false);
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.END);
		
		setClickable(true);
		setOnClickListener(this);
		addView(text);
	}

	public void lightOn()
	{
		text.setTextColor(Color.WHITE);
		light = true;
	}
	@Override
	public void onClick(View v)
	{
		// Passing this ComboBox picks the show(ComboBox) overload, so the popup is as wide as this
		// box.
		popup.show(this);
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	public void setAdapter(MenuAdapter Adapter)
	{
		this.adapter = Adapter;
		popup.setAdapter(Adapter);
		
		// An empty adapter leaves the text as it was; selectedIndex is not reset here.
		if(Adapter.getCount() > 0)
			text.setText(Adapter.getText(0));
	}
	
	/**
	 * Unlike setSelection, this notifies the listener, but only when index differs from the
	 * current one; selecting the already-selected index does nothing.
	 */
	public void setSelectedIndex(AdapterView<?> parent, View view, int index, long id)
	{
		// show text of item at index in textfield
		if(index != selectedIndex) {
			selectedIndex = index;
			text.setText(adapter.getText(index));
			if(listener != null)
				listener.onItemSelected(parent, view, index, id);
		}
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Updates the index and the text without notifying the listener.
	 */
	public void setSelection(int selected)
	{
		this.selectedIndex = selected;
		text.setText(adapter.getText(selectedIndex));
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
}
