/*
 * Stand-in for the outside Play services tasks library, which no package registry here serves.
 * Cloud push can't be had here; tasks complete at once.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
