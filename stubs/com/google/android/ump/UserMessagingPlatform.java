// Stand-in for Google's User Messaging Platform (not served here): a plain local consent service
// that answers consent is not required and that no consent form is available.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    private static final String TAG = "UserMessagingPlatform";
    /** Error code given when a form is asked for: this stand-in has none. */
    static final int NO_FORM_AVAILABLE = 3;
    private static LocalConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new LocalConsentInformation();
        }
        return consentInformation;
    }

    /**
     * The library fetches a form from Google's servers; this always calls onFailure at once and
     * never onSuccess.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        onFailure.onConsentFormLoadFailure(new FormError(NO_FORM_AVAILABLE, "No consent form is available"));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static class LocalConsentInformation implements ConsentInformation {
        private int status = ConsentStatus.UNKNOWN;
        private int updates;

        /**
         * The library asks Google's servers and may answer REQUIRED. This always sets NOT_REQUIRED
         * and calls onSuccess on the calling thread, never onFailure.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            synchronized (this) {
                updates++;
                status = ConsentStatus.NOT_REQUIRED;
                Log.d(TAG, "consent info update " + updates + " (under age of consent: "
                        + params.isTagForUnderAgeOfConsent() + "): consent not required");
            }
            onSuccess.onConsentInfoUpdateSuccess();
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public synchronized int getConsentStatus() {
            return status;
        }

        @Override
        public synchronized void reset() {
            status = ConsentStatus.UNKNOWN;
        }
    }
}
