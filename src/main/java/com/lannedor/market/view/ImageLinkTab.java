/*
 * Builds a horizontal row of equally weighted image tabs from an array of drawable resource ids,
 * tints each tab with colorNormal and the selected one with colorSelected, and draws optional
 * divider drawables between tabs. The ids come from the tabs XML attribute in init or from
 * setTabImages, and both paths end in initTabs, which rebuilds the child views and imgTabs
 * together and selects tab 0. A tab click goes through onTabClicked to setSelected and then to the
 * optional OnTabClickListener.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannedor.market.R;
import com.lannedor.market.util.LocaleUtil;
import com.lannedor.market.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageLinkTab extends LinearLayout {
    Context mContext;
    /**
     * Drawable resource ids, one per tab; null until the XML attribute or setTabImages supplies
     * them.
     */
    int[] tabs;
    int tabPadding;
    int colorNormal, colorSelected;
    List<ImageView> imgTabs = new ArrayList<ImageView>();
    /**
     * Index into imgTabs of the tinted tab, or -1 when none is selected, so setSelected knows
     * which tab to restore.
     */
    int lastSelected = -1;

    Drawable dividerBackground;
    int dividerWidth = 0, dividerPadding = 0;

    OnTabClickListener onTabClickListener;

    public ImageLinkTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public ImageLinkTab(Context context) {
        super(context);
        // init is not called here, so the row stays empty until setTabImages, and orientation and
        // weight sum keep the LinearLayout defaults.
        mContext = context;
    }

    public ImageLinkTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }

    void init(AttributeSet attrs) {
        TypedArray ta = mContext.obtainStyledAttributes(attrs,
                R.styleable.MyControl);
        int resId = ta.getResourceId(R.styleable.MyControl_tabs, 0);
        if (resId != 0) {
            this.tabs = ViewUtil.getIntTypedArray(resId);
        }

        dividerBackground = ta.getDrawable(R.styleable.MyControl_tabDividerResource);
        dividerWidth = ta.getDimensionPixelSize(R.styleable.MyControl_tabDividerWidth, 0);
        dividerPadding = ta.getDimensionPixelSize(R.styleable.MyControl_tabDividerPadding, 0);

        tabPadding = ta.getDimensionPixelSize(R.styleable.MyControl_tabPadding, 0);
        colorNormal = ta.getColor(R.styleable.MyControl_colorNormal, Color.BLACK);
        colorSelected = ta.getColor(R.styleable.MyControl_colorSelected, Color.WHITE);
        ta.recycle();

        super.setOrientation(LinearLayout.HORIZONTAL);
        // With a weight sum of 1 each tab gets weight 1/n; for 4 tabs that is 0.25 each, a quarter
        // of the width.
        super.setWeightSum(1.0f);

        initTabs();
    }

    public void setTabImages(int[] resourceIDs) {
        this.tabs = resourceIDs;
        initTabs();
    }

    void initTabs() {
        removeAllViews();
        imgTabs.clear();
        // Reset before the early return so an empty array leaves no stale selection pointing into
        // the cleared list.
        lastSelected = -1;
        if (tabs == null || tabs.length == 0)
            return;
        float weight = 1.0f / tabs.length;
        imgTabs.clear();

        for (int i = 0; i < tabs.length; i++) {
            ImageView imgTab = new ImageView(mContext);
            imgTab.setImageResource(tabs[i]);
            imgTab.setBackgroundResource(R.drawable.white_selector);
            imgTab.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgTab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            // The tag is the array index i, read back in onTabClicked, so it stays the logical
            // index even when right-to-left insertion reverses the visual order.
            imgTab.setTag(i);
            imgTab.setOnClickListener(onTabClicked);
            imgTab.setColorFilter(colorNormal, PorterDuff.Mode.MULTIPLY);

            imgTab.setLayoutParams(new LayoutParams(0,
                    LayoutParams.MATCH_PARENT, weight));
            // Inserting at position 0 puts the first tab at the right edge, while imgTabs still
            // keeps array order.
            if (LocaleUtil.RightToLeft) {
                this.addView(imgTab, 0);
            } else {
                this.addView(imgTab);
            }
            imgTabs.add(imgTab);
        }
        lastSelected = -1;

        setSelected(0);
    }

    /**
     * index must be within imgTabs or get throws; the previous tab is set back to colorNormal
     * before the new one is tinted.
     */
    public void setSelected(int index) {
        if (lastSelected >= 0) {
            imgTabs.get(lastSelected).setColorFilter(colorNormal,
                    PorterDuff.Mode.MULTIPLY);
        }
        imgTabs.get(index).setColorFilter(colorSelected,
                PorterDuff.Mode.MULTIPLY);

        lastSelected = index;
    }

    OnClickListener onTabClicked = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();

            setSelected(tag);

            if (onTabClickListener != null) {
                onTabClickListener.onTabClicked(tag);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dividerBackground != null) {
            int vWidth = getMeasuredWidth();
            int c = imgTabs.size();
            // Dividers sit at equal fractions of the measured width: with 300 px and 3 tabs they
            // start at x 100 and 200, each dividerWidth wide and inset vertically by
            // dividerPadding. With no tabs the loop does not run.
            float boxWidth = (float) vWidth / (float) c;
            for (int i = 1; i < c; i++) {
                int x = (int) (boxWidth * i);
                int x2 = x + dividerWidth;
                int y = dividerPadding;
                int y2 = getMeasuredHeight() - dividerPadding - 1;

                dividerBackground.setBounds(x, y, x2, y2);
                dividerBackground.draw(canvas);
            }
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
    }

    public interface OnTabClickListener {
        void onTabClicked(int index);
    }
}
