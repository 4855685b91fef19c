package com.lanvilio.chinapay.other;

/**
 * Told by an ObserverTask when it starts, when it fails or runs asynchronously, and of its result.
 */
public interface TaskListener {
    void onStart(ObserverTask task);

    void onFinished(ObserverTask task, boolean synchronous, boolean cancelled, Throwable error);

    void onResult(ObserverTask task, Object result);
}
