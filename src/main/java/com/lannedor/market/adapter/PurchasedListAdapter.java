/*
 * Backs a list of packages in which each row shows a PackageModel's name, price, version and
 * rating, with its icon loaded asynchronously through ImageLoaderAsync. Loaded icons are not set
 * on the view directly: the custom BitmapDisplayer wraps each one in a DisplayImageTask, pushes it
 * onto a SequentialTaskRunner and stores the returned handle in the ImageView's tag. When a
 * recycled row is rebound to another package, getView cancels both the pending load and any queued
 * display task before starting the new load, so the previous package's icon cannot land on the
 * reused row.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.lannedor.cando.common.task.SequentialTaskRunner;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.util.StringUtil;
import com.lannedor.market.util.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lannedor.market.image.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class PurchasedListAdapter extends BaseAdapter {
    /**
     * Deferred icon assignment run by the sequential runner: a positive resId wins, otherwise the
     * bitmap is set, so -1 marks a bitmap task.
     */
    static class DisplayImageTask extends Task {
        int resId = -1;
        ImageView imageView = null;
        Bitmap bmp = null;

        public DisplayImageTask(ImageView img, int resId, Bitmap bmp) {
            imageView = img;
            this.resId = resId;
            this.bmp = bmp;
        }

        @Override
        public void onExecute() {
            if (resId > 0) imageView.setImageResource(resId);
            else
                imageView.setImageBitmap(bmp);

        }
    }

    public static class AppItemHolder {
        public ImageView icon;
        public TextView name;
        public TextView version;
        public TextView price;
        public RatingBar rate;

        public PackageModel info;
        /**
         * Pending load returned by ImageLoaderAsync; it is cancelled when the row is rebound to a
         * different package.
         */
        public Future iconLoadFuture;
    }

    Context mContext;
    LayoutInflater inflater;
    /**
     * Raw backing list handed out by getAppList; items are cast to BaseModel, and only
     * PackageModel entries get a full row.
     */
    List apps = new ArrayList();
    int listRowEvenColor, listRowOddColor;

    DisplayImageOptions iconDisplayOptions;
    /**
     * Queue for icon display tasks; icon views keep the Integer handle returned by its push in
     * their tag, with -1 meaning nothing is queued.
     */
    SequentialTaskRunner iconSequentialDisplayer;
    BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
        @Override
        public void display(int resId, ImageView img) {
            // The handle is kept in the tag so getView can cancel this task if the row is reused
            // before the task runs.
            img.setTag(iconSequentialDisplayer.push(new DisplayImageTask(img, resId, null)));
        }

        @Override
        public Bitmap display(Bitmap bmp, ImageView img) {
            img.setTag(iconSequentialDisplayer.push(new DisplayImageTask(img, -1, bmp)));
            // Returns the bitmap at once, although it is shown only when the queued task runs.
            return bmp;
        }
    };

    public PurchasedListAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);

        iconDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .handler(new Handler(Looper.getMainLooper()))
                .displayer(bmpDisplayer)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .build();

        iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);

        listRowEvenColor = ViewUtil.getThemeColor(context, R.attr.listRowEvenBg);
        listRowOddColor = ViewUtil.getThemeColor(context, R.attr.listRowOddBg);
    }

    public List getAppList() {
        return apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        // An index at or past the end yields null instead of throwing, which getItemId relies on.
        if (i < apps.size())
            return (BaseModel) apps.get(i);
        else return null;
    }

    @Override
    public long getItemId(int i) {
        // Yields the package id, or -1 when the index is past the end or the item is not a
        // PackageModel.
        BaseModel m = (BaseModel) getItem(i);
        if (m != null && (m instanceof PackageModel)) {
            return ((PackageModel) m).id;
        } else return -1;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup itemView) {
        BaseModel m = (BaseModel) apps.get(position);
        // Other model types get a plain empty View; its tag is not a holder, so it is never reused
        // as a package row.
        if (m instanceof PackageModel) {
            PackageModel app = (PackageModel) m;
            AppItemHolder holder = null;
            if (oldView != null && oldView.getTag() instanceof AppItemHolder) {
                // riuso vista
                holder = (AppItemHolder) oldView.getTag();
            } else {
                oldView = inflater.inflate(R.layout.package_list_item, null);
                holder = new AppItemHolder();
                holder.icon = (ImageView) oldView.findViewById(R.id.list_package_item_icon);
                // Starts with no queued task, so the later Integer cast and cancel always find a
                // value.
                holder.icon.setTag(-1);
                holder.name = (TextView) oldView.findViewById(R.id.list_package_item_name);
                holder.price = (TextView) oldView.findViewById(R.id.list_package_price);

                holder.version = (TextView) oldView.findViewById(R.id.list_package_version);
                holder.rate = (RatingBar) oldView.findViewById(R.id.list_package_rate);
            }
            // debouncing, se è sempre lo stesso pacchetto non faccio nulla
            if (holder.info==null || holder.info.id != app.id) {
                // A freshly inflated holder has null info, so a new row always takes this branch
                // and gets its tag set below.
                holder.info = app;

                holder.name.setText(app.getDisplayName());
                // The price is divided by 10 before formatting; for example, a price of 1990 is
                // passed on as 199.
                holder.price.setText(StringUtil.formatPrice(app.price / 10));
                holder.version.setText(app.versionName);
                holder.rate.setRating(app.rateAverage);
                // Order matters: stop the pending download, drop any queued display task named by
                // the tag, reset the tag, blank the icon, and only then start the new load.
                if (holder.iconLoadFuture != null) {
                    holder.iconLoadFuture.cancel(true);
                    holder.iconLoadFuture = null;
                }
                iconSequentialDisplayer.cancel((Integer) holder.icon.getTag());
                holder.icon.setTag(-1);
                holder.icon.setImageBitmap(null);
                holder.iconLoadFuture = ImageLoaderAsync.Instance.displayImage(
                        ImageLoaderUtil.iconUri("" + holder.info.id, holder.info.namespace, "" + holder.info.versionCode),
                        holder.icon,
                        iconDisplayOptions,
                        null);

                oldView.setTag(holder);
            }
            // Applied outside the rebind check because the same package can move to a position of
            // the other parity; for example, position 3 gives the odd color.
            oldView.setBackgroundColor(position % 2 == 0 ? listRowEvenColor : listRowOddColor);
            return oldView;
        } else
            return new View(mContext);
    }
}
