// Stand-in for Google Play services' signed-in account, backed by a "com.google" account of
// Android's AccountManager. getIdToken is an unsigned JWT (alg "none") whose payload carries
// "sub" (getId()), "email" and "name", the claims the Firebase Auth stand-in reads.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {
    private final Account account;
    private final String displayName;

    GoogleSignInAccount(Context context, Account account) {
        this.account = account;
        String name = AccountManager.get(context).getUserData(account, "name");
        int at = account.name.indexOf('@');
        this.displayName = name != null ? name : at < 0 ? account.name : account.name.substring(0, at);
    }

    public String getEmail() {
        return account.name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        // The same email always gives the same id, a UUID, where Play services gives Google's own
        // account id.
        return UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public Account getAccount() {
        return account;
    }

    public String getIdToken() {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject().put("sub", getId()).put("email", getEmail())
                    .put("name", getDisplayName());
            return base64Url(header) + "." + base64Url(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
