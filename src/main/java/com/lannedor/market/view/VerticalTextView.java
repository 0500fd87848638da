/*
 * Draws a TextView's text turned a quarter turn. The text is painted once into an offscreen
 * bitmap, onDraw rotates the canvas to draw that bitmap, and onMeasure swaps the bitmap's width
 * and height to size the view. Each text change runs the string through StringUtil.reshape and
 * rebuilds the bitmap.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.util.FontManager;
import com.lannedor.market.util.StringUtil;

public class VerticalTextView extends TextView {

	/**
	 * Only 90 and -90 are handled in onDraw; any other value draws nothing.
	 */
	float angel = 90;
	Bitmap bmpText;
	String lastGeneratedBitmapText;
	/**
	 * Set while the reshaped text is applied, so the nested onTextChanged caused by setText does
	 * not reshape again.
	 */
	boolean flag_reshaping = false;
	TextPaint textPaint ;
	

	public VerticalTextView(Context context) {
		super(context);
	}

	public VerticalTextView(Context context, AttributeSet attr) {

		super(context, attr);
		init(context, attr);
	}

	public VerticalTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, attr);
	}

	void init(Context context, AttributeSet attr) {
		TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.MyControl);

		// Read values from the "typedArray" array
		for (int i = 0; i < typedArray.getIndexCount(); i++) {
			int itemId = typedArray.getIndex(i);
			switch (itemId) {
			case R.styleable.MyControl_angel:
				angel = typedArray.getFloat(itemId, 90);
				break;

			case R.styleable.MyControl_font:
				String fontname = (typedArray.getString(itemId));
				setFontname(fontname);
				break;
			}
		}

		typedArray.recycle();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!flag_reshaping) {
			flag_reshaping = true;
			setText(StringUtil.reshape(text.toString()));
			// The bitmap is rebuilt only when the text differs from the text last rendered.
			if (!(getText()).equals(lastGeneratedBitmapText)) {
				generateTextBitmap();
			}
			flag_reshaping = false;
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		if (bmpText == null) {
			generateTextBitmap();
		}
		// Width and height are swapped because the bitmap is drawn rotated.
		setMeasuredDimension(bmpText.getHeight(), bmpText.getWidth());

	}

	void generateTextBitmap() {
		if (bmpText != null) {
			bmpText.recycle();
			bmpText = null;
		}

		textPaint = new TextPaint(getPaint());
		textPaint.setColor(getCurrentTextColor());
		textPaint.setTextSize(getTextSize());
		textPaint.setTypeface(getTypeface());
		Rect bounds_text = new Rect();
		textPaint.getTextBounds(getText().toString(), 0, getText().length(), bounds_text);
		int distx = 4;
		// The bitmap is the text bounds plus padding: 10 extra in width and 6 in height. Text
		// bounds of 50x12 give a 60x18 bitmap.
		int width = bounds_text.right - bounds_text.left + distx + 2 * 3;
		int disty = 0;
		int height = bounds_text.bottom - bounds_text.top + disty + 2 * 3;

		bmpText = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpText);
		// The baseline sits 8 above the bottom edge, so with a height of 18 it is at y 10.
		c.drawText(getText().toString(), 5, height - 5 - 3, textPaint);
		lastGeneratedBitmapText = getText().toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (angel == 90) {
			canvas.save();

			// The measured width equals the bitmap height h. Turning 90 degrees about (h/2, h/2)
			// maps (x, y) to (h - y, x), so the bitmap fills the view.
			canvas.rotate(90, getMeasuredWidth() / 2, getMeasuredWidth() / 2);
			canvas.drawBitmap(bmpText, 0, 0, textPaint);

			canvas.restore();
		} else if (angel == -90) {

			canvas.save();

			canvas.rotate(-90, getMeasuredWidth() / 2, getMeasuredWidth() / 2);
			// Shifting by height minus width makes the -90 degree rotation, which maps (x, y) to
			// (y, h - x), land the bitmap within 0 to its width vertically.
			canvas.translate(-bmpText.getWidth() + bmpText.getHeight(), 0);
			canvas.drawBitmap(bmpText, 0, 0, textPaint);

			canvas.restore();
		}
	}

	public void setAngle(float angel) {
		this.angel = angel;
	}

	public void setFontname(String fontname) {
		Typeface tf = FontManager.getInstance().load(fontname);
		// The typeface and bitmap change only when FontManager returns a typeface.
		if (tf != null) {
			this.setTypeface(tf);
			// the text is drawn from the bitmap, so it is rendered again in the new typeface
			generateTextBitmap();
		}
	}
}
