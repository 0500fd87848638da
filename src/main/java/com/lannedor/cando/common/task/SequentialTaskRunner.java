/*
 * Keeps pushed tasks in an id-keyed queue and drains them with one handler post per task. The
 * scheduled flag keeps at most one post pending, so each task starts the delay after the previous
 * one finished.
 */
package com.lannedor.cando.common.task;

import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the pushed tasks one after another on the handler's thread, the given delay apart. A task
 * that is cancelled before its turn never runs.
 */
public class SequentialTaskRunner {

	private final Handler handler;
	private final int delay;
	/**
	 * Insertion order makes the first entry the oldest push, and the id key lets cancel remove a
	 * task before its turn.
	 */
	private final LinkedHashMap<Integer, Task> queue = new LinkedHashMap<Integer, Task>();
	private int lastId;
	private boolean scheduled;

	private final Runnable runNext = new Runnable() {
		@Override
		public void run() {
			Task task;
			synchronized (queue) {
				// The flag is cleared first so the schedule call below can post again. If every
				// queued task was cancelled, the chain simply stops here.
				scheduled = false;
				if (queue.isEmpty())
					return;
				Map.Entry<Integer, Task> next = queue.entrySet().iterator().next();
				queue.remove(next.getKey());
				task = next.getValue();
			}
			task.onStart();
			task.onExecute();
			task.onFinish();
			schedule();
		}
	};

	public SequentialTaskRunner(Handler handler, int delay) {
		this.handler = handler;
		this.delay = delay;
	}

	public Integer push(Task task) {
		Integer id;
		synchronized (queue) {
			id = ++lastId;
			queue.put(id, task);
		}
		schedule();
		return id;
	}

	public void cancel(Integer id) {
		synchronized (queue) {
			queue.remove(id);
		}
	}

	private void schedule() {
		synchronized (queue) {
			if (scheduled || queue.isEmpty())
				return;
			scheduled = true;
		}
		handler.postDelayed(runNext, delay);
	}
}
