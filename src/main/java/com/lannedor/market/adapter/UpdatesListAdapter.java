/*
 * Backs a list of available updates, in which each row pairs an UpdatePackageModel's installed
 * version with its target version, publisher and change notes. An update button on each row opens
 * AppDetailsActivity for the target package. Icons are requested through ImageLoaderAsync by
 * namespace, and every result goes through the custom BitmapDisplayer, which queues a
 * DisplayImageTask on a SequentialTaskRunner and stores the returned handle in the icon's tag.
 * Rows are reused through AppItemHolder and rebound only when the target namespace changes,
 * cancelling the old load and display task first.
 */
package com.lannedor.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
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
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.download.update.UpdateManager.UpdatePackageModel;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.IconButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lannedor.market.image.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class UpdatesListAdapter extends BaseAdapter {
    /**
     * Deferred icon assignment: a positive resId is set as a resource, otherwise the bitmap is
     * set.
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
        public TextView publisher;
        public TextView versionFrom;
        public TextView versionTo;
        public TextView changes;
        public IconButton btnUpdate;

        /**
         * Current update bound to the row; its target namespace decides whether getView rebinds.
         */
        public UpdatePackageModel info;
        public Future iconLoadFuture;
    }

    Context mContext;
    LayoutInflater inflater;
    /**
     * apps must hold only UpdatePackageModel entries, since getItem and getView cast them without
     * a type check.
     */
    List apps = new ArrayList();
    int listRowEvenColor, listRowOddColor;

    DisplayImageOptions iconDisplayOptions;
    /**
     * Icon view tags hold the Integer handle returned by this runner's push, with -1 meaning
     * nothing is queued.
     */
    SequentialTaskRunner iconSequentialDisplayer;
    BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
        @Override
        public void display(int resId, ImageView img) {
            // The handle stays in the tag so a later rebind can cancel the task before it runs.
            img.setTag(iconSequentialDisplayer.push(new DisplayImageTask(img, resId, null)));
        }

        @Override
        public Bitmap display(Bitmap bmp, ImageView img) {
            img.setTag(iconSequentialDisplayer.push(new DisplayImageTask(img, -1, bmp)));
            // Returned at once, although the image is set only when the queued task runs.
            return bmp;
        }
    };

    View.OnClickListener onUpdateClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the update stored on the button by getView; while it is null, the click
            // does nothing.
            UpdatePackageModel item = (UpdatePackageModel) view.getTag();
            if (item != null) {
                Intent intent = new Intent(mContext, AppDetailsActivity.class);
                // Opens the details of the update's target package, passed as its id under the
                // "appid" extra.
                intent.putExtra("appid", item.to.id);
                mContext.startActivity(intent);
            }
        }
    };

    public UpdatesListAdapter(Context context) {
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
        // An index at or past the end yields null, so getItemId falls back to -1.
        if (i < apps.size())
            return (UpdatePackageModel) apps.get(i);
        else return null;
    }

    @Override
    public long getItemId(int i) {
        UpdatePackageModel m = (UpdatePackageModel) getItem(i);
        if (m != null) {
            // The id comes from the target side of the update, not from the installed one.
            return m.to.id;
        } else return -1;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup itemView) {
        // Unlike the other adapters, there is no fallback view for other item types here.
        UpdatePackageModel update = (UpdatePackageModel) apps.get(position);

        AppItemHolder holder = null;
        if (oldView != null && oldView.getTag() instanceof AppItemHolder) {
            // riuso vista
            holder = (AppItemHolder) oldView.getTag();
        } else {
            oldView = inflater.inflate(R.layout.package_update_list_item, null);
            holder = new AppItemHolder();
            holder.icon = (ImageView) oldView.findViewById(R.id.list_package_item_icon);
            // The initial -1 keeps the Integer cast before cancel valid on the first bind.
            holder.icon.setTag(-1);
            holder.name = (TextView) oldView.findViewById(R.id.list_package_item_name);
            holder.publisher = (TextView) oldView.findViewById(R.id.list_package_publisher);
            holder.versionFrom = (TextView) oldView.findViewById(R.id.list_package_version_from);
            holder.versionTo = (TextView) oldView.findViewById(R.id.list_package_version_to);
            holder.changes = (TextView) oldView.findViewById(R.id.list_package_changes);
            holder.btnUpdate = (IconButton) oldView.findViewById(R.id.list_package_btn_update);
            // One shared listener serves every row; which update it opens comes from the button
            // tag set on each rebind.
            holder.btnUpdate.setOnClickListener(onUpdateClicked);
            // setLayerType exists only from API 11, hence the guard; the software layer is set
            // once, when the row is inflated.
            if (Build.VERSION.SDK_INT >= 11)
                oldView.findViewById(R.id.list_package_item_root).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // debouncing, se è sempre lo stesso pacchetto non faccio nulla
        if (holder.info == null || !holder.info.to.namespace.equalsIgnoreCase(update.to.namespace)) {
            holder.info = update;

            holder.name.setText(update.to.displayName);
            holder.publisher.setText(update.to.publisherName);
            holder.versionFrom.setText(update.from.versionName);
            holder.versionTo.setText(update.to.versionName);
            holder.changes.setText(update.to.whatsnew);
            // Binds the button to this update so the click listener can read it.
            holder.btnUpdate.setTag(update);

            // Cancel the old load, then the queued display task from the tag, then reset the tag
            // and clear the icon, so no icon of the previous package lands on this row.
            if (holder.iconLoadFuture != null) {
                holder.iconLoadFuture.cancel(true);
                holder.iconLoadFuture = null;
            }
            iconSequentialDisplayer.cancel((Integer) holder.icon.getTag());
            holder.icon.setTag(-1);
            holder.icon.setImageBitmap(null);
            // The icon is requested with displayInstalledAppImage by namespace instead of by a URI
            // built from id and version.
            holder.iconLoadFuture = ImageLoaderAsync.Instance.displayInstalledAppImage(
                    update.to.namespace,
                    holder.icon,
                    iconDisplayOptions);

            oldView.setTag(holder);
        }
        // Set on every call, because the row's parity can change even when the rebind is skipped;
        // for example, position 2 takes the even color.
        oldView.setBackgroundColor(position % 2 == 0 ? listRowEvenColor : listRowOddColor);
        return oldView;
    }
}
