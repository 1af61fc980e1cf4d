package perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/**
 * Firebase Performance traces
 */
public class Traces {

    /**
     * Starts a trace; the caller stops it
     *
     * @param name - name of the trace
     */
    public static Trace start(String name) {
        // The trace is already running and is not reported until the caller stops it.
        return FirebasePerformance.startTrace(name);
    }
}
