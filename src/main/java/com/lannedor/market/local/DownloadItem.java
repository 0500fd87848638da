/*
 * A list row showing one package's download: name, version, publisher, a logo switcher, a progress
 * bar, and a button that offers either retry or open. prepare must run once after inflation to
 * find the child views and wire the buttons. initialize then binds a package, looks up its running
 * task or past download in the shared DownloadManager, and registers the row for
 * "market.intent.action.DOWNLOAD" broadcasts. onReceiveAction keeps only the broadcasts for the
 * bound download's uri, and it and downloadListener move their UI changes onto the view's thread
 * with post. onDraw adds a gradient underline in itemColor.
 */
package com.lannedor.market.local;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lannedor.download.DownloadListener;
import com.lannedor.download.DownloadManager;
import com.lannedor.download.NotificationCenter;
import com.lannedor.download.NotificationObserver;
import com.lannedor.market.R;
import com.lannedor.market.model.PackageModel;
import com.lannedor.util.AppUtil;
import com.seldevik.util.ApplicationInstaller;
import com.seldevik.util.ColorUtils;

public class DownloadItem extends RelativeLayout implements ViewSwitcher.ViewFactory,
		NotificationObserver {

	/**
	 * Built on the first draw and reused after that, so the itemColor and width read at that first
	 * draw stay fixed for later draws.
	 */
	Paint paint;
	int itemColor;
	DownloadManager manager;
	PackageModel item;

	ImageSwitcher logo;
	TextView name;
	TextView publisher;
	TextView version;
	ProgressBar progressBar;
	ImageButton cancelBtn;
	/**
	 * The task or history entry bound by initialize, or the new task a retry starts; null when the
	 * manager knows neither.
	 */
	DownloadManager.Download download;
	Button retryOpenBtn;

	public DownloadItem(Context context) {
		super(context);
	}

	public DownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			int color = itemColor;
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			float dimension = getContext().getResources().getDimension(
					R.dimen.item_line_width);
			paint.setStrokeWidth(dimension);
			// The background color at alpha 125, about half opaque, serves as the gradient's far
			// end.
			int transparent = ColorUtils.getColor(R.color.v4_colorBackground);
			transparent = Color.argb(125, Color.red(transparent),
					Color.green(transparent), Color.blue(transparent));
			// A horizontal gradient across the full width, from itemColor to that half-transparent
			// color, reaching the end color at 99% of the width and clamped beyond it.
			LinearGradient gradient = new LinearGradient(0, 0, this.getWidth(),
					0, new int[] { color, transparent }, new float[] { 0, .99f },
					Shader.TileMode.CLAMP);
			paint.setShader(gradient);
		}
		// Draws on the bottom pixel row, inset 10px at each side; on a 480px-wide row the line
		// runs from x=10 to x=470.
		canvas.drawLine(0 + 10, this.getHeight() - 1, this.getWidth() - 10,
				this.getHeight() - 1, paint);
	}

	/**
	 * Must run before initialize or setLogo, which use the views found here; the switcher starts
	 * on the default logo and fades between images.
	 */
	public void prepare() {
		logo = (ImageSwitcher) findViewById(R.id.logo);
		logo.setFactory(this);
		logo.setImageResource(R.drawable.logo);
		logo.setInAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in));
		logo.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out));
		name = (TextView) findViewById(R.id.item_name);
		publisher = (TextView) findViewById(R.id.item_publisher);
		version = (TextView) findViewById(R.id.item_version);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		cancelBtn = (ImageButton) findViewById(R.id.cancel_btn);
		retryOpenBtn = (Button) findViewById(R.id.retry_open_btn);
		TextView percent = (TextView) findViewById(R.id.percent);
		percent.setTypeface(AppUtil.regularFace());
		retryOpenBtn.setTypeface(AppUtil.regularFace());
		name.setTypeface(AppUtil.blackFace());
		publisher.setTypeface(AppUtil.regularFace());
		retryOpenBtn.setOnClickListener(retryOpenListener);

		setBackgroundResource(R.drawable.translate);
		// Flashes the background on click; a later setOnClickListener on this view, as the adapter
		// makes, replaces this listener.
		super.setOnClickListener(onCLickListener);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// download is read at click time, so after a retry the new task is the one
				// cancelled.
				manager.cancelTask(download);
			}
		});
	}

	public void setLogo(Bitmap logo) {
		// Wraps the bitmap for the switcher, which fades in from the current image.
		this.logo.setImageDrawable(new BitmapDrawable(logo));
	}

	public void setItemColor(int itemColor) {
		this.itemColor = itemColor;
	}

	/**
	 * Binds this row to a package. Rows are reused, so every field set here is overwritten for the
	 * new package.
	 */
	public void initialize(PackageModel item) {
		this.item = item;
		name.setText(item.getProperName(AppUtil.appLocale));
		version.setText(String.format("%s (%d)", item.getVersionName(),
				item.getVersionCode()));
		publisher.setText(item.getPublisherName());
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
		manager = DownloadManager.getInstance();
		// Checks running tasks first and then history, both under "download:apk/" plus the package
		// id; id 42 gives "download:apk/42".
		download = manager.haveTask("download:apk/" + item.getId());
		if (download == null)
			download = manager.haveHistory("download:apk/" + item.getId());
		// Indeterminate mode ends at once; when no download is found, the bar keeps whatever
		// progress it had.
		progressBar.setIndeterminate(false);
		if (download != null)
			progressBar.setProgress(download.progress);
		retryOpenBtn.setVisibility(View.INVISIBLE);
		// states 4 and 6 offer a retry, state 3 (finished) offers to open
		if (download != null)
			if (download.state == DownloadManager.Download.CANCELED || download.state == DownloadManager.Download.FAILED) {
				retryOpenBtn.setVisibility(View.VISIBLE);
				retryOpenBtn.setText(getResources().getString(R.string.retry));
			} else if (download.state == DownloadManager.Download.COMPLETE) {
				retryOpenBtn.setVisibility(View.VISIBLE);
				retryOpenBtn.setText(getResources().getString(R.string.open));
			}
		// Registration happens on every bind, and this class removes it only in finalize.
		NotificationCenter.registerObserver(this,
				"market.intent.action.DOWNLOAD");
	}

	@Override
	public View makeView() {
		// Builds each of the switcher's two image views: it fills the frame, keeps the aspect
		// ratio and has a transparent background.
		ImageView iView = new ImageView(getContext());
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		iView.setBackgroundColor(0x00000000);
		return iView;
	}

	private OnClickListener onCLickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Treats the background set in prepare as a TransitionDrawable, cross-fades it over
			// one second and resets it once that second has passed.
			TransitionDrawable dr = ((TransitionDrawable) getBackground());
			dr.setCrossFadeEnabled(true);
			dr.startTransition(1000);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					dr.resetTransition();
				}
			}, 1000);
		}
	};

	private OnClickListener retryOpenListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is visible only in these states, as set by initialize and
			// onReceiveAction, so the state decides between retry and open.
			int state = download.state;
			if (state == DownloadManager.Download.CANCELED || state == DownloadManager.Download.FAILED) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);
				// A retry starts a new task and replaces download; progress for it also arrives
				// through downloadListener.
				download = manager.downloadApk(getContext(), item.getId(),
						item.getNamespace(), item.getName(),
						item.getVersionCode(), downloadListener);
				retryOpenBtn.setVisibility(View.INVISIBLE);
			} else if (state == DownloadManager.Download.COMPLETE) {
				// A finished download keeps its file path in the "path" extra of its intent, which
				// is passed to the installer.
				String path = download.intent.getStringExtra("path");
				ApplicationInstaller.install(getContext(), path, null);
			}
		}
	};

	/**
	 * View changes go through post, so they run on this view's thread whichever thread makes the
	 * callback.
	 */
	DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onDownloadStarted(long length) {
			post(new Runnable() {

				@Override
				public void run() {
					progressBar.setIndeterminate(false);
					progressBar.setProgress(0);
				}
			});
		}

		@Override
		public void onDownloadComplete(DownloadManager.Download download, String path) {
			post(new Runnable() {

				@Override
				public void run() {
					progressBar.setIndeterminate(true);
					progressBar.setVisibility(View.INVISIBLE);
				}
			});
			// Installation starts straight from the callback once the file is ready.
			ApplicationInstaller.install(getContext(), path, null);
		}

		@Override
		public void onDownloadFailed(DownloadManager.Download download, Exception e) {
			// A failure is passed on to onDownloadCancel with the same download.
			onDownloadCancel(download);

		}
	};

	@Override
	public void onReceiveAction(Intent intent) {
		// Acts only on download broadcasts whose data string equals the bound download's uri, so
		// broadcasts for other rows are ignored, and nothing happens while no download is bound.
		if (intent.getAction().equals("market.intent.action.DOWNLOAD")
				&& download != null
				&& intent.getDataString().equals(download.uriString)) {
			// A broadcast without a state reads as -1.
			int state = intent.getIntExtra("state", -1);
			switch (state) {
			case DownloadManager.Download.START:
				post(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setIndeterminate(false);
						progressBar.setProgress(0);
						invalidate();
					}
				});
				break;
			case DownloadManager.Download.COMPLETE:
				post(new Runnable() {

					@Override
					public void run() {
						progressBar.setIndeterminate(true);
						progressBar.setVisibility(View.INVISIBLE);
						retryOpenBtn.setVisibility(View.VISIBLE);
						retryOpenBtn.setText(getResources().getString(
								R.string.open));
					}
				});
				break;
			case DownloadManager.Download.FAILED:
			case DownloadManager.Download.CANCELED:
				post(new Runnable() {

					@Override
					public void run() {
						progressBar.setIndeterminate(true);
						progressBar.setVisibility(View.INVISIBLE);
						retryOpenBtn.setVisibility(View.VISIBLE);
						retryOpenBtn.setText(getResources().getString(
								R.string.retry));
					}
				});
				break;
			case DownloadManager.Download.DOWNLOADING:
				post(new Runnable() {
					@Override
					public void run() {
						// Sizes are shown in megabytes with two decimals; 3,145,728 of 10,485,760
						// bytes shows "3.00MB / 10.00MB".
						double fileSize = intent.getLongExtra("content-length",
								0);
						double downloaded = intent.getIntExtra("downloaded", 0);
						fileSize = fileSize / (1024 * 1024);
						downloaded = downloaded / (1024 * 1024);
						String text = String.format("%2.2fMB / %2.2fMB",
								downloaded, fileSize);
						((TextView) findViewById(R.id.percent)).setText(text);
						if (progressBar.getVisibility() == View.INVISIBLE)
							progressBar.setVisibility(View.VISIBLE);
						if (progressBar.isIndeterminate())
							progressBar.setIndeterminate(false);
						// The progress value is used as sent in the broadcast, on the bar's own
						// scale.
						int progress = intent.getIntExtra("progress", 0);
						progressBar.setProgress(progress);
					}
				});
				break;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Removes this row from the notification center when the object is finalized.
		NotificationCenter.removeObserver(this);
		super.finalize();
	}
}
