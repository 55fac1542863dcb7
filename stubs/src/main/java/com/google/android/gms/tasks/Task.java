/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks), whose archive can't be
 * had here. Task: the result of an operation; the stand-in's tasks are made by Tasks and are
 * complete when handed out (the sign-in stand-ins have nothing to wait for).
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The failure, or null if the task succeeded. */
    public abstract Exception getException();

    /**
     * The result; throws the failure if it is an exceptionType, otherwise (a failure of another
     * type) an IllegalStateException wrapping it.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** Calls the listener on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** Calls the listener on the main thread once the task is complete, unless the activity is destroyed by then. */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
