/*
 * Single process-wide wrapper around one RealtimeTaskExecutor, created eagerly in a static
 * initializer; schedule hands each task to that executor and returns its Future.
 */
package com.lannedor.push.util;

import com.lannedor.cando.common.task.RealtimeTaskExecutor;
import com.lannedor.cando.common.task.Task;

import java.util.concurrent.Future;

public class TaskEngine {

    private static final TaskEngine instance;

    private RealtimeTaskExecutor taskExecutor;

    static {
        instance = new TaskEngine();
    }

    public static final TaskEngine getInstance() {
        return instance;
    }

    private TaskEngine() {
        taskExecutor = new RealtimeTaskExecutor("PayamAd-TaskEngine", 1, 5);
    }

    public Future schedule(Task task) {
        return taskExecutor.execute(task);
    }

}
