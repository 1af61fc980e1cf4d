/*
 * Stand-in for a Firebase Performance trace (see FirebasePerformance): it measures the time from
 * start to stop and writes it to the log.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private static final String TAG = "FirebasePerformance";

    private final String name;

    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.i(TAG, name + ": " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
