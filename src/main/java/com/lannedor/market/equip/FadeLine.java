/*
 * Draws a horizontal line across the full width of the view, as thick as the view is tall, shaded
 * from a base color on the left to a fade color on the right. The fade color's alpha is taken from
 * fadeRatio. These values come from the Separator styleable attributes or from the setters. The
 * Paint and gradient are built only on the first draw, so setter calls or size changes after that
 * draw do not alter the line.
 */
package com.lannedor.market.equip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lannedor.market.R;

public class FadeLine extends View{
	Paint paint;
	/**
	 * With the context-only constructor all three stay 0, which means transparent colors and zero
	 * alpha; the attribute constructors default fadeRatio to 60.
	 */
	int shadowColor,fadeColor,fadeRatio;
	public FadeLine(Context context) {
		super(context);
	}
	public FadeLine(Context context,AttributeSet attrs){
		super(context,attrs);
		readAttr(attrs);
	}
	public FadeLine(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		readAttr(attrs);
	}
	
	private void readAttr(AttributeSet attrs){
		if(attrs!=null){
			TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.Separator, 0, 0);
			shadowColor = ta.getColor(R.styleable.Separator_baseColor, 0);
			fadeColor = ta.getColor(R.styleable.Separator_fadeColor, 0);
			// Used as an alpha value in the range 0 to 255.
			fadeRatio = ta.getInteger(R.styleable.Separator_fadeRatio, 60);
			ta.recycle();
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(paint==null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(getHeight());
			paint.setColor(shadowColor);
			// Keeps the fade color's RGB and replaces its alpha; for example, fadeColor 0xFF336699
			// with ratio 60 becomes argb(60, 0x33, 0x66, 0x99).
			int fadeColor = Color.argb(fadeRatio, Color.red(this.fadeColor), Color.green(this.fadeColor), Color.blue(this.fadeColor));
			// The stops end at 99% of the width, and CLAMP paints the last 1% with the end color.
			LinearGradient lg = new LinearGradient(0, 0, getWidth(), 0, new int[]{shadowColor,fadeColor}, new float[]{0,0.99f}, Shader.TileMode.CLAMP);
			paint.setShader(lg);
		}
		// A stroke through the vertical center whose width equals the height covers the whole view
		// height.
		canvas.drawLine(0, getHeight()/2,getWidth(),getHeight()/2, paint);
	}
	public void setShadowColor(int shadowColor){
		this.shadowColor = shadowColor;
	}
	public void setFadeColor(int fadeColor){
		this.fadeColor = fadeColor;
	}
	public void setFadeRatio(int fadeRatio){
		this.fadeRatio = fadeRatio;
	}
}
