/*
 * Stand-in for Firebase Crashlytics (Google's crash-report service can't be had here). Reports
 * and custom keys are kept in memory and written to the log instead of being sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    private final List<Throwable> reports = new ArrayList<>();
    private final Map<String, String> keys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        reports.add(throwable);
        Log.w(TAG, "report " + reports.size() + " " + keys, throwable);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }
}
