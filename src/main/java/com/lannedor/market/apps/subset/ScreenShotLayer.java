/*
 * Hosts a screenshot gallery. prepare binds a ViewPager and a circle indicator, found among this
 * layout's children, to an adapter over a shared bitmap list, while popUp and popOut animate the
 * whole layer in and out. The adapter reports actualSize pages even when fewer bitmaps exist yet,
 * and those pages show a spinner and poll on the layer's Handler until the list grows. prepare
 * must run after the children exist and before goOn, popUp or popOut, which otherwise meet null
 * fields.
 */
package com.lannedor.market.apps.subset;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lannedor.market.R;
import com.lannedor.util.AnimationListenerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ScreenShotLayer extends LinearLayout {

	ViewPager pager;
	int actualSize;
	CirclePageIndicator indicator;

	/**
	 * The list is kept by reference, so bitmaps the caller appends later are picked up by pages
	 * still waiting.
	 */
	ArrayList<Bitmap> images;
	
	/**
	 * The Handler is created in the constructor, so delayed page fills run on the thread that
	 * built the view.
	 */
	Handler handler;

	public ScreenShotLayer(Context context) {
		super(context);
		
		handler = new Handler();

	}

	public ScreenShotLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		handler = new Handler();
	}

	public void prepare(ArrayList<Bitmap> images, int actualSize) {
		this.images = images;
		this.actualSize = actualSize;

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		
		
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setSnap(true);
	}

	public void goOn(int item) {
		// Moves the pager to page item through the indicator.
		indicator.setCurrentItem(item);
	}

	public void popUp() {

		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.dialog_popup);

		Animation innerAnim = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in);

		// Both animations last 1 s, and the inner fade starts 100 ms later. Fill-after keeps the
		// shown end state once they stop.
		anim.setDuration(1000);
		innerAnim.setDuration(1000);

		innerAnim.setStartOffset(100);

		anim.setFillAfter(true);
		innerAnim.setFillAfter(true);

		innerAnim.setFillAfter(true);

		startAnimation(anim);
		pager.startAnimation(innerAnim);
	}

	public void popOut() {
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.dialog_popout);

		Animation innerAnim = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out);

		anim.setDuration(1000);
		innerAnim.setDuration(1000);

		innerAnim.setStartOffset(100);

		startAnimation(anim);
		pager.startAnimation(innerAnim);

		// The listener is attached right after the animations start and still fires when they
		// finish later. It leaves the layer invisible, still holding its space in the layout.
		anim.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {

				ScreenShotLayer.this.setVisibility(View.INVISIBLE);
			}
		});

	}

	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ImagePagerAdapter() {
			inflater = LayoutInflater.from(getContext());
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			System.out.println("removing view at position " + position);
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// This count may exceed images.size(), and the positions beyond it are the ones that
			// wait for bitmaps.
			return actualSize;
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			final FrameLayout imageLayout = (FrameLayout) inflater.inflate(
					R.layout.item_pager_image, null);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// Loaded pages show their bitmap at once. Later pages show the spinner and are filled
			// in once images reaches this position, checked again every 2 s.
			if (position < images.size())
				imageView.setImageBitmap(images.get(position));
			else {
				spinner.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A page removed by destroyItem has no parent, which ends the polling for
						// it.
						if (imageLayout.getParent() == null)
							return;
						if (position >= images.size()) {
							handler.postDelayed(this, 2000);
							return;
						}
						imageView.setImageBitmap(images.get(position));
						spinner.setVisibility(View.INVISIBLE);
					}
				}, 2000);
			}

			((ViewPager) view).addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
