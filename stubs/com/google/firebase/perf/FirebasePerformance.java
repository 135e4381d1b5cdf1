// Stand-in for Firebase Performance Monitoring (not served here): traces are timed and logged locally.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private FirebasePerformance() {
    }

    /** A trace that has already started. */
    public static Trace startTrace(String name) {
        return new Trace(name);
    }
}
