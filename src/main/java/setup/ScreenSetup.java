package setup;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.ralvevia.prayercounter.R;

import util.ThemeTracker;

/**
 * Applies the stored dark mode setting before the screen's views are built.
 */
public class ScreenSetup {
    public static void apply(Activity activity) {
        // Dark mode is off when the setting was never stored.
        boolean dark = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.key_dark_mode), false);
        ThemeTracker.track(dark ? "dark" : "light");
    }
}
