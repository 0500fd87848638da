/*
 * A screen section that lists the app's downloads in two stacked lists, one for packages already
 * installed and one for packages that are not. A background task fills both lists once, and
 * afterwards rows are added, moved or removed in reaction to download events from DownloadManager
 * and to package install or removal events from PackageChangeReceiver. Each row is a DownloadItem
 * that shows progress and Stop, Continue, Install or Delete buttons and drives the download
 * manager itself. Both listeners stay registered until destroy() is called, so the owner must call
 * it when the view goes away.
 */
package com.lannedor.market.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadManager;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.download.listener.MainThreadDownloadListener;
import com.lannedor.market.image.ImageLoaderConfig;
import com.lannedor.market.image.ImageLoaderUtil;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.service.receiver.PackageChangeReceiver;
import com.lannedor.market.service.receiver.PackageChangeReceiver.OnPackageChangedListener;
import com.lannedor.market.util.AppUtil;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.IconButton;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MyDownloadsView extends RelativeLayout
{
    Context mContext;

    /**
     * Theme colours for alternating row backgrounds, read in init and applied by tuneRowBgColors.
     */
    int listRowEvenColor;
    int listRowOddColor;

    View lytLoading;

    View emptyInstalled;
    View emptyNotInstalled;

    LinearLayout lytInstalled;
    LinearLayout lytNotInstalled;

    RealtimeTaskExecutor taskExecutor;

    /**
     * Rows by int key: addItem stores each row under item.hashCode(), which returns its
     * DownloadInfo's hash, while the listeners below look rows up by the package namespace's hash.
     */
    HashMap downloads = new HashMap();

    /**
     * Moves an existing row between the two lists when its package is installed, replaced or
     * removed; packages with no row are ignored.
     */
    OnPackageChangedListener onPackageChanged = new OnPackageChangedListener() {
        @Override
        public void onPackageAdded(String packageName)
        {
        	// If the row is already a child of the target list, removeView on the other list does
        	// nothing and addView throws IllegalStateException because the row still has a parent;
        	// the catch prints it and leaves the lists unchanged.
        	try
        	{
                if (downloads.containsKey(packageName.hashCode()))
                {
                    DownloadItem item = (DownloadItem) downloads.get(packageName.hashCode());
                    lytNotInstalled.removeView(item);
                    lytInstalled.addView(item);
                    tuneRowBgColors();
                    checkListsVisibilities();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}

        @Override
        public void onPackageRemoved(String packageName)
        {
        	try
        	{
                if (downloads.containsKey(packageName.hashCode()))
                {
                    DownloadItem item = (DownloadItem) downloads.get(packageName.hashCode());
                    lytInstalled.removeView(item);
                    lytNotInstalled.addView(item);
                    tuneRowBgColors();
                    checkListsVisibilities();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}

        // A replaced package is still installed, so this reuses the add path and keeps or moves
        // the row into the installed list.
        @Override
        public void onPackageReplaced(String packageName)
        {
            onPackageAdded(packageName);
		}
    };

    /**
     * Updates rows as the download manager reports progress; events for packages with no row only
     * create one in onDownloadStarted.
     */
    MainThreadDownloadListener generalDownloadListener = new MainThreadDownloadListener(new DownloadListener() {
        @Override
        public void onDownloadStarted(BaseModel data, long start, long total, int percent)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            // A download started somewhere else has no row yet, so one is built from the manager's
            // active DownloadInfo and inserted at index 0, the top of its list.
            if (item == null)
            {
                DownloadInfo info = DownloadManager.Instance.getDownloading(packageModel);

                if (null != info)
                {
                    item = addItem(info, 0);
                    tuneRowBgColors();
                    checkListsVisibilities();
                }
            }

            if (item != null)
            {
                item.progress.setIndeterminate(false);

                // lastPercent starts at -1, so the first report, even 0, always reaches the
                // ProgressBar; later repeats of the same percent skip setProgress.
                if (item.lastPercent != percent)
                {
                    item.lastPercent = percent;
                    item.progress.setProgress(percent);
                }

                item.btnInstall.setVisibility(View.GONE);
                item.btnContinue.setVisibility(View.GONE);
                item.btnStop.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDownloadProgress(BaseModel data, long downloaded, long total, int percent, double speed)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            if (item != null)
            {
                item.progress.setIndeterminate(false);

                if (item.lastPercent != percent)
                {
                    item.lastPercent = percent;
                    item.progress.setProgress(percent);
                }

                item.btnInstall.setVisibility(View.GONE);
                item.btnContinue.setVisibility(View.GONE);
                item.btnStop.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDownloadCompleted(BaseModel data, String filename)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            // Completion, cancel and failure all rebuild the buttons from the DownloadInfo's
            // current state rather than setting them here.
            if (item != null)
            {
                item.initVisibilities();
            }
        }

        @Override
        public void onDownloadCanceled(BaseModel data)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            if (item != null)
            {
                item.initVisibilities();
            }
        }

        @Override
        public void onDownloadFailed(BaseModel data, DownloadException exception)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            if (item != null)
            {
                item.initVisibilities();
            }
        }

        @Override
        public void onDownloadCanceledCompletely(BaseModel data)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            // Rows are only removed here when the user pressed Delete during a download; Delete
            // then cancels first and sets deleteMe, and this final event finishes the removal.
            if (item != null && item.deleteMe)
            {
                item.destroy();
                removeItem(item);
            }
        }

        @Override
        public void onDownloadFailedCompletely(BaseModel data)
        {
            PackageModel packageModel = (PackageModel) data;
            DownloadItem item = (DownloadItem) downloads.get(packageModel.namespace.hashCode());

            if (item != null && item.deleteMe)
            {
                item.destroy();
                removeItem(item);
            }
        }
    });

    public MyDownloadsView(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public MyDownloadsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MyDownloadsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Undoes init: stops the executor and unregisters both listeners so they no longer reach this
     * view, then lets every row clean up.
     */
    public void destroy()
    {
        if (null != taskExecutor)
        {
            taskExecutor.forceShutdown();
        }

        PackageChangeReceiver.unregisterListener(onPackageChanged);
        DownloadManager.Instance.unregisterDownloadListener(generalDownloadListener);

        for (DownloadItem item : (Collection<DownloadItem>) downloads.values())
        {
            item.destroy();
        }
    }

    /**
     * Order matters: loadDownloads needs the executor and the inflated views, because the task's
     * onStart shows lytLoading.
     */
    void init()
    {
        taskExecutor = new RealtimeTaskExecutor("DownloadView", 1, 4);

        inflate(R.layout.view_applist_download2);

        loadDownloads();

        PackageChangeReceiver.registerListener(onPackageChanged);

        listRowEvenColor = ViewUtil.getThemeColor(mContext, R.attr.list_row_even_bg);
        listRowOddColor = ViewUtil.getThemeColor(mContext, R.attr.list_row_odd_bg);

        DownloadManager.Instance.registerDownloadListener(generalDownloadListener);
    }

    void inflate(int resource)
    {
        ViewUtil.inflate(mContext, resource, this);

        lytLoading = findViewById(R.id.lyt_loading);

        emptyInstalled = findViewById(R.id.section_empty_installed);
        emptyNotInstalled = findViewById(R.id.section_empty_not_installed);

        lytInstalled = (LinearLayout) findViewById(R.id.section_installed);
        lytNotInstalled = (LinearLayout) findViewById(R.id.section_not_installed);
    }

    void loadDownloads()
    {
        taskExecutor.execute(new LoadDownloadsTask());
    }

    /**
     * Both lists are cleared before refilling, so a reload does not duplicate rows; null infos
     * leaves both sections empty and shows the empty placeholders.
     */
    void onLoadingDownloadsFinished(List infos)
    {
        lytInstalled.removeAllViews();
        lytNotInstalled.removeAllViews();

        if (null != infos)
        {
            for (DownloadInfo info : (List<DownloadInfo>) infos)
            {
                addItem(info);
            }
        }

        tuneRowBgColors();
        checkListsVisibilities();

        lytLoading.setVisibility(View.GONE);
    }

    DownloadItem addItem(DownloadInfo info)
    {
        return addItem(info, -1);
    }

    /**
     * idx below 0 appends to the end of the list and 0 or more inserts at that index; the list is
     * chosen by info.isInstalled() at the moment the row is added.
     */
    DownloadItem addItem(DownloadInfo info, int idx)
    {
        DownloadItem item = new DownloadItem(this, mContext, info);
        downloads.put(item.hashCode(), item);

        item.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        if (info.isInstalled())
        {
            if (idx >= 0)
            {
                lytInstalled.addView(item, idx);
            }
            else
            {
                lytInstalled.addView(item);
            }
        }
        else
        {
            if (idx >= 0)
            {
                lytNotInstalled.addView(item, idx);
            }
            else
            {
                lytNotInstalled.addView(item);
            }
        }

        checkListsVisibilities();

        return item;
    }

    /**
     * Each section shows either its list or its empty placeholder, never both, based on whether
     * the list has any child rows.
     */
    void checkListsVisibilities()
    {
        lytInstalled.setVisibility(lytInstalled.getChildCount() != 0 ? View.VISIBLE : View.GONE);
        emptyInstalled.setVisibility(lytInstalled.getChildCount() == 0 ? View.VISIBLE : View.GONE);

        lytNotInstalled.setVisibility(lytNotInstalled.getChildCount() != 0 ? View.VISIBLE : View.GONE);
        emptyNotInstalled.setVisibility(lytNotInstalled.getChildCount() != 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The row is removed from both lists because it is not known which one holds it; removeView on
     * the other list does nothing. It also drops the map entry and asks DownloadManager to delete
     * the download.
     */
    void removeItem(DownloadItem item)
    {
        lytInstalled.removeView(item);
        lytNotInstalled.removeView(item);

        checkListsVisibilities();

        lytInstalled.requestLayout();
        lytNotInstalled.requestLayout();

        downloads.remove(item.hashCode());
        DownloadManager.Instance.deleteDownload(item.downloadInfo);

        tuneRowBgColors();
    }

    /**
     * Stripes rows by their position within each list: index 0 gets the even colour, 1 the odd, 2
     * the even again. It must rerun after any insert, move or removal, because those shift the
     * indices.
     */
    void tuneRowBgColors()
    {
        if (lytInstalled != null)
        {
            int cnt = lytInstalled.getChildCount();

            for (int i = 0; i < cnt; i++)
            {
                View v = lytInstalled.getChildAt(i);
                v.setBackgroundColor(i % 2 == 0 ? listRowEvenColor :listRowOddColor);
            }
        }

        if (lytNotInstalled != null)
        {
            int cnt = lytNotInstalled.getChildCount();

            for (int i = 0; i < cnt; i++)
            {
                View v = lytNotInstalled.getChildAt(i);
                v.setBackgroundColor(i % 2 == 0 ? listRowEvenColor :listRowOddColor);
            }
        }
    }

    /**
     * Runs on the view's executor: onStart shows the loading indicator, onExecute fetches the
     * manager's download list into infos, and onFinish passes it to onLoadingDownloadsFinished,
     * which hides the indicator again.
     */
    class LoadDownloadsTask extends Task
    {
        List infos;

        public LoadDownloadsTask()
        {

        }

        @Override
        public void onStart()
        {
            lytLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onExecute()
        {
            infos = DownloadManager.Instance.getDownloads();
        }

        @Override
        public void onFinish()
        {
            onLoadingDownloadsFinished(infos);
        }
    }

    /**
     * One row for a single DownloadInfo. It shows the package's icon, name and version, a progress
     * bar and action buttons, and calls back into its parent view to remove itself.
     */
    static class DownloadItem extends RelativeLayout
    {
        Context mContext;
        MyDownloadsView myDownloadsView;

        DownloadInfo downloadInfo;

        /**
         * -1 is never a real percent, so the first progress report always updates the bar.
         */
        int lastPercent = -1;

        ImageView imgIcon;

        TextView txtName;
        TextView txtVersion;

        ProgressBar progress;

        IconButton btnInstall;
        IconButton btnStop;
        IconButton btnContinue;

        View btnDelete;

        /**
         * Set when Delete is pressed while downloading; the parent listener removes the row once
         * the cancel completes.
         */
        boolean deleteMe = false;

        Paint dividerPaint;

        public DownloadItem(MyDownloadsView parent, Context context, DownloadInfo data)
        {
            super(context);
            myDownloadsView = parent;
            mContext = context;
            downloadInfo = data;
            init();
        }

        void init()
        {
            ViewUtil.inflate(mContext, R.layout.view_applist_download_item, this);
            setOnClickListener(onItemClickedLister);

            imgIcon = (ImageView) findViewById(R.id.img_icon);

            txtName = (TextView) findViewById(R.id.txt_name);
            txtVersion = (TextView) findViewById(R.id.txt_version);

            btnInstall = (IconButton) findViewById(R.id.btn_install);
            btnStop = (IconButton) findViewById(R.id.btn_stop);
            btnContinue = (IconButton) findViewById(R.id.btn_continue);

            progress = (ProgressBar) findViewById(R.id.progress);

            btnDelete = findViewById(R.id.btn_delete);

            // Text, icon and buttons are set only when the download's data is a PackageModel;
            // otherwise the row keeps the layout's defaults.
            if (downloadInfo.data instanceof PackageModel)
            {
                PackageModel packageModel = (PackageModel) downloadInfo.data;
                txtName.setText(packageModel.displayName);
                txtVersion.setText(packageModel.versionName);

                // The icon URI is built from the package id, namespace and version code, each
                // turned into a string.
                String uri = ImageLoaderUtil.iconUri(packageModel.id + "", packageModel.namespace, packageModel.versionCode + "");

                ImageLoaderUtil.displayImage(uri, imgIcon, ImageLoaderConfig.iconDisplayImageOptions, null);

                initVisibilities();
            }

            // A 1-pixel stroke in the theme's divider colour, used by dispatchDraw to outline the
            // row.
            dividerPaint = new Paint();
            dividerPaint.setStrokeWidth(1);
            dividerPaint.setStyle(Paint.Style.STROKE);
            dividerPaint.setColor(mContext.getResources().getColor(ViewUtil.getThemeResourceId(R.attr.divider_color)));
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            // Children are drawn first, so the outline drawn next sits on top of them. The rect
            // spans x from 1 to width-1 and y from 0 to height-1, e.g. 1,0 to 479,71 for a 480x72
            // row.
            super.dispatchDraw(canvas);

            // draw divider line
            canvas.drawRect(1, 0, getMeasuredWidth() - 1, getMeasuredHeight() - 1, dividerPaint);
        }

        /**
         * Resets all buttons to hidden and reattaches their click listeners, then shows exactly
         * one state from downloadInfo.
         */
        void initVisibilities()
        {
            btnStop.setVisibility(View.GONE);
            btnStop.setOnClickListener(onStopClicked);

            btnInstall.setVisibility(View.GONE);
            btnInstall.setOnClickListener(onInstallClicked);

            btnContinue.setVisibility(View.GONE);
            btnContinue.setOnClickListener(onContinueClicked);

            btnDelete.setOnClickListener(onDeleteClicked);

            // Three states: downloading shows an indeterminate bar and Stop; completed shows
            // Update or Install at 100%; anything else counts as paused and shows Continue at the
            // stored percent.
            if (null != downloadInfo && downloadInfo.isDownloading())
            {
                progress.setIndeterminate(true);
                progress.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.VISIBLE);
            }
            else
            {
                if (null != downloadInfo && downloadInfo.isCompleted())
                {
                    if (downloadInfo.isUpdate())
                    {
                        btnInstall.setVisibility(View.VISIBLE);
                        btnInstall.setText(mContext.getString(R.string.Update));
                    }
                    else if (!downloadInfo.isInstalled())
                    {
                        btnInstall.setVisibility(View.VISIBLE);
                        btnInstall.setText(mContext.getString(R.string.install));
                    }
                    else
                    {
                        // Installed and not an update: INVISIBLE rather than GONE, so the button
                        // keeps its space and the row layout does not shift.
                        btnInstall.setVisibility(View.INVISIBLE);
                    }

                    progress.setIndeterminate(false);
                    progress.setProgress(100);
                }
                else
                {
                    btnContinue.setVisibility(View.VISIBLE);
                    progress.setIndeterminate(false);

                    lastPercent = downloadInfo.getDownloadPercent();
                    progress.setProgress(lastPercent);
                }
            }
        }

        void destroy()
        {

        }

        /**
         * Tapping the row opens AppDetailsActivity with the package id under the "appid" extra.
         */
        OnClickListener onItemClickedLister = new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (null != downloadInfo && null != downloadInfo.data)
                {
                    PackageModel packageModel = (PackageModel) downloadInfo.data;

                    Intent intent = new Intent(mContext, AppDetailsActivity.class);
                    intent.putExtra("appid", packageModel.id);
                    mContext.startActivity(intent);
                }
            }
        };

        OnClickListener onStopClicked = new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (null != downloadInfo && null != downloadInfo.data)
                {
                    PackageModel packageModel = (PackageModel) downloadInfo.data;

                    // Cancels through the manager's active DownloadInfo for this package, which
                    // holds the downloader, rather than through the row's own info.
                    DownloadInfo info = DownloadManager.Instance.getDownloading(packageModel);

                    if (info != null && info.downloader != null)
                    {
                        info.downloader.cancel();
                    }

                    // The row switches to the paused state right away instead of waiting for the
                    // cancel event, which later calls initVisibilities again.
                    progress.setIndeterminate(false);
                    progress.setProgress(downloadInfo.getDownloadPercent());

                    btnStop.setVisibility(View.GONE);
                    btnInstall.setVisibility(View.GONE);
                    btnContinue.setVisibility(View.VISIBLE);
                }
            }
        };

        OnClickListener onInstallClicked = new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppUtil.installPackage(downloadInfo.filename);
            }
        };

        OnClickListener onContinueClicked = new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Restarts the download and replaces the row's DownloadInfo with the one the
                // manager returns, so later Stop, Install and hashCode calls use the new info.
                downloadInfo = DownloadManager.Instance.downloadAndInstallAPK((PackageModel) downloadInfo.data, null);

                progress.setIndeterminate(true);

                btnContinue.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
            }
        };

        OnClickListener onDeleteClicked = new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A running download cannot be deleted directly: it is stopped and flagged, and
                // removal waits for the completely-canceled or completely-failed event.
                if (downloadInfo.isDownloading())
                {
                    onStopClicked.onClick(view);

                    deleteMe = true;
                }
                else
                {
                    destroy();
                    myDownloadsView.removeItem(DownloadItem.this);
                }
            }
        };

        /**
         * Delegates to the DownloadInfo, so the key addItem stores in the parent's map is the
         * info's hash.
         */
        @Override
        public int hashCode()
        {
            return downloadInfo.hashCode();
        }
    }
}
