// Stand-in for Firebase Authentication's credential (not served here): the tokens of a Google sign-in.
package com.google.firebase.auth;

/**
 * Lacks Firebase's getProvider and getSignInMethod.
 */
public class AuthCredential {
    private final String idToken;
    private final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    String getIdToken() {
        return idToken;
    }

    String getAccessToken() {
        return accessToken;
    }
}
