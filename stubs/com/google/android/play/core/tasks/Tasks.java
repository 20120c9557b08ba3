// Stand-in for Play Core 1.x in-app updates (com.google.android.play.core, not served here): makes completed tasks for the stand-in update manager.
package com.google.android.play.core.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        Task<ResultT> task = Task.create();
        task.complete(result, null);
        return task;
    }

    public static <ResultT> Task<ResultT> forException(Exception e) {
        Task<ResultT> task = Task.create();
        task.complete(null, e);
        return task;
    }
}
