/*
 * Shows one image per id in a ViewPager, creating each page's ImageView on demand and handing the
 * id's URI to the image loader with disk caching and a fade-in. init must run first, because it
 * builds the display options and the adapter, and instantiateItem reads those options through the
 * pager. Pages are tagged "v" plus their position so destroyItem can find and remove them.
 * ZoomOutPageTransformer computes scale, translation and alpha for a page from its position
 * offset.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannedor.market.image.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * ViewPager showing one loaded image per id, with fade-in.
 */
public class ImagePager extends ViewPager {
    Context context;
    DisplayImageOptions displayImageOptions;

    ImageAdapter adapter;

    public ImagePager(Context context) {
        super(context);
        this.context = context;
    }

    public ImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * This must be called before any page can appear, because the adapter and display options
     * are created here.
     */
    public void init(long[] ids) {
        setOffscreenPageLimit(0);

        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .displayer(
                        new FadeInBitmapDisplayer(1000))
                .build();

        adapter = new ImageAdapter(this, ids);
        setAdapter(adapter);
    }

    static class ImageAdapter extends PagerAdapter {
        final ImagePager pager;
        long[] ids;

        public ImageAdapter(ImagePager imagePager, long[] ids) {
            super();
            this.pager = imagePager;
            this.ids = ids;
        }

        @Override
        public int getCount() {
            return ids != null ? ids.length : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity
            // comparison matches a page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView img = new ImageView(pager.context);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The tag must match the one destroyItem builds from the same position; if no view
            // carries it, removal is skipped.
            img.setTag("v" + position);

            container.addView(img);

            // The numeric id is turned into its decimal string, so id 42 reaches imageUri as "42";
            // position must stay below ids.length, which getCount reports.
            ImageLoaderUtil.displayImage(ImageLoaderUtil.imageUri("" + ids[position]), img,
                    pager.displayImageOptions, null);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = container.findViewWithTag("v" + position);
            if (view != null) {
                container.removeView(view);
            }
        }
    }

    public static class ZoomOutPageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        final ImagePager pager;

        public ZoomOutPageTransformer(ImagePager pager) {
            this.pager = pager;
        }

        /**
         * position is the page's offset from the centre in page widths: 0 centred, -1 one page
         * left, 1 one page right; outside [-1,1] the page is made fully transparent.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For a 1000x2000 page at position 0.1: scale 0.9, vertMargin 100, horzMargin 50,
                // so translationX = -50 + 50 = 0 and alpha = 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
                // Past an offset of 0.15 the scale stays at MIN_SCALE and alpha at MIN_ALPHA.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
