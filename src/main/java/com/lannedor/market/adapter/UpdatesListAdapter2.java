/*
 * Lists pending app updates as rows that show the old and new version, the changes text, an icon
 * and update/stop controls, and keeps those rows in step with download and package events. getView
 * binds an UpdatePackageModel from apps into a reused row through an AppItemHolder. Icons load
 * asynchronously and come back through bmpDisplayer, which queues each draw on a main-looper
 * SequentialTaskRunner and stores the value push returns in the ImageView tag, so a rebind can
 * cancel the draw. The constructor registers onPackageChanged and generalDownloadListener, and
 * destroy() unregisters both. Download callbacks find their row by scanning listview's visible
 * children.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannedor.cando.common.task.SequentialTaskRunner;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.activity.AppDetailsActivity;
import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadManager;
import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.download.listener.MainThreadDownloadListener;
import com.lannedor.market.download.update.UpdateManager.UpdatePackageModel;
import com.lannedor.market.image.ImageLoaderAsync;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.service.receiver.PackageChangeReceiver;
import com.lannedor.market.service.receiver.PackageChangeReceiver.OnPackageChangedListener;
import com.lannedor.market.util.ViewUtil;
import com.lannedor.market.view.IconButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lannedor.market.image.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class UpdatesListAdapter2 extends BaseAdapter {

	/**
	 * Per-row cache of views and the bound UpdatePackageModel. It is kept in the row's tag and in
	 * both buttons' tags, so click handlers and download callbacks can reach the row from
	 * whichever view they get.
	 */
	public static class AppItemHolder {
		public IconButton btnUpdate, btnStop;
		public TextView name, versionFrom, versionTo, changes;
		public ImageView icon;
		public ProgressBar progress;
		public Future iconLoadFuture;
		public UpdatePackageModel info;
	}

	/**
	 * Deferred icon draw that the SequentialTaskRunner executes. A positive resId draws that
	 * resource; otherwise bmp is drawn, and bmpDisplayer passes -1 for bitmap draws.
	 */
	static class DisplayImageTask extends Task {
		ImageView imageView;
		Bitmap bmp;
		int resId = -1;

		public DisplayImageTask(ImageView imageView, int resId, Bitmap bmp) {
			this.imageView = imageView;
			this.resId = resId;
			this.bmp = bmp;
		}

		@Override
		public void onExecute() {
			if (resId > 0) {
				imageView.setImageResource(resId);
			} else {
				imageView.setImageBitmap(bmp);
			}
		}
	}

	Context mContext;
	LayoutInflater inflater;
	DisplayImageOptions iconDisplayOptions;
	SequentialTaskRunner iconSequentialDisplayer;
	int listRowOddColor, listRowEvenColor;
	/**
	 * getAppList returns this list itself, so callers edit it in place, and getView indexes into
	 * it by position.
	 */
	List<UpdatePackageModel> apps = new ArrayList<UpdatePackageModel>();
	/**
	 * Its visible children are what getViewItemByTag scans to match a download event to a row.
	 */
	ViewGroup listview;

	public List<UpdatePackageModel> getAppList() {
		return apps;
	}

	public UpdatesListAdapter2(Context context, ViewGroup listview) {
		mContext = context;
		this.listview = listview;
		inflater = LayoutInflater.from(mContext);

		// Icons go through bmpDisplayer instead of being set directly, so every draw is queued.
		// The loading drawable is shown for an empty URI or a failed load.
		iconDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().handler(new Handler(Looper.getMainLooper()))
				.displayer(bmpDisplayer).showImageForEmptyUri(R.drawable.app_icon_loading).showImageOnFail(R.drawable.app_icon_loading)
				.build();
		// Runs queued icon draws one after another on the main looper.
		iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);
		listRowEvenColor = ViewUtil.getThemeColor(mContext, R.attr.listRowEvenColor);
		listRowOddColor = ViewUtil.getThemeColor(mContext, R.attr.listRowOddColor);

		// These two registrations stay until destroy() removes them, and onPackageReplaced adds
		// them again after calling it.
		PackageChangeReceiver.registerListener(onPackageChanged);

		DownloadManager.Instance.registerDownloadListener(generalDownloadListener);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int index) {
		if (index < apps.size())
			return apps.get(index);
		return null;
	}

	@Override
	public long getItemId(int index) {
		UpdatePackageModel app = (UpdatePackageModel) getItem(index);
		// The id comes from the target version's model; an index past the end gives -1.
		return app != null ? app.to.id : -1;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		UpdatePackageModel item = apps.get(position);

		AppItemHolder holder = null;
		// A recycled view is reused only if it carries a holder made here; anything else is
		// inflated afresh.
		if (convertView != null && convertView.getTag() instanceof AppItemHolder) {
			holder = (AppItemHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.list_app_updates, null);
			holder = new AppItemHolder();
			convertView.setTag(holder);
			convertView.setOnClickListener(onItemClickedListener);

			holder.icon = (ImageView) convertView.findViewById(R.id.app_icon_imgview);
			// -1 means no queued icon draw, so the Integer cast before cancel works on the first
			// bind too.
			holder.icon.setTag(-1);
			holder.name = (TextView) convertView.findViewById(R.id.app_name_txtview);
			holder.versionFrom = (TextView) convertView.findViewById(R.id.app_version_txtview_old);
			holder.versionTo = (TextView) convertView.findViewById(R.id.app_version_txtview);
			holder.changes = (TextView) convertView.findViewById(R.id.app_changes_txtview);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.installing_progress);
			holder.btnUpdate = (IconButton) convertView.findViewById(R.id.btn_install);
			// The click listeners are shared by all rows and find their row through the holder set
			// as each button's tag during binding.
			holder.btnUpdate.setOnClickListener(onUpdateClicked);
			holder.btnStop = (IconButton) convertView.findViewById(R.id.btn_stop_app);
			holder.btnStop.setOnClickListener(onStopClicked);

			// setLayerType is only available from API level 11.
			if (Build.VERSION.SDK_INT >= 11) {
				// Render the row layout with a software layer
				convertView.findViewById(R.id.main_layout).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		// Rebind only when the reused row held a different app, compared by namespace ignoring
		// case. A row that already shows this app keeps its icon load.
		if (holder.info == null || !holder.info.to.namespace.equalsIgnoreCase(item.to.namespace)) {
			holder.info = item;

			holder.name.setText(item.to.displayName);
			holder.versionFrom.setText(item.from.versionName);
			holder.versionTo.setText(item.to.versionName);
			holder.changes.setText(item.to.whatsnew);
			holder.btnUpdate.setTag(holder);
			holder.btnStop.setTag(holder);

			// Cancelling the previous app's load and its queued draw keeps a late icon from
			// landing on this recycled row.
			if (holder.iconLoadFuture != null) {
				holder.iconLoadFuture.cancel(true);
				holder.iconLoadFuture = null;
			}

			// The tag holds the value push returned for the last queued draw, or -1.
			iconSequentialDisplayer.cancel((Integer) holder.icon.getTag());
			holder.icon.setTag(-1);
			holder.icon.setImageBitmap(null);

			holder.iconLoadFuture = ImageLoaderAsync.Instance.displayInstalledAppImage(item.to.namespace, holder.icon, iconDisplayOptions);

		}

		// Button and progress state is set on every call, not only on rebind, because download
		// state changes without the row's app changing. A downloading row shows indeterminate
		// progress until a progress event arrives.
		if (!DownloadManager.Instance.isDownloading(item.to)) {
			holder.progress.setVisibility(View.INVISIBLE);
			holder.btnStop.setVisibility(View.INVISIBLE);
			holder.btnUpdate.setVisibility(View.VISIBLE);
		} else {
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setIndeterminate(true);
			holder.btnStop.setVisibility(View.VISIBLE);
			holder.btnUpdate.setVisibility(View.INVISIBLE);
		}

		int bkColor;
		// Rows alternate colours by position: positions 0 and 2 get listRowEvenColor, and 1 and 3
		// get listRowOddColor.
		if (position % 2 == 0)
			bkColor = listRowEvenColor;
		else
			bkColor = listRowOddColor;
		convertView.setBackgroundColor(bkColor);

		return convertView;

	}

	/**
	 * The image loader calls this instead of setting the image itself. The draw is queued, the
	 * returned token goes into the view's tag for getView to cancel, and bmp is returned
	 * unchanged.
	 */
	BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
		@Override
		public Bitmap display(Bitmap bmp, ImageView imageView) {

			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, -1, bmp)));

			return bmp;
		}

		@Override
		public void display(int resId, ImageView imageView) {

			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, resId, null)));

		}
	};

	/**
	 * When an app from the list is replaced, its row is dropped. destroy() then unregisters both
	 * listeners and both are registered again.
	 */
	OnPackageChangedListener onPackageChanged = new OnPackageChangedListener() {
		// Removes only the first entry whose target namespace matches appID, ignoring case; if
		// none matches, nothing changes.
		@Override
		public void onPackageReplaced(String appID) {

			boolean found = false;
			for (int i = 0; i < apps.size(); i++) {
				if (apps.get(i).to.namespace.equalsIgnoreCase(appID)) {
					found = true;
					apps.remove(i);
					break;
				}
			}

			if (found) {
				destroy();
				PackageChangeReceiver.registerListener(onPackageChanged);
				DownloadManager.Instance.registerDownloadListener(generalDownloadListener);
				// Redraws so the removed row disappears.
				notifyDataSetChanged();
			}
		}
	};

	OnClickListener onUpdateClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppItemHolder holder = (AppItemHolder) v.getTag();
			UpdatePackageModel info = holder.info;
			// The row switches to the downloading state at once, before the download manager
			// reports a start.
			if (info != null) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setIndeterminate(true);
				holder.btnStop.setVisibility(View.VISIBLE);
				holder.btnUpdate.setVisibility(View.INVISIBLE);

				DownloadManager.Instance.downloadAndInstallAPK(info.to, null);
			}

		}
	};

	OnClickListener onItemClickedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppItemHolder holder = (AppItemHolder) v.getTag();
			Intent intent = new Intent(mContext, AppDetailsActivity.class);
			// Opens the details screen with the target version's id under the "appid" extra.
			intent.putExtra("appid", holder.info.to.id);
			mContext.startActivity(intent);
		}
	};

	OnClickListener onStopClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AppItemHolder holder = (AppItemHolder) v.getTag();
			UpdatePackageModel info = holder.info;
			if (info != null) {
				// Cancels only when an active download with a downloader exists; the row's buttons
				// are reset later by onDownloadCanceled.
				DownloadInfo item = DownloadManager.Instance.getDownloading(info.to);
				if (item != null && item.downloader != null) {
					item.downloader.cancel();
				}
			}

		}
	};

	/**
	 * Each callback casts the model to PackageModel and updates only a row that is currently on
	 * screen. Rows off screen pick up their state from getView's isDownloading check when they are
	 * shown.
	 */
	public MainThreadDownloadListener generalDownloadListener = new MainThreadDownloadListener(new DownloadListener() {
		@Override
		public void onDownloadStarted(BaseModel model, long fileLength, long totalSizeCompleted, int bitCountLastSecond) {
			final PackageModel app = (PackageModel) model;
			AppItemHolder holder = getViewItemByTag(app);
			if (holder != null) {
				holder.btnStop.setVisibility(View.VISIBLE);
				holder.btnUpdate.setVisibility(View.INVISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setIndeterminate(true);
			}
		}

		@Override
		public void onDownloadProgress(BaseModel model, long fileLength, long totalSizeCompleted, int downloadPercent, double bitCountLastSecond) {
			final PackageModel app = (PackageModel) model;

			AppItemHolder holder = getViewItemByTag(app);
			if (holder != null) {
				holder.btnStop.setVisibility(View.VISIBLE);
				holder.btnUpdate.setVisibility(View.INVISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				// Switches from the indeterminate bar to a determinate one at the reported
				// percent.
				holder.progress.setIndeterminate(false);
				holder.progress.setProgress(downloadPercent);
			}

		}

		@Override
		public void onDownloadCanceled(BaseModel model) {
			final PackageModel app = (PackageModel) model;
			AppItemHolder holder = getViewItemByTag(app);

			if (holder != null) {
				holder.btnStop.setVisibility(View.INVISIBLE);
				holder.btnUpdate.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onDownloadCompleted(BaseModel model, String path) {
			final PackageModel app = (PackageModel) model;

			AppItemHolder holder = getViewItemByTag(app);
			if (holder != null) {
				holder.btnStop.setVisibility(View.INVISIBLE);
				holder.btnUpdate.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onDownloadFailed(BaseModel model, DownloadException exception) {
			final PackageModel app = (PackageModel) model;
			AppItemHolder holder = getViewItemByTag(app);

			if (holder != null) {
				holder.btnStop.setVisibility(View.INVISIBLE);
				holder.btnUpdate.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.INVISIBLE);
			}
		}
	});

	/**
	 * Removes both listeners that the constructor added; until this is called they keep receiving
	 * events for this adapter.
	 */
	public void destroy() {
		PackageChangeReceiver.unregisterListener(onPackageChanged);
		DownloadManager.Instance.unregisterDownloadListener(generalDownloadListener);

	}

	/**
	 * Linear scan over the visible children. It returns the first holder whose target model equals
	 * the given one, or null when that app's row is not on screen.
	 */
	final AppItemHolder getViewItemByTag(PackageModel appInstalledToBuyTag) {
		AppItemHolder appHolderToBuy = null;

		for (int i = 0; i < listview.getChildCount(); i++) {
			View v = listview.getChildAt(i);
			if (v.getTag() != null && v.getTag() instanceof AppItemHolder) {
				AppItemHolder appItemHolder = (AppItemHolder) v.getTag();
				if (appItemHolder.info.to.equals(appInstalledToBuyTag)) {
					appHolderToBuy = appItemHolder;
					break;
				}
			}
		}
		return appHolderToBuy;
	}
}
