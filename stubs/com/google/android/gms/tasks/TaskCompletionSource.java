// Stand-in for Google Play services tasks (com.google.android.gms.tasks, not served here): the producer side of a Task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Makes a {@link Task} and completes it once, with a result or an exception. */
public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    /**
     * Unlike Play services, which rejects a null exception, this stub accepts null and then
     * completes the task as a success with a null result.
     */
    public void setException(Exception e) {
        task.complete(null, e);
    }

    private static final class TaskImpl<TResult> extends Task<TResult> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        synchronized void complete(TResult result, Exception exception) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            if (exception == null) {
                for (OnSuccessListener<? super TResult> listener : successListeners) {
                    post(listener, result);
                }
            }
            successListeners.clear();
        }

        private void post(final OnSuccessListener<? super TResult> listener, final TResult value) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(value);
                }
            });
        }

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // Play services throws RuntimeExecutionException here, a RuntimeException
                // subclass; this plain wrapper escapes catch blocks written for that type.
                throw new RuntimeException(exception);
            }
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            if (!complete) {
                successListeners.add(listener);
            } else if (exception == null) {
                post(listener, result);
            }
            return this;
        }
    }
}
