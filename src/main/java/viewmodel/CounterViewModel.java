/*
 * Reads and writes every counter value straight from the app's default shared preferences rather
 * than holding fields. Each value is a long under its own key, so any instance, in any screen,
 * sees the last write at once. Setters use apply, which updates memory immediately and writes to
 * disk later.
 */
package viewmodel;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.preference.PreferenceManager;

import com.ralvevia.prayercounter.R;

import utils.AppConfig;

/**
 * The counter's state. It is kept in the app's preferences, so every screen's instance sees the
 * same counts and they survive a restart.
 */
public class CounterViewModel extends AndroidViewModel {
    /**
     * Default shared preferences for the application, the same store the settings screen and tests
     * read.
     */
    private final SharedPreferences prefs;
    private final String countKey;

    public CounterViewModel(@NonNull Application application) {
        super(application);
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The current-count key comes from a string resource, while the other keys are literals in
        // this class.
        countKey = application.getString(R.string.key_current_count);
    }

    private void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getCount() {
        return prefs.getLong(countKey, 0);
    }

    public void setCount(long count) {
        put(countKey, count);
    }

    public long getTodayCountInt() {
        return prefs.getLong("todayCount", 0);
    }

    public void setTodayCountInt(long count) {
        put("todayCount", count);
    }

    public long getOne0EightCountInt() {
        return prefs.getLong("todayMilestones", 0);
    }

    public void setOne0EightCountInt(long count) {
        put("todayMilestones", count);
    }

    public long getLifetimeCountInt() {
        return prefs.getLong("lifetimeCount", 0);
    }

    public void setLifetimeCountInt(long count) {
        put("lifetimeCount", count);
    }

    public long getOne0EightLTCountInt() {
        return prefs.getLong("lifetimeMilestones", 0);
    }

    public void setOne0EightLTCountInt(long count) {
        put("lifetimeMilestones", count);
    }

    public long getOne0EightLTCountDB() {
        return prefs.getLong("lifetimeMilestonesDB", 0);
    }

    public void setOne0EightLTCountDB(long count) {
        put("lifetimeMilestonesDB", count);
    }

    public int getWaveProgressValue() {
        // Stored as a long, so the value is narrowed to int on the way out.
        return (int) prefs.getLong("waveProgress", 0);
    }

    public void setWaveProgressValue(int value) {
        put("waveProgress", value);
    }

    public long getStartDateTime() {
        // Until a round start has been saved, each call returns the current time, so two unsaved
        // reads can differ.
        return prefs.getLong("roundStart", System.currentTimeMillis());
    }

    public void setStartDateTime(long time) {
        put("roundStart", time);
    }

    /**
     * Sets the lifetime to the given number of whole milestones and starts a new round.
     */
    public void resetCounterToCount(long milestones) {
        // With 3 milestones, both milestone totals become 3, the lifetime count becomes 3 × 108 =
        // 324, and the main count and wave become 0. Today's counts and the round start are left
        // as they are.
        setOne0EightLTCountInt(milestones);
        setOne0EightLTCountDB(milestones);
        setLifetimeCountInt(milestones * AppConfig.milestoneInterval);
        setCount(0);
        setWaveProgressValue(0);
    }
}
