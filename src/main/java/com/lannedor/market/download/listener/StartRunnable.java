/*
 * Delivers the start event on the handler's thread; MainThreadDownloadListener reuses one
 * instance, setting its fields and posting it each time a download starts.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.model.BaseModel;

class StartRunnable implements Runnable
{
	final MainThreadDownloadListener owner;
	public BaseModel downloadItem;
	public long length;
	public long downloaded;
	public int percent;

	StartRunnable(MainThreadDownloadListener mainthreaddownloadlistener)
	{
		super();
		owner = mainthreaddownloadlistener;
	}

	@Override
	public void run()
	{
		owner.listener.onDownloadStarted(downloadItem, length, downloaded, percent);
	}
}
