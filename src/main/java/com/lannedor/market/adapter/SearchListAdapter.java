/*
 * Backs a search result list whose rows show a PackageModel's name, publisher, price, rating and a
 * discount badge, with the icon loaded asynchronously through ImageLoaderAsync. Every loaded icon
 * passes through the custom BitmapDisplayer, which queues a DisplayImageTask on a
 * SequentialTaskRunner and records the returned handle in the icon view's tag. getView reuses rows
 * through AppItemHolder and rebinds a row only when its package id changes. Rebinding cancels the
 * old load and the queued display task before a new load begins.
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

public class SearchListAdapter extends BaseAdapter {
    /**
     * Deferred icon assignment: a positive resId is shown as a resource, and any other value shows
     * the bitmap, which may be null.
     */
    static class DisplayImageTask extends Task {
        int resId = -1;
        ImageView imageView = null;
        Bitmap bmp = null;

        public DisplayImageTask(ImageView img,int resId,Bitmap bmp){
            imageView = img;
            this.resId = resId;
            this.bmp = bmp;
        }
        @Override
        public void onExecute() {
            if(resId > 0) imageView.setImageResource(resId);
            else
                imageView.setImageBitmap(bmp);

        }
    }

    public static class AppItemHolder {
        public ImageView icon;
        public ImageView discountImage;
        public TextView name;
        public TextView publisher;
        public TextView price;
        public TextView discount;
        public RatingBar rate;

        public PackageModel info;
        /**
         * Load started for the current package; it is cancelled before the holder is bound to
         * another one.
         */
        public Future iconLoadFuture;

        /**
         * Zero or a negative percent hides both the badge image and the text. Any positive value
         * shows both and writes the formatted percentage, so a recycled row that had a discount is
         * cleared when the next package has none.
         */
        public void setDiscount(int percent) {
            if (percent <= 0) {
                this.discount.setVisibility(View.GONE);
                this.discountImage.setVisibility(View.GONE);
            } else {
                this.discountImage.setVisibility(View.VISIBLE);
                this.discount.setVisibility(View.VISIBLE);
                this.discount.setText(StringUtil.formatPercent(percent));
            }
        }
    }

    Context mContext;
    LayoutInflater inflater;
    /**
     * Backing list exposed by getAppList and read on every getCount, getItem and getView call.
     */
    List apps = new ArrayList();
    int listRowEvenColor,listRowOddColor;

    DisplayImageOptions iconDisplayOptions;
    /**
     * Tags of icon views hold the Integer handle returned by this runner's push, or -1 when no
     * display task is pending.
     */
    SequentialTaskRunner iconSequentialDisplayer;
    BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
        @Override
        public void display(int resId, ImageView img) {
            // Storing the handle lets getView cancel this task if the row is rebound before it
            // runs.
            img.setTag(iconSequentialDisplayer.push(new DisplayImageTask(img, resId, null)));
        }

        @Override
        public Bitmap display(Bitmap bmp, ImageView img) {
            img.setTag(iconSequentialDisplayer.push(new DisplayImageTask(img, -1, bmp)));
            // The bitmap is returned immediately, while the actual assignment waits in the queue.
            return bmp;
        }
    };

    public SearchListAdapter(Context context)
    {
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

        iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()),50);

        listRowEvenColor = ViewUtil.getThemeColor(context, R.attr.listRowEvenBg);
        listRowOddColor = ViewUtil.getThemeColor(context,R.attr.listRowOddBg);
    }

    public List getAppList(){ return apps; }
    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        // An index at or past the end yields null, so getItemId can return -1 for it.
        if(i<apps.size())
            return (BaseModel)apps.get(i);
        else return null;
    }

    @Override
    public long getItemId(int i) {
        BaseModel m = (BaseModel)getItem(i);
        // -1 stands for "no package" both for an out-of-range index and for a non-PackageModel
        // item.
        if(m!= null && (m instanceof PackageModel)) {
            return ((PackageModel) m).id;
        }
        else return -1;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup itemView) {
        BaseModel m = (BaseModel) apps.get(position);
        // Non-PackageModel items produce an empty View whose tag is not a holder, so it is never
        // picked up for reuse below.
        if(m instanceof PackageModel) {
            PackageModel app = (PackageModel) m;
            AppItemHolder holder = null;
            if (oldView != null && oldView.getTag() instanceof AppItemHolder) {
                // riuso vista
                holder = (AppItemHolder) oldView.getTag();
            } else {
                oldView = inflater.inflate(R.layout.package_suggested_list_item, null);
                holder = new AppItemHolder();
                holder.icon = (ImageView) oldView.findViewById(R.id.list_package_item_icon);
                // The initial -1 keeps the Integer cast before cancel valid on the first bind.
                holder.icon.setTag(-1);
                holder.name = (TextView) oldView.findViewById(R.id.list_package_item_name);
                holder.price = (TextView) oldView.findViewById(R.id.list_package_price);
                holder.publisher = (TextView) oldView.findViewById(R.id.list_package_publisher);
                holder.discount = (TextView) oldView.findViewById(R.id.list_package_discount);
                holder.rate = (RatingBar) oldView.findViewById(R.id.list_package_rate);
                holder.discountImage = (ImageView) oldView.findViewById(R.id.list_package_discount_image);
            }
            // debouncing, se è sempre lo stesso pacchetto non faccio nulla
            if(holder.info==null || holder.info.id!=app.id) {
                // New holders have null info, so they always pass the check and reach the setTag
                // below.
                holder.info = app;

                holder.name.setText(app.getDisplayName());
                // The stored price is divided by 10 before formatting; for example, 2490 is
                // formatted as 249.
                holder.price.setText(StringUtil.formatPrice(app.price / 10));
                holder.publisher.setText(app.publisherName);
                // The value is cast to int before setDiscount applies its greater-than-zero test.
                holder.setDiscount((int) app.discountPercent);
                holder.rate.setRating(app.rateAverage);
                // Cancel the old download first, then the queued display task from the tag, then
                // reset the tag and clear the icon, so no stale icon survives the rebind.
                if (holder.iconLoadFuture != null) {
                    holder.iconLoadFuture.cancel(true);
                    holder.iconLoadFuture = null;
                }
                iconSequentialDisplayer.cancel((Integer)holder.icon.getTag());
                holder.icon.setTag(-1);
                holder.icon.setImageBitmap(null);
                holder.iconLoadFuture = ImageLoaderAsync.Instance.displayImage(
                        ImageLoaderUtil.iconUri("" + holder.info.id, holder.info.namespace, "" + holder.info.versionCode),
                        holder.icon,
                        iconDisplayOptions,
                        null);

                oldView.setTag(holder);
            }
            // Kept outside the rebind check, since a row showing the same package may now sit at a
            // position of the other parity; position 4, for example, takes the even color.
            oldView.setBackgroundColor(position % 2 == 0 ? listRowEvenColor : listRowOddColor);
            return oldView;
        }
        else
            return new View(mContext);
    }
}
