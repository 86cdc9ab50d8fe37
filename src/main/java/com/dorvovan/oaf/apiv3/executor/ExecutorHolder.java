package com.dorvovan.oaf.apiv3.executor;

public class ExecutorHolder {
    private static PoolExecutor instance;

    public static synchronized PoolExecutor getInstance() {
        // Lazy creation on first call; the method is synchronized, so concurrent first
        // calls share a single pool.
        if (instance == null) {
            instance = new PoolExecutor();
        }
        return instance;
    }
}
