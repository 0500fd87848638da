/*
 * Draws text as a scrolling LED-style marquee. The text is drawn once into an offscreen bitmap,
 * and each lit pixel becomes a yellow dot on a 6-pixel grid in the LED bitmap. onDraw then draws
 * that bitmap at a horizontal offset. An endless animation lowers the offset each frame and
 * redraws every tenth step, and it sends the text back to the right edge once it has left on the
 * left.
 */
package com.lannedor.admob;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AdLEDView extends View {
	String text = "NORTHWIND MEDIA";
	/**
	 * Horizontal offset of the LED bitmap in pixels; it goes negative as the text scrolls left.
	 */
	int LEFT = 0;
	/**
	 * Built lazily in onDraw; null means it must be rebuilt from text at the current height.
	 */
	Bitmap LED;
	TextPaint paint;
	BoringLayout boringLayout;

	public AdLEDView(Context context) {
		super(context);
		init();
	}

	public AdLEDView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AdLEDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void fetchAttrs(Context context, AttributeSet attrs) {
		final String XMLNS = "http://schemas.android.com/apk/lib/com.seldevik.item";
		final String PROMPT_ATTR = "prompt";
		String prompt = attrs.getAttributeValue(XMLNS, PROMPT_ATTR);

		if (prompt != null && prompt.startsWith("@string/")) {
		final String stringName = prompt.substring("@string/".length());
		final String packageName = context.getPackageName();
		final Resources res = getResources();
			final TypedValue val = new TypedValue();
			try {
		res.getValue(packageName + ":string/" + stringName, val, true);
			}
			catch (Resources.NotFoundException nfe) {
		throw new IllegalArgumentException("Could not find resource for " + PROMPT_ATTR + ": " + prompt);
			}
			if (val.string != null)
			prompt = val.string.toString();
			else {
			throw new IllegalArgumentException("Resource " + PROMPT_ATTR + " was not a string: " + val);
			}
		}

		if (prompt == null) {
		throw new IllegalArgumentException("Required XML attribute \"" + PROMPT_ATTR + "\" missing");
		}
		text = prompt;
		}

	private void init() {
		paint = new TextPaint();
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(100);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.WHITE);
		
		
		
		final Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				LEFT --;
				// Redraws only when LEFT is a multiple of ten, so the text jumps ten pixels per
				// redraw.
				if (LEFT%10 == 0) invalidate();
				// With a bitmap 800 wide, LEFT reaching -801 means the text has fully left the
				// view, so it restarts at the right edge.
				if (LED!=null && LEFT < 0 && Math.abs(LEFT) > LED.getWidth()) {
					LEFT = getWidth();
				}
			}};
		// The animation only serves as a per-frame tick; its interpolated time is ignored.
		a.setDuration(100000);
		a.setRepeatCount(Animation.INFINITE);
		startAnimation(a);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Built at first draw, when getHeight() reflects the laid-out view.
		if (LED == null) createLED();
		canvas.drawBitmap(LED, (float) LEFT, 0f, null);
	}
	private void createLED() {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		
		LED = Bitmap.createBitmap(bounds.width(), getHeight(),Bitmap.Config.ARGB_4444);
		Bitmap textBmb = Bitmap.createBitmap(bounds.width(), getHeight(),Bitmap.Config.ARGB_4444);
		Canvas textCanvas = new Canvas(textBmb);
		// The baseline sits half the text height below centre: height 120 and text height 70 give
		// a baseline of 95.
		textCanvas.drawText(text,0,getHeight()/2 + bounds.height()/2,paint);
		
		Canvas canvas = new Canvas(LED);
		Paint p = new Paint();
		
		p.setAntiAlias(true);
		p.setColor(Color.YELLOW);
		
		// Cell size; each dot is inset by unitS at its top-left and ends at unit-1.
		final int unit = 6;
		final int i = unit-1;
		final int unitS= 1;
		
		// draw each lit pixel of the text as a dot on a grid of unit-sized cells
		for (int w=0;w<bounds.width();w++) {
			for (int h=0;h<textBmb.getHeight();h++) {
				if (textBmb.getPixel(w, h)==0)continue;
				// Snaps a pixel to its cell's top-left: w = 13 gives x = 12, and the dot spans 13
				// to 17; lit pixels in one cell redraw the same dot.
				int x = w/unit, y = h/unit;
				x *= unit;
				y *= unit;
				canvas.drawRect(new RectF(x+unitS,y+unitS,x+unit-1,y+unit-1), p);
			}
				
		}
			
	}
	public void setText(String text) {
		this.text = text;
		// Clearing LED makes onDraw rebuild the dots; init() also makes a new paint and starts a
		// new animation.
		LED = null;
		init();
	}
}
