package com.bravario.android.data.provider;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.bravario.android.network.RestClient;

public final class RequestExecutor {

    int poolSize = Runtime.getRuntime().availableProcessors();
    LinkedBlockingQueue<Runnable> workQueue;

    public ThreadPoolExecutor executor;
    RestClient helper = null;

    /**
     * Creates a new thread pool sized to the number of available processors.
     */
    public RequestExecutor() {
        getHelper();

        //If workQueue is null when ThreadPoolExecutor is instantiated, the executor will throw a NullPointerException
        if (workQueue == null) {
            workQueue = new LinkedBlockingQueue<Runnable>();
        }

        if (executor == null) {
            // Core and maximum sizes are equal and the queue is unbounded. The pool therefore
            // stays at poolSize threads, and extra requests wait in workQueue instead of being
            // rejected.
            executor = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS, workQueue);
        }
    }

    protected final RestClient getHelper() {
        if (helper == null) {
            helper = new RestClient();
        }

        return helper;
    }
}
