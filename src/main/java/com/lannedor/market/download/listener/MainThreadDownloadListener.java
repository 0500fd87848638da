/*
 * Moves every callback onto a Handler's thread before passing it to one wrapped listener. Start,
 * complete, cancel and fail reuse runnables owned by this object, and progress gets a fresh one
 * per call. The two "completely" events post anonymous runnables that capture their item. Any
 * thread may call in, and the wrapped listener sees the calls in posting order on the handler's
 * thread.
 */
package com.lannedor.market.download.listener;

import android.os.Handler;
import android.os.Looper;

import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.model.BaseModel;

public class MainThreadDownloadListener extends DownloadListener
{
	DownloadListener listener;
	Handler handler;
	
	/**
	 * One runnable per event type is reused, except for progress, which gets a new runnable per call.
	 * A reused runnable reads its fields only when it runs, so it delivers the values of the latest
	 * call made before then.
	 */
	StartRunnable startRunnable = new StartRunnable(this);
	ProgressRunnable progressRunnable = new ProgressRunnable(this);
	CompleteRunnable completeRunnable = new CompleteRunnable(this);
	CancelRunnable cancelRunnable = new CancelRunnable(this);
	FailRunnable failRunnable = new FailRunnable(this);
	
	public MainThreadDownloadListener(DownloadListener downloadListener)
	{
		listener = downloadListener;
		// Binds to the main looper, so the wrapped listener's methods run on the application's
		// main thread whatever thread the caller is on.
		handler = new Handler(Looper.getMainLooper());
	}

	public MainThreadDownloadListener(DownloadListener listener, Handler handler)
	{
		this.listener = listener;
		// The supplied handler decides which thread receives the callbacks.
		this.handler = handler;
	}

	@Override
	public void onDownloadStarted(BaseModel downloadItem, long length, long downloaded, int percent)
	{
		startRunnable.downloadItem = downloadItem;
		startRunnable.length = length;
		startRunnable.downloaded = downloaded;
		startRunnable.percent = percent;
		
		handler.post(startRunnable);
	}

	@Override
	public void onDownloadProgress(BaseModel downloadItem, long length, long downloaded, int percent, double speed)
	{
		// If three progress calls at 10, 11 and 12 percent arrive before the handler runs, three
		// separate runnables are queued, and each delivers its own percent.
		progressRunnable = new ProgressRunnable(this);
		progressRunnable.downloadItem = downloadItem;
		progressRunnable.length = length;
		progressRunnable.downloaded = downloaded;
		progressRunnable.percent = percent;
		progressRunnable.downloadSpeed = speed;
		
		handler.post(progressRunnable);
	}

	@Override
	public void onDownloadCompleted(BaseModel downloadItem, String filename)
	{
		completeRunnable.downloadItem = downloadItem;
		completeRunnable.filename = filename;
		
		handler.post(completeRunnable);
	}
	
	@Override
	public void onDownloadCanceled(BaseModel downloadItem)
	{
		cancelRunnable.downloadItem = downloadItem;
		
		handler.post(cancelRunnable);
	}

	@Override
	public void onDownloadCanceledCompletely(final BaseModel downloadItem)
	{
		// downloadItem is final so the anonymous runnable can capture it, and each call therefore
		// delivers its own item.
		handler.post(new Runnable() {
			public void run()
			{
				listener.onDownloadCanceledCompletely(downloadItem);
			}
		});
	}

	@Override
	public void onDownloadFailed(BaseModel downloadItem, DownloadException de)
	{
		failRunnable.downloadItem = downloadItem;
		failRunnable.ex = de;
		
		handler.post(failRunnable);
	}

	@Override
	public void onDownloadFailedCompletely(final BaseModel downloadItem)
	{
		handler.post(new Runnable() {
			public void run()
			{
				listener.onDownloadFailedCompletely(downloadItem);
			}
		});
	}
}
