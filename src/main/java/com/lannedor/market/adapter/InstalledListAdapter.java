/*
 * Lists installed packages with icon, display name, version and namespace, on rows whose
 * background alternates by position. Icons load through ImageLoaderAsync, but its displayer does
 * not set them directly. It hands each bitmap to a SequentialTaskRunner on the main looper. The
 * runner's task id is stored as the ImageView's tag, so a recycled row can cancel a display still
 * pending. A row refreshes its text and icon only when its namespace changes, and entries that are
 * not PackageModel render as blank views.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.cando.common.task.SequentialTaskRunner;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lannedor.market.image.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class InstalledListAdapter extends BaseAdapter {
    
    Context mContext;
    LayoutInflater inflater;
    
    List apps = new ArrayList();
    
    int listRowEvenColor;
    int listRowOddColor;
    
    DisplayImageOptions iconDisplayOptions;

    /**
     * Runs queued icon-display tasks on the main thread; push returns an Integer id that cancel
     * takes back.
     */
    SequentialTaskRunner iconSequentialDisplayer;
    
    public static class AppItemHolder {
        public PackageModel info;
        
        public ImageView icon;
        public TextView name;
        public TextView version;
        public TextView namespace;
        
        /**
         * The icon load in flight for this row; it is cancelled when the row is reused for another
         * package.
         */
        public Future iconLoadFuture;
    }
    
    /**
     * Sets either a resource or a bitmap on its ImageView when the runner reaches it.
     */
    static class DisplayImageTask extends Task {

        ImageView imageView;
        int resId = -1;
        Bitmap bmp;

        public DisplayImageTask(ImageView imageView, int resId, Bitmap bmp) {
            this.imageView = imageView;
            this.resId = resId;
            this.bmp = bmp;
        }

        @Override
        public void onExecute() {
            // A positive resId takes precedence; -1 marks the bitmap case.
            if (resId > 0)
                imageView.setImageResource(resId);
            else
                imageView.setImageBitmap(bmp);
        }
    }
    
    public InstalledListAdapter(Context context) {
        super();
        
        mContext = context;
        
        inflater = LayoutInflater.from(context);

        // Empty URIs and failed loads show the generic Android icon. Results go to bmpDisplayer,
        // which is already set here because Java runs field initializers before the constructor
        // body.
        iconDisplayOptions = (new DisplayImageOptions.Builder())
                .cacheInMemory()
                .cacheOnDisc()
                
                .handler(new Handler(Looper.getMainLooper()))
                .displayer(bmpDisplayer)
                
                .showImageForEmptyUri(R.drawable.ic_android)
                .showImageOnFail(R.drawable.ic_android)
                .build();
        
        iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);
        
        // Row colours are read once from theme attributes.
        listRowEvenColor = ViewUtil.getThemeColor(mContext, R.attr.listItemEvenBgColor);
        listRowOddColor = ViewUtil.getThemeColor(mContext, R.attr.listItemOddBgColor);
    }
    
    // queues image display on the sequential runner and keeps the task id in the view tag
    BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
        // Returns the bitmap at once, but setImageBitmap happens later, when the runner reaches
        // the queued task.
        @Override
        public Bitmap display(Bitmap bitmap, ImageView imageView) {
            
            imageView.setTag(iconSequentialDisplayer.push(
                    new DisplayImageTask(imageView, -1, bitmap)));
            return bitmap;
        }
        
        @Override
        public void display(int resId, ImageView imageView) {
            // The fallback-resource path is queued too, so the icon's tag always holds the latest
            // task id.
            imageView.setTag(iconSequentialDisplayer.push(
                    new DisplayImageTask(imageView, resId, null)));
        }
    };
    
    public List getAppList() {
        return apps;
    }
    
    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return position < apps.size() ? (BaseModel) apps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        BaseModel model = (BaseModel) getItem(position);
        // Non-package entries and positions past the end report -1.
        return model != null && model instanceof PackageModel ?
                ((PackageModel) model).id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Unlike getItem, this indexes apps directly, so position must be in range.
        BaseModel model = (BaseModel) apps.get(position);
        
        if (model instanceof PackageModel) {
            PackageModel info = (PackageModel) model;
            
            // check view cache
            AppItemHolder holder;
            // Only views tagged with an AppItemHolder are reused; blank placeholder views fail
            // this check and are replaced.
            if (convertView != null && convertView.getTag() instanceof AppItemHolder)
                holder = (AppItemHolder) convertView.getTag();
            else {
                // Inflated without a parent; the holder is tagged onto the view in the refresh
                // branch below.
                convertView = inflater.inflate(R.layout.list_installed_item, null);
                
                // store control references
                holder = new AppItemHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.appitem_icon);
                // Seeds the tag with an Integer, so the cancel call below has a value before any
                // icon task has been queued.
                holder.icon.setTag(-1);
                holder.name = (TextView) convertView.findViewById(R.id.appitem_name);
                holder.version = (TextView) convertView.findViewById(R.id.version);
                holder.namespace = (TextView) convertView.findViewById(R.id.namespace);
            }
            
            // if the holder is new or the package was changed ...
            if (holder.info == null || !holder.info.namespace.equalsIgnoreCase(info.namespace)) {
                
                // assign itemInfo
                holder.info = info;
                // display values
                holder.name.setText(info.getDisplayName());
                holder.version.setText(info.versionName);
                holder.namespace.setText(info.namespace);
                
                // cancel previous icon load
                if (holder.iconLoadFuture != null) {
                    // cancel(true) allows the running load to be interrupted, so the old package's
                    // icon stops loading.
                    holder.iconLoadFuture.cancel(true);
                    holder.iconLoadFuture = null;
                }
                
                // Drops the display task queued for the previous package, so its bitmap cannot
                // land on this row after the new one.
                iconSequentialDisplayer.cancel((Integer) holder.icon.getTag());
                
                // Clears the id and the image, so the old icon is not shown while the new one
                // loads.
                holder.icon.setTag(-1);
                holder.icon.setImageBitmap(null);
                
                // load icon
                holder.iconLoadFuture =
                        ImageLoaderAsync.Instance
                        .displayInstalledAppImage(info.namespace, holder.icon, iconDisplayOptions);
                
                // assign holder to view to reuse it next time
                convertView.setTag(holder);
            }
            
            // change background color by position
            convertView.setBackgroundColor(position % 2 == 0 ? listRowEvenColor : listRowOddColor);
        } else {
            // Non-package entries get an empty View with no holder tag, so it is never reused as a
            // package row.
            convertView = new View(mContext);
        }
        
        return convertView;
    }
}
