// Stand-in for Firebase Installations (not served here): an installation id made once on this
// device and kept in the app's SharedPreferences; nothing is registered with a server.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;

public class FirebaseInstallations {
    private static final String PREFS = "firebase_installations";
    private static final String KEY_ID = "installation_id";
    private static FirebaseInstallations instance;

    private FirebaseInstallations() {
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        try {
            return Tasks.forResult(readOrCreateId());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private static synchronized String readOrCreateId() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // Sixteen random bytes give 22 URL-safe characters; a Firebase installation id is also
            // 22 characters but always starts with c, d, e or f, which this one need not.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
