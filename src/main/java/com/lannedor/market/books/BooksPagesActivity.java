/*
 * Builds the books screen as five pager pages: a category list, then four book lists that differ
 * only by the order string taken from app_page_titles. layoutList wraps each list in a pane, and
 * the pages and titles go to an AppsPageAdapter linked to a TitlePageIndicator with a striped,
 * book-coloured background. When AppUtil.appGravity is Gravity.RIGHT, the page order is reversed
 * and the opening page moves to match.
 */
package com.lannedor.market.books;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.apps.CategoryListAdapter;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.util.AppUtil;
import com.seldevik.util.ColorUtils;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BooksPagesActivity  extends AndActivity  implements AdapterView.OnItemClickListener  {
	
	ViewPager pager;
	TitlePageIndicator indicator;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.item_list);

		addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class)
				.setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)),R.id.finder_item);

 		getActionBar_2().setTypeface(AppUtil.regularFace(),(int) getResources().getDimension(R.dimen.text_title_size));
		getActionBar_2().setTitle(getString(R.string.books));
		
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		
		ArrayList<View> layouts = new ArrayList<View>();
		
		String[] cats = getResources().getStringArray(R.array.book_categories);
		int[] catIds = getResources().getIntArray(R.array.book_categories_id);
		String[] titles = getResources().getStringArray(R.array.app_titles);
		
		// Entries 1 to 4 become the order strings of the four book lists, so the array needs at
		// least five items, and entry 0 is not read.
		String[] pageTitles = getResources().getStringArray(R.array.app_page_titles);
		
		ListView list = new ListView(BooksPagesActivity.this);
		
		// The first page lists book categories by name and id, with a line colour of book_color
		// lightened by 0.9.
		CategoryListAdapter categoryListAdapter = new CategoryListAdapter(BooksPagesActivity.this, cats, catIds);
		int lineColor = ColorUtils.getColor(R.color.book_color);
		lineColor = ColorUtils.lightenColor(lineColor,0.9f);
		categoryListAdapter.setLineColor(lineColor);
					
		list.setAdapter(categoryListAdapter);
		layouts.add(layoutList(list));
		
		list = new ListView(BooksPagesActivity.this);
		list.setAdapter(createAdapter(list,pageTitles[1]));
		layouts.add(layoutList(list));
		
		list = new ListView(BooksPagesActivity.this);
		list.setAdapter(createAdapter(list,pageTitles[2]));
		layouts.add(layoutList(list));
		
		list = new ListView(BooksPagesActivity.this);
		list.setAdapter(createAdapter(list,pageTitles[3]));
		layouts.add(layoutList(list));
		
		list = new ListView(BooksPagesActivity.this);
		list.setAdapter(createAdapter(list,pageTitles[4]));
		layouts.add(layoutList(list));
		
		// right-to-left layout: pages and titles run in reverse order
		if(AppUtil.appGravity == Gravity.RIGHT) {
			Collections.reverse(layouts);
			// Drops the last title, then reverses the rest in place, so titles A to F become E, D,
			// C, B, A to match the five reversed layouts. Arrays.asList writes through to t, and
			// toArray reuses that array because its length fits.
			String[] t = new String[titles.length-1];
			System.arraycopy(titles, 0,t , 0, titles.length-1);
			titles = t;
			List<String> lst = Arrays.asList(titles);
			Collections.reverse(lst);
			titles = lst.toArray(titles);
		}
				
		AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, BooksPagesActivity.this);
		pager.setAdapter(adapter);
		
		indicator.setViewPager(pager);
		// Opens on the first book list: index 1, or in right-to-left order 5 - 2 = 3, which is
		// where index 1 lands after reversal.
		indicator.setCurrentItem(AppUtil.appGravity == Gravity.RIGHT ? layouts.size()-2 : 1);
		
		int color = ColorUtils.getColor(R.color.home_background);
		float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(color);
        indicator.setFooterLineHeight(1 * density);
        indicator.setFooterIndicatorHeight(3 * density);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        indicator.setTextColor(color);
        indicator.setSelectedColor(color);
        indicator.setTypeface(AppUtil.regularFace());
        indicator.setTextSize(getResources().getDimension(R.dimen.text_medium_size));
        
        indicator.setBackgroundDrawable(titleDrawable());
		
	}
	
	/**
	 * Wraps a list in a full-size pane with a transparent selector, no dividers, no scrollbar, and
	 * a 40 px fading edge.
	 */
	private LinearLayout layoutList(ListView list) {
		LinearLayout pane = new LinearLayout(this);
		pane.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
	    params.rightMargin = 0;
	    params.topMargin = 0; 
	    
	    list.setLayoutParams(params);
	    list.setSelector(android.R.color.transparent);
	    list.setSmoothScrollbarEnabled(true);
	    list.setVerticalScrollBarEnabled(false);
	    list.setCacheColorHint(0);
	    list.setDividerHeight(0);
	    list.setVerticalFadingEdgeEnabled(true);
	    list.setFadingEdgeLength(40);
	    pane.addView(list);
	    return pane;
	}
	
	/**
	 * Every book list uses category 3, registers this activity through setListener, and is wrapped
	 * in an EndlessBookAdapter.
	 */
	private EndlessBookAdapter createAdapter(ListView list,String title) {
		BooksListAdapter adapter = new BooksListAdapter(this, 3, title);
		adapter.setListener(list, this);
		EndlessBookAdapter m_adapter = new EndlessBookAdapter(adapter,this);
		return m_adapter;
	}
	
	/**
	 * The body is empty, so taps that reach this listener do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	/**
	 * Builds the indicator background as diagonal bands repeating along (0,0) to (5,5). Each band
	 * runs from book_color lightened by 0.9 to book_color at the halfway point, then stays plain
	 * book_color, and the colours are looked up on every draw.
	 */
	private PaintDrawable titleDrawable() {
		return new PaintDrawable() {
    		@Override
    		public void draw(Canvas canvas) {
    			super.draw(canvas);
    			Paint paint = new Paint();
    			paint.setAntiAlias(true);
    			paint.setDither(true);
    			
    			int w = canvas.getWidth();
    			int h = canvas.getHeight();
    			
    			int color = ColorUtils.getColor(R.color.book_color);
    			int c = ColorUtils.lightenColor(color, 0.9f);
    			
    			Shader shader = new LinearGradient(0,0,5,5, new int[]{c,color}, new float[]{0f,0.5f},Shader.TileMode.REPEAT);
    			paint.setShader(shader);
    			
    			canvas.drawRect(new Rect(0,0,w,h), paint);
    		}
    	};
	}
}
