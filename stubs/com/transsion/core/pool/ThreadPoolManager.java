/*
 * Replacement for com.transsion.core.pool.ThreadPoolManager (the maker's core library): one
 * shared fixed pool per size.
 */
package com.transsion.core.pool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolManager {
    private static final Map<Integer, ExecutorService> POOLS = new HashMap<>();

    private ThreadPoolManager() {
    }

    public static synchronized ExecutorService getPool(int threads) {
        ExecutorService pool = POOLS.get(threads);
        if (pool == null) {
            pool = Executors.newFixedThreadPool(threads);
            POOLS.put(threads, pool);
        }
        return pool;
    }

    public static ExecutorService getExecutor(int threads) {
        return getPool(threads);
    }
}
