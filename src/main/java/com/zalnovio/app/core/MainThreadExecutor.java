/*
 * Runs a task on the main looper and waits for it to finish: inline when already called there,
 * otherwise posted through a Handler and awaited with a one-count latch.
 */
package com.zalnovio.app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** Runs work on the UI thread; executeBlocking waits until it is done. */
public class MainThreadExecutor {

    private static final MainThreadExecutor sInstance = new MainThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static MainThreadExecutor getInstance() {
        return sInstance;
    }

    public void executeBlocking(Runnable runnable) {
        // Running inline here matters, because posting and then waiting on the main thread would
        // block the very thread that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mHandler.post(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
