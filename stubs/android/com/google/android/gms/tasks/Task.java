/*
 * Stand-in for Google Play services' Task (only what the Firebase stand-ins use): a result that is
 * already there; listeners are called on the main thread, after the caller returns.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
