/*
 * Builds the music screen: an action bar with a search item and title, a ViewPager of nine list
 * pages, and a title indicator bound to that pager. onCreate does all setup in a fixed order: it
 * inflates the layout, looks up the pager and indicator, wraps each list in a full-size container
 * through layoutList, sets the pager adapter, and then binds and styles the indicator. The first
 * page lists categories and the other eight each get their own MusicListAdapter. The indicator
 * background is a striped gradient drawn by titleDrawable.
 */
package com.lannedor.market.music;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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

public class MusicPagesActivity extends  AndActivity {
    ViewPager pager;
    TitlePageIndicator indicator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager and indicator are looked up below from this layout, so it must be set before
        // those findViewById calls.
        setActionBarContentView(R.layout.item_list);

        // The search icon item is registered under R.id.finder_item.
        addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class).setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)), R.id.finder_item);
        getActionBar_2().setTypeface(AppUtil.regularFace(), (int) getResources().getDimension(R.dimen.text_title_size));
        getActionBar_2().setTitle("Music");
        pager= (ViewPager) findViewById(R.id.pager);
        indicator=(TitlePageIndicator) findViewById(R.id.indicator);

       ArrayList<View> layouts=new ArrayList<View>();
       String[] cats=getResources().getStringArray(R.array.music_categories);
       //cat list
        ListView catList=new ListView(this);
        // Category names and their ids come from two separate resource arrays and go to the
        // adapter together.
        CategoryListAdapter catListAdapter=new CategoryListAdapter(this, cats, getResources().getIntArray(R.array.music_categories_id));
        // The category divider line uses a lightened version of the music color.
        int lineColor=ColorUtils.lightenColor(ColorUtils.getColor(R.color.music_color), 0.9f);
        catListAdapter.setLineColor(lineColor);
        catList.setAdapter(catListAdapter);

       // The category list is added first, so it is page 0.
       layouts.add(layoutList(catList));
        //tabs
       ListView musics=new ListView(this);
       musics.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(musics));
        ListView games=new ListView(this);
        games.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(games));
        ListView grams=new ListView(this);
        grams.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(grams));
        ListView constroctions=new ListView(this);
        constroctions.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(constroctions));
        ListView securitys=new ListView(this);
        securitys.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(securitys));
        ListView finances=new ListView(this);
        finances.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(finances));
        ListView communications=new ListView(this);
        communications.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(communications));
        ListView sciences=new ListView(this);
        sciences.setAdapter(new MusicListAdapter(this));
        layouts.add(layoutList(sciences));
        String[] titles=getResources().getStringArray(R.array.music_titles);
        getResources().getIntArray(R.array.app_titles_id);

        // Nine pages are built above, and the music_titles entries are handed over alongside them,
        // so that array lines up with this page order.
        AppsPageAdapter pagerAdapter=new AppsPageAdapter(titles, layouts, this);
        pager.setAdapter(pagerAdapter);
        // Binding happens after setAdapter because TitlePageIndicator needs a pager that already
        // has an adapter.
        indicator.setViewPager(pager);
        // Opens on page 1, the first music list, not the category page.
        indicator.setCurrentItem(1);
        int color=ColorUtils.getColor(R.color.home_background);
        float density=getResources().getDisplayMetrics().density;
        indicator.setFooterColor(color);
        // Sizes are given in pixels, so dp values are scaled by density; at density 2.0 the line
        // is 2px and the underline below is 6px.
        indicator.setFooterLineHeight(1 * density); //1dp
        indicator.setFooterIndicatorHeight(3 * density); //3dp
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        indicator.setTextColor(color);
        indicator.setSelectedColor(color);
        indicator.setTypeface(AppUtil.regularFace());
        indicator.setTextSize(getResources().getDimension(R.dimen.text_medium_size));
        indicator.setBackgroundDrawable(titleDrawable());
    }
    /**
     * Wraps a list in a LinearLayout that fills its parent, so each pager page is a full-size
     * container holding one styled list.
     */
    private LinearLayout layoutList(ListView view){
        LinearLayout pager=new LinearLayout(this);
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams lpList = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpList.leftMargin=0;
        lpList.rightMargin=0;
        lpList.topMargin=0;
        view.setLayoutParams(lpList);
        // A transparent selector shows no highlight when an item is pressed.
        view.setSelector(android.R.color.transparent);
        view.setSmoothScrollbarEnabled(true);
        view.setVerticalScrollBarEnabled(false);
        // A cache color hint of 0 lets the background show through while the list scrolls.
        view.setCacheColorHint(0);
        view.setDividerHeight(0);
        view.setVerticalFadingEdgeEnabled(true);
        // The length is in pixels, so the fade height does not scale with screen density.
        view.setFadingEdgeLength(40);

        pager.addView(view);
        return pager;
    }
    /**
     * Returns a drawable that paints a repeating diagonal stripe pattern in the music color over
     * the whole canvas.
     */
    private PaintDrawable titleDrawable() {
        PaintDrawable shader= new PaintDrawable(){

            @Override
            public void draw(Canvas canvas) {
                // The PaintDrawable's own fill is drawn first, and the gradient rectangle then
                // covers it completely.
                super.draw(canvas);
                Paint paintRect = new Paint();
                paintRect.setAntiAlias(true);
                paintRect.setDither(true);
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int color1= ColorUtils.getColor(R.color.music_color);
                int color2= ColorUtils.lightenColor(color1, 0.9f);
                // The gradient runs from (0,0) to (5,5) and repeats. The lightened color sits at 0
                // and blends to the full music color at the halfway point, then holds to the end
                // of each 5px step. This repetition gives the stripes.
                Shader linearShader = new LinearGradient(0, 0, 5, 5, new int[]{
                        color2, color1
                }, new float[]{0, 0.5f}, Shader.TileMode.REPEAT);
                paintRect.setShader(linearShader);
                // The rectangle uses the canvas size, not the drawable bounds, so it fills the
                // whole canvas.
                canvas.drawRect(new Rect(0, 0, width, height), paintRect);
            }
        };
        return shader;
    }
}
