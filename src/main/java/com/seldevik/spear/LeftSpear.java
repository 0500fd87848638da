/*
 * Draws a right-pointing, arrow-shaped panel that holds a title and a message text. onDraw builds
 * an outline path and three paints lazily from the current size and caches them. It then paints
 * the path three times: a striped fill, a thin bright outline, and a blurred stroke shaded toward
 * shadowColor. reset() and setShadowColor() clear the cached pieces so the next draw rebuilds
 * them. prepare() must run after the children exist and before setTitle, setTypeface or
 * setTextSize, because those methods dereference the text views it looks up.
 */
package com.seldevik.spear;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.seldevik.util.ColorUtils;

public class LeftSpear extends RelativeLayout {
    private TextView title;
    private TextView msg;
    int shadowColor;
    Path path;
    Paint hashPaint;
    Paint linePaint;
    Paint gradientPaint;
    /**
     * Both constructors install this listener. Returning true consumes the long press, so no click
     * is performed after it.
     */
    OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Vibrator v1 = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            v1.vibrate(500);
            Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
            startAnimation(shake);
            return true;
        }
    };

    public LeftSpear(Context context) {
        super(context);
        setOnLongClickListener(longClickListener);
    }

    public LeftSpear(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.Spear,
                    0, 0);
            // The default 0x000000 has zero alpha, so a missing
            // attribute gives a transparent shadow. The one-argument constructor also leaves it 0.
            this.shadowColor = a.getColor(R.styleable.Spear_spearShadowColor, 0x000000);
            a.recycle();
        }
        setOnLongClickListener(longClickListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The tip is 15 pixels deep. For a 200x60 view the points are (0,0), (185,0), (200,30),
        // (185,60) and (0,60). getHeight()/2 is integer division, so an odd height puts the tip on
        // the lower whole pixel. The path keeps its first-draw size until reset() clears it.
        if (path == null) {
            path = new Path();
            path.moveTo(0, 0);
            path.lineTo(getWidth() - 15, 0);
            path.lineTo(getWidth(), getHeight() / 2);
            path.lineTo(getWidth() - 15, getHeight());
            path.lineTo(0, getHeight());
            path.close();
        }
        if (hashPaint == null) {
            hashPaint = new Paint();
            hashPaint.setAntiAlias(true);
            hashPaint.setDither(true);
            hashPaint.setStrokeJoin(Paint.Join.ROUND);
            hashPaint.setStrokeCap(Paint.Cap.ROUND);
            int color = ColorUtils.getColor(R.color.spear_background);
            // A 3-pixel repeating diagonal gradient: each tile blends from the base color into its
            // darker shade over the first half, then holds the darker shade, which gives fine
            // stripes.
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
            gradientPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
            gradientPaint.setStrokeWidth(5);
            // A vertical gradient from transparent at the top to shadowColor at 99% of the height,
            // so only the lower part of the stroked outline shows the shadow. It uses the height
            // at the time the paint is built.
            LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), new int[]{0x00ffffff, shadowColor}, new float[]{0, .99f}, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
        }
        // The fill goes first so that the outline and the shaded stroke are drawn on top of it.
        canvas.drawPath(path, hashPaint);
        canvas.drawPath(path, linePaint);
        canvas.drawPath(path, gradientPaint);

    }


    /**
     * Clears every cached piece so the next onDraw rebuilds the path and the paints from the
     * current width, height and colors.
     */
    public void reset() {
        path = null;
        hashPaint = null;
        linePaint = null;
        gradientPaint = null;
    }

    /**
     * Only the gradient paint depends on shadowColor, so only that paint is dropped. The new color
     * appears on the next draw.
     */
    public void setShadowColor(int color) {
        this.shadowColor = color;
        gradientPaint = null;
    }

    /**
     * Looks up the text views among this layout's children. The fields stay null until this runs.
     */
    public void prepare() {
        title = (TextView) findViewById(R.id.title);
        msg = (TextView) findViewById(R.id.detail_msg);
    }

    public void setTitle(String title, String message) {
        this.title.setText(title);
        msg.setText(message);
    }

    public void setTypeface(Typeface type1, Typeface type2) {
        title.setTypeface(type1);
        msg.setTypeface(type2);
    }

    /**
     * TextView.setTextSize(float) takes scaled-pixel units, so these ints act as sp values.
     */
    public void setTextSize(int first, int second) {
        title.setTextSize(first);
        msg.setTextSize(second);
    }
}
