/*
 * Fans each download event out to a list of listeners, in the order they were added. One lock
 * guards both the list and every dispatch, so add and remove calls from another thread wait until
 * a running broadcast finishes.
 */
package com.lannedor.market.download.listener;

import com.lannedor.market.download.exception.DownloadException;
import com.lannedor.market.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadListenerWrapper extends DownloadListener
{
	/**
	 * Plain ArrayList; every read and write of it goes through wrappedListenerLock.
	 */
	List<DownloadListener> wrappedListeners = new ArrayList<DownloadListener>();
	final Object wrappedListenerLock = new Object();
	
	@Override
	public void onDownloadStarted(BaseModel downloadItem, long length, long downloaded, int percent)
	{
		synchronized(wrappedListenerLock)
		{
			// Listeners run while the lock is held; one that adds or removes listeners from inside
			// this loop changes the list mid-iteration, and the ArrayList iterator then throws
			// ConcurrentModificationException.
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadStarted(downloadItem, length, downloaded, percent);
		}
	}
	
	@Override
	public void onDownloadProgress(BaseModel downloadItem, long length, long downloaded, int percent, double speed)
	{
		synchronized(wrappedListenerLock)
		{
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadProgress(downloadItem, length, downloaded, percent, speed);
		}
	}

	@Override
	public void onDownloadCompleted(BaseModel downloadItem, String filename)
	{
		synchronized(wrappedListenerLock)
		{
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadCompleted(downloadItem, filename);
		}
	}

	@Override
	public void onDownloadCanceled(BaseModel downloadItem)
	{
		synchronized(wrappedListenerLock)
		{
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadCanceled(downloadItem);
		}
	}

	@Override
	public void onDownloadCanceledCompletely(BaseModel downloadItem)
	{
		synchronized(wrappedListenerLock)
		{
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadCanceledCompletely(downloadItem);
		}
	}

	@Override
	public void onDownloadFailed(BaseModel downloadItem, DownloadException de)
	{
		synchronized(wrappedListenerLock)
		{
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadFailed(downloadItem, de);
		}
	}

	@Override
	public void onDownloadFailedCompletely(BaseModel downloadItem)
	{
		synchronized(wrappedListenerLock)
		{
			for(DownloadListener wrappedListener : wrappedListeners)
				wrappedListener.onDownloadFailedCompletely(downloadItem);
		}
	}

	public void addWrappedListener(DownloadListener downloadListener)
	{
		synchronized(wrappedListenerLock)
		{
			// Duplicates are found with equals, so adding the same listener twice keeps one entry,
			// and it receives each event once.
			if(!wrappedListeners.contains(downloadListener))
				wrappedListeners.add(downloadListener);
		}
	}

	public void removeWrappedListener(DownloadListener downloadListener)
	{
		synchronized(wrappedListenerLock)
		{
			// Removing a listener that is not in the list leaves the list unchanged.
			wrappedListeners.remove(downloadListener);
		}
	}
}
