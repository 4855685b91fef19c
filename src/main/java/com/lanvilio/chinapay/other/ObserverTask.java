/*
 * Base for tasks that run compute() and report to a TaskListener: onStart first, then onResult
 * with the value, or onFinished with the throwable on failure. run() wraps call() for Runnable
 * executors and prints any exception.
 */
package com.lanvilio.chinapay.other;

import java.util.concurrent.Callable;

public abstract class ObserverTask implements Runnable, Callable {
    protected TaskListener listener;
    
    /**
     * Static, so it is shared by all tasks. When false, call skips compute, reports onFinished
     * with no error and returns null.
     */
    public static boolean synchronous = true;
    public boolean cancelled;

    public ObserverTask(TaskListener listener) {
        this.listener = listener;
    }
    
    public abstract Object compute();
    
    @Override
    public void run() {
        try {
            call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object call() {
        Object result = null;

        try {
            if (null!=listener)listener.onStart(this);

            if (synchronous) {
                result = compute();
            } else {
                listener.onFinished(this, synchronous, cancelled, null);
            }
        } catch (Throwable e) {
            if (null != listener) {
                listener.onFinished(this, synchronous, cancelled, e);
            }
            return null;
        }

        if (null != listener && synchronous) {
            listener.onResult(this, result);
        }

        return result;
    }

}
