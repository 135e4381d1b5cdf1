/*
 * Robolectric tests drive the Settings preference fragment inside MainActivity. setUp resets app
 * state, records every MediaPlayer created, builds the activity and selects tab 1 to reach the
 * fragment. Helpers act like the framework: edit runs a preference's change listener and saves the
 * text only if it accepts, click performs the preference click, and press taps a button of the
 * latest dialog. Each helper idles the main looper afterwards so dialogs and posted work appear.
 * Results are checked through summaries, stored preferences, dialogs, started intents, the
 * interruption filter and the history database, queried on the app's disk executor.
 */
package com.ralvevia.prayercounter.ui.main;

import static android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
import static android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.CountDao;
import com.ralvevia.prayercounter.database.HistoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import executors.AppExecutors;
import testing.AppTestSupport;
import viewmodel.CounterViewModel;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> ctl;
    private MainActivity activity;
    private Settings settings;
    private SharedPreferences prefs;
    private NotificationManager nm;
    /**
     * Filled by the create listener so the sound test can find the sample player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // The listener is set before the activity is built, so players created at startup are
        // recorded too.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        activity = ctl.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        settings = tab(1, Settings.class);
    }

    /**
     * Selects tab i, idles so the page attaches, and returns the first attached fragment of the
     * given type; throws AssertionError naming the type if there is none.
     */
    private <T extends Fragment> T tab(int i, Class<T> type) {
        activity.tabLayout.getTabAt(i).select();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Looks the preference up by its key string; the cast to T is unchecked.
     */
    private <T extends Preference> T pref(int key) {
        return settings.findPreference(settings.getString(key));
    }

    /**
     * callChangeListener returns the listener's verdict; only an accepted value is written, as the
     * framework does. A refused value usually leaves a dialog, read with message().
     */
    private boolean edit(int key, String value) {
        EditTextPreference p = pref(key);
        boolean ok = p.callChangeListener(value);
        if (ok) p.setText(value);
        idle();
        return ok;
    }

    private String summary(int key) {
        return String.valueOf(pref(key).getSummary());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Message text of the latest dialog.
     */
    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void click(int key) {
        pref(key).performClick();
        idle();
    }

    /**
     * Runs the query on the app's disk executor and blocks until it finishes.
     */
    private <T> T disk(Callable<T> query) throws Exception {
        FutureTask<T> task = new FutureTask<>(query);
        AppExecutors.getInstance().diskIO().execute(task);
        return task.get();
    }

    private CountDao dao() {
        return HistoryDatabase.getInstance(activity).countDao();
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so it is consumed.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void targetCountShownInSummary() {
        assertTrue(edit(R.string.key_target_count_edit_text, "50"));
        assertEquals("Target: 50 milestones", summary(R.string.key_target_count_edit_text));
        // An empty target is accepted and shown as no target.
        assertTrue(edit(R.string.key_target_count_edit_text, ""));
        assertEquals("No target set", summary(R.string.key_target_count_edit_text));
    }

    @Test
    public void numericEntriesKeepTheirLimits() {
        // Target limits are 0 and 9,999,999 inclusive; -1, 10,000,000 and 1.5 are refused with a
        // message showing the limit with digit grouping.
        for (String v : new String[]{"0", "9999999"}) assertTrue(v, edit(R.string.key_target_count_edit_text, v));
        for (String v : new String[]{"-1", "10000000", "1.5"}) {
            assertFalse(v, edit(R.string.key_target_count_edit_text, v));
            assertTrue(message().contains("9,999,999"));
        }
        // Refused values were not saved, so the last accepted 9999999 remains.
        assertEquals("9999999", prefs.getString(settings.getString(R.string.key_target_count_edit_text), null));
        // Lifetime count accepts 0 to 100,000; unlike the target, an empty value is refused.
        for (String v : new String[]{"0", "100000"}) assertTrue(v, edit(R.string.key_lifetime_count_edit_text, v));
        for (String v : new String[]{"-1", "100001", ""}) {
            assertFalse(v, edit(R.string.key_lifetime_count_edit_text, v));
            assertTrue(message().contains("100,000"));
        }
        // Snooze accepts 1 to 99; 0, 100, empty and non-numeric input are refused, and the summary
        // keeps the last accepted 99.
        for (String v : new String[]{"1", "99"}) assertTrue(v, edit(R.string.key_snooze_edit_text, v));
        for (String v : new String[]{"0", "100", "", "a"}) assertFalse(v, edit(R.string.key_snooze_edit_text, v));
        assertEquals("Snooze for 99 minutes", summary(R.string.key_snooze_edit_text));
    }

    @Test
    public void lifetimeCountResetsCounter() throws Exception {
        // Access granted, DND at priority and flagged as set by the app, so a lifetime change
        // should turn it back to ALL.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY);
        prefs.edit().putBoolean("dndSetByApp", true).apply();
        // Taken before the edit so lastCountTime can be checked as written afterwards.
        long before = System.currentTimeMillis();
        assertTrue(edit(R.string.key_lifetime_count_edit_text, "5"));
        AppTestSupport.drainDisk();
        // The edit adds a history record with count 5.
        assertTrue(disk(() -> dao().getAll()).stream().anyMatch(r -> r.getCount() == 5));
        assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertTrue(prefs.getLong("lastCountTime", 0) >= before);
        // The counter tab shows the new lifetime count.
        tab(0, app.counter.CounterFragment.class);
        assertEquals("5", ((TextView) activity.findViewById(R.id.one0eight_count_lifetime)).getText().toString());
    }

    @Test
    public void snoozeTimeShown() {
        assertTrue(edit(R.string.key_snooze_edit_text, "25"));
        assertEquals("Snooze for 25 minutes", summary(R.string.key_snooze_edit_text));
    }

    private EditText openMantra() {
        click(R.string.key_mantra);
        return dialog().findViewById(R.id.mantra_edit_text);
    }

    private String mantra() {
        return prefs.getString(settings.getString(R.string.key_mantra), null);
    }

    @Test
    public void mantraVerseStored() {
        EditText text = openMantra();
        text.setText("Om");
        // The counter shows typed length over the 150 limit.
        assertEquals("2/150", ((TextView) dialog().findViewById(R.id.mantra_char_limit_text_view)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Om", mantra());
        assertEquals("Mantra set. Tap to change it.", summary(R.string.key_mantra));
    }

    @Test
    public void mantraLimitClearBlankAndCancel() {
        // 150 NUL characters replaced by 'a' make a 150-character string.
        String limit = new String(new char[150]).replace('\0', 'a');
        // One character over the limit, shown as 151/150.
        openMantra().setText(limit + "a");
        AlertDialog editor = dialog();
        assertEquals("151/150", ((TextView) editor.findViewById(R.id.mantra_char_limit_text_view)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive opens a new error dialog instead of saving, and nothing is stored.
        assertNotSame(editor, dialog());
        assertTrue(message().contains("longer than the character limit"));
        assertNull(mantra());
        // Exactly 150 characters are accepted.
        openMantra().setText(limit);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(limit, mantra());
        // Cancel keeps the previously stored mantra.
        openMantra().setText("Om");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(limit, mantra());
        EditText text = openMantra();
        // The clear button empties the field.
        dialog().findViewById(R.id.clear_button).performClick();
        assertEquals("", text.getText().toString());
        // Blank text is stored as typed, but the summary treats it as no mantra.
        text.setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("  ", mantra());
        assertEquals("Tap to set a mantra", summary(R.string.key_mantra));
    }

    /**
     * Clicking the checkbox opens the timeout dialog; its timeout field is returned.
     */
    private EditText tickDnd() {
        click(R.string.key_set_dnd_data);
        return dialog().findViewById(R.id.dnd_view_time_out_edit_text);
    }

    @Test
    public void dndTimeoutStoredWithAccess() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        CheckBoxPreference dnd = pref(R.string.key_set_dnd_data);
        // With access, a 30-second timeout is stored, ticked and shown in the checked summary.
        tickDnd().setText("30");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dnd.isChecked());
        assertEquals("30", prefs.getString("dndTimeOutValue", null));
        assertTrue(dnd.getSummaryOn().toString().contains("30 seconds"));
    }

    @Test
    public void dndRefusalsAccessAndUntick() {
        CheckBoxPreference dnd = pref(R.string.key_set_dnd_data);
        // Without access, positive opens the notification policy access settings and the box stays
        // unticked.
        tickDnd();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().getAction());
        assertFalse(dnd.isChecked());
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // With access, cancelling leaves it unticked.
        tickDnd();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dnd.isChecked());
        // Zero, negative, blank and oversized values are refused with a message; the neutral
        // button closes it, the box stays unticked and the stored timeout is "60".
        for (String v : new String[]{"0", "-5", " ", "99999999999"}) {
            tickDnd().setText(v);
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(message().contains("greater than 0"));
            press(DialogInterface.BUTTON_NEUTRAL);
            assertFalse(v, dnd.isChecked());
            assertEquals("60", prefs.getString("dndTimeOutValue", null));
        }
        // Ticked with DND set by the app; clicking unticks it and restores
        // INTERRUPTION_FILTER_ALL.
        dnd.setChecked(true);
        nm.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY);
        prefs.edit().putBoolean("dndSetByApp", true).apply();
        click(R.string.key_set_dnd_data);
        assertFalse(dnd.isChecked());
        assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    }

    @Test
    public void darkModeTracksTheme() {
        // Ticking dark mode selects MODE_NIGHT_YES.
        click(R.string.key_dark_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The activity and fragment are fetched again so the next click acts on the ones currently
        // attached.
        activity = ctl.get();
        settings = tab(1, Settings.class);
        click(R.string.key_dark_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void reciteSoundPlaysSample() {
        // Data source for the raw coins sound resource URI, compared with each player's data
        // source.
        DataSource coins = DataSource.toDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.coins_sound));
        click(R.string.key_recite_sound);
        // Clicking the recite sound preference must leave a player of that sound playing.
        MediaPlayer sample = players.stream().filter(p -> coins.equals(((ShadowMediaPlayer) Shadow.extract(p)).getDataSource())
                && p.isPlaying()).findFirst().orElseThrow(AssertionError::new);
        // A second click stops it.
        click(R.string.key_recite_sound);
        assertFalse(sample.isPlaying());
    }

    /**
     * The next started intent must be a chooser; the wrapped intent is returned.
     */
    private Intent chosen() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutEntriesOpenTheirScreens() {
        click(R.string.key_feedback);
        Intent mail = chosen();
        // Feedback sends an rfc822 mail whose text includes the version name.
        assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version Name: 1.0"));
        click(R.string.key_share_link);
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains("http://share.example/app"));
        // Confirming the rating dialog opens the store details for this package.
        click(R.string.key_you_raters_app);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
        click(R.string.key_backup);
        assertEquals(BackupRestore.class.getName(), started().getComponent().getClassName());
        // Preference keys and expected page addresses, matched by index.
        int[] keys = {R.string.key_google, R.string.key_website, R.string.key_more_apps, R.string.key_credits, R.string.key_faq};
        String[] urls = {"https://app.example/privacy-policy/", "https://app.example/",
                "https://play.google.com/store/apps/developer?id=Example+Developer", "https://app.example/credits/", "https://app.example/faq/"};
        for (int i = 0; i < keys.length; i++) assertEquals(urls[i], pref(keys[i]).getIntent().getDataString());
        // Version name and version code separated by " \ ".
        assertEquals("1.0 \\ 1", summary(R.string.key_app_version));
    }

    @Test
    public void countChangeKeepsHistoryAndLastCountTime() throws Exception {
        // Startup disk work is drained before the history is cleared.
        AppTestSupport.drainDisk();
        disk(() -> { dao().deleteAll(); return null; });
        // Setting the count through the activity-scoped view model should add one record and
        // update lastCountTime.
        new ViewModelProvider(activity).get(CounterViewModel.class).setCount(7);
        // The write is asynchronous, so the test polls until the preference exists.
        AppTestSupport.waitFor(() -> prefs.contains("lastCountTime"));
        assertEquals(1L, (long) disk(() -> dao().count()));
        // lastCountTime equals the date of the newest record.
        assertEquals(disk(() -> dao().latest().getDate()).getTime(), prefs.getLong("lastCountTime", 0));
    }
}
