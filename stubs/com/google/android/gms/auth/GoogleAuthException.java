// Stand-in for Google Play services' auth exception, written for google-api-client-android's
// GoogleAccountCredential, which catches it around GoogleAuthUtil.getToken.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
