/*
 * Stand-in for Google Play services' OnCompleteListener (only what the Firebase stand-ins use).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
