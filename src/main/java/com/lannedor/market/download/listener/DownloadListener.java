/*
 * Base callback set for a download's lifecycle with empty bodies, so a subclass overrides only the
 * events it needs; the wrapper, main-thread, notification and install listeners shown here each
 * extend it.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.model.BaseModel;

public class DownloadListener
{
	/**
	 * NotificationDownloadListener treats percent as a value from 0 to 100 for its progress bar.
	 */
	public void onDownloadStarted(BaseModel downloadItem, long length, long downloaded, int percent)
	{
	}
	
	public void onDownloadProgress(BaseModel downloadItem, long length, long downloaded, int percent, double speed)
	{
	}

	public void onDownloadCompleted(BaseModel downloadItem, String filename)
	{
	}

	public void onDownloadCanceled(BaseModel downloadItem)
	{
	}

	public void onDownloadCanceledCompletely(BaseModel downloadItem)
	{
	}
	
	public void onDownloadFailed(BaseModel downloadItem, DownloadException de)
	{
	}

	public void onDownloadFailedCompletely(BaseModel downloadItem)
	{
	}
}
