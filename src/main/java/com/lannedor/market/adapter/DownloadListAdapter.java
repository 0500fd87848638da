/*
 * Models a download list as a mix of section headers and download entries; each entry inflates or
 * recycles its own row view and binds itself into a holder kept as the view's tag. A download row
 * shows name, version and progress, and makes exactly one of the continue, stop or install buttons
 * visible according to DownloadManager state. While bound, a row holds a listener registration on
 * its package. Rebinding the row to another item first unregisters it from the old package, so
 * registrations follow the row. Icon display is set up the same way as in AppListAdapter, and the
 * backing list is handed out through getAppList for callers to fill.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannedor.cando.common.task.SequentialTaskRunner;
import com.lannedor.cando.common.task.Task;
import com.lannedor.market.R;
import com.lannedor.market.download.DownloadManager;
import com.lannedor.market.download.listener.DownloadListener;
import com.lannedor.market.model.BaseModel;
import com.lannedor.market.model.PackageModel;
import com.lannedor.market.view.IconButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lannedor.market.image.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DownloadListAdapter extends BaseAdapter {

	/**
	 * Common base for rows: isSection tells headers from downloads, and getView builds or reuses
	 * the row view for that item.
	 */
	static abstract class ListItem {
		public abstract boolean isSection();

		public abstract View getView(LayoutInflater inflater, View convertView);

		public boolean isInstalled() {
			return false;
		}
	}

	public static class SectionItem extends ListItem {
		String title;

		public SectionItem(String title) {
			super();
			this.title = title;
		}

		public boolean isSection() {
			return true;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			SectionItemHolder holder = null;
			if (convertView != null && convertView.getTag() instanceof SectionItemHolder) {
				holder = (SectionItemHolder)convertView.getTag();
			} else {
				holder = new SectionItemHolder();
				convertView = inflater.inflate(R.layout.listitem_section, null);
				holder.name = (TextView) convertView.findViewById(R.id.txtName);
				convertView.setTag(holder);
			}
			// SectionItem inherits Object.equals, so the title is rewritten only when the holder
			// last showed a different SectionItem instance.
			if (holder.item == null || !holder.item.equals(this)) {
				holder.item = this;
				holder.name.setText(title);
			}
			return convertView;
		}
	}

	public static class SectionItemHolder {
		public TextView name;
		public SectionItem item; 
	}

	/**
	 * Per-row cache for a download row: its views, the item currently bound, and the listener
	 * registered with DownloadManager for that item's package.
	 */
	public static class DownloadItemHolder {

		public DownloadListener downloadListener = null;

		public ImageView icon;
		public TextView name;
		public TextView version;
		public IconButton btnContinue;
		public IconButton btnStop;
		public IconButton btnInstall;

		ProgressBar progress;

		public DownloadItem item; 
		public Future iconLoadFuture;
	}

	public static class DownloadItem extends ListItem {
		PackageModel pack;
		int versionCode;
		int percent;

		/**
		 * Tags put on the three buttons so one shared click listener can tell which was pressed.
		 */
		static final int BUTTON_DOWNLOAD = 1;
		static final int BUTTON_STOP = 2;
		static final int BUTTON_INSTALL = 3;

		// Buttons carry their BUTTON_* kind as tag
		View.OnClickListener onButtonClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch ((Integer) v.getTag()) {
				default:
					return;
				}
			}
		};

		/**
		 * percent becomes the ProgressBar value when the row is bound.
		 */
		public DownloadItem(PackageModel pack, int versionCode, int percent) {
			super();
			this.pack = pack;
			this.versionCode = versionCode;
			this.percent = percent;
		}

		public boolean isSection() {
			return false;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			DownloadItemHolder holder = null;
			if (convertView != null && convertView.getTag() instanceof DownloadItemHolder) {
				holder = (DownloadItemHolder)convertView.getTag();
			} else {
				holder = new DownloadItemHolder();
				convertView = inflater.inflate(R.layout.listitem_download, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.imgThumb);
				holder.name = (TextView) convertView.findViewById(R.id.txtName);
				holder.version = (TextView) convertView.findViewById(R.id.txtVersion);
				holder.btnContinue = (IconButton) convertView.findViewById(R.id.btnContinue);
				holder.btnStop = (IconButton) convertView.findViewById(R.id.btnStop);
				holder.btnInstall = (IconButton) convertView.findViewById(R.id.btnInstall);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.download_progress);
				convertView.setTag(holder);
			}

			// As with section rows, equality is object identity, so a row is rebound only when it
			// last showed another DownloadItem instance.
			if (holder.item == null || !holder.item.equals(this)) {
				// Unregistering from the previous package before switching keeps that package's
				// events from reaching a row that now shows something else.
				if (holder.item != null)
					DownloadManager.Instance.unregisterDownloadListener(holder.item.pack, holder.downloadListener);

				holder.item = this;

				holder.name.setText(pack.displayName);
				holder.version.setText(pack.versionName);
				// Buttons are re-tagged and re-wired on each rebind because the click listener
				// belongs to this item, not to the recycled row.
				holder.btnContinue.setTag(BUTTON_DOWNLOAD);
				holder.btnContinue.setOnClickListener(onButtonClickedListener);
				holder.btnStop.setTag(BUTTON_STOP);
				holder.btnStop.setOnClickListener(onButtonClickedListener);
				holder.btnInstall.setTag(BUTTON_INSTALL);
				holder.btnInstall.setOnClickListener(onButtonClickedListener);

				holder.progress.setProgress(percent);

				// A running download shows only stop, a finished one shows only install, and any
				// other state shows only continue; all three are set each time, so a recycled row
				// never keeps a stale button.
				if (DownloadManager.Instance.isDownloading(pack))
				{
					holder.btnContinue.setVisibility(View.GONE);
					holder.btnStop.setVisibility(View.VISIBLE);
					holder.btnInstall.setVisibility(View.GONE);
				}
				else
				if (DownloadManager.Instance.isDownloaded(pack))
				{
					holder.btnContinue.setVisibility(View.GONE);
					holder.btnStop.setVisibility(View.GONE);
					holder.btnInstall.setVisibility(View.VISIBLE);
				} else
				{
					holder.btnContinue.setVisibility(View.VISIBLE);
					holder.btnStop.setVisibility(View.GONE);
					holder.btnInstall.setVisibility(View.GONE);
				}

				// Registered after binding, so the listener follows the package the row now shows.
				DownloadManager.Instance.registerDownloadListener(pack, holder.downloadListener);

			}

			return convertView;
		}
	}

	/**
	 * Same task as in AppListAdapter: a resId above 0 sets a resource, otherwise the bitmap is
	 * set.
	 */
	static class DisplayImageTask extends Task {

		ImageView imageView;
		int resId = -1;
		Bitmap bmp;

		public DisplayImageTask(ImageView imageView, int resId, Bitmap bmp) {
			super();
			this.imageView = imageView;
			this.resId = resId;
			this.bmp = bmp;
		}

		@Override
		public void onExecute() {
			if (resId > 0)
				imageView.setImageResource(resId);
			else
				imageView.setImageBitmap(bmp);
		}
	}

	LayoutInflater inflater;
	Context mContext;

	DisplayImageOptions iconDisplayOptions;

	/**
	 * Wraps each decoded bitmap or fallback resource in a task queued on the main-thread runner
	 * and stores the returned id as the view's tag.
	 */
	BitmapDisplayer bmpDisplayer = new BitmapDisplayer() {
		@Override
		public Bitmap display(Bitmap bitmap, ImageView imageView) {
			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, -1, bitmap)));
			return bitmap;
		}

		@Override
		public void display(int resId, ImageView imageView) {
			imageView.setTag(iconSequentialDisplayer.push(new DisplayImageTask(imageView, resId, null)));
		}
	};
	SequentialTaskRunner iconSequentialDisplayer;
	List apps = new ArrayList();

	public DownloadListAdapter(Context context) {
		super();
		this.mContext = context;
		this.inflater = LayoutInflater.from(mContext);

		iconDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.handler(new Handler(Looper.getMainLooper())).displayer(bmpDisplayer)
				.showImageForEmptyUri(R.drawable.app_icon_default).showImageOnFail(R.drawable.app_icon_default).build();

		iconSequentialDisplayer = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);
	}

	/**
	 * Returns the backing list itself, so callers' additions and removals are seen directly by
	 * getCount and getItem.
	 */
	public List getAppList() {
		return apps;
	}

	public int getCount() {
		return apps.size();
	}

	public Object getItem(int position) {
		// Positions past the end return null; entries are read as BaseModel.
		return  position < apps.size() ? (BaseModel) apps.get(position) : null;
	}

	public long getItemId(int position) {
		BaseModel item = (BaseModel) getItem(position);
		// Only PackageModel entries have an id; all others report -1.
		return item != null && item instanceof PackageModel ? ((PackageModel) item).id : -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
