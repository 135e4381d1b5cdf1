/*
 * Robolectric tests that drive the real main activity and its counter fragment by tapping the wave
 * view and pressing dialog buttons. They then check the shown counts, wave progress, toasts,
 * vibration, do-not-disturb, the notification channel, the media player, history records and
 * synced settings. State is arranged by writing default shared preferences before or between taps.
 * Each test builds the activity through start() and runs posted main-thread work through idle(),
 * so views reflect the preferences before any assertion.
 */
package app.counter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.HistoryDatabase;
import com.ralvevia.prayercounter.ui.main.MainActivity;
import com.ralvevia.prayercounter.ui.main.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import executors.AppExecutors;
import me.itangqi.waveloadingview.WaveLoadingView;
import model.CountRecord;
import testing.AppTestSupport;
import utils.AppConfig;
import viewmodel.CounterViewModel;

@RunWith(RobolectricTestRunner.class)
public class CounterFragmentTest {
    private Context ctx;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so ctx and prefs are fetched only after the app support reset.
        AppTestSupport.resetApp();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the counter fragment's
        // view exists afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private void idle() {
        // Robolectric holds posted main-thread tasks until the looper is idled, so UI updates and
        // dialogs appear only after this call.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Booleans are stored as booleans, and any other value is cast to String. commit writes
     * synchronously, so the next tap or start already sees the value.
     */
    private void set(int key, Object value) {
        SharedPreferences.Editor e = prefs.edit();
        if (value instanceof Boolean) e.putBoolean(ctx.getString(key), (Boolean) value);
        else e.putString(ctx.getString(key), (String) value);
        e.commit();
    }

    private <T extends Fragment> T frag(Class<T> type) {
        // Takes the first attached fragment of the requested type; get() throws if none is
        // attached.
        return type.cast(controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get());
    }

    private <T extends View> T view(int id) {
        // requireView throws if the counter fragment's view has not been created yet.
        return frag(CounterFragment.class).requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private WaveLoadingView wave() {
        return view(R.id.progressWave);
    }

    private void tap(int times) {
        // The looper is idled once after all clicks, not after each one.
        for (int i = 0; i < times; i++) wave().performClick();
        idle();
    }

    /**
     * The order is main count (the wave's centre title), today, today's milestones, lifetime, and
     * lifetime milestones.
     */
    private void assertCounts(String count, String today, String todayMs, String life, String lifeMs) {
        assertEquals(count, wave().getCenterTitle());
        assertEquals(today, text(R.id.today_count));
        assertEquals(todayMs, text(R.id.one0eight_count_today));
        assertEquals(life, text(R.id.lifetime_count));
        assertEquals(lifeMs, text(R.id.one0eight_count_lifetime));
    }

    private AlertDialog click(int id) {
        view(id).performClick();
        idle();
        // Returns the most recently shown dialog, which is the one the click opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private MediaPlayer player() throws Exception {
        // Reads the fragment's private mediaPlayer field by reflection, so a rename of that field
        // breaks these tests.
        Field f = CounterFragment.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(frag(CounterFragment.class));
    }

    private boolean playing() throws Exception {
        return player().isPlaying();
    }

    private <T> T service(String name) {
        // An unchecked cast: the caller's variable type decides T.
        return (T) ctx.getSystemService(name);
    }

    // Jobs 1, 2, 11: taps count and fill the wave; the milestone is recorded with sound; promo every tenth.
    @Test
    public void tappingCountsToMilestoneRecordsItAndPlaysSound() throws Exception {
        set(R.string.key_sound_enable, true);
        start();
        long t0 = System.currentTimeMillis();
        // Nine taps give no promo toast; the tenth shows it.
        tap(9);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(1);
        assertEquals(ctx.getString(R.string.pro_promo_message), ShadowToast.getTextOfLatestToast());
        tap(44);
        // 54 × 0.93 = 50.22, truncated to 50.
        assertEquals(50, wave().getProgressValue());
        assertCounts("54", "54", "0", "54", "0");
        long before = System.currentTimeMillis();
        tap(54);
        // The 108th count is the first milestone, so both milestone figures become 1; 108 × 0.93 =
        // 100.44, shown as 100.
        assertCounts("108", "108", "1", "108", "1");
        assertEquals(100, wave().getProgressValue());
        // Lets queued database writes finish before the record is read back.
        AppTestSupport.drainDisk();
        // The read runs on the same single-thread disk executor, so it is queued behind any write
        // already submitted.
        CountRecord last = CompletableFuture.supplyAsync(() -> HistoryDatabase.getInstance(ctx).countDao().latest(),
                AppExecutors.getInstance().diskIO()).get();
        assertEquals(1, last.getCount());
        // The round began after t0 but before the last 54 taps started, and ended after them.
        assertTrue(last.getStartDate().getTime() >= t0 && last.getStartDate().getTime() < before);
        assertTrue(last.getEndDate().getTime() >= before);
        assertTrue(prefs.getLong("lastCountTime", 0) >= before);
        assertTrue(playing());
    }

    // Job 1/2 rules: past 100% the wave holds at 99; next milestone at 216; no sound when the setting is off.
    @Test
    public void waveHeldAt99PastFullAndMilestonesEvery108() throws Exception {
        start();
        tap(109);
        // One count past the milestone shows 99, not 100, and 216 does the same.
        assertEquals(99, wave().getProgressValue());
        tap(106);
        assertCounts("215", "215", "1", "215", "1");
        tap(1);
        assertCounts("216", "216", "2", "216", "2");
        assertEquals(99, wave().getProgressValue());
        // The sound setting was never enabled here, so the player must not be playing.
        assertFalse(playing());
    }

    // Job 3: auto reset restarts the main count at the milestone; its reset dialog only informs (no cancel).
    @Test
    public void autoResetRestartsMainCountAtMilestone() {
        set(R.string.key_auto_reset_enable, true);
        start();
        tap(108);
        // Auto reset stores 0 as the main count at the milestone; -1 as the default proves the key
        // was written.
        assertEquals(0, prefs.getLong(ctx.getString(R.string.key_current_count), -1));
        tap(5);
        assertCounts("5", "113", "1", "113", "1");
        // Five counts into the new round: 5 × 0.93 = 4.65, truncated to 4.
        assertEquals(4, wave().getProgressValue());
        AlertDialog info = click(R.id.label_reset_main);
        assertEquals(ctx.getString(R.string.auto_reset_enabled_info),
                ((TextView) info.findViewById(R.id.dialog_message)).getText().toString());
        // With auto reset on, this dialog only informs, so its cancel button is hidden.
        assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(info, DialogInterface.BUTTON_POSITIVE);
        // Confirming resets only the main count; today and lifetime stay at 113.
        assertCounts("0", "113", "1", "113", "1");
    }

    // Job 4: main, today and all reset through their confirm dialogs; cancel keeps the counts.
    @Test
    public void resetDialogsResetMainTodayAndAll() {
        start();
        tap(120);
        AlertDialog d = click(R.id.fab_reset_main);
        assertEquals(ctx.getString(R.string.reset_main_label),
                ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
        // Cancelling leaves every count as it was.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertCounts("120", "120", "1", "120", "1");
        press(click(R.id.fab_reset_main), DialogInterface.BUTTON_POSITIVE);
        assertCounts("0", "120", "1", "120", "1");
        assertEquals(0, wave().getProgressValue());
        tap(3);
        press(click(R.id.label_reset_today), DialogInterface.BUTTON_POSITIVE);
        // Resetting today clears today's count and milestones but keeps the main count of 3 and
        // the lifetime of 123.
        assertCounts("3", "0", "0", "123", "1");
        press(click(R.id.label_reset_all), DialogInterface.BUTTON_POSITIVE);
        // Reset all zeroes the main and today counts and rounds the lifetime down to whole
        // milestones: 123 becomes 1 × 108 = 108.
        assertCounts("0", "0", "0", "108", "1");
    }

    // Job 5: the toggle shows and hides the reset controls; tapping the wave hides them.
    @Test
    public void toggleShowsAndHidesResetControls() {
        start();
        View controls = view(R.id.controls_container_view);
        // The controls start hidden.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        view(R.id.fab_toggle).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fab_reset_all).getVisibility());
        view(R.id.fab_toggle).performClick();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        view(R.id.fab_toggle).performClick();
        // A wave tap while the controls are open hides them again and removes the reset-all button
        // from the layout.
        tap(1);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.GONE, view(R.id.fab_reset_all).getVisibility());
    }

    // Job 6: notes on one line and the target label (trimmed), typed on the settings tab, show on returning.
    @Test
    public void notesAndTargetFromSettingsAreShown() {
        start();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        Settings settings = frag(Settings.class);
        ((EditTextPreference) settings.findPreference(ctx.getString(R.string.key_notes))).setText("Morning\nEvening\n");
        ((EditTextPreference) settings.findPreference(ctx.getString(R.string.key_target_count_edit_text))).setText(" 10 ");
        // Returning to the counter tab is what makes it read the new settings.
        pager.setCurrentItem(0);
        idle();
        assertEquals("Morning, Evening,", text(R.id.notes_text_view));
        assertEquals(ctx.getString(R.string.target_label, "10"), text(R.id.count_target_text_view));
        assertEquals(View.VISIBLE, view(R.id.count_target_text_view).getVisibility());
    }

    // Job 6 rules: blank notes and an empty or 0 target are hidden; colour bands 91-100% and above 100%.
    @Test
    public void blankNotesNoTargetAndTargetColourBands() {
        set(R.string.key_notes, " \n ");
        set(R.string.key_target, "0");
        start();
        TextView target = view(R.id.count_target_text_view);
        assertEquals(View.GONE, view(R.id.notes_text_view).getVisibility());
        assertEquals(View.GONE, target.getVisibility());
        set(R.string.key_target, "");
        tap(1);
        assertEquals(View.GONE, target.getVisibility());
        // Seeds 90 lifetime milestones, so a target of 100 sits just below the 91-100% band.
        prefs.edit().putLong("lifetimeMilestones", 90).commit();
        set(R.string.key_target, "100");
        tap(106);
        // 107 counts, no milestone yet: 90 of 100 is 90%, which is the colour below the band.
        assertEquals(ctx.getColor(R.color.buttonCount), target.getCurrentTextColor());
        tap(1);
        // The 108th count reaches the milestone, and the expected colour assumes the stored 90
        // became 91, or 91%.
        assertEquals(ctx.getColor(R.color.colorPrimary), target.getCurrentTextColor());
        set(R.string.key_target, "90");
        tap(1);
        // 91 of a target of 90 is above 100%, which uses the light primary colour.
        assertEquals(ctx.getColor(R.color.colorPrimaryLight), target.getCurrentTextColor());
        set(R.string.key_target, "91");
        tap(1);
        // 91 of 91 is exactly 100%, which is back in the band.
        assertEquals(ctx.getColor(R.color.colorPrimary), target.getCurrentTextColor());
    }

    // Job 7: vibration every N counts (read at the round's start) and the pattern at the milestone.
    @Test
    public void vibratesEveryIntervalAndWithPatternAtMilestone() {
        set(R.string.key_vibration_interval, "5");
        start();
        Vibrator vibrator = service(Context.VIBRATOR_SERVICE);
        tap(4);
        // Four counts with an interval of 5 must not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());
        set(R.string.key_vibration_interval, "7");
        // The 5th count vibrates even though 7 was just stored, because the interval is read when
        // the round starts.
        tap(1);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // 5 + 103 = 108 reaches the milestone, which uses the configured pattern rather than a
        // single pulse.
        tap(103);
        assertArrayEquals(AppConfig.vibrationPattern, shadowOf(vibrator).getPattern());
    }

    // Job 8: do-not-disturb to priority for the round and back at the milestone; revoked access turns it off.
    @Test
    public void dndAppliedForRoundAndTurnedOffWhenAccessRevoked() {
        NotificationManager nm = service(Context.NOTIFICATION_SERVICE);
        set(R.string.key_dnd, true);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // Starts from all interruptions with access granted, so the change seen after the first
        // tap comes from the app.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        start();
        tap(1);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        tap(107);
        // The 108th count ends the round and gives back all interruptions.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        tap(1);
        // The default of true proves the setting was actually written as false after access was
        // revoked.
        assertFalse(prefs.getBoolean(ctx.getString(R.string.key_dnd), true));
        assertEquals(ctx.getString(R.string.dnd_access_revoked), ShadowToast.getTextOfLatestToast());
    }

    // Job 9: the notification channel has its name, description, sound and vibration.
    @Test
    public void notificationChannelIsCreated() {
        start();
        // The channel is looked up by its literal id, so that id must match the one the app
        // creates.
        NotificationChannel ch = ((NotificationManager) service(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("com.example.prayercounter.primary_notification_channel");
        assertEquals(ctx.getString(R.string.notification_channel_name), ch.getName().toString());
        assertEquals(ctx.getString(R.string.notify_channel_description), ch.getDescription());
        // The sound URI ends in the raw resource's numeric id.
        assertTrue(ch.getSound().toString().endsWith("/" + R.raw.islet_sound));
        assertTrue(ch.shouldVibrate());
    }

    // Job 10: counts survive rotation and restart; a reset from Settings shows when the counter resumes;
    // a restart releases the paused player and keeps one banner.
    @Test
    public void countsSurviveRecreateRestartAndSettingsReset() throws Exception {
        // Set to premium before start; the restart below must then still leave exactly one child
        // in the ad container.
        AppConfig.premium = true;
        start();
        tap(7);
        // Holds on to the current player so its state can be checked after the restart.
        MediaPlayer paused = player();
        controller.pause().stop().restart().resume();
        idle();
        // The paused player must end up released (END state) after restarting.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertEquals(1, ((ViewGroup) view(R.id.adContainer)).getChildCount());
        // Rotation-style recreation must keep the counts.
        controller.recreate();
        idle();
        assertCounts("7", "7", "0", "7", "0");
        // The activity is destroyed and a fresh one started; the counts come back from
        // preferences.
        controller.pause().stop().destroy();
        start();
        assertCounts("7", "7", "0", "7", "0");
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        // A view model owned by the settings fragment writes to the same preferences the counter
        // reads.
        new ViewModelProvider(frag(Settings.class)).get(CounterViewModel.class).resetCounterToCount(3);
        pager.setCurrentItem(0);
        idle();
        // Three milestones give a lifetime of 324; today's 7 and today's milestones are untouched.
        assertCounts("0", "7", "0", "324", "3");
    }

    // Settings sync for the signed-in user; job 11 rule: no promo for premium users.
    @Test
    public void changedSettingIsSyncedAndPremiumGetsNoPromo() throws Exception {
        start();
        // Signs in anonymously, so there is a user id to sync settings under.
        FirebaseAuth.getInstance().signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        set(R.string.key_notes, "synced");
        // Polls the settings stored under the user's id until the notes value arrives as a map
        // entry.
        AppTestSupport.waitFor(() -> {
            Object v = FirebaseDatabase.getInstance().getReference("Prayer_Counter")
                    .child("app_preferences").child(uid).getValue();
            return v instanceof Map && "synced".equals(((Map<?, ?>) v).get(ctx.getString(R.string.key_notes)));
        });
        // These 10 taps would otherwise show the promo, as in the first test; with isPremium set,
        // no toast may appear.
        AppConfig.isPremium = true;
        tap(10);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
