// Stand-in for Google Play services' sign-in service. It signs in a Google account the device
// holds (type "com.google" in Android's AccountManager), with no password and no server: the
// account picked in the chooser (AccountManager.KEY_ACCOUNT_NAME of the result Intent) becomes the
// signed-in account, remembered in SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "google_sign_in";
    private static final String KEY = "account";
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString(KEY, null);
        Account account = name == null ? null : find(context, name);
        return account == null ? null : new GoogleSignInAccount(context, account);
    }

    /**
     * Unlike Play services, this works only after getClient has stored a context, and it reads the
     * name the account chooser puts in the Intent. Any matching device account is signed in, with
     * no server check.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Context context = appContext;
        if (context == null) {
            return Tasks.forException(new IllegalStateException("GoogleSignIn.getClient was not called"));
        }
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new Exception("Sign-in cancelled: no account chosen"));
        }
        Account account = find(context, name);
        if (account == null) {
            return Tasks.forException(new Exception("No Google account " + name + " on this device"));
        }
        prefs(context).edit().putString(KEY, name).apply();
        return Tasks.forResult(new GoogleSignInAccount(context, account));
    }

    static void forget(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    private static Account find(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
