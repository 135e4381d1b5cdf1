package util;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Follows the theme the user chose: "dark" or "light".
 */
public class ThemeTracker {
    public static void track(String theme) {
        // Any value but "dark", null included, gives the light theme.
        AppCompatDelegate.setDefaultNightMode("dark".equals(theme)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
