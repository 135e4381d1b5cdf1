package utils;

import android.widget.RelativeLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Values shared across the app. premium and isPremium mark the paid edition, which this build is
 * not.
 */
public class AppConfig {
    public static boolean premium = false;
    public static boolean isPremium = false;
    public static boolean adsEnabled = true;
    public static String nativeAdId = null;

    public static boolean useMediaPlayer = true;
    // one milestone (a round) is 108 counts
    public static int milestoneInterval = 108;
    // the wave fill in percent per count: 108 counts fill it to 100
    public static double waveMultiplier = 0.93;
    /**
     * In milliseconds: the first value is the wait before vibrating, then buzz and pause
     * alternate.
     */
    public static long[] vibrationPattern = {0L, 300L, 150L, 300L, 150L, 600L};

    public static RelativeLayout preparedLayout;
    public static boolean isTablet = false;
    /**
     * SimpleDateFormat keeps state while it works, so calls on this shared instance must not
     * overlap across threads.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static boolean consentRequired = true;
    public static boolean showNoInternet = true;

    // progress of the last backup or restore, and the counter value it carried
    public static long processedCount = 0;
    public static long totalCount = 0;
    public static long counterValue = 0;
}
