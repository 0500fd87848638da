/*
 * Draws a row with a gradient line along its bottom edge that fades from the shadow color into a
 * translucent background color, on the side given by the line gravity. Touching the row
 * cross-fades its background for one second and then resets it.
 */
package com.lannedor.market.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.seldevik.util.ColorUtils;

public class CategoryRow extends LinearLayout {

	int shadowColor;
	TextView textView;
	Paint paint;
	int lineGravity;
	
	public CategoryRow(Context context) {
		super(context);
		installTransition();
		
	}

	public CategoryRow(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.Spear, 0, 0);

			// The shadow color defaults to 0 when unset.
			shadowColor = a.getColor(R.styleable.Spear_spearShadowColor, 0);
			a.recycle();
		}
		installTransition();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The paint and its gradient are built once, on the first draw. Shadow color, gravity and
		// width are taken at that moment, so later changes to them do not change the line.
		if (paint == null) {
			paint = new Paint();

			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);

			paint.setStrokeWidth(getResources().getDimension(
					R.dimen.item_line_width));
			paint.setColor(shadowColor);
			// gradient shadow
		
			int color = ColorUtils.getColor(R.color.v4_colorBackground);
			// Background color at alpha 60 of 255.
			int bgColor = Color.argb(60, Color.red(color), Color.green(color), Color.blue(color));
			// LEFT puts the shadow color at the left end fading rightward; any other gravity
			// mirrors it.
			boolean isLTR = lineGravity == Gravity.LEFT;
			
			LinearGradient gradient = new LinearGradient(0, 0, getWidth(), 0, new int[] {(isLTR? shadowColor : bgColor), (isLTR) ? bgColor : shadowColor }, new float[] { 0,.99f }, Shader.TileMode.CLAMP);
			paint.setShader(gradient);

			paint.setStrokeWidth(2);
		}
			// The bottom pixel row of the view.
			int y = getHeight() - 1;
			canvas.drawLine(0, y, getWidth(), y, paint);
	}

	public void prepare() {
		textView = ((TextView) findViewById(R.id.category_name));
	}

	/**
	 * The text takes the same color as the line.
	 */
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
		this.getTextView().setTextColor(shadowColor);
	}

	/**
	 * Finds the text view on first use, so callers can use it without calling prepare.
	 */
	public TextView getTextView() {
		if (textView == null)
			prepare();
		return textView;
	}

	private void installTransition() {
		// onTouchEvent casts this background to TransitionDrawable, so the resource must be one.
		setBackgroundResource(R.drawable.translate);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// On touch-down, a one-second cross-fade starts and is reset after one second. The event
		// still goes to the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			final TransitionDrawable transition = (TransitionDrawable) this.getBackground();
			transition.setCrossFadeEnabled(true);
			transition.startTransition(1000);
			postDelayed(new Runnable() {
				public void run() {
					transition.resetTransition();
				}
			}, 1000);
		}
		return super.onTouchEvent(event);
	}

	public void setLineGravity(int g) {
		this.lineGravity = g;
	}
}
