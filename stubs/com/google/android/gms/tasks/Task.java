// Stand-in for Google Play services tasks (com.google.android.gms.tasks, not served here): an operation whose result arrives later.
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous operation. Listeners added without an executor are called on
 * the main looper once the task has succeeded, also when it had succeeded before they were added.
 * Made with {@link TaskCompletionSource}.
 */
public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
