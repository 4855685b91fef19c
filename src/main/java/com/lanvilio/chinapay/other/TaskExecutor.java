/*
 * Wraps a ThreadPoolExecutor that runs ObserverTask jobs; each request task in this package
 * creates a new one.
 */
package com.lanvilio.chinapay.other;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private ThreadPoolExecutor executor;
    private BlockingQueue taskQueue;
    protected Context context;
    
    public TaskExecutor(Context context) {
        // The 5 is only the queue's initial capacity; a PriorityBlockingQueue is unbounded, so the
        // pool never grows past its 3 core threads.
        taskQueue = new PriorityBlockingQueue(5);
        executor = new ThreadPoolExecutor(3, 5, 3, TimeUnit.SECONDS, taskQueue,
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.context = context;
    }

    public void execute(ObserverTask task) {
            executor.execute(task);
    }
}
