package com.dorvovan.oaf.apiv3.executor;

public class ExecutorHolder {
    private static PoolExecutor instance;

    public static PoolExecutor getInstance() {
        // Lazy creation on first call; the null check is not synchronized, so concurrent first
        // calls may each build a pool.
        if (instance == null) {
            instance = new PoolExecutor();
        }
        return instance;
    }
}
