/*
 * A list cell for a book. prepare wires the child views, sets fonts, starts the logo at a
 * placeholder and installs a click handler, after which the setters fill in text, rating, price
 * and logo. onDraw adds a line in itemColor along the bottom, and setItemColor recolours that line
 * and the price text together. A click flashes the background transition and forwards to the
 * delegate only while the top_layer child is visible.
 */
package com.lannedor.market.books;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lannedor.market.R;
import com.lannedor.util.AppUtil;

public class BookCell extends RelativeLayout implements ViewSwitcher.ViewFactory {

	/**
	 * Receives clicks forwarded from the cell, and may stay null, in which case a click only
	 * flashes the background.
	 */
	OnClickListener delegate;
	Paint paint;
	int itemColor;

	/**
	 * The index is a position tag stored for the owner, and the cell itself never reads it.
	 */
	int index;

	TextView name;
	TextView publisher;
	TextView price;

	RatingBar rating;

	ImageSwitcher logo;

	public BookCell(Context context) {
		super(context);
		paint = new Paint();
	}

	public BookCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		if (attrs != null) {
			// itemColor comes from R.styleable.Spear_spearItemColor; if unset it stays 0 and
			// the line is drawn transparent.
			TypedArray attributes = getContext().obtainStyledAttributes(attrs,
					R.styleable.Spear, 0, 0);
			itemColor = attributes.getColor(R.styleable.Spear_spearItemColor,
					0);
			attributes.recycle();
		}
	}

	/**
	 * Unlike the two-argument constructor, this one does not read the styled colour, so itemColor
	 * starts at 0.
	 */
	public BookCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(itemColor);
		paint.setStyle(Paint.Style.STROKE);
		float width = getContext().getResources().getDimension(
				R.dimen.item_line_width);
		paint.setStrokeWidth(width);
		// Draws the line on the last pixel row, inset 10 px from both sides, with its width taken
		// from R.dimen.item_line_width.
		canvas.drawLine(10, getHeight() - 1, getWidth() - 10, getHeight() - 1,
				paint);
	}

	/**
	 * Must run after the cell's children are inflated and before any setter, since the setters
	 * dereference the views found here.
	 */
	public void prepare() {
		logo = (ImageSwitcher) findViewById(R.id.logo);
		logo.setFactory(this);
		logo.setImageResource(R.drawable.logo);
		logo.setInAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in));
		logo.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out));

		name = (TextView) findViewById(R.id.item_name);
		publisher = (TextView) findViewById(R.id.item_publisher);
		rating = (RatingBar) findViewById(R.id.rating);
		price = (TextView) findViewById(R.id.price);

		name.setTypeface(AppUtil.blackFace());
		publisher.setTypeface(AppUtil.regularFace());
		price.setTypeface(AppUtil.regularFace());

		// The background must be a TransitionDrawable because the click handler casts it, so
		// changeBackground with another kind of drawable makes later clicks throw.
		setBackgroundResource(R.drawable.translate);

		setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final TransitionDrawable trDrawable = (TransitionDrawable) getBackground();
				trDrawable.setCrossFadeEnabled(true);
				trDrawable.startTransition(1000);

				// Resets the background once the 1 s transition has run, so each tap replays it
				// from the start.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						trDrawable.resetTransition();
					}
				}, 1000);

				if (findViewById(R.id.top_layer).getVisibility() == View.VISIBLE
						&& delegate != null)
					delegate.onClick(v);
			}
		});
	}

	public void setName(String name) {
		this.name.setText(name);
	}

	public void setPublisher(String name) {
		this.publisher.setText(name);
	}

	public void setPrice(String price) {
		this.price.setText(price);
	}

	public void setRating(float rate) {
		this.rating.setRating(rate);
	}

	public void setLogo(Bitmap logo) {
		this.logo.setImageDrawable(new BitmapDrawable(logo));
	}

	public void setLogo(int logoId) {
		this.logo.setImageResource(logoId);
	}

	/**
	 * Sets item's border color
	 * 
	 * @param itemColor
	 */
	public void setItemColor(int itemColor) {
		this.itemColor = itemColor;
		this.price.setTextColor(itemColor);
	}

	@Override
	public View makeView() {
		ImageView iView = new ImageView(getContext());
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		iView.setBackgroundColor(0);
		return iView;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setItemClickListener(OnClickListener delegate) {
		this.delegate = delegate;
	}

	public void changeBackground(int res) {
		setBackgroundResource(res);
	}
}
