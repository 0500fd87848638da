/*
 * Runs APK downloads on a shared pool of ten threads and keeps two registries: tasks maps each
 * running Download to the task that performs it, and history collects Downloads that have ended.
 * downloadApk builds an ApkDownloadTask, submits it and records it in tasks. removeTask later
 * moves its Download from tasks to history. cancelTask and bindListener find a task by its
 * Download, which is compared only by uriString. Both registries are static and are guarded by
 * synchronizing on the collection itself.
 */
package com.lannedor.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadManager {

	/**
	 * Defines the default priority for all downloading threads.
	 */
	public final static int DEFAULT_THREAD_PRIORITY = 4;
	/**
	 * Fixed size of the download pool; further submissions wait in the executor's queue until a
	 * thread is free.
	 */
	private static final int THREADS = 10;

	/**
	 * volatile so that the double-checked locking in getInstance cannot publish a partly built
	 * manager.
	 */
	private static volatile DownloadManager instance;

	static HashMap<Download, DownloadTask> tasks = new HashMap<Download, DownloadTask>();
	static HashSet<Download> history = new HashSet<DownloadManager.Download>();

	private ExecutorService downloadingExecutor;

	ThreadFactory threadFactory;

	private int threadPriority = DEFAULT_THREAD_PRIORITY;

	final String TAG = DownloadManager.class.getSimpleName();

	public DownloadManager() {

		if (downloadingExecutor == null || downloadingExecutor.isShutdown()) {
			threadFactory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					// threadPriority is read as each pool thread is created; the default 4 sits
					// just below Thread.NORM_PRIORITY of 5.
					t.setPriority(threadPriority);
					return t;
				}
			};
			downloadingExecutor = Executors.newFixedThreadPool(THREADS, threadFactory);
		}

	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

	public Download downloadApk(Context context, long id, String namespace, String appName, 
			int versionCode, DownloadListener listener) {
		ApkDownloadTask downloadTask = new ApkDownloadTask(id, listener, context, appName, namespace, versionCode);
		Download download = downloadTask.getDownload();
		downloadingExecutor.submit(downloadTask);
		synchronized (tasks) {
			tasks.put(download, downloadTask);
		}
		return download;
	}

	/**
	 * Runs the self-update download on the same pool but does not enter it in tasks, so haveTask,
	 * allDownloads, cancelTask and bindListener do not see it.
	 */
	public Download newVersion(Context context, DownloadListener listener) {
		NewVersionDownloadTask download = new NewVersionDownloadTask(context, listener);
		Download d = download.getDownload();
		downloadingExecutor.submit(download);
		return d;
	}

	public static class Download {
		public static final int PREPARE = 0;
		public static final int START = 1;
		public static final int DOWNLOADING = 2;
		public static final int COMPLETE = 3;
		public static final int FAILED = 4;
		public static final int PAUSED = 5;
		public static final int CANCELED = 6;

		public int progress;
		public String uriString;
		public int state;
		public Intent intent;
		public long id;

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Download download = (Download) o;

			// Equality and hashCode use uriString only, so two Downloads for the same URI are the
			// same map key whatever their progress or state; two null URIs are equal.
			return !(uriString != null ? !uriString.equals(download.uriString) : download.uriString != null);

		}

		@Override
		public int hashCode() {
			return uriString != null ? uriString.hashCode() : 0;
		}
	}

	public void cancelTask(Download d) {
		DownloadTask task;
		synchronized (tasks) {
			task = tasks.get(d);
		}
		if (task != null) {
			task.cancelTask();
			Log.d("DownloadManager", "task canceled : " + d.uriString);
		}
	}

	public Download haveTask(String uriString) {
		Download d = null;
		synchronized (DownloadManager.tasks) {
			Set<Download> tasks = DownloadManager.tasks.keySet();
			for (Download down : tasks) {
				// Unlike the map lookup, this match ignores case, so "download:apk/X" finds a task
				// stored as "download:APK/x".
				if (down.uriString.equalsIgnoreCase(uriString)) {
					d = down;
					break;
				}
			}
		}
		return d;
	}

	public Download haveHistory(String uriString) {
		Download d = null;
		synchronized (history) {
			Set<Download> tasks = history;
			for (Download down : tasks) {
				if (down.uriString.equalsIgnoreCase(uriString)) {
					d = down;
					break;
				}
			}
		}
		return d;
	}

	public Set<Download> allDownloads() {
		synchronized (DownloadManager.tasks) {
			// Returns a copy taken under the lock, so callers can iterate it while tasks change.
			return new HashSet<Download>(DownloadManager.tasks.keySet());
		}
	}

	public Set<Download> history() {
		// Hands out the shared set itself rather than a copy, so callers see later additions.
		return history;
	}

	public void bindListener(Download d, DownloadListener listener) {
		DownloadTask task;
		synchronized (tasks) {
			task = tasks.get(d);
		}
		if (task != null) {
			task.setListener(listener);
		}
	}

	/**
	 * NewVersionDownloadTask calls this on completion, failure and cancel; after it, the Download
	 * is reachable through haveHistory instead of haveTask.
	 */
	public void removeTask(Download download) {
		synchronized (tasks) {
			tasks.remove(download);
		}
		synchronized (history) {
			history.add(download);
		}
	}

}
