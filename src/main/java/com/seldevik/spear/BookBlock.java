/*
 * Paints a book-like block: onDraw fills the whole canvas with a fine diagonal stripe pattern,
 * then draws a ragged, blurred line three pixels above the bottom edge, shaded toward shadowColor.
 * Both paints are built lazily on the first draw and cached in fields. reset() drops both paints,
 * and setShadowColor() drops the line paint, so the next onDraw rebuilds them with the current
 * size and color.
 */
package com.seldevik.spear;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.seldevik.util.ColorUtils;

public class BookBlock extends RelativeLayout {
    int shadowColor;
    /**
     * Once true it stays true, and onDraw then keeps the color given to setShadowColor.
     */
    private boolean shadowColorSet;
    Paint hashPaint;
    Paint gradientPaint;
    private TextView title;
    private ImageView logo;

    public BookBlock(Context context) {
        super(context);
    }

    public BookBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reread from the book_color resource on every draw, unless a color was given through
        // setShadowColor, so a rebuilt gradient takes that color.
        if (!shadowColorSet) {
            shadowColor = ColorUtils.getColor(R.color.book_color);
        }
        if (hashPaint == null) {
            hashPaint = new Paint();
            hashPaint.setAntiAlias(true);
            hashPaint.setDither(true);
            hashPaint.setStrokeJoin(Paint.Join.ROUND);
            hashPaint.setStrokeCap(Paint.Cap.ROUND);
            int color = ColorUtils.getColor(R.color.spear_background);
            int lighten = ColorUtils.lightenColor(color, .9f);
            // The gradient spans a 5-pixel diagonal and repeats. With stops at 0 and 0.5, each
            // tile blends from the lightened color to the base color over its first half and holds
            // the base color for the rest, which gives diagonal stripes.
            LinearGradient hash = new LinearGradient(0, 0, 5, 5, new int[]{lighten, color}, new float[]{0, .5f}, Shader.TileMode.REPEAT);
            hashPaint.setShader(hash);
        }
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setAntiAlias(true);
            gradientPaint.setDither(true);
            gradientPaint.setStrokeJoin(Paint.Join.ROUND);
            gradientPaint.setStrokeCap(Paint.Cap.ROUND);
            gradientPaint.setStyle(Paint.Style.STROKE);
            gradientPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
            gradientPaint.setStrokeWidth(5);
            // The gradient takes getHeight() when the paint is created and keeps it until reset()
            // or setShadowColor() clears the paint. Example: at height 100 the color reaches
            // shadowColor at y 99, so the line at y 97 is drawn almost fully in it.
            LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), new int[]{0x00ffffff, shadowColor}, new float[]{0, .99f}, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
            // Breaks the line into 4-pixel segments, each shifted by up to 1 pixel, which gives it
            // a ragged edge.
            PathEffect effect = new DiscretePathEffect(4, 1);
            gradientPaint.setPathEffect(effect);
        }
        canvas.drawPaint(hashPaint);
        canvas.drawLine(0, getHeight() - 3, getWidth(), getHeight() - 3, gradientPaint);
    }

    /**
     * Clears both cached paints so the next draw rebuilds them, for example after the view's size
     * changes.
     */
    public void reset() {
        this.hashPaint = null;
        gradientPaint = null;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        shadowColorSet = true;
        gradientPaint = null;
    }
}
