package com.lannedor.cando.common.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a pool of named threads: onStart on the caller's thread, onExecute on a pool
 * thread, onFinish posted to the main looper, where callers touch their views.
 */
public class RealtimeTaskExecutor {

	private final ThreadPoolExecutor executor;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public RealtimeTaskExecutor(final String name, int corePoolSize, int maximumPoolSize) {
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger();

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					}
				});
	}

	public Future execute(final Task task) {
		task.onStart();
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				task.onExecute();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						task.onFinish();
					}
				});
			}
		});
	}

	public void forceShutdown() {
		executor.shutdownNow();
	}
}
