// Stand-in for Firebase Authentication (not served here): a local anonymous/Google sign-in with no server.
// The signed-in user is kept in memory; the Google ID token is decoded, not verified.
package com.google.firebase.auth;

import android.util.Base64;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth instance;
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new uid; Firebase returns the anonymous user already signed in
        // instead.
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), true, null, null);
        currentUser = user;
        Log.d(TAG, "signed in anonymously as " + user.getUid());
        return Tasks.forResult(new AuthResult(user));
    }

    /** Signs in the Google account named in the credential's ID token (an unsigned JWT: header.payload.signature). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        try {
            claims = decodePayload(credential.getIdToken());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "signInWithCredential failed", e);
            return Tasks.forException(e);
        }
        String sub = claims.optString("sub");
        if (sub.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("ID token has no \"sub\" claim"));
        }
        // The uid is built from the token's sub claim; Firebase assigns a uid of its own.
        FirebaseUser user = new FirebaseUser("google:" + sub, false, claim(claims, "name"), claim(claims, "email"));
        currentUser = user;
        Log.d(TAG, "signed in with Google as " + user.getUid());
        return Tasks.forResult(new AuthResult(user));
    }

    /** Signs the current user out. */
    public void signOut() {
        currentUser = null;
        Log.d(TAG, "signed out");
    }

    /** The signed-in user's display name, or null (the app calls it by this name). */
    public String h() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getDisplayName();
    }

    private static JSONObject decodePayload(String idToken) {
        if (idToken == null) {
            throw new IllegalArgumentException("No ID token");
        }
        String[] parts = idToken.split("\\.", -1);
        if (parts.length < 2) {
            throw new IllegalArgumentException("ID token is not a JWT");
        }
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new IllegalArgumentException("ID token payload cannot be decoded", e);
        }
    }

    private static String claim(JSONObject claims, String name) {
        return claims.isNull(name) ? null : claims.optString(name);
    }
}
