/*
 * Animates a FrameLayout's own height between the height it had on screen and the total height its
 * children need, switching direction on each click. onMeasure records the full content height in
 * mMeasuredHeight. expand and collapse start an ExpandAnimation that rewrites the layout params
 * height on every frame, and onAnimationEnd flips the expanded flag only when that animation
 * completes. After each layout, refreshController finds a controller image and a header among the
 * parent's views by resource id, gives them the same click listener, and sets the controller icon
 * to match the state.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lannedor.market.R;

public class VerticalExpandableLayout extends FrameLayout implements Animation.AnimationListener {

	/**
	 * Resource ids come from the MyControl attributes in init. They stay 0 when an attribute is
	 * absent, and also with the one-argument constructor, which skips init.
	 */
	int expandResourceId, collapseResourceId, controllerResourceId, headerResourceId;
	ImageView controller;
	Context mContext;
	/**
	 * Collapsed height, taken from getHeight() on the first expand; -1 means it has not been taken
	 * yet. Every later collapse animates back to this value.
	 */
	int mStartHeight = -1;
	boolean expanded = false;
	View header;

	/**
	 * Sum of the children's measured heights, which is the height expand animates to.
	 */
	int mMeasuredHeight;

	static final String TAG_COLLAPSE = "1";
	static final String TAG_EXPAND = "2";

	public VerticalExpandableLayout(Context context) {
		super(context);
		mContext = context;
	}

	public VerticalExpandableLayout(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		init(context, attr);
	}

	public VerticalExpandableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs) {

		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.MyControl);

		// Read values from the "attr" array
		for (int i = 0; i < attr.getIndexCount(); i++) {
			int itemId = attr.getIndex(i);
			switch (itemId) {

			case R.styleable.MyControl_collapseDrawable: {
				collapseResourceId = attr.getResourceId(itemId, 0);
				break;
			}
			case R.styleable.MyControl_expandDrawable: {
				expandResourceId = attr.getResourceId(itemId, 0);
				break;
			}
			case R.styleable.MyControl_controller: {
				controllerResourceId = attr.getResourceId(itemId, 0);
				break;
			}
			case R.styleable.MyControl_header: {
				headerResourceId = attr.getResourceId(itemId, 0);
				break;
			}
			}
		}
		attr.recycle();

		// The layout itself toggles on click, as do the controller and header once found.
		setOnClickListener(controllerClicked);
	}

	void refreshController() {
		if (isInEditMode())
			return;
		if (controller == null) {
			// getParent() is cast to ViewGroup, so this view must sit in a ViewGroup that also
			// holds the controller and header views.
			controller = (ImageView) ((ViewGroup) getParent()).findViewById(controllerResourceId);
			if (controller != null) {
				// This is decided once, on the first successful lookup: if the content already
				// fits, the controller is hidden and gets no listener.
				if (needsExpand()) {
					controller.setOnClickListener(controllerClicked);
				} else {
					controller.setVisibility(View.GONE);
				}
			}
		}
		if (controller != null && controller.getVisibility() == View.VISIBLE) {
			// Expanded shows the collapse drawable; collapsed shows the expand drawable.
			controller.setImageResource(expanded ? collapseResourceId : expandResourceId);
		}
		if (header == null) {
			header = ((ViewGroup) getParent()).findViewById(headerResourceId);
			if (header != null) {
				header.setOnClickListener(controllerClicked);
			}
		}
	}

	View.OnClickListener controllerClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (expanded) {
				collapse();
			} else {
				expand();
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height mode UNSPECIFIED lets each child report its full height instead of being clipped.
		// For example, children of 120 and 80 give mMeasuredHeight 200 even when the layout is
		// only 100 tall.
		int measuredSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);

		mMeasuredHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, measuredSpec);

			mMeasuredHeight += child.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after every layout, so failed lookups are retried and the icon follows the state.
		refreshController();
	}

	/**
	 * Interpolates a view's layout params height from startHeight to endHeight.
	 */
	public static class ExpandAnimation extends Animation {
		private int startHeight;
		private int endHeight;
		private View view;
		private ViewGroup.LayoutParams lp;
		/**
		 * Once ResetViewLayout sets this, applyTransformation stops changing the height.
		 */
		boolean reset = false;
		String tag = "";

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public ExpandAnimation(View v, int startHeight, int endHeight) {
			view = v;
			lp = view.getLayoutParams();
			this.startHeight = startHeight;
			this.endHeight = endHeight;
		}

		public void ResetViewLayout() {
			reset = true;
			view.setLayoutParams(lp);
			view.requestLayout();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (!reset) {
				float heightDelta = endHeight - startHeight;
				// Linear blend of the two heights. With start 100, end 200 and interpolatedTime
				// 0.5, the height is 100 + round(100 * 0.5) = 150.
				lp.height = startHeight + Math.round(heightDelta * interpolatedTime);
				view.setLayoutParams(lp);
				view.postInvalidate();
			}
		}

		@Override
		public boolean willChangeBounds() {
			// Tells the animation framework that the view's bounds change while this runs.
			return true;
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return false;
		}
	}

	public void expand() {
		if (expanded) {
			return;
		}
		// Only the first expand records the current height as the collapsed height.
		if (mStartHeight < 0) {
			mStartHeight = getHeight();
		}
		ExpandAnimation animation;
		animation = new ExpandAnimation(this, mStartHeight, mMeasuredHeight);
		animation.setTag(TAG_EXPAND);
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(this);
		this.startAnimation(animation);
		invalidate();
	}

	public void collapse() {

		if (!expanded) {
			return;
		}
		ExpandAnimation animation;
		// Runs the reverse of expand, from the full content height back to mStartHeight, with
		// stronger deceleration.
		animation = new ExpandAnimation(this, mMeasuredHeight, mStartHeight);
		animation.setTag(TAG_COLLAPSE);
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator(2));
		animation.setAnimationListener(this);
		this.startAnimation(animation);
		invalidate();

	}

	@Override
	public void onAnimationEnd(Animation a) {
		// The tag tells which direction finished. expanded changes only here, so it stays
		// unchanged while an animation is still running.
		if (a instanceof ExpandAnimation) {
			if (((ExpandAnimation) a).getTag().equals(TAG_EXPAND)) {
				expanded = true;
				refreshController();
			} else if (((ExpandAnimation) a).getTag().equals(TAG_COLLAPSE)) {
				expanded = false;
				refreshController();
			}
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Collapses when expanded, else expands.
	 */
	public void toggleExpand() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean needsExpand() {
		// True when the content is taller than the view's current height.
		return mMeasuredHeight > getHeight();
	}

	public void setHeightIntact() {
		// Jumps straight to the full content height without animating and without changing
		// expanded.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = mMeasuredHeight;
		setLayoutParams(lp);
	}
}
