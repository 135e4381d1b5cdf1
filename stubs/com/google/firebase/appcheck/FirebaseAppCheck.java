// Stand-in for Firebase App Check (not served here): it only keeps the installed provider factory;
// nothing is attested, as there is no server to attest to.
package com.google.firebase.appcheck;

import android.util.Log;

public class FirebaseAppCheck {
    private static FirebaseAppCheck instance;
    private volatile AppCheckProviderFactory factory;

    private FirebaseAppCheck() {
    }

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
        Log.d("FirebaseAppCheck", "installed " + factory.getClass().getSimpleName());
    }
}
