/*
 * A vertical view that inflates a layout holding a ViewPager, a row of indicator dots and a
 * PagerContainer, and shows the images of a list of LinkModel items in a pager that appears
 * endless. The adapter reports Integer.MAX_VALUE pages and maps each page to an item by position
 * modulo the list size. Callers fill the list returned by getItems and then call
 * notifyDataSetChanged, which builds one dot per item and jumps to a page near 10000 that maps to
 * item 0. Page changes move the selected dot and are forwarded to a SlideChangeListener. Taps are
 * caught in onInterceptTouchEvent and mapped to an item from their x position.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.util.DimenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class SlideShowView extends LinearLayout{

	public static interface OnItemClickListener{
		void onItemClicked(LinkModel item);
	}
	
	public static interface SlideChangeListener{
		void onSlideChanged(int index);
		
		void onSlideScrollStateChanged(int scrollState);
	}
	
	private final static long SLIDE_SHOW_TIMEOUT = 15000;//15 seconds
	
	private static final float DEFAULT_ASPECT_RATIO = 2.04F;
	
	private static final int DEFAULT_WIDTH = 306;
	private static final int DEFAULT_HEIGHT = 150;
	
	Context mContext;
	LinearLayout indicator;
	ViewPager pager;
	PagerImageAdapter adapter;
	/**
	 * Shared by reference with the adapter, so edits made through getItems reach the pager once
	 * notifyDataSetChanged is called.
	 */
	List items = new ArrayList();
	OnItemClickListener onItemClickListener;
	SlideChangeListener onSlideChangeListener;
	PagerContainer pagerContainer;
	
	/**
	 * True while the pager is not idle; onPageScrolled only invalidates the container then.
	 */
	boolean mNeedsRedraw = false;
	
	public SlideShowView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	void init(){
		// The layout editor gets an empty view; every other field stays null there.
		if(isInEditMode()){
			return;
		}		
		setOrientation(LinearLayout.VERTICAL);
		
		View rootView = LayoutInflater.from(mContext).inflate(R.layout.slide_show_layout, this, true);
		Point screenSize = DimenUtil.getScreenSize(mContext);
		
		indicator = (LinearLayout)rootView.findViewById(R.id.indicator);
		pager = (ViewPager)rootView.findViewById(R.id.pager);
		pagerContainer = (PagerContainer)rootView.findViewById(R.id.pager_container);
		// Screens over 480 px in both dimensions get a fixed 306x150 dp pager. Smaller screens
		// take the shorter side minus 20 px and divide by the aspect ratio, e.g. min 480 gives
		// width 460 and height (int)(460/2.04) = 225.
		if(screenSize.x>480 && screenSize.y>480){
			ViewGroup.LayoutParams params = pager.getLayoutParams();
			params.width = (int)DimenUtil.dp2px(mContext, DEFAULT_WIDTH);
			params.height = (int)DimenUtil.dp2px(mContext, DEFAULT_HEIGHT);
			pager.setLayoutParams(params);
		}else{
			int min = Math.min(screenSize.x, screenSize.y);
			ViewGroup.LayoutParams params = pager.getLayoutParams();
			params.width = min - 20;
			params.height = (int)((min-20)/DEFAULT_ASPECT_RATIO);
			pager.setLayoutParams(params);
		}
		
		adapter = new PagerImageAdapter(mContext, items, null);
		pager.setAdapter(adapter);
		// Per the ViewPager API, with clipChildren off, pages kept beyond the current one can draw
		// outside the pager's bounds, with 20 px between them.
		pager.setOffscreenPageLimit(screenSize.x>480?2:1);
		pager.setPageMargin(20);
		pager.setClipChildren(false);
		pager.setOnPageChangeListener(onPageChanged);
	}
	
	public List getItems() {
		return items;
	}
	
	@SuppressWarnings("deprecation")
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
		post(new Runnable(){
			@Override
			public void run() {
				// Picks the page nearest 10000 whose position modulo the size is 0, e.g. 3 items:
				// 10000%3 = 1, so page 9999 shows item 0. It runs later from the view's queue; the
				// jump fires onPageSelected, which then marks the matching dot.
				int offset = items.size()>0?(10000%items.size()):0;
				int centerpage = 10000 - offset;
				pager.setCurrentItem(centerpage, false);
			}
		});
		
		indicator.removeAllViews();
		int len = items.size();
		int indicatorSize = (int)DimenUtil.dp2px(mContext, 13);
		int padding = (int)DimenUtil.dp2px(mContext, 5);
		// Each dot is tagged with its item index so onIndicatorClicked can tell which one was
		// pressed; only dots after the first get a left margin.
		for(int i=0;i<len;i++){
			View v = new View(mContext);
			v.setBackgroundResource(R.drawable.bg_indicator);
			LayoutParams params = new LayoutParams(indicatorSize, indicatorSize);
			if(i>0){
				params.leftMargin = padding;
			}
			v.setLayoutParams(params);
			v.setTag(i);
			v.setOnClickListener(onIndicatorClicked);
			indicator.addView(v);
		}
		
		updateIndicator(pager.getCurrentItem());
	}
	
	/**
	 * Takes a pager position, not an item index, and reduces it modulo the item count. It returns
	 * without change when there is no dot for that index, e.g. before any dots are built.
	 */
	void updateIndicator(int index){
		int count = indicator.getChildCount();
		index = items.size()>0?index%items.size():0;
		if(index<0 || index>=count){
			return;
		}
		for(int i=0;i<count;i++){
			indicator.getChildAt(i).setSelected(false);
		}
		indicator.getChildAt(index).setSelected(true);
	}
	
	/**
	 * slideIndex is a pager position; the dot is updated first, then the pager jumps without
	 * animation.
	 */
	public void setCurrentSlide(int slideIndex){
		updateIndicator(slideIndex);
		pager.setCurrentItem(slideIndex, false);
	}
	
	/**
	 * Advances one page with animation, then queues itself again after SLIDE_SHOW_TIMEOUT, so once
	 * posted it repeats until removed from the view's queue.
	 */
	Runnable goNextSlideRunnable = new Runnable() {
		
		@Override
		public void run() {
			pager.setCurrentItem(pager.getCurrentItem()+1, true);
			postDelayed(goNextSlideRunnable, SLIDE_SHOW_TIMEOUT);
		}
	};
	
	public void setOnSlideChangeListener(SlideChangeListener onSlideChangeListener) {
		this.onSlideChangeListener = onSlideChangeListener;
	}
	
	ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int index) {
			updateIndicator(index);
			if(onSlideChangeListener!=null){
				onSlideChangeListener.onSlideChanged(index);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Redraws the container during a drag or settle so that pages drawn outside the
			// pager's bounds follow the scroll.
			if(mNeedsRedraw){
				pagerContainer.invalidate();
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// 0 is the idle scroll state
			mNeedsRedraw = state!=0;
			if(onSlideChangeListener!=null){
				onSlideChangeListener.onSlideScrollStateChanged(state);
			}
		}
	};
	
	View.OnClickListener onIndicatorClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Moves by the difference between the tapped dot and the current item, keeping the
			// pager near its current position. Example with 4 items, current page 10001 (item 1),
			// dot 3: offset 1, difference 2, target 10003, and 10003%4 = 3.
			if(items.size()>0){
				int index = (Integer)view.getTag();
				int offset = pager.getCurrentItem()%items.size();
				int offsettemp = index - offset;
				index = offsettemp + pager.getCurrentItem();
				while(index<0){
					index += items.size();
				}
				setCurrentSlide(index);
			}
		}
	};
	
	/**
	 * Creates one ImageView per visible page. Each view is tagged with its item index and scaled
	 * to fill, and its image is loaded with disc caching.
	 */
	static class PagerImageAdapter extends PagerAdapter{
		
		Context mContext;
		List items;
		DisplayImageOptions displayOptions;
		View.OnClickListener clickListener;
		
		public PagerImageAdapter(Context context, List items, View.OnClickListener clickListener) {
			this.mContext = context;
			this.items = items;
			displayOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.build();
			this.clickListener = clickListener;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView v = null;
			// With an empty or null list no view is made and null is returned as the page key.
			if(items!=null && items.size()!=0){
				position = position%items.size();
				if(items!=null && position<items.size()){
					LinkModel item = (LinkModel)items.get(position);
					v = new ImageView(mContext);
					v.setTag(position);
					v.setOnClickListener(clickListener);
					v.setScaleType(ImageView.ScaleType.FIT_XY);
					container.addView(v);
					ImageLoaderUtil.displayImage(item.image, v, displayOptions, null);
				}	
			}
			
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			// The page count is fixed at Integer.MAX_VALUE, so the pager can be scrolled in either
			// direction for a very long way and wraps through the items.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
	}

	float lastTapUpX;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			lastTapUpX = ev.getX(0);
		}else if(ev.getAction()==MotionEvent.ACTION_UP){
			if(Math.abs(lastTapUpX-ev.getX(0))<20){
				onclick((int)lastTapUpX);
			}
		}else if(ev.getAction()==MotionEvent.ACTION_MOVE){
			// A move of 20 px or more sets the x to -100, so a later ACTION_UP inside the view
			// fails the 20 px tap test.
			if(Math.abs(ev.getX(0)-lastTapUpX)>=20)
				lastTapUpX = -100;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * Maps a tap x to an item. The slot around the pager spans from its left edge minus 10 to its
	 * right edge plus 10, and each step of that width outside the slot moves one item. Example:
	 * pager at 50 with width 300 gives left 40, right 360 and a step of 320. A tap at 10 is 30 px
	 * out, so one step back.
	 */
	void onclick(int x){
		if(onItemClickListener!=null && items.size()>0){
			int index = pager.getCurrentItem()%items.size();
			
			int left = DimenUtil.getRelativeLeft(pager, this)-10;
			int right = pager.getWidth() + left + 20;
			int longWith = right - left;
			if(x<left){
				int offsetX = Math.abs(x-left);
				do{
					index--;
					offsetX -= longWith;
				}while(offsetX>0);
			}else if(x>right){
				int offsetX = Math.abs(x-right);
				do{
					index++;
					offsetX -= longWith;
				}while(offsetX>0);
			}
			
			// Only one wrap is applied; the range check below drops any tap that would need more.
			if(index<0){
				index += items.size();
			}else if(index>=items.size()){
				index -= items.size();
			}
			if(index>=0 && index<items.size()){
				LinkModel item = (LinkModel)items.get(index);
				if(item!=null){
					onItemClickListener.onItemClicked(item);
				}
			}
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
