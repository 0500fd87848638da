/*
 * Delivers a failure on the handler's thread: MainThreadDownloadListener fills downloadItem and
 * ex, posts this, and run calls onDownloadFailed on the wrapped listener.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.model.BaseModel;

class FailRunnable implements Runnable
{
	final MainThreadDownloadListener owner;
	public BaseModel downloadItem;
	public DownloadException ex;

	FailRunnable(MainThreadDownloadListener mainthreaddownloadlistener)
	{
		super();
		owner = mainthreaddownloadlistener;
	}

	@Override
	public void run()
	{
		owner.listener.onDownloadFailed(downloadItem, ex);
	}
}
