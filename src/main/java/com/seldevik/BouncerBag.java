/*
 * An image view that spins a blurred gradient ring over a round badge and bounces on screen until
 * it is tapped. setNumber paints a filled circle with a number into a copy of a drawable and
 * enables taps, and startBounce runs an endless bounce and lets a long press dismiss it. A tap
 * opens MyStuffActivity on page 1, stops the bounce and hides the parent layout, which must be a
 * RelativeLayout. The ring and the badge circle share one position: an 18dp radius, centred 13dp
 * up and left of the view centre.
 */
package com.seldevik;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannedor.market.R;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.util.AppUtil;
import com.seldevik.a.FloorBounceAnimation;
import com.seldevik.util.BiDiString;
import com.seldevik.util.ColorUtils;

public class BouncerBag extends ImageView implements OnClickListener {
	public BouncerBag(Context context) {
		super(context);
	}

	public BouncerBag(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BouncerBag(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// this is the paint that draws the arc
	Paint arcPaint;
	boolean saw = false;
	float angle = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 // if the program is calling this the first time
		if (arcPaint == null) {
			arcPaint = new Paint();
			arcPaint.setAntiAlias(true);
			arcPaint.setDither(true);
			arcPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));
			arcPaint.setStrokeWidth(4.5f);
			arcPaint.setStyle(Paint.Style.STROKE);

			// we are getting a gradient paint
			int color = getResources().getColor(R.color.game_color);
			int fade = Color.argb(10, Color.red(color), Color.green(color), Color.blue(color));
			// The colour runs from full game_color at the left edge to alpha 10 at half width, and
			// CLAMP keeps the faded colour across the right half.
			LinearGradient gradient = new LinearGradient(0, 0, getWidth(), 0, new int[] { color, fade }, new float[] { 0.0f, 0.5f },
					TileMode.CLAMP);
			arcPaint.setShader(gradient);
		}

		int x = getWidth() / 2;
		int y = getHeight() / 2;
		
		// the cover's radius
		int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());

		// At density 1 in a 100px-wide view, x becomes 50 - 18 + 5 = 37, so the circle sits up and
		// left of centre.
		x = x - radius;
		y = y - radius;

		x = x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		y = y + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

		canvas.save();
		// Rotating about the circle's own centre keeps the outline in place but turns the
		// gradient, which makes the spin. angle grows by 3 degrees per draw and wraps to 0 at 360,
		// so the speed follows how often the view is redrawn.
		canvas.rotate(angle, x, y);
		angle += 3;
		if (angle >= 360)
			angle = 0;
		
		canvas.drawCircle(x, y, radius, arcPaint);

		canvas.restore();
	}

	public void setNumber(int res, int number) {
		try {
			Bitmap oriBitmap = ((BitmapDrawable) getResources().getDrawable(res)).getBitmap();
			// The resource bitmap is not drawn on directly; the circle and text go onto a mutable
			// copy.
			Bitmap mutableBitmap = oriBitmap.copy(oriBitmap.getConfig(), true);
			Canvas c = new Canvas(mutableBitmap);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(true);
			p.setStyle(Paint.Style.FILL);
			p.setColor(ColorUtils.getColor(R.color.book_color));

			int x = c.getWidth() / 2;
			int y = c.getHeight() / 2;
			// the cover's radius
			int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
			x = x - radius;
			y = y - radius;

			x = x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			y = y + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			c.drawCircle(x, y, radius, p);
			p.setStyle(Paint.Style.STROKE);
			p.setStyle(Paint.Style.FILL);
			p.setTypeface(AppUtil.blackFace());
			p.setFakeBoldText(true);
			float f = getResources().getDimension(R.dimen.text_title_size);
			p.setTextSize(f);
			p.setColor(Color.WHITE);
			String txt = "";
			if (AppUtil.appLocale.getLanguage().equalsIgnoreCase("en"))
				txt = String.valueOf(number);
			else
				txt = BiDiString.codeNumbers(String.valueOf(number));
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
			// The text is shifted left by 7dp per character: "12" at density 1 starts 14px left of
			// the circle centre and 7px below it.
			c.drawText(txt, x - txt.length() * size, y + size, p);
			setImageBitmap(mutableBitmap);
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
		// Set even when the drawable is not found, so the view still responds to taps.
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getContext(), MyStuffActivity.class);
		intent.putExtra("page", 1);
		intent.putExtra("CALLER", BouncerBag.class.getName());
		getContext().startActivity(intent);
		stopBounce();
		((RelativeLayout) getParent()).setVisibility(View.INVISIBLE);
	}

	public void startBounce() {
		// A long press hides the badge without opening the activity.
		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				stopBounce();
				((RelativeLayout) getParent()).setVisibility(View.INVISIBLE);
				return true;
			}
		});
		 // initializing of the animation
		FloorBounceAnimation floorbounceanimation = new FloorBounceAnimation(1.25f, 1);
		floorbounceanimation.setDuration(4000);
		floorbounceanimation.setRepeatCount(Animation.INFINITE);		
		startAnimation(floorbounceanimation);
	}

	public void stopBounce() {		
		clearAnimation();
	}
}
