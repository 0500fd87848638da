/*
 * Shows the games section as a pager of five pages: a category list first, then four endless game
 * lists whose adapters get page titles 1 to 4. In right-to-left layouts the pages and titles are
 * reversed, and the indicator, the navigation popup and reloadActivity map pager indexes back to
 * the original order. The adapters list, filled by createAdapter in page order, is what
 * reloadActivity resets and onDestroy empties. A tap on a game opens GameDetailActivity and a tap
 * on a category opens GameCategoryActivity, each with this class passed as CALLER.
 */
package com.lannedor.market.games;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.apps.AppListAdapter;
import com.lannedor.market.apps.AppsPageAdapter;
import com.lannedor.market.apps.CategoryListAdapter;
import com.lannedor.market.apps.EndlessAppAdapter;
import com.lannedor.market.games.subset.GameCategoryActivity;
import com.lannedor.market.navigation.AndActivity;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.seldevik.item.SpringyList;
import com.seldevik.util.BiDiString;
import com.seldevik.util.ColorUtils;
import com.seldevik.v4.menu.MenuRow;
import com.seldevik.v4.menu.PopupMenu;
import com.viewpagerindicator.TitlePageIndicator;

import greendroid.graphics.drawable.ActionBarDrawable;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GamesPagesActivity extends AndActivity implements AdapterView.OnItemClickListener {
    ViewPager pager;
    TitlePageIndicator indicator;
    PopupMenu menu;
    /**
     * Rows for the popup navigation menu, read from the nav_titles array.
     */
    private BaseAdapter navAdapter = new BaseAdapter() {
        String[] items;

        @Override
        public int getCount() {
            // getCount loads the titles lazily and getItem reads the same array, so getCount must
            // run before getItem; the last title is left out, so six titles give five rows.
            if (items == null)
                items = getResources().getStringArray(R.array.nav_titles);
            return items.length - 1;
        }

        @Override
        public String getItem(int position) {

            return items[position];

        }

        @Override
        public long getItemId(int position) {

            return (long) position;

        }

        @Override
        public View getView(int pos, View arg1, ViewGroup arg2) {
            View view;

            String item = getItem(pos);


            view = LayoutInflater.from(GamesPagesActivity.this).inflate(R.layout.combo_row, null);


            MenuRow row = (MenuRow) view.findViewById(R.id.row);

            // The last row gets the BOTTOM shape and every other row MIDDLE; with five rows,
            // positions 0 to 3 are MIDDLE and 4 is BOTTOM.
            row.setPosition(pos < getCount() - 1 ? MenuRow.RowPosition.MIDDLE : MenuRow.RowPosition.BOTTOM);

            TextView tvCall = (TextView) row.findViewById(R.id.item_text);
            tvCall.setTypeface(AppUtil.regularFace(), Typeface.BOLD);
            tvCall.setGravity(AppUtil.appGravity);
            tvCall.setSingleLine(true);
            tvCall.setEllipsize(TextUtils.TruncateAt.END);
            tvCall.setText(BiDiString.codeBidi(item));
            tvCall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            return view;
        }
    };
    private AdapterView.OnItemSelectedListener navListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                   long arg3) {
            // Right-to-left layouts reverse the pages, so the menu index is mirrored. With
            // five pages, row 0 opens page 4.
            int page = pos;
            if (AppUtil.appGravity == Gravity.RIGHT)
                page = pager.getAdapter().getCount() - pos - 1;

            final int finalPage = page;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pager.setCurrentItem((finalPage), true);
                }
            });


        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };
    /**
     * One EndlessAppAdapter per game list page, added by createAdapter in left-to-right order, so
     * page n's adapter is at index n-1; onDestroy and reloadActivity rely on that order.
     */
    List<EndlessAppAdapter> adapters;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.item_list);


        // add some action bar items
        addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class)
                .setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_search)), R.id.finder_item);

        addActionBarItem(getActionBar_2().newActionBarItem(NormalActionBarItem.class)
                .setDrawable(new ActionBarDrawable(this, R.drawable.ic_action_overflow)), R.id.nav_item);

        // The title size comes from a dimension resource in pixels, truncated to int.
        getActionBar_2().setTypeface(AppUtil.regularFace(), (int) getResources().getDimension(R.dimen.text_title_size));
        getActionBar_2().setTitle(getString(R.string.games));

        pager = (ViewPager) findViewById(R.id.pager);


        indicator = (TitlePageIndicator) findViewById(R.id.indicator);
        ArrayList<View> layouts = new ArrayList<View>();
        adapters = new ArrayList<EndlessAppAdapter>();

        // Category names and ids are parallel arrays handed together to CategoryListAdapter;
        // onItemClick reads the id back through getItemId.
        String[] cats = getResources().getStringArray(R.array.game_categories);
        int[] catIds = getResources().getIntArray(R.array.game_categories_id);
        String[] titles = getResources().getStringArray(R.array.app_titles);
        String[] pageTitles = getResources().getStringArray(R.array.app_page_titles);


        // Page 0 is the category list, with its line colour set to the game colour lightened by
        // 0.9; its clicks reach onItemClick.
        ListView list = new ListView(this);
        CategoryListAdapter endlessAdapter2 = new CategoryListAdapter(this, cats, catIds);
        int color4 = ColorUtils.getColor(R.color.game_color);
        color4 = ColorUtils.lightenColor(color4, 0.9f);
        endlessAdapter2.setLineColor(color4);
        list.setAdapter(endlessAdapter2);
        list.setOnItemClickListener(this);
        layouts.add(layoutList(list));


        // Pages 1 to 4 are springy lists whose adapters take pageTitles[1] to pageTitles[4];
        // pageTitles[0] is unused because page 0 is the category list.
        list = new SpringyList(this);
        list.setAdapter(createAdapter(list, pageTitles[1]));
        layouts.add(layoutList(list));

        list = new SpringyList(this);
        list.setAdapter(createAdapter(list, pageTitles[2]));
        layouts.add(layoutList(list));

        list = new SpringyList(this);
        list.setAdapter(createAdapter(list, pageTitles[3]));
        layouts.add(layoutList(list));

        list = new SpringyList(this);
        list.setAdapter(createAdapter(list, pageTitles[4]));
        layouts.add(layoutList(list));

        // Right-to-left reverses the page views, drops the last title and reverses the rest, so
        // titles [A,B,C,D,E,F] become [E,D,C,B,A]. Arrays.asList writes through to t, and
        // toArray(titles) fills that same array, so titles ends up reversed.
        if (AppUtil.appGravity == Gravity.RIGHT) {
            Collections.reverse(layouts);
            String[] t = new String[titles.length - 1];

            System.arraycopy(titles, 0, t, 0, titles.length - 1);
            titles = t;
            List<String> lst = Arrays.asList(titles);
            Collections.reverse(lst);
            titles = lst.toArray(titles);

        }

        AppsPageAdapter adapter = new AppsPageAdapter(titles, layouts, this);
        pager.setAdapter(adapter);

        indicator.setViewPager(pager);
        // Starts on the first game list: index 1, or after the reversal 5 - 2 = 3, which holds the
        // same page.
        indicator.setCurrentItem((AppUtil.appGravity == Gravity.RIGHT) ? layouts.size() - 2 : 1);

        /** set title colors */
        final int color = ColorUtils.getColor(R.color.home_background);

        // density turns the footer's 1dp line and 3dp underline into pixels.
        final float density = getResources().getDisplayMetrics().density;

        indicator.setFooterColor(color);
        indicator.setFooterLineHeight(1 * density);
        indicator.setFooterIndicatorHeight(3 * density);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        indicator.setTextColor(color);
        indicator.setSelectedColor(color);
        indicator.setTypeface(AppUtil.regularFace());
        indicator.setTextSize(getResources().getDimension(R.dimen.text_medium_size));


        indicator.setBackgroundDrawable(titleDrawable());


        // The popup starts hidden; onHandleActionBarItemClick shows it for the nav_item button,
        // and navListener moves the pager to the chosen row.
        menu = new PopupMenu(this);


        menu.setAdapter(navAdapter);
        menu.setListener(navListener);
    }

    /**
     * Wraps a GameListAdapter, built with status 2 and the page title as its third argument, in an
     * EndlessAppAdapter and appends it to adapters, so the order of calls fixes each page's index.
     */
    private EndlessAppAdapter createAdapter(ListView list, String status) {

        GameListAdapter endlessAdapter = new GameListAdapter(this, 2, status);
        endlessAdapter.setListener(list, this);
        EndlessAppAdapter endlessAppAdapter = new EndlessAppAdapter(endlessAdapter, this);

        adapters.add(endlessAppAdapter);
        return endlessAppAdapter;
    }

    /**
     * Wraps a list in a full-size LinearLayout for the pager, with a transparent selector, no
     * dividers, no vertical scroll bar, a transparent cache colour hint and a 40 px fading edge.
     */
    private LinearLayout layoutList(ListView list) {
        LinearLayout parent = new LinearLayout(this);
        parent.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT
        );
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
        parent.addView(list);
        return parent;
    }

    /**
     * Indicator background: draws the base PaintDrawable, then stripes over the whole canvas. The
     * gradient runs from the lightened colour at (0,0) to the game colour halfway along the
     * (0,0)-(5,5) vector and holds it to the end. REPEAT tiles it, giving stripes about 7 px apart
     * along the diagonal. Each draw builds a new Paint and shader.
     */
    public static PaintDrawable titleDrawable() {


        return new PaintDrawable() {
            @Override
            public void draw(Canvas canvas) {

                super.draw(canvas);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                int width = canvas.getWidth();
                int height = canvas.getHeight();


                int colorPrimary = ColorUtils.getColor(R.color.game_color);
                int to = ColorUtils.lightenColor(colorPrimary, 0.9f);

                LinearGradient link = new LinearGradient(0, 0, 5, 5,
                        new int[]{to, colorPrimary}, new float[]{0,
                        0.5f}, Shader.TileMode.REPEAT);
                paint.setShader(link);

                canvas.drawRect(new Rect(0, 0, width, height), paint);

            }
        };
    }

    /**
     * The adapter type tells the pages apart: an endless adapter means a game list and opens the
     * game detail, and any other adapter is taken to be the page-0 category list.
     */
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {

        if (arg0.getAdapter() instanceof EndlessAppAdapter) {
            EndlessAppAdapter endlessAdapter = (EndlessAppAdapter) arg0.getAdapter();
            // The item is read from the wrapped adapter at the same position, so pos must index
            // its package list.
            PackageModel p = endlessAdapter.getWrappedAdapter().getItem(pos);

            Intent intent = new Intent(GamesPagesActivity.this, GameDetailActivity.class);
            intent.putExtra("item-id", p.getId());

            intent.putExtra("namespace", p.getNamespace());

            intent.putExtra("CALLER", GamesPagesActivity.class.getName());
            startActivity(intent);

        } else {
            CategoryListAdapter endlessAdapter = (CategoryListAdapter) arg0.getAdapter();

            // The category id comes from getItemId and is narrowed from long to int.
            int catId = (int) endlessAdapter.getItemId(pos);
            String category = endlessAdapter.getItem(pos);
            Intent intent = new Intent(GamesPagesActivity.this, GameCategoryActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("category-id", catId);
            intent.putExtra("CALLER", GamesPagesActivity.class.getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // diff is the heap in use, total minus free, in MiB of 1048576 bytes; it is logged before
        // and after the purge.
        long tot = Runtime.getRuntime().totalMemory();
        long fre = Runtime.getRuntime().freeMemory();
        long diff = tot - fre;
        long available_mb = diff / 1048576L;
        System.err.println("available memory is :" + available_mb);
        System.err.println("purge adapters");
        // Each logo bitmap is recycled and its reference dropped, then each package list and the
        // adapters list are cleared, so nothing here still holds the bitmaps when System.gc is
        // requested.
        for (EndlessAppAdapter context : adapters) {
            AppListAdapter adapter = context.getWrappedAdapter();
            for (PackageModel packageModel : adapter.getPackages()) {
                if (packageModel.getLogo() != null)
                    packageModel.getLogo().recycle();
                packageModel.setLogo(null);
            }
            adapter.getPackages().clear();

        }
        adapters.clear();
        System.gc();
        tot = Runtime.getRuntime().totalMemory();
        fre = Runtime.getRuntime().freeMemory();
        diff = tot - fre;
        available_mb = diff / 1048576L;
        System.err.println("available memory after purge :" + available_mb);
        super.onDestroy();
    }

    @Override
    public void reloadActivity() {
        super.reloadActivity();

        // Page 0 is the category list, which has no endless adapter, so it is skipped. Page n
        // resets adapters.get(n-1), and also adapters.get(n) while n < size. With four adapters,
        // page 3 resets 2 and 3, while page 4 resets only its own. Right-to-left reverses
        // the pages, so the pager index is turned back to that order.
        int page = pager.getCurrentItem();
        // In right-to-left, pager index 0 holds original page 4, so 4 - 0 = 4; index 4 holds the
        // category list and maps to 0, which is skipped.
        if (AppUtil.appGravity == Gravity.RIGHT)
            page = adapters.size() - page;
        if (page > 0) {
            //purge current adapter
            EndlessAppAdapter endlessAppAdapter = adapters.get(page - 1);
            AppListAdapter adapter = endlessAppAdapter.getWrappedAdapter();
            adapter.clear();
            endlessAppAdapter.reset();
            //reload next adapter
            if (page < adapters.size()) {
                endlessAppAdapter = adapters.get(page);
                adapter = endlessAppAdapter.getWrappedAdapter();
                adapter.clear();
                endlessAppAdapter.reset();
            }
        }

    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

        // nav_item opens the popup under its own button; every other item, including finder_item,
        // goes to the base class.
        switch (item.getItemId()) {

            case R.id.nav_item:
                menu.show(item.getItemView());
                return true;

            default:
                return super.onHandleActionBarItemClick(item, position);
        }
    }
}
