// Stand-in for Google Play services' token service (GoogleAuthUtil), written for
// google-api-client-android's GoogleAccountCredential, which calls getToken and clearToken.
// The access token of a "com.google" account is kept in Android's AccountManager: getToken
// returns the one stored for the scope, minting a random one the first time; clearToken
// invalidates it, so the next getToken mints a new one.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token == null) {
                    token = "ya29.local-" + UUID.randomUUID();
                    manager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(TYPE, token);
    }
}
