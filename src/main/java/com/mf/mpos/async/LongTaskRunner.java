/*
 * Turns calls on a target object into tasks on a single worker thread, so they run one at a time
 * in submission order. The varargs submit finds a matching public method by reflection and wraps
 * its call in a Callable. The Callable form runs the task and posts its result through the main
 * looper's Handler, which postToMain and runOnMainAndWait also use.
 */
package com.mf.mpos.async;

import android.content.Context;
import android.os.Handler;

import com.torrovik.utils.logger.Logger;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reader's long calls one after another on a worker thread and hands each result to a
 * ResultCallback on the main thread.
 */
public class LongTaskRunner {
    private static final String TAG = "LongTaskRunner";

    public Handler handler;
    private final Object target;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public LongTaskRunner(Object target, Context context) {
        this.target = target;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Runs the target's public method whose parameters take the given arguments; a trailing
     * ResultCallback gets its return value.
     */
    public void submit(Object... args) {
        int n = args.length;
        ResultCallback callback = null;
        if (n > 0 && args[n - 1] instanceof ResultCallback) {
            // Only the last argument is checked, so a ResultCallback anywhere else stays a method
            // argument; e.g. submit("a", 5, cb) looks for a method taking (String, int) and hands
            // its return value to cb.
            callback = (ResultCallback) args[--n];
        }
        final Object[] params = Arrays.copyOf(args, n);
        final Method method = find(params);
        if (method == null) {
            Logger.instance().e(TAG, "no task takes " + Arrays.toString(params));
            return;
        }
        submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                method.setAccessible(true);
                return method.invoke(target, params);
            }
        }, callback);
    }

    /**
     * Runs the task on the worker; the callback, if any, gets its result.
     */
    public void submit(final Callable<?> task, final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    Logger.instance().e(TAG, "task failed: " + e);
                }
                if (callback != null) {
                    final Object r = result;
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(r);
                        }
                    });
                }
            }
        });
    }

    private Method find(Object[] params) {
        // getMethods gives public methods, inherited ones too, in no fixed order, and the first
        // fit wins among overloads.
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getDeclaringClass() == Object.class || types.length != params.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                // A null argument fits any reference type but no primitive, and other arguments
                // must be instances of the boxed parameter type, so a Long never fits an int
                // parameter because no widening is done.
                fits = params[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(params[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == char.class) {
            return Character.class;
        }
        return c;
    }

    public void postToMain(Runnable r) {
        handler.post(r);
    }

    /**
     * Runs r on the main thread and waits until it has run.
     */
    public void runOnMainAndWait(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // Called on the main thread this would wait forever, because the posted runnable can
            // only run there; an interrupt ends the wait early and sets the interrupt flag again.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown() {
        // Interrupts the running task and discards the queued ones; the executor rejects any later
        // submit.
        worker.shutdownNow();
    }
}
