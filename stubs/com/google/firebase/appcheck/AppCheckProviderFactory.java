// Stand-in for Firebase App Check's provider factory type (not served here).
package com.google.firebase.appcheck;

/**
 * Empty here; Firebase's interface declares create(FirebaseApp).
 */
public interface AppCheckProviderFactory {
}
