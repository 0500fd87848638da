/*
 * A job run on the download pool that can be canceled, rebound to a listener and asked for its
 * Download.
 */
package com.lannedor.download;

public interface DownloadTask extends Runnable {
	public void cancelTask();
	public void setListener(DownloadListener listener);
	public DownloadManager.Download getDownload();
}
