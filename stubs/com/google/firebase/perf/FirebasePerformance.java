/*
 * Stand-in for Firebase Performance Monitoring, Google's reporting service, which needs the
 * maker's Firebase project and is not served here: its traces measure their time and write it to
 * the log. Only the members that the app calls.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {

    private FirebasePerformance() {
    }

    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
