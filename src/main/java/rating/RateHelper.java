/*
 * Shows a two-button dialog asking for a rating. The positive button records that the user agreed
 * and then opens the store listing for this package.
 */
package rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.ralvevia.prayercounter.R;

/**
 * Asks the user to rate the app; yes opens the app's store page.
 */
public class RateHelper {
    public void showRateDialog(Context context, SharedPreferences prefs, Activity activity) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_yes, (dialog, which) -> {
                    // Stores the "rated" flag before leaving the app, so the choice is kept even
                    // if the store screen never comes back here.
                    prefs.edit().putBoolean("rated", true).apply();
                    // The market: scheme with the package name opens this app's listing in a store
                    // app.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }
}
