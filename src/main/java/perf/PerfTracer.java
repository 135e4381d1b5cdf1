package perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

public class PerfTracer {
    /** Starts a performance trace; the caller stops it. */
    public static Trace startTrace(String name) {
        // A started trace is only recorded once it is stopped.
        return FirebasePerformance.startTrace(name);
    }
}
