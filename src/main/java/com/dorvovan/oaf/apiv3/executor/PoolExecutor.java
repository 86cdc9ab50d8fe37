/*
 * Runs submitted tasks on a pool of three core threads. Each Runnable goes to a
 * ThreadPoolExecutor, and its unbounded FIFO queue holds tasks while the core threads are busy.
 */
package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PoolExecutor implements Executor {
    private final ThreadPoolExecutor executor;

    public PoolExecutor() {
        executor = new ThreadPoolExecutor(3, 5,
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new AndroidThreadFactory());
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    private static class AndroidThreadFactory implements ThreadFactory {
        private int threadCount = 0;

        @Override
        public Thread newThread(Runnable runnable) {
            // Each new thread takes the next number from this factory's counter, e.g. android_0,
            // then android_1.
            return new Thread(runnable, "android_"+ threadCount++);
        }
    }

}
