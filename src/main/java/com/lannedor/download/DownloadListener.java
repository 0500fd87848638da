/*
 * Receives download lifecycle callbacks. Every method is an empty default, so subclasses override
 * only the events they need.
 */
package com.lannedor.download;

public class DownloadListener {
	public void onDownloadStarted(long length) {
		
	}
	
	public void onDownloadProgress(int progress) {
		
	}
	
	public void onDownloadComplete(DownloadManager.Download download, String path) {
		
	}
	
	public void onDownloadCancel(DownloadManager.Download download) {
		
	}
	
	public void onDownloadFailed(DownloadManager.Download download, Exception e) {
		
	}
}
