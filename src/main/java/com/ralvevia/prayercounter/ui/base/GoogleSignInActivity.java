/*
 * Signs the user in with a Google account that grants the Drive file scope, then uses the
 * account's ID token to sign into Firebase. It reports the Firebase user, or null on any failure,
 * to the subclass through onSignedIn. The subclass supplies the FirebaseAuth object through
 * setAuth. onPostCreate reports any user already signed in, and signIn starts the account picker,
 * whose result comes back through onActivityResult. Around this it offers progress, permission and
 * title helpers.
 */
package com.ralvevia.prayercounter.ui.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import base.BaseActivity;
import base.RemoteParams;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * A screen that signs in with a Google account: the account is signed into FirebaseAuth too, and
 * the subclass hears of it through onSignedIn (null when nobody is signed in).
 */
public abstract class GoogleSignInActivity extends BaseActivity {
    /**
     * Marks the sign-in request so that onActivityResult can pick out its own result.
     */
    private static final int RC_SIGN_IN = 9001;

    private FirebaseAuth auth;
    /**
     * Set in onCreate, so signIn works only after onCreate has run.
     */
    private GoogleSignInClient signInClient;

    protected abstract void onSignedIn(FirebaseUser user);

    protected abstract String getAccountName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Drive file scope gives access only to the files the app creates or opens on the
        // user's Drive.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        signInClient = GoogleSignIn.getClient(this, options);
    }

    /** Once the screen is built, it shows whether a Google account is signed in already. */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // If setAuth has not been called by this point, the subclass is told that nobody is signed
        // in.
        onSignedIn(auth != null ? auth.getCurrentUser() : null);
    }

    protected void signIn() {
        startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the subclass.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(this, this::signInToFirebase)
                    .addOnFailureListener(this, e -> {
                        // A failed or cancelled account pick is sent to Crashlytics and reported
                        // as signed out.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        onSignedIn(null);
                    });
        }
    }

    private void signInToFirebase(GoogleSignInAccount account) {
        // Needs setAuth to have been called. The Firebase credential is built from the account's
        // ID token with no access token, and any failure reports null.
        getAuth().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(this, task ->
                        onSignedIn(task.isSuccessful() ? getAuth().getCurrentUser() : null));
    }

    protected FirebaseAuth getAuth() {
        return auth;
    }

    protected void setAuth(FirebaseAuth auth) {
        this.auth = auth;
    }

    protected GoogleSignInClient getSignInClient() {
        return signInClient;
    }

    protected GoogleSignInAccount getSignInAccount() {
        // The account last signed in on this device, which may be null.
        return GoogleSignIn.getLastSignedInAccount(this);
    }

    protected Snackbar makeSnackbar(String message) {
        return createMessageBar(message);
    }

    /** Colours the bar; it runs until the work has finished. */
    protected void updateProgressBar(boolean finished, int colorId, SmoothProgressBar progressBar) {
        // The colour is set on every call, before the bar is started or stopped.
        progressBar.setSmoothProgressDrawableColor(ContextCompat.getColor(this, colorId));
        if (finished) {
            progressBar.progressiveStop();
        } else {
            progressBar.progressiveStart();
        }
    }

    protected void showProgress(View view) {
        view.setVisibility(View.VISIBLE);
    }

    protected void hideProgress(View view) {
        view.setVisibility(View.GONE);
    }

    protected boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected void askPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /** The title, and as subtitle the given text or else the signed-in account's name. */
    protected void setActivityTitle(String subtitle, int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
            // Example: a null subtitle shows the subclass's getAccountName() instead.
            actionBar.setSubtitle(subtitle != null ? subtitle : getAccountName());
        }
    }

    protected RemoteParams getAdSettings() {
        return getRemoteParams();
    }
}
