/*
 * A variant of LeftSpear with a notched left edge, which can show a bitmap instead of the striped
 * fill. It reuses LeftSpear's constructors (the shadow attribute and the long-press shake), its
 * cached path and paint fields, and its reset() and setShadowColor(). It draws its own shape and a
 * shadow that fades out from shadowColor at the top. Its prepare() looks up only the right_msg
 * view.
 */
package com.seldevik.spear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lannedor.market.R;
import com.seldevik.util.ColorUtils;

public class RightSpear extends LeftSpear {
    Bitmap bitmap;
    TextView message;

    public RightSpear(Context context) {
        super(context);
    }

    public RightSpear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A rectangle with a 15-pixel notch cut into the left edge. For a 200x60 view the points
        // are (0,0), (200,0), (200,60), (0,60) and (15,30).
        if (path == null) {
            path = new Path();
            path.moveTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.lineTo(15, getHeight() / 2);
            path.lineTo(0, 0);
            path.close();
        }
        if (hashPaint == null) {
            hashPaint = new Paint();
            hashPaint.setAntiAlias(true);
            hashPaint.setDither(true);
            hashPaint.setStrokeJoin(Paint.Join.ROUND);
            hashPaint.setStrokeCap(Paint.Cap.ROUND);
            int color = ColorUtils.getColor(R.color.spear_background);
            LinearGradient hash = new LinearGradient(0, 0, 3, 3, new int[]{color, ColorUtils.darker(color)}, new float[]{0, .5f}, Shader.TileMode.REPEAT);
            hashPaint.setShader(hash);
        }
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setDither(true);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(ColorUtils.brighter(ColorUtils.getColor(R.color.spear_background)));
            linePaint.setStrokeWidth(1);
        }
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setAntiAlias(true);
            gradientPaint.setDither(true);
            gradientPaint.setStrokeJoin(Paint.Join.ROUND);
            gradientPaint.setStrokeCap(Paint.Cap.ROUND);
            gradientPaint.setStyle(Paint.Style.STROKE);
            // The reverse of LeftSpear's gradient: shadowColor at the top, fully transparent from
            // 90% of the height down, so the upper part of the outline carries the shadow.
            LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), new int[]{shadowColor, 0x00ffffff, }, new float[]{0, .9f}, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
            gradientPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
            gradientPaint.setStrokeWidth(5);
        }
        // save and restore limit the clip to the bitmap, so the outline strokes below are not
        // clipped. The null source rect takes the whole bitmap and stretches it to the view's
        // bounds without keeping its aspect ratio, and the notch area is clipped away.
        if (bitmap != null) {
            canvas.save();
            canvas.clipPath(path);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth
                    (), getHeight()), null);
            canvas.restore();
        } else {
            canvas.drawPath(path, hashPaint);
        }
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, gradientPaint);
    }

    /**
     * The bitmap is used on the next draw. Passing null brings back the striped fill.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Does not call LeftSpear.prepare, so the inherited title and msg fields stay null, and the
     * inherited setTitle, setTypeface and setTextSize throw NullPointerException on this view.
     */
    @Override
    public void prepare() {
        message = (TextView) findViewById(R.id.right_msg);
    }

    public TextView getMessage() {
        return message;
    }
}
