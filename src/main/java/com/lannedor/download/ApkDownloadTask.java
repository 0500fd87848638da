/*
 * Downloads one APK version for an item into a per-package folder under the app's download
 * directory. Data streams into a .tmp file, which is renamed to APK_<versionCode>.apk on success.
 * run does all the work on the calling thread, while cancelTask clears a volatile flag that the
 * read loop checks after each chunk. Progress and outcome go to three places together: the
 * optional DownloadListener, a status-bar notification, and an intent sent through
 * NotificationCenter, with the shared Download record updated alongside. Completion, failure and
 * cancellation each remove the task from DownloadManager, and the HTTP client is shut down in
 * finally.
 */
package com.lannedor.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.lannedor.communication.AbstractProxy;
import com.lannedor.market.R;
import com.lannedor.market.local.Device;
import com.lannedor.market.local.MyStuffActivity;
import com.lannedor.util.AppUtil;
import com.lannedor.util.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApkDownloadTask implements DownloadTask {

	private static String URL = "http://api.example/CanDo/service/download/apk";
	long item_id;
	/**
	 * Written by cancelTask from another thread and read inside the loop in run, hence volatile.
	 */
	volatile boolean running = true;
	DownloadListener listener;

	Context context;
	String namespace;
	int versionCode;
	String displayName;
	HttpClient client;  
	Intent intent;
	/**
	 * Its state moves from PREPARE through START and DOWNLOADING to COMPLETE, FAILED or CANCELED,
	 * mirroring the extras put on intent.
	 */
	DownloadManager.Download download;
	
	NotificationManager nm;
	Notification noti;  
	
	final String TAG = "ApkDownloadTask";
	
	/**
	 * Builds a client with 12-second connect and 15-second read timeouts. It also builds the
	 * intent reused for every status update, whose data URI for item 42 is "download:apk/42".
	 */
	public ApkDownloadTask(long item_id, DownloadListener listener, Context context, String name, String namespace, int versionCode) {
		this.item_id = item_id;
		this.listener = listener;
		this.context = context;
		this.namespace = namespace;
		this.versionCode = versionCode;
		this.displayName = name;
		
		HttpParams parameters = new BasicHttpParams();
		
		//set connection timeout
    	int timeoutConnection = 12000;
    	HttpConnectionParams.setConnectionTimeout(parameters, timeoutConnection); 
    	
    	//set socket timeout
    	int timeoutSocket = 15000;
    	HttpConnectionParams.setSoTimeout(parameters, timeoutSocket);
		client = new DefaultHttpClient(parameters);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "CanDo-" + User.appVersion()) ;
		
		// The same Intent object is changed and re-sent at each stage, so extras from earlier
		// stages, such as "downloaded", stay on it.
		intent = new Intent("market.intent.action.DOWNLOAD");
		intent.setData(Uri.parse("download:apk/" + item_id));
		intent.putExtra("item-id", item_id);
		intent.putExtra("app-name", name);
		intent.putExtra("namespace", namespace);
		
		download = new DownloadManager.Download();
		download.id = item_id;
		download.progress = 0;
		download.state = DownloadManager.Download.PREPARE;
		download.intent = intent;
		download.uriString = intent.getDataString();
	}
	
	@Override
	public void run() {
		int bytesRead = 0;
		int totalRead = 0;
		int unit_read = 0;
		int percent = 0;
		
		FileOutputStream fos = null;
		InputStream is = null;
		
		File downloaded_file = null;
		File downloading_file = null;
		
		try {

			Log.i(TAG, "prepare downloading " + this.namespace);
			
			// prepare file
			File directory = AppUtil.getDownloadDirectory();
			
			// make item dir if not exist
			File item_dir = new File(directory, namespace);			
			if (!item_dir.exists())			
				item_dir.mkdirs();
			
			// For namespace "com.foo" and versionCode 7, this is <download dir>/com.foo/APK_7.apk.
			downloaded_file = new File(item_dir, "APK_" + versionCode + ".apk");
			
			// if file already download, skip here
			if (downloaded_file.exists()) {
				Log.i(TAG, "apk already downloaded " + this.namespace);
				taskComplete(downloaded_file, null);
				return;
			}
			
			downloading_file = new File(item_dir, "APK_" + versionCode + ".tmp");
			
			// connect to server
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Device.uniqueId()));
			params.add(new BasicNameValuePair("user-id", User.getUserId()));
			params.add(new BasicNameValuePair("item-id", Long.toString(item_id)));
			
			String paramString = URLEncodedUtils.format(params, "utf-8");
			
			Log.i(TAG, "create url for" + this.namespace);
			HttpGet request = new HttpGet(URL + "?" + paramString);
			AbstractProxy.toServer(request);
			
			Log.i(TAG, "request downloading " + this.namespace);
			
			HttpResponse response = client.execute(request);
			int resultCode = response.getStatusLine().getStatusCode();
			
			Log.i(TAG, "start downloading" + this.namespace);
			
			// Fails before the temp file is opened, so nothing is written to disk.
			if (resultCode >= 300) {
				taskFailed(downloading_file, new IOException("HTTP status " + resultCode));
				return;
			}
			
			// download app
			long lenghtOfFile = getContentLength(response);
			
			Log.i(TAG, "content length is " + lenghtOfFile);
        	
        	// For a length of 2,000,000 bytes, chunkSize is 20,000 and reportSize is 80,000.
        	// Percent is then totalRead/20,000, and a report goes out every 80,000 bytes.
        	int chunkSize = (int)(lenghtOfFile / 100); // 1%
        	int reportSize = (int)(lenghtOfFile / 25); // report after each 25%
        	
        	Log.i(TAG, "chunk size  is " + (chunkSize));
        	
        	// a missing or small Content-Length gives chunk size 0: read in 1 KB and show no percent
        	byte[] data = new byte[Math.max(chunkSize, 1024)];
        	notifyStart(lenghtOfFile);
        	
    		fos = new FileOutputStream(downloading_file, false);
  			is = response.getEntity().getContent();
  			
  			totalRead = 0;
  			unit_read = 0;
  			
  			// Each chunk is written before the cancel check, so the bytes of the last read still
  			// reach the temp file that cancelDownload then deletes.
  			while((bytesRead = is.read(data))!=-1 ) {
  				fos.write(data, 0, bytesRead);
  				totalRead += bytesRead;
  				unit_read += bytesRead;
  				
  				if (!running) {
  					cancelDownload(downloading_file);
  					break;
  				}
  				
  				percent = chunkSize > 0 ? totalRead / chunkSize : 0;
  				
  				// With a length of 0 or one below 25 bytes, reportSize is 0. This test then passes
  				// on every read, with percent 0.
  				if (unit_read >= reportSize) {
  					intent.putExtra("downloaded", totalRead);
  					notifyProgress(percent);
  					unit_read = 0;
  				}
  			}
  			
  			is.close();
  			
  			fos.flush();  
  			fos.close();
  			
  			HttpEntity resEntity = response.getEntity();
			resEntity.consumeContent();
			
  			// A cancelled run skips completion here; cancelDownload has already notified and
  			// removed the task.
  			if (running) {
  				taskComplete(downloaded_file, downloading_file);
  			}
		} catch (Exception e) {
			// downloading_file is still null when the failure happens before it is assigned;
			// taskFailed and the finally block both allow for that.
			taskFailed(downloading_file, e);
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				
				if (fos != null) {
					fos.close();
				}
				
				// if file is not complete, delete it
				if (downloading_file != null && downloading_file.exists()) {
					downloading_file.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}		
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Broadcasts the current intent, with all extras gathered so far, under the download action.
	 */
	private void notifyAction() {
		NotificationCenter.notify("market.intent.action.DOWNLOAD", intent);
	}
	
	/**
	 * The notification bar is updated first, then the listener is called. Only then are the intent
	 * and the Download record moved to DOWNLOADING and the intent re-sent.
	 */
	private void notifyProgress(int progress) {
		updateNotificationBar(progress);
		if (listener != null)
			listener.onDownloadProgress(progress);
		
		intent.putExtra("state", DownloadManager.Download.DOWNLOADING);
		intent.putExtra("progress", progress);
		download.progress = progress;
		download.state = DownloadManager.Download.DOWNLOADING;
		notifyAction();
	}
	
	private void notifyStart(long contentLength) {
		Log.i(TAG, "task start for " + this.namespace);
		
		prepareNotificationBar();
		if (listener != null)
			listener.onDownloadStarted(contentLength);
		intent.putExtra("state", DownloadManager.Download.START);
		intent.putExtra("content-length", contentLength);
		download.state = DownloadManager.Download.START;
		notifyAction();
	}
	
	private void notifyFailed(Exception e) {
		Log.i(TAG, "task failed for " + this.namespace);
		
		removeNotificationBar();
		if (listener != null)
			listener.onDownloadFailed(download, e);
		intent.putExtra("state", DownloadManager.Download.FAILED);
		intent.putExtra("error", e.getMessage());
		download.state = DownloadManager.Download.FAILED;
		notifyAction();
	}
	
	/**
	 * The beep is posted before the progress notification is cancelled. Both steps do nothing when
	 * nm is null, as on the already-downloaded path.
	 */
	private void notifyComplete(File file) {
		makeBeep();
		removeNotificationBar();
		if (listener != null)
			listener.onDownloadComplete(download, file.getAbsolutePath());
		intent.putExtra("state", DownloadManager.Download.COMPLETE);
		intent.putExtra("path", file.getAbsolutePath());
		download.state = DownloadManager.Download.COMPLETE;
		notifyAction();
	}
	
	private void notifyCancel() {
		Log.i(TAG, "task cancel for " + this.namespace);
		
		removeNotificationBar();
		if (listener != null)
			listener.onDownloadCancel(download);
		intent.putExtra("state", DownloadManager.Download.CANCELED);
		download.state = DownloadManager.Download.CANCELED;
		notifyAction();
	}
	
	/**
	 * Listeners hear of the failure before the task is removed from DownloadManager and the file
	 * is deleted.
	 */
	private void taskFailed(File file, Exception e) {
		Log.i(TAG, "task failed for " + this.namespace);
		
		notifyFailed(e);
		DownloadManager.getInstance().removeTask(download);
		if (file != null && file.exists()) {
			file.delete();
		}
		
	}

	/**
	 * A null downloading_file means the APK was already on disk. A failed rename turns completion
	 * into failure and deletes the temp file.
	 */
	private void taskComplete(File completed_file, File downloading_file) {
		Log.i(TAG, "task complete for " + this.namespace);
		
		if (downloading_file != null && !downloading_file.renameTo(completed_file)) {
			taskFailed(downloading_file, new IOException("cannot rename " + downloading_file.getAbsolutePath()));
			return;
		}
		notifyComplete(completed_file);
		DownloadManager.getInstance().removeTask(download);
	}
	
	/**
	 * Called from the read loop with the open temp file; the finally block in run also deletes the
	 * file if it still exists.
	 */
	private void cancelDownload(File file) {
		notifyCancel();
		DownloadManager.getInstance().removeTask(download);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Returns the first Content-Length header, matched case-insensitively, or 0 if there is none.
	 * A non-numeric value throws, and run reports that as a failure.
	 */
	private long getContentLength(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		long sum = 0;
		for(Header h : headers) {
			if(h.getName().equalsIgnoreCase("Content-Length")) {
				String v = h.getValue();
				sum = Long.parseLong(v);
				break;
			}
		}
		return sum;
	}
	
	@Override
	public void cancelTask() {
		android.util.Log.d(TAG, "cancel download task");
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
	
	/**
	 * Replaces context with the application context and posts an ongoing notification tagged by
	 * namespace and (int)item_id, which FLAG_NO_CLEAR keeps from being swiped away. Tapping it
	 * opens MyStuffActivity with the "page" extra 3.
	 */
	private void prepareNotificationBar() {
		nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence tickerText = displayName;
		long when = System.currentTimeMillis();
		noti = new Notification(R.drawable.download , tickerText,  when);
		
		context = context.getApplicationContext();
		Intent notificationIntent = new Intent(context, MyStuffActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("page", 3);

		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		noti.flags |= Notification.FLAG_NO_CLEAR;
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.dl_item_name, displayName);
		contentView.setTextViewText(R.id.dl_text, context.getString(R.string.downloading));
		contentView.setProgressBar(R.id.dl_progress, 100, 0, false);
		
		noti.contentView = contentView;
		noti.contentIntent = contentIntent;
		
		nm.notify(namespace, (int)item_id, noti);
	}
	
	/**
	 * Reuses the notification built in prepareNotificationBar, replacing its percent text and
	 * progress bar before re-posting it under the same tag and id.
	 */
	private void updateNotificationBar(int progress) {
		if (nm != null) {
			String percent = " " + progress + "%";
			noti.contentView.setTextViewText(R.id.dl_percent, percent);
			noti.contentView.setProgressBar(R.id.dl_progress, 100, progress, false);
			nm.notify(namespace, (int)item_id, noti);
		}
	}
	
	private void removeNotificationBar() {
		if (nm != null) {
			nm.cancel(namespace, (int)item_id);
		}
	}
	
	/**
	 * Posts a separate untagged notification with id 0 that carries only the default sound and
	 * vibration.
	 */
	private void makeBeep() {
		if (nm != null) {
			Notification nt = new Notification();
			nt.defaults |= Notification.DEFAULT_VIBRATE;
			nt.defaults |= Notification.DEFAULT_SOUND;
			nm.notify(0, nt);
		}
	}
}
