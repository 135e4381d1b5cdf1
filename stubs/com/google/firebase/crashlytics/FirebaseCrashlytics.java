// Stand-in for Firebase Crashlytics (not served here): everything goes to the device log (tag
// "Crashlytics"); no report leaves the device.
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;
    private int pendingReports;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        pendingReports++;
        Log.e(TAG, "non-fatal exception recorded", throwable);
    }

    public void setUserId(String id) {
        Log.d(TAG, "user id: " + id);
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        for (Map.Entry<String, String> e : keysAndValues.values.entrySet()) {
            Log.d(TAG, "custom key " + e.getKey() + " = " + e.getValue());
        }
    }

    /** Sends the pending reports; here they are only in the log already. */
    public synchronized void sendUnsentReports() {
        Log.d(TAG, "sent " + pendingReports + " pending report(s): nothing to upload, they are in the device log");
        pendingReports = 0;
    }
}
