/*
 * Builds one ImageView per screenshot thumbnail of a package inside a horizontal LinearLayout held
 * by the scroll view, and loads each thumbnail through the image loader. Each view's tag holds its
 * index, which the shared click listener passes on to ItemClickListener.
 */
package com.lannedor.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.DimenUtil;

/**
 * A row of a package's screenshot thumbnails that scrolls sideways. A tap reports the image and
 * its index, which is also the index of the full-size screenshot.
 */
public class AppGalleryView2 extends HorizontalScrollView {

    public static interface ItemClickListener {
        void onItemClicked(ImageView v, int index);
    }

    LinearLayout lytImages;
    ItemClickListener onItemClickListener;

    public AppGalleryView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        lytImages = new LinearLayout(context);
        lytImages.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its content width so it can grow past the view and scroll, and matches the
        // height so the thumbnails fill it.
        addView(lytImages, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setPackage(PackageModel pack) {
        // Clears the previous package's thumbnails, so calling again replaces the row rather than
        // appending to it.
        lytImages.removeAllViews();
        int padding = (int) DimenUtil.dp2px(getContext(), 4);
        for (int i = 0; i < pack.screenShotsThumbnail.size(); i++) {
            ImageView img = new ImageView(getContext());
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 4 dp on each side gives 8 dp between neighbouring thumbnails.
            img.setPadding(padding, 0, padding, 0);
            img.setTag(i);
            img.setOnClickListener(onImageClicked);
            lytImages.addView(img, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The URI is built from the thumbnail entry, the package namespace and its version
            // code, all as strings.
            ImageLoaderUtil.displayImage(ImageLoaderUtil.screenshotUri("" + pack.screenShotsThumbnail.get(i),
                    pack.namespace, "" + pack.versionCode), img, ImageLoaderConfig.iconDisplayImageOptions, null);
        }
    }

    View.OnClickListener onImageClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener, taps are ignored; the tag is the boxed index set in setPackage.
            if (onItemClickListener != null)
                onItemClickListener.onItemClicked((ImageView) v, (Integer) v.getTag());
        }
    };
}
