/*
 * Runs one-shot countdown tasks on the main thread, driven by a one-second tick. Each tick
 * subtracts INTERVAL from every queued task's remaining time, runs and removes any task at or
 * below zero, then posts itself again. pause cancels the pending tick and resume posts a new one,
 * so remaining times stay frozen while paused. A task with runTime 2500 goes 1500, then 500, then
 * -500, and runs on the third tick.
 */
package com.lannedor.admob;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AdTimer
{
	final static int STATE_PAUSED = 0;
	final static int STATE_WORKING = 1;

	final static long INTERVAL = 1000;

	public static class Task
	{
		Runnable runnable;
		long runTime;
		public Task(Runnable runnable, long runTime)
		{
			this.runnable = runnable;
			this.runTime = runTime;
		}
	}

	List tasks = new ArrayList();
	Handler handler;
	int state = STATE_PAUSED;

	Runnable tickRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Iterator it = tasks.iterator();
			while (it.hasNext())
			{
				Task task = (Task) it.next();
				task.runTime -= INTERVAL;
				if (task.runTime <= 0)
				{
					task.runnable.run();
					it.remove();
				}
			}

			handler.postDelayed(tickRunnable, INTERVAL);
		}
	};

	public AdTimer()
	{
		handler = new Handler(Looper.getMainLooper());
	}

	public void addTask(Task task)
	{
		// The duplicate check compares by identity, because Task does not override equals.
		if (!tasks.contains(task))
			tasks.add(task);
	}

	public void removeTask(Task task)
	{
		tasks.remove(task);
	}

	public void resume()
	{
		if (state != STATE_WORKING)
		{
			handler.postDelayed(tickRunnable, INTERVAL);
			state = STATE_WORKING;
		}
	}

	public void pause()
	{
		if (state == STATE_WORKING)
		{
			handler.removeCallbacks(tickRunnable);
			state = STATE_PAUSED;
		}
	}
}
