/*
 * Delegates acquire and release to a supplied lock; each release must follow a matching acquire.
 */
package com.sdk.common.rkl;

import java.util.concurrent.locks.Lock;

public class LockWrapper {
    private Lock lock;

    public LockWrapper(Lock locker) {
        this.lock = locker;
    }

    public final void acquire() {
        this.lock.lock();
    }

    public final void release() {
        this.lock.unlock();
    }
}
