/*
 * Carries a cancel event to the handler's thread: MainThreadDownloadListener sets downloadItem,
 * posts this, and run forwards it to the wrapped listener.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.model.BaseModel;

class CancelRunnable implements Runnable
{
	final MainThreadDownloadListener owner;
	public BaseModel downloadItem;

	CancelRunnable(MainThreadDownloadListener mainthreaddownloadlistener)
	{
		super();
		owner = mainthreaddownloadlistener;
	}

	@Override
	public void run()
	{
		owner.listener.onDownloadCanceled(downloadItem);
	}
}
