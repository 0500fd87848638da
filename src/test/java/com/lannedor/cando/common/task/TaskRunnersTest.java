/*
 * Checks on which threads the two task runners call a Task's hooks, and the delay and order of the
 * sequential runner. Arrays hold values set inside the anonymous tasks and the caller thread's
 * lambda, where plain locals couldn't be assigned.
 */
package com.lannedor.cando.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnersTest {

	@Test
	public void executorRunsStartOnCallerExecuteOnWorkerFinishOnMainLooper() throws Exception {
		final Thread[] ran = new Thread[3];
		final Future[] future = new Future[1];
		// The executor is made and used on a separate caller thread, so the test can show that
		// onStart runs on whichever thread calls execute.
		Thread caller = new Thread(() -> future[0] = new RealtimeTaskExecutor("test", 1, 2).execute(new Task() {
			public void onStart() { ran[0] = Thread.currentThread(); }
			public void onExecute() { ran[1] = Thread.currentThread(); }
			public void onFinish() { ran[2] = Thread.currentThread(); }
		}));
		caller.start();
		caller.join();
		// Waiting on the future shows that onExecute has run, while onFinish stays queued on the
		// main looper until the looper is idled.
		future[0].get();
		assertSame(caller, ran[0]);
		// Worker threads take the executor's name as a prefix.
		assertTrue(ran[1].getName().startsWith("test-"));
		assertEquals(null, ran[2]);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(Looper.getMainLooper().getThread(), ran[2]);
	}

	@Test
	public void sequentialRunnerRunsInOrderAndSkipsCancelled() {
		final List<String> order = new ArrayList<>();
		// With the 50 given here, nothing has run after 49 ms of main-looper time, and by 249 ms
		// both remaining tasks have run.
		SequentialTaskRunner runner = new SequentialTaskRunner(new Handler(Looper.getMainLooper()), 50);
		Integer[] ids = new Integer[3];
		for (int i = 0; i < 3; i++) {
			final String name = "t" + i;
			ids[i] = runner.push(new Task() {
				public void onStart() { order.add(name + ".start"); }
				public void onExecute() { order.add(name); }
			});
		}
		// Cancelling by the id that push returned drops t1, so neither its start hook nor its
		// execute hook runs.
		runner.cancel(ids[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
		assertTrue(order.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Each task's onStart comes just before its onExecute, and the tasks run in push order.
		assertEquals(List.of("t0.start", "t0", "t2.start", "t2"), order);
	}
}
