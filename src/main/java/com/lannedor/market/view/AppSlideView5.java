/*
 * Shows up to six stacked lists of app packages in a horizontally paged strip, each list
 * optionally headed by a vertical title and all lists paging together. The caller first calls
 * setListCount to create the list slots, then setShowPrice and setListTitle per index, fills the
 * live lists from getListPackages, and finally calls notifyListsChanged. That call needs
 * countAppsPerRow, which the first onMeasure derives from the pager width, so a notify before
 * measuring is recorded in shouldNotify and replayed there. AppSlidePagerAdapter then builds each
 * page by taking the same slice of countAppsPerRow items from every list, and item clicks reach
 * OnAppItemClickListener with the item's PackageModel.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.market.R;
import com.lannedor.market.activity.CategoryListActivity;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.DimenUtil;
import com.lannedor.market.util.GoogleAnalyticsHelper;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class AppSlideView5 extends RelativeLayout {

    Context mContext;
    TextViewEx txtTitle;
    View more;
    View imgEdit;
    ImageView imgMore;
    ViewPager pager;
    DisplayImageOptions displayImageOptions = ImageLoaderConfig.iconDisplayImageOptionsBuilder.displayer(ImageLoaderConfig.simpleBitmapDisplayer).build();
    /**
     * The six title stubs collected in init, in list order; setListCount consumes and clears them,
     * so after its first call with a positive count later calls inflate nothing.
     */
    List<ViewStub> catStubs = new ArrayList<ViewStub>();
    /**
     * One entry per shown list, in stub order; its index is the list index used by setListTitle,
     * setShowPrice, getListPackages and the adapter.
     */
    List<ListInfo> listInfos = new ArrayList<ListInfo>();

    int iBgColor;
    int iCatBgColor;
    int discountBgColor;
    int discountTextColor;
    int dividerColor;
    int headerTextColor;
    Drawable headerBgColor;
    int catTextColor;
    boolean showPagerImgBtn = true;
    /**
     * Read from the forceShowPrice attribute and compared with the FORCE_ values; FORCE_VISIBLE
     * and FORCE_INVISIBLE keep the taller row height even when a list hides prices,
     * FORCE_INVISIBLE also keeps the hidden price text's space, and FORCE_GONE behaves like
     * FORCE_NONE in this code.
     */
    int forceShowPrice = 0;
    static final int FORCE_GONE = 3;
    static final int FORCE_INVISIBLE = 2;
    static final int FORCE_VISIBLE = 1;
    static final int FORCE_NONE = 0;

    /**
     * Minimum item widths in dp per screen size class; onMeasure divides the pager width by the
     * matching one to get countAppsPerRow.
     */
    static final float ITEM_WIDTH_NORMAL = 90;
    static final float ITEM_WIDTH_LARGE = 110;
    static final float ITEM_WIDTH_XLARGE = 130;

    /**
     * Stays -1 until the first onMeasure; notifyListsChanged does not use it until measured is
     * true.
     */
    int countAppsPerRow = -1;
    int countPages = 1;
    boolean measured = false;
    /**
     * Set by every notifyListsChanged call so that the first onMeasure can replay a notify that
     * arrived before the width was known.
     */
    boolean shouldNotify = false;

    OnAppItemClickListener onAppItemClickListener;

    /**
     * Default colors, used when the matching attribute is absent; inflateApp applies them to each
     * item.
     */
    int itemTextColor = 0xFF404040;
    int priceTextColor = 0xFF404040;
    int priceFreeColor = 0xFF999999;
    int priceDiscountColor = 0xFFF54B32;

    static final float EXTRA_HEIGHT = 47;
    /**
     * Row heights in dp for a list with and without the price line; setShowPrice converts the
     * chosen one to pixels and stores it in ListInfo.height.
     */
    static final float ITEM_HEIGHT_WITHOUT_PRICE = 105;
    static final float ITEM_HEIGHT_WITH_PRICE = 126;
    /**
     * Added in raw pixels, not converted from dp, once between each pair of lists when
     * notifyListsChanged sizes the pager.
     */
    static final float DIVIDER_HEIGHT = 2;

    /**
     * Width in dp reserved for the vertical title column; the adapter subtracts it from the item
     * area only when the first list's title is visible.
     */
    static final float CAT_WIDTH = 33;

    /**
     * Shared by every item view; inflateApp puts the PackageModel in the view tag, so any other
     * tag, or a missing listener, makes a click do nothing.
     */
    OnClickListener onItemClicked = new OnClickListener() {

        public void onClick(View v) {
            if (onAppItemClickListener != null) {
                Object o = v.getTag();
                if (o instanceof PackageModel) {
                    onAppItemClickListener.onItemClicked((PackageModel) o);
                }
            }
        }
    };

    /**
     * Attached only while setShowEditList(true) is in effect; starts the category list screen in
     * edit-only mode from the view's context.
     */
    OnClickListener onEditListClicked = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(mContext, CategoryListActivity.class);
            intent.putExtra("EditMode", CategoryListActivity.MODE_EDIT_ONLY);
            mContext.startActivity(intent);
        }
    };

    /**
     * Without attributes init keeps every color at its field default, so background and title text
     * colors stay 0.
     */
    public AppSlideView5(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public AppSlideView5(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public AppSlideView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }

    /**
     * Inflates the layout into this view, collects the title stubs and applies each styled
     * attribute only when present, leaving the field default otherwise.
     */
    void init(AttributeSet attrs) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.view_appslide5, this, true);
        txtTitle = (TextViewEx) findViewById(R.id.appslide_title);
        more = v.findViewById(R.id.view_more);
        imgMore = (ImageView) v.findViewById(R.id.imgMore);
        pager = (ViewPager) v.findViewById(R.id.vpager);
        imgEdit = v.findViewById(R.id.img_edit);
        pager.setOffscreenPageLimit(0);
        // Stub order defines list order: stub1 becomes list 0.
        catStubs.add((ViewStub)findViewById(R.id.stub1));
        catStubs.add((ViewStub)findViewById(R.id.stub2));
        catStubs.add((ViewStub)findViewById(R.id.stub3));
        catStubs.add((ViewStub)findViewById(R.id.stub4));
        catStubs.add((ViewStub)findViewById(R.id.stub5));
        catStubs.add((ViewStub)findViewById(R.id.stub6));

        if (attrs != null) {

            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MyControl);
            forceShowPrice = a.getInt(R.styleable.MyControl_forceShowPrice, 0);
            if (a.hasValue(R.styleable.MyControl_appslide_bgColor)) {
                iBgColor = a.getColor(R.styleable.MyControl_appslide_bgColor, 0);
            }

            // Also stored because setListCount paints each list title with it and the adapter
            // paints the dividers between lists with it.
            if (a.hasValue(R.styleable.MyControl_appslide_catBgColor)) {
                iCatBgColor = a.getColor(R.styleable.MyControl_appslide_catBgColor, 0);
                View bgView = v.findViewById(R.id.lyt_title);
                bgView.setBackgroundColor(iCatBgColor);
            }

            // Only stored here; setListCount applies it to each list title when the titles are
            // inflated.
            if (a.hasValue(R.styleable.MyControl_appslide_catTextColor)) {
                catTextColor = a.getColor(R.styleable.MyControl_appslide_catTextColor, 0xFF000000);
            }

            if (a.hasValue(R.styleable.MyControl_appslide_headerBgColor)) {
                headerBgColor = a.getDrawable(R.styleable.MyControl_appslide_headerBgColor);
                ViewUtil.setBackgroundDrawable(txtTitle, headerBgColor);
            }

            // The same color tints the more icon through a MULTIPLY filter and colors the optional
            // more text.
            if (a.hasValue(R.styleable.MyControl_appslide_headerTextColor)) {
                headerTextColor = a.getColor(R.styleable.MyControl_appslide_headerTextColor, 0xFF000000);
                txtTitle.setTextColor(headerTextColor);
                imgMore.setColorFilter(headerTextColor, PorterDuff.Mode.MULTIPLY);
                TextView textView = (TextView) findViewById(R.id.txt_more);
                if (textView != null) {
                    textView.setTextColor(headerTextColor);
                }
            }

            if (a.hasValue(R.styleable.MyControl_appslide_dividerColor)) {
                dividerColor = a.getColor(R.styleable.MyControl_appslide_dividerColor, 0xFF000000);
                View view = v.findViewById(R.id.dummy_divider);
                view.setBackgroundColor(dividerColor);
            }

            if (a.hasValue(R.styleable.MyControl_appslide_more_icon)) {
                Drawable d = a.getDrawable(R.styleable.MyControl_appslide_more_icon);
                if (imgMore != null) {
                    imgMore.setImageDrawable(d);
                }
            }

            // The item and price colors are only stored here and are read by inflateApp when each
            // page is built.
            if (a.hasValue(R.styleable.MyControl_appslide_itemTextColor)) {
                itemTextColor = a.getColor(R.styleable.MyControl_appslide_itemTextColor, itemTextColor);
            }

            if (a.hasValue(R.styleable.MyControl_appslide_priceTextColor)) {
                priceTextColor = a.getColor(R.styleable.MyControl_appslide_priceTextColor, priceTextColor);
            }

            if (a.hasValue(R.styleable.MyControl_appslide_priceFreeColor)) {
                priceFreeColor = a.getColor(R.styleable.MyControl_appslide_priceFreeColor, priceFreeColor);
            }

            if (a.hasValue(R.styleable.MyControl_appslide_priceDiscountColor)) {
                priceDiscountColor = a.getColor(R.styleable.MyControl_appslide_priceDiscountColor, priceDiscountColor);
            }
            a.recycle();
        }

        discountBgColor = ViewUtil.getThemeColor(mContext, R.attr.appslide_discount_bg_color);
        discountTextColor = ViewUtil.getThemeColor(mContext, R.attr.appslide_discount_text_color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The per-row count is derived once, on the first measure; later measures, even at a
        // different width, keep the first value.
        if (!measured) {
            measured = true;
            int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int w = pager.getMeasuredWidth();

            float blockWidth = 0;
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    blockWidth = ITEM_WIDTH_NORMAL;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    blockWidth = ITEM_WIDTH_LARGE;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    blockWidth = ITEM_WIDTH_XLARGE;
                    break;
                default:
                    blockWidth = ITEM_WIDTH_NORMAL;
                    break;
            }
            // Example: if dp2px(90) gives 270 px and the pager is 1080 px wide, floor(1080 / 270)
            // = 4 items per row on every page.
            countAppsPerRow = (int) Math.floor(w / DimenUtil.dp2px(mContext, blockWidth));

            // Replays a notifyListsChanged that came before measuring, now that countAppsPerRow is
            // known.
            if (shouldNotify) {
                notifyListsChanged();
            }
        }
    }

    /**
     * Caps the count at six, inflates that many title stubs into ListInfo entries painted with the
     * category colors, removes the unused stubs and clears the stub list; a count of zero or less
     * changes nothing.
     */
    public void setListCount(int c) {
        if (c > 0) {
            c = Math.min(c, catStubs.size());
            for (int i=0; i<c; i++) {
                ViewStub stub = catStubs.get(i);
                ViewGroup group = (ViewGroup)stub.inflate();
                ListInfo listInfo = new ListInfo();
                listInfo.lytCatTitle = group;
                View view = listInfo.lytCatTitle;
                view.setBackgroundColor(iCatBgColor);
                listInfo.txtTitle = (VerticalTextView) view.findViewById(R.id.txt_title);
                listInfo.txtTitle.setTextColor(catTextColor);
                listInfos.add(listInfo);
            }
            for (int i=c; i<catStubs.size(); i++) {
                removeView(catStubs.get(i));
            }
            catStubs.clear();
        }
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    /**
     * Out-of-range indexes are ignored; an empty or null title hides the title column, and the
     * adapter reserves CAT_WIDTH only when the first list's title is visible.
     */
    public void setListTitle(int index, String title) {
        if (index >= 0 && index < listInfos.size()) {
            if (!TextUtils.isEmpty(title)) {
                listInfos.get(index).lytCatTitle.setVisibility(VISIBLE);
                listInfos.get(index).txtTitle.setText(title);
            }
            else {
                listInfos.get(index).lytCatTitle.setVisibility(GONE);
            }
        }
    }

    public void setShowMoreButton(boolean b) {
        more.setVisibility(b ? VISIBLE : GONE);
    }

    public void setShowEditList(boolean b) {
        imgEdit.setVisibility(b ? VISIBLE : GONE);
        // Clearing the listener when hidden keeps a hidden edit button from opening the edit
        // screen.
        imgEdit.setOnClickListener(b ? onEditListClicked : null);
    }

    /**
     * Returns the list's own packages list, so callers fill it in place and then call
     * notifyListsChanged; out-of-range indexes give null.
     */
    public List getListPackages(int index) {
        if (index >= 0 && index < listInfos.size()) {
            return listInfos.get(index).packages;
        }
        return null;
    }

    /**
     * The height stored here is what notifyListsChanged sums for the pager and what each page row
     * uses, so a list that never gets this call keeps height 0.
     */
    public void setShowPrice(int index, boolean b) {
        if (index >= 0 && index < listInfos.size()) {
            ListInfo listInfo = listInfos.get(index);
            listInfo.showPrice = b;
            LayoutParams layoutParams = (LayoutParams) listInfo.lytCatTitle.getLayoutParams();
            // the price row keeps its space when it is forced visible or invisible
            b = b || (forceShowPrice == FORCE_VISIBLE) || (forceShowPrice == FORCE_INVISIBLE);
            // Example: with the price shown, 126 dp becomes dp2px(126) pixels for both the title
            // column and the page rows of this list.
            listInfo.height = (int)DimenUtil.dp2px(mContext, b ? ITEM_HEIGHT_WITH_PRICE : ITEM_HEIGHT_WITHOUT_PRICE);
            layoutParams.height = listInfo.height;
            listInfo.lytCatTitle.setLayoutParams(layoutParams);
        }
    }

    public void setOnMoreButtonClickedListener(OnClickListener onClickListener) {
        if (more != null) {
            more.setOnClickListener(onClickListener);
        }
    }

    public View getMoreButtonView() {
        return more;
    }

    /**
     * Only a page selection is reported, as a ui/page_change analytics event; scrolling callbacks
     * do nothing.
     */
    ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {

        }
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        public void onPageSelected(int position) {
            GoogleAnalyticsHelper.Instance.addEvent("ui", "page_change", "");
        }
    };

    /**
     * Rebuilds the pager from the current lists once measured; before that it only sets
     * shouldNotify so onMeasure calls it again.
     */
    public void notifyListsChanged() {
        shouldNotify = true;
        if (measured) {
            int numApps = 0;
            for (ListInfo listInfo: listInfos) {
                numApps = numApps < listInfo.packages.size() ? listInfo.packages.size() : numApps;
            }
            // Pages follow the longest list; example: a longest list of 10 with 4 per row gives
            // ceil(2.5) = 3 pages, and shorter lists leave later pages empty.
            countPages = (int)Math.ceil(numApps / (float)countAppsPerRow);
            float fHeight = 0;
            for (ListInfo listInfo: listInfos) {
                fHeight += listInfo.height;
            }
            // Example: two lists of 378 px each give 756 + 1 × 2 = 758 px of pager height.
            fHeight += (listInfos.size() - 1) * DIVIDER_HEIGHT;
            LayoutParams layoutParams = (LayoutParams) pager.getLayoutParams();
            layoutParams.height = (int)fHeight;
            pager.setLayoutParams(layoutParams);
            // A new adapter every time makes the pager rebuild all pages from the current lists,
            // counts and heights.
            pager.setAdapter(new AppSlidePagerAdapter(this));
            pager.setOnPageChangeListener(onPageChanged);
        }
    }

    public void setOnAppItemClickListener(OnAppItemClickListener l) {
        this.onAppItemClickListener = l;
    }

    public interface OnAppItemClickListener {
        void onItemClicked(PackageModel pack);
    }

    /**
     * Per-list state: the packages the caller fills, the inflated title column and its text view,
     * whether items show a price (true until setShowPrice), and the row height in pixels.
     */
    static class ListInfo {
        public List<PackageModel> packages = new ArrayList<PackageModel>();
        public View lytCatTitle;
        public VerticalTextView txtTitle;
        public boolean showPrice = true;
        public int height;
    }

    /**
     * Reads the slide view's fields at the time each page is built, so counts and colors come from
     * the latest notifyListsChanged.
     */
    static class AppSlidePagerAdapter extends PagerAdapter {
        final AppSlideView5 slideView;

        AppSlidePagerAdapter(AppSlideView5 view) {
            slideView = view;
        }

        @Override
        public int getCount() {
            return slideView.countPages;
        }

        /**
         * Builds a fresh page with one row per list, each holding that list's slice of items for
         * this position.
         */
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(slideView.mContext).inflate(R.layout.view_appslide5_content, null);
            int listCount = slideView.listInfos.size();
            // apps shown on this page span startIndex..endIndex of each list
            int startIndex = position * slideView.countAppsPerRow;
            // Example: with 4 per row, page 1 covers indexes 4 to 7 of every list.
            int endIndex = startIndex + slideView.countAppsPerRow - 1;

            // The item area is the whole view's measured width, minus the title column when the
            // first list's title is visible; example: 1080 - 99 = 981 px, then 981 / 4 = 245 px
            // per item after integer division.
            int blockWidth = (int)(slideView.getMeasuredWidth() - ((listCount > 0 && slideView.listInfos.get(0).lytCatTitle.getVisibility() == VISIBLE) ? DimenUtil.dp2px(slideView.mContext, AppSlideView5.CAT_WIDTH) : 0));

            blockWidth /= slideView.countAppsPerRow;

            List<ViewStub> catStubs = new ArrayList<ViewStub>();
            catStubs.add((ViewStub)layout.findViewById(R.id.cat_stub1));
            catStubs.add((ViewStub)layout.findViewById(R.id.cat_stub2));
            catStubs.add((ViewStub)layout.findViewById(R.id.cat_stub3));
            catStubs.add((ViewStub)layout.findViewById(R.id.cat_stub4));
            catStubs.add((ViewStub)layout.findViewById(R.id.cat_stub5));
            catStubs.add((ViewStub)layout.findViewById(R.id.cat_stub6));

            List<View> dividers = new ArrayList<View>();
            dividers.add(layout.findViewById(R.id.dummy1));
            dividers.add(layout.findViewById(R.id.dummy2));
            dividers.add(layout.findViewById(R.id.dummy3));
            dividers.add(layout.findViewById(R.id.dummy4));
            dividers.add(layout.findViewById(R.id.dummy5));

            for (int i=0; i<listCount; i++) {
                ListInfo l = slideView.listInfos.get(i);
                // The page layout has six row stubs and five dividers; list i uses row stub i and,
                // after the first list, divider i-1 above it.
                ViewGroup lyt = (ViewGroup)catStubs.get(i).inflate();
                lyt.setBackgroundColor(slideView.iBgColor);
                if (i>0) {
                    dividers.get(i-1).setVisibility(View.VISIBLE);
                    dividers.get(i-1).setBackgroundColor(slideView.iCatBgColor);
                }
                ViewGroup.LayoutParams lp = lyt.getLayoutParams();
                lp.height = l.height;
                lyt.setLayoutParams(lp);
                int nApps = 0;
                // Example: with indexes 4 to 7, a list of 6 shows 2 items, a list of 3 shows none
                // and a list of 10 shows 4.
                if (startIndex >= l.packages.size()) {
                    nApps = 0;
                }
                else if (endIndex >= l.packages.size()) {
                    nApps = l.packages.size() - startIndex;
                }
                else {
                    nApps = endIndex - startIndex + 1;
                }
                for (int j=0; j<nApps; j++) {
                    PackageModel packageModel = l.packages.get(j + startIndex);
                    // Each row's children are item stubs taken by position, so item j fills child
                    // j; the stubs left over after nApps are removed below.
                    ViewStub viewStub = (ViewStub)lyt.getChildAt(j);
                    View v = viewStub.inflate();
                    inflateApp(v, packageModel, l.showPrice);
                    lp = v.getLayoutParams();
                    lp.width = blockWidth;
                    v.setLayoutParams(lp);
                }
                while (lyt.getChildCount() > nApps) {
                    lyt.removeViewAt(nApps);
                }
            }
            // Unused row stubs are dropped, and n lists keep only the first n - 1 dividers.
            for (int i=listCount; i<catStubs.size(); i++) {
                layout.removeView(catStubs.get(i));
            }
            if (listCount > 0) {
                for (int i=listCount-1; i<dividers.size(); i++) {
                    layout.removeView(dividers.get(i));
                }
            }
            catStubs.clear();
            dividers.clear();
            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes it directly.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Fills one item view with name, price line, discount badge and icon, and tags it with the
         * model for onItemClicked.
         */
        void inflateApp(View view, PackageModel model, boolean showPrice) {
            TextView t = (TextView)view.findViewById(R.id.txtName);
            t.setTextColor(slideView.itemTextColor);
            t.setText(model.displayName);
            t = (TextView)view.findViewById(R.id.txtChronVisits);
            if (showPrice) {
                // Three price cases: a price of 0 shows the free text at 11 dip, a discounted item
                // shows the price divided by 10 struck through in the discount color, and any
                // other item shows it unstruck in the price color.
                if (model.price == 0) {
                    t.setText(slideView.mContext.getString(R.string.free));
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    t.setTextColor(slideView.priceFreeColor);
                    t.setPaintFlags(t.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else if (model.discountPercent > 0) {
                    t.setText((model.price / 10) + " " + slideView.mContext.getString(R.string.t));
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    t.setTextColor(slideView.priceDiscountColor);
                    t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else {
                    t.setText((model.price / 10) + " " + slideView.mContext.getString(R.string.t));
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    t.setTextColor(slideView.priceTextColor);
                    t.setPaintFlags(t.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            else {
                // With prices hidden the text keeps its space only under FORCE_INVISIBLE, matching
                // the taller row height setShowPrice picked; otherwise it is gone.
                if (slideView.forceShowPrice == AppSlideView5.FORCE_INVISIBLE) {
                    t.setVisibility(View.INVISIBLE);
                }
                else {
                    t.setVisibility(View.GONE);
                }
            }
            // The badge appears for any positive discount, whether or not the price line is shown,
            // with the percent truncated to an int.
            if (model.discountPercent > 0) {
                View panelOfs = view.findViewById(R.id.panelOfs);
                panelOfs.setVisibility(View.VISIBLE);
                t = (TextView)view.findViewById(R.id.txtOfs);
                t.setVisibility(View.VISIBLE);
                t.setText(StringUtil.formatPercent((int)model.discountPercent));
            }
            ImageView imageView = (ImageView)view.findViewById(R.id.imgIcon);
            // The icon address is built from the model's id, namespace and versionCode as strings.
            ImageLoaderUtil.displayImage(ImageLoaderUtil.iconUri(model.id + "", model.namespace, model.versionCode + ""), imageView, ImageLoaderConfig.iconDisplayImageOptions, null);

            view.setTag(model);
            view.setOnClickListener(slideView.onItemClicked);
        }
    }

}
