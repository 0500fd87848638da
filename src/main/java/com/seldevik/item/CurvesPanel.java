/*
 * A View that draws CURVES cubic curves across its full width, each in a colour from COLORS, and
 * moves a shared phase on by 0.05 after each onDraw. Nothing here calls invalidate, so the curves
 * move only as often as something else redraws the view.
 */
package com.seldevik.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A backdrop of curves that sway a step further on every draw, so invalidating it each frame
 * animates it.
 */
public class CurvesPanel extends View {

	private static final int CURVES = 4;

	private static final int[] COLORS = { 0x8033B5E5, 0x80AA66CC, 0x8099CC00, 0x80FFBB33 };

	private final Paint paint = new Paint();
	private final Path path = new Path();
	private float phase;

	public CurvesPanel(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		for (int i = 0; i < CURVES; i++) {
			// Each curve is offset a quarter turn (pi/2) from the one before, so the curves sway
			// out of step.
			float shift = phase + i * (float) Math.PI / 2;
			// Integer arithmetic splits the height into CURVES + 1 bands: a height of 500 gives
			// bases 100, 200, 300 and 400.
			float base = height * (i + 1) / (CURVES + 1);
			// A swing of a quarter of the height can carry a curve past the view's edge: base 100
			// with swing 125 can reach -25.
			float swing = height / 4f;
			path.reset();
			path.moveTo(0, base + swing * (float) Math.sin(shift));
			path.cubicTo(width / 3f, base + swing * (float) Math.sin(shift * 1.3f + 1),
					width * 2 / 3f, base + swing * (float) Math.cos(shift * 0.7f + 2),
					width, base + swing * (float) Math.cos(shift));
			paint.setColor(COLORS[i % COLORS.length]);
			canvas.drawPath(path, paint);
		}
		// phase grows without limit; sin and cos keep every point within base plus or minus swing.
		phase += 0.05f;
	}
}
