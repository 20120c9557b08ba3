// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): an operation whose result arrives later; listeners run on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Completed once, with a result or an exception, by the stand-in update manager. Success
 * listeners are called on the main looper, also when added after completion.
 */
public abstract class Task<ResultT> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    Task() {
    }

    static <T> Task<T> create() {
        return new Task<T>() {
        };
    }

    synchronized void complete(ResultT result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        if (exception == null) {
            for (OnSuccessListener<? super ResultT> listener : successListeners) {
                post(listener, result);
            }
        }
        successListeners.clear();
    }

    private void post(final OnSuccessListener<? super ResultT> listener, final ResultT value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized ResultT getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            post(listener, result);
        }
        return this;
    }
}
