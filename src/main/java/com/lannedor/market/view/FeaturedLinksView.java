/*
 * Row of clickable image slots sized from the screen, exposed through getImageViews so callers can
 * fill them. init builds the children once, at construction. Screens up to 360 dp wide get two
 * images; wider screens get as many fixed-width images as fit, with thin separators between them.
 * Each image carries its slot index under R.id.index, which LinkClickForwarder reads before
 * calling onItemClickListener.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannedor.market.R;
import com.lannedor.market.util.DimenUtil;

import java.util.ArrayList;
import java.util.List;

public class FeaturedLinksView extends RelativeLayout {
	List<ImageView> imgs = new ArrayList<ImageView>();
	
	private static final float ITEMS_ASPECT_RATIO = 2.5f;
	OnItemClickListener onItemClickListener;
	Context mContext;
	
	OnClickListener onClickListener = new LinkClickForwarder(this);
	public FeaturedLinksView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public FeaturedLinksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public FeaturedLinksView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	void init() {
		Point screenSize = DimenUtil.getScreenSize(mContext);
		Point screenSizeInDp = DimenUtil.getScreenSizeInDP(mContext);
		
		imgs.clear();
		removeAllViews();

		if (screenSizeInDp.x <= 360) {
			// Two slots share the pixel width minus 30 px. A 720 px screen gives (720 - 30) / 2 =
			// 345 px wide and 345 / 2.5 = 138 px high.
			int width = (screenSize.x - 30) / 2;
			int height = (int) (width / ITEMS_ASPECT_RATIO);
			
			ImageView img0 = new ImageView(mContext);
			img0.setId(R.id.img0);
			img0.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams layoutParams0 = new LayoutParams(width, height);
			layoutParams0.setMargins(10, 10, 0, 0);
			img0.setLayoutParams(layoutParams0);
			img0.setTag(R.id.index, 0);
			img0.setOnClickListener(onClickListener);
			addView(img0);
			
			ImageView img1 = new ImageView(mContext);
			img1.setScaleType(ImageView.ScaleType.FIT_XY);
			img1.setId(R.id.img1);
			LayoutParams layoutParams1 = new LayoutParams(width, height);
			layoutParams1.addRule(RelativeLayout.RIGHT_OF, R.id.img0);
			layoutParams1.setMargins(10, 10, 0, 0);
			img1.setLayoutParams(layoutParams1);
			img1.setTag(R.id.index, 1);
			img1.setOnClickListener(onClickListener);
			addView(img1);
			
			imgs.add(img0);
			imgs.add(img1);
		} else {
			// Each slot is 150 dp plus 20 px wide, and the count is how many slots fit in the
			// width minus 20 px. If dp2px gives 450, a 1080 px screen fits 1060 / 470 = 2 slots,
			// each 188 px high. A screen narrower than one slot gets none.
			setGravity(Gravity.CENTER_HORIZONTAL);
			int width = screenSize.x - 20;
			int newWidth = (int) DimenUtil.dp2px(mContext, 150) + 20;
			int height = (int) (newWidth / ITEMS_ASPECT_RATIO);
			int numItems = width / newWidth;
			
			imgs.clear();
			
			// index counts every child added, separators included, so ids run R.id.img0, img0 + 1,
			// and so on. Each RIGHT_OF rule therefore points at the child just before it. i counts
			// only images and becomes the click index.
			int i = 0, index = 0;
			while (i < numItems) {
				View vw = null;
				if (i > 0) {
					vw = new View(mContext);
					vw.setId(R.id.img0 + index);
					vw.setBackgroundColor(mContext.getResources().getColor(R.color.writer_text));

					// The separator is 2 px wide, as tall as a slot, with 10 px on each side.
					LayoutParams layoutParams = new LayoutParams(2, height);
					layoutParams.setMargins(10, 10, 10, 0);
					layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.img0 + index - 1);
					vw.setLayoutParams(layoutParams);

					addView(vw);
					index++;
				}
				
				ImageView imageView = new ImageView(mContext);
				imageView.setId(R.id.img0 + index);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				LayoutParams layoutParams = new LayoutParams(newWidth, height);
				layoutParams.setMargins(0, 10, 0, 0);
				if (i > 0)
					layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.img0 + index - 1);
				imageView.setLayoutParams(layoutParams);
				imageView.setTag(R.id.index, i);
				imageView.setOnClickListener(onClickListener);
				addView(imageView);
				
				imgs.add(imageView);
				
				index++;
				i++;
			}
		}
		
	}
	
	/**
	 * Returns the view's own list, not a copy.
	 */
	public List<ImageView> getImageViews() {
		return imgs;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}
	
	public interface OnItemClickListener {
		public void onItemClicked(View view, int index);
	}
}
