/*
 * Downloads the newest version of the app's own APK from the market service and reports progress
 * to a DownloadListener. The constructor fixes a Download whose uriString is the intent data
 * "download:apk/CanDo". run sends a GET with device id, user id and current version code, streams
 * the body to a .tmp file, and on success renames it to CanDo_<version>.apk. Completion, failure
 * and cancel each notify the listener and pass the Download to DownloadManager.removeTask.
 * cancelTask only clears the running flag, which run checks after each buffer it writes.
 */
package com.lannedor.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lannedor.communication.AbstractProxy;
import com.lannedor.market.local.Device;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

public class NewVersionDownloadTask implements DownloadTask {

	DownloadListener listener;
	DownloadManager.Download download;

	HttpClient client;

	Context context;
	final String TAG = NewVersionDownloadTask.class.getSimpleName();
	private static String URL = "http://market.example/CanDo/service/download/newVersion";
	/**
	 * volatile because cancelTask writes it from a caller's thread while run reads it on a pool
	 * thread.
	 */
	volatile boolean running = true;
	Intent intent;

	public NewVersionDownloadTask(Context context, DownloadListener listener) {
		this.context = context;
		this.listener = listener;

		client = new DefaultHttpClient();
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "CanDo-" + User.appVersion());

		intent = new Intent(NotificationCenter.MARKET_ACTION_DOWNLOAD);
		intent.setData(Uri.parse("download:apk/CanDo"));

		download = new DownloadManager.Download();
		download.progress = 0;
		download.state = DownloadManager.Download.PREPARE;
		download.intent = intent;
		download.uriString = intent.getDataString();
	}

	@Override
	public void run() {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File tempFile = null;
		try {

			File downloadDir = AppUtil.getDownloadDirectory();

			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("version", Long.toString(User.versionCode)));

			String paramString = URLEncodedUtils.format(params, "utf-8");
			HttpGet httpget = new HttpGet(URL + "?" + paramString);
			AbstractProxy.toServer(httpget);
			HttpResponse response = client.execute(httpget);

			int statusCode = response.getStatusLine().getStatusCode();
			// Any other status skips the body and ends the run with no listener callback and no
			// removeTask call.
			if (statusCode == HttpStatus.SC_OK) {

				long contentLength = getContentLength(response);
				// A missing CanDo-version header yields 0, naming the files CanDo_0. A non-numeric
				// header throws NumberFormatException into the catch below, which reports a
				// failure.
				int newVersion = getVersion(response);

				tempFile = new File(downloadDir, "CanDo_" + newVersion + ".tmp");
				File apkFile = new File(downloadDir, "CanDo_" + newVersion + ".apk");

				Log.i(TAG, "content length is " + contentLength);
				// one chunk per percent of the content
				int chunkSize = (int) (contentLength / 100);
				Log.i(TAG, "chunk size  is " + chunkSize);
				// a missing or small Content-Length gives chunk size 0: read in 1 KB, progress 0
				byte[] buffer = new byte[Math.max(chunkSize, 1024)];

				notifyStart(contentLength);

				outputStream = new FileOutputStream(tempFile, false);

				inputStream = response.getEntity().getContent();
				int len = inputStream.read(buffer);
				int total = 0;
				while (len != -1) {
					outputStream.write(buffer, 0, len);
					total += len;
					// The check comes after the write, so a canceled run writes one more buffer
					// before cancelDownload deletes the temp file.
					if (!running) {
						cancelDownload(tempFile);
						break;
					}
					// Progress counts the whole chunks read so far: for a Content-Length of
					// 250000, chunkSize is 2500, and after 5000 bytes progress is 2. Reads may
					// return fewer bytes than the buffer holds, so the steps can be uneven.
					int progress = chunkSize > 0 ? total / chunkSize : 0;
					notifyProgress(progress);
					len = inputStream.read(buffer, 0, buffer.length);
				}

				inputStream.close();
				outputStream.flush();
				outputStream.close();

				// After a cancel, running is false, so the rename is skipped.
				if (running) {
					taskComplete(apkFile, tempFile);
				}
			}

		}
		catch(Exception e) {
			// tempFile is still null if the failure came before the 200 response was handled, so
			// taskFailed skips the delete.
			taskFailed(tempFile, e);
			e.printStackTrace();
		} finally {
			try {
				if(inputStream != null) inputStream.close();
				if(outputStream != null) outputStream.close();
				// After a successful rename the temp path no longer exists, so this delete removes
				// only what is left by failed or canceled runs.
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			// Shutting down the connection manager here means a task instance serves a single run.
			client.getConnectionManager().shutdown();
		}
	}

	private void notifyProgress(int progress) {
		if (listener != null) {
			listener.onDownloadProgress(progress);
		}
	}

	private void notifyStart(long contentLength) {
		if (listener != null) {
			listener.onDownloadStarted(contentLength);
		}
	}

	private void notifyFailed(Exception e) {
		if (listener != null) {
			listener.onDownloadFailed(download, e);
		}
	}

	private void notifyComplete(File apkFile) {
		if (listener != null) {
			listener.onDownloadComplete(download, apkFile.getAbsolutePath());
		}
	}

	private void notifyCancel() {
		if (listener != null) {
			listener.onDownloadCancel(download);
		}
	}	

	private void taskFailed(File tempFile, Exception e) {
		notifyFailed(e);
		DownloadManager.getInstance().removeTask(download);
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
	}

	private void taskComplete(File apkFile, File tempFile) {
		// tempFile is never null when reached from run. A failed rename is reported as an
		// IOException through taskFailed instead of as a completion.
		if (tempFile != null && !tempFile.renameTo(apkFile)) {
			taskFailed(tempFile, new IOException("cannot rename " + tempFile.getAbsolutePath()));
			return;
		}
		notifyComplete(apkFile);
		DownloadManager.getInstance().removeTask(download);
	}

	private void cancelDownload(File tempFile) {
		notifyCancel();
		DownloadManager.getInstance().removeTask(download);
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}

	private long getContentLength(HttpResponse response) {
		Header[] allHeaders = response.getAllHeaders();
		long length = 0;
		for(Header header : allHeaders) {
			if(header.getName().equalsIgnoreCase("Content-Length")) {
				String val = header.getValue();
				// A malformed value throws NumberFormatException, which the catch in run turns
				// into a failure report; with no such header the length stays 0.
				length = Long.parseLong(val);
				break;
			}
		}
		return length;
	}

	private int getVersion(HttpResponse response) {
		Header[] allHeaders = response.getAllHeaders();
		int version = 0;
		for(Header header : allHeaders) {
			if(header.getName().equalsIgnoreCase("CanDo-version")) {
				String val = header.getValue();
				version = Integer.parseInt(val);
				break;
			}
		}
		return version;
	}

	@Override
	public void cancelTask() {
		Log.d(TAG, "cancel download task");
		running = false;
	}

	@Override
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public DownloadManager.Download getDownload() {
		return download;
	}
}
