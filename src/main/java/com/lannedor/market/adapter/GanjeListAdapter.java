/*
 * Shows a list of LinkModel banners, each as a single image sized to fit the screen. When it is
 * built, the adapter works out one image width and height from the screen size, keeping the
 * 306:150 shape. getView applies that size to each newly inflated row. It then loads the link's
 * image through ImageLoaderAsync with memory and disk caching, or shows the app icon when a link
 * has no image. Rows come from ganjeList, which starts empty.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.model.LinkModel;
import com.lannedor.market.util.DimenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class GanjeListAdapter extends BaseAdapter {
    
    private static final int DEFAULT_WIDTH = 306;
    private static final int DEFAULT_HEIGHT = 150;
    /**
     * Width over height, 306 / 150 = 2.04; it is used to derive the height on small screens.
     */
    private static final float DEFAULT_ASPECT_RATIO = (float) DEFAULT_WIDTH / DEFAULT_HEIGHT;
    
    Context mContext;
    LayoutInflater inflater;
    List ganjeList = null;
    
    DisplayImageOptions iconDisplayOptions;

    int imageWidth;
    int imageHeight;

    /**
     * Row cache stored as the view's tag; it also holds the row's LinkModel so it can be read back
     * from the view.
     */
    public class GanjeItemHolder {
        public LinkModel linkModel;
        ImageView imageView;
    }

    public GanjeListAdapter(Context context) {
        super();
        
        mContext = context;
        inflater = LayoutInflater.from(context);
        ganjeList = new ArrayList();
        
        iconDisplayOptions = (new DisplayImageOptions.Builder())
                .displayer(ImageLoaderConfig.simpleBitmapDisplayer)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        
        initImageSize();
    }
    
    /**
     * Screens with either side at most 480 get an image that spans the shorter side minus a margin
     * of 20, with the height taken from the aspect ratio. For example, a 480x800 screen gives a
     * width of 460 and a height of 460 / 2.04 = 225. Larger screens use 306 by 150 dp converted to
     * pixels.
     */
    void initImageSize() {
        
        Point size = DimenUtil.getScreenSize(mContext);
        if ((size.x <= 480) || (size.y <= 480)) {
            int margin = 20;
            int screenMin = Math.min(size.x, size.y);
            imageWidth = screenMin - margin;
            imageHeight = (int) ((imageWidth) / DEFAULT_ASPECT_RATIO);
        } else { // use default sizes
            imageWidth = (int) DimenUtil.dp2px(mContext, DEFAULT_WIDTH);
            imageHeight = (int) DimenUtil.dp2px(mContext, DEFAULT_HEIGHT);
        }
    }

    @Override
    public int getCount() {
        return ganjeList == null ? 0 : ganjeList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end yield null rather than throwing.
        return position < ganjeList.size() ? (LinkModel) ganjeList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if (position < getCount() || position == 0) {
            GanjeItemHolder holder;
            // A row is reused only when its tag is this holder type; any other view is replaced by
            // a fresh inflation.
            if (convertView != null && convertView.getTag() instanceof GanjeItemHolder)
                holder = (GanjeItemHolder) convertView.getTag();
            else {
                holder = new GanjeItemHolder();
                convertView = inflater.inflate(R.layout.list_ganje_item, parent, false);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                
                // The existing layout params are changed in place; only newly inflated rows get
                // the size, and recycled rows keep theirs.
                ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
                lp.height = imageHeight;
                lp.width = imageWidth;
            }
            
            holder.linkModel = (LinkModel) getItem(position);
            // The tag is set on every call, so new rows carry their holder for later reuse.
            convertView.setTag(holder);
            
            // load image
            if (holder.linkModel.image != null)
                ImageLoaderAsync.Instance.displayImage(
                        holder.linkModel.image, holder.imageView, iconDisplayOptions, null);
            else
                holder.imageView.setImageResource(R.drawable.icon);
        } else {
            // Positions that fail the check produce no view.
            convertView = null;
        }
        
        return convertView;
    }
}
