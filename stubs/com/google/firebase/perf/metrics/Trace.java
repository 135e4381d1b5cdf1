// Stand-in for a Firebase Performance Monitoring trace (not served here): stop() logs the elapsed time.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * Lacks Firebase's trace metrics and attributes.
 */
public class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private final long startMs;
    private boolean stopped;

    /** Starts timing at once; made by FirebasePerformance.startTrace. */
    public Trace(String name) {
        this.name = name;
        this.startMs = SystemClock.elapsedRealtime();
    }

    public synchronized void stop() {
        if (stopped) {
            Log.w(TAG, "trace " + name + " was already stopped");
            return;
        }
        stopped = true;
        Log.d(TAG, "trace " + name + ": " + (SystemClock.elapsedRealtime() - startMs) + " ms");
    }
}
