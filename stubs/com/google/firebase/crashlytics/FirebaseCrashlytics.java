/*
 * Stand-in for Firebase Crashlytics, Google's crash reporting service, which needs the maker's
 * Firebase project: it keeps the custom keys and writes each recorded exception, with the keys,
 * to the log. Only the members that the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new TreeMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal " + keys, throwable);
    }
}
