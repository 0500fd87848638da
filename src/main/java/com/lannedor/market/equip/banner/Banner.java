package com.lannedor.market.equip.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner image stretched over the view, with a shadowColor frame that fades out toward the
 * bottom. Until a bitmap is set only the frame is drawn.
 */
public class Banner extends View {
	Bitmap bitmap;
	int shadowColor;
	Paint framePaint;

	public Banner(Context context) {
		super(context);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Banner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, bounds, null);
		}
		if (framePaint == null) {
			framePaint = new Paint();
			framePaint.setAntiAlias(true);
			framePaint.setDither(true);
			framePaint.setStyle(Paint.Style.STROKE);
			LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), new int[]{shadowColor, 0x00ffffff}, new float[]{0, .9f}, Shader.TileMode.CLAMP);
			framePaint.setShader(gradient);
			framePaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
			framePaint.setStrokeWidth(5);
		}
		canvas.drawRect(bounds, framePaint);
	}

	/**
	 * No redraw is requested; callers invalidate after setting it.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Read at the first draw.
	 */
	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;
	}
}
