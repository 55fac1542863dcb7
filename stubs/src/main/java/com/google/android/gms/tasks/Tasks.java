/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks), whose archive can't be
 * had here. Tasks: makes completed tasks, successful (forResult) or failed (forException).
 * Listeners are called on the main looper, as the real ones are.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return new CompletedTask<>(null, e);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
            if (exception == null) {
                return result;
            }
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // A failure of another type becomes an IllegalStateException here, whereas Play
            // services throws a RuntimeExecutionException.
            throw new IllegalStateException(exception);
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            return addOnCompleteListener(null, listener);
        }

        @Override
        public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
            final Task<TResult> task = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Play services removes an activity-scoped listener at the activity's onStop,
                    // whereas this stub skips the call only if the activity is destroyed when the
                    // posted call runs.
                    if (activity != null && activity.isDestroyed()) {
                        return; // activity-scoped listeners go away with their activity
                    }
                    listener.onComplete(task);
                }
            });
            return this;
        }
    }
}
