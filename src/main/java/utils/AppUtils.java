/*
 * Static helpers for do-not-disturb, saved timestamps, device and locale checks, dialogs and byte
 * sizes. The do-not-disturb pair depends on a flag in the given preferences: priority mode is
 * undone only while that flag is set, and clearing it makes a repeat call do nothing. The other
 * helpers keep no state of their own.
 */
package utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

public class AppUtils {
    /** Set by the counter when it, not the user, switched the phone to priority only. */
    private static final String DND_SET_BY_APP = "dndSetByApp";

    /**
     * At a milestone, gives the phone back all interruptions, but only when the app itself had
     * switched them off.
     */
    public static void resetDnd(NotificationManager notificationManager, SharedPreferences prefs) {
        // All three checks must pass: a manager exists, the app set the mode, and policy access is
        // still granted, since changing the filter needs that access.
        if (notificationManager != null && prefs.getBoolean(DND_SET_BY_APP, false)
                && notificationManager.isNotificationPolicyAccessGranted()) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            // Clearing the flag means a later call leaves the phone's mode alone until the app
            // sets priority mode again.
            prefs.edit().putBoolean(DND_SET_BY_APP, false).apply();
        }
    }

    /** Turns the app's do-not-disturb off: a mode the user chose stays. */
    public static void turnOffDnd(NotificationManager notificationManager, SharedPreferences prefs) {
        // Delegates entirely, so it has the same conditions as resetDnd.
        resetDnd(notificationManager, prefs);
    }

    public static void saveDndStartTime(Context context, SharedPreferences prefs, long time) {
        prefs.edit().putLong("dndStartTime", time).apply();
    }

    public static void saveLastCountTime(Context context, SharedPreferences prefs, long time) {
        prefs.edit().putLong("lastCountTime", time).apply();
    }

    /**
     * Both ends are inclusive: 90.5 is within 90 to 100, and 100 is too.
     */
    public static boolean isWithinRange(double value, int from, int to) {
        return value >= from && value <= to;
    }

    /**
     * Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Locale getLocale(Context context) {
        // Takes the first, most preferred locale in the configuration's list.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    public static boolean isInstalledFromPlayStore(Context context) {
        try {
            // From API 30 the installer comes from the install source info, and older releases use
            // the older installer query.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? context.getPackageManager().getInstallSourceInfo(context.getPackageName())
                            .getInstallingPackageName()
                    : context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Compares with the Play Store installer package name; an unknown package is treated
            // as not from the store.
            return "com.android.vending".equals(installer);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Amazon's devices install from Amazon's store. */
    public static boolean isAmazonStore() {
        // Compares the build manufacturer case-insensitively.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Returns the builder, not a dialog, so callers can add buttons before showing it.
     */
    public static AlertDialog.Builder createDialog(Context context, String title, int icon, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(message);
    }

    /** A size in bytes as a short text, such as "512 B", "1.5 KB" or "2.0 GB". */
    public static String formatSize(long bytes) {
        // Anything under 1024, including negative values, is shown as whole bytes.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        // Divides by 1024 per unit. For example, 1536 becomes 1.5 with unit 0, giving "1.5 KB".
        // The loop stops at TB, so 1024^5 bytes gives "1024.0 TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
