/*
 * Posted by MainThreadDownloadListener to deliver a completion; the item and filename are read
 * when run executes, not when they were set.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.model.BaseModel;

class CompleteRunnable implements Runnable
{
	final MainThreadDownloadListener owner;
	public BaseModel downloadItem;
	public String filename;

	CompleteRunnable(MainThreadDownloadListener mainthreaddownloadlistener)
	{
		super();
		owner = mainthreaddownloadlistener;
	}

	@Override
	public void run()
	{
		owner.listener.onDownloadCompleted(downloadItem, filename);
	}
}
