/*
 * An image view that rebuilds its background each time its measured size changes. The new
 * background is a state list of two rectangles sized to the view: fully transparent when enabled,
 * and a translucent red when enabled and pressed. The last size is kept in two fields, so a
 * measure pass that gives the same size keeps the current background.
 */
package com.lannedor.admob.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdCloseImageButton extends ImageView
{

	public AdCloseImageButton(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}

	public AdCloseImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdCloseImageButton(Context context)
	{
		super(context);
	}
	    
    /**
     * -1 never equals a real measured size, so the first measure pass always builds a background.
     */
    int lastWidth = -1;
    int lastHeight = -1;
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    // The super call has already set the measured size, so the getters return the new values
	    // here.
	    if(this.getMeasuredWidth()!=lastWidth || this.getMeasuredHeight()!=lastHeight)
	    {
	    	lastWidth = this.getMeasuredWidth();
	    	lastHeight = this.getMeasuredHeight();
	    	
		    // The colors are ARGB: 0x00000000 has alpha 0, which is fully transparent. 0x77aa0000
		    // has alpha 0x77 (119 of 255) over a dark red.
		    Drawable d = createButtonSelectorDrawable(lastWidth, lastHeight, 0x00000000, 0x77aa0000);
		    if (Build.VERSION.SDK_INT >= 16)
		    	this.setBackground(d);
		    else
		    	this.setBackgroundDrawable(d);
	    }
	}
	
	//note : for API16 and above, use setBackground
	//for older versions, use setBackgroundDrawable
    Drawable createButtonSelectorDrawable(int width, int height, int normalColor, int pressedColor)
    {
	    StateListDrawable bg = new StateListDrawable();
	    
	    RectShape r1 = new RectShape();
	    // Each rectangle is resized to the view's measured size, so the fill covers the whole
	    // view.
	    r1.resize(width, height);
	    ShapeDrawable shape1 = new ShapeDrawable(r1);
	    shape1.getPaint().setColor(normalColor);
	    
	    RectShape r2 = new RectShape();
	    r2.resize(width, height);
	    ShapeDrawable shape2 = new ShapeDrawable(r2);
	    shape2.getPaint().setColor(pressedColor);
	    
	    bg.addState(new int[] { android.R.attr.state_enabled }, shape1);
	    bg.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, shape2);
	    
	    return bg;
    }

}
