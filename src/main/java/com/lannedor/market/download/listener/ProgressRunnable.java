/*
 * Carries one progress event to the handler's thread; MainThreadDownloadListener creates a new
 * instance per call, so each queued instance keeps the values it was given.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.model.BaseModel;

class ProgressRunnable implements Runnable
{
	final MainThreadDownloadListener owner;
	public BaseModel downloadItem;
	public long length;
	public long downloaded;
	public int percent;
	public double downloadSpeed;

	ProgressRunnable(MainThreadDownloadListener mainthreaddownloadlistener)
	{
		super();
		owner = mainthreaddownloadlistener;
	}

	@Override
	public void run()
	{
		owner.listener.onDownloadProgress(downloadItem, length, downloaded, percent, downloadSpeed);
	}
}
