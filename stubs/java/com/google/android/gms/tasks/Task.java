/*
 * Stand-in for the outside Play services tasks library, which no package registry here serves.
 * Cloud push can't be had here, so every task has already succeeded when it is handed out.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    /**
     * A task that has already succeeded with the given result.
     */
    public Task(TResult result) {
        this.result = result;
    }

    /**
     * The task is complete, so the listener is called at once, on the calling thread.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public Exception getException() {
        return null;
    }

    @Override
    public String toString() {
        return "Task{" + result + "}";
    }
}
