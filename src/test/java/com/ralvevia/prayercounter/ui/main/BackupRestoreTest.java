/*
 * Robolectric tests drive the BackupRestore screen against a LocalDriveServer that serve starts on
 * a temporary folder and whose root URL is published in the drive.rootUrl system property. setUp
 * resets the app and registers a device account. Each test then opens the activity and signs in by
 * answering the account chooser with that account's name. It clicks or confirms buttons, idling
 * the main looper after each step so posted work runs. History rows are written and read on the
 * app's disk executor. Results are checked through the on-screen log, toasts, dialogs, the
 * server's storage folder and the stored backup and restore times.
 */
package com.ralvevia.prayercounter.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.CountDao;
import com.ralvevia.prayercounter.database.HistoryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import executors.AppExecutors;
import localdrive.LocalDriveServer;
import model.CountRecord;
import testing.AppTestSupport;
import utils.AppUtils;
import viewmodel.CounterViewModel;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * A fresh directory for each test, removed afterwards; serve hands a new subfolder of it to
     * each server as its storage.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private LocalDriveServer server;
    /**
     * Storage folder of the running server; the backup test counts its entries to see that only
     * one entry remains after a second backup.
     */
    private File drive;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // signedIn returns this account's name as KEY_ACCOUNT_NAME, and the "name" user data is
        // what the account info line shows after "Name:".
        Account acc = new Account("ann@example.com", "com.google");
        AccountManager.get(ctx).addAccountExplicitly(acc, null, null);
        AccountManager.get(ctx).setUserData(acc, "name", "Ann");
    }

    @After
    public void tearDown() {
        // System properties outlive the test instance, so the server URL is cleared before the
        // next test sets its own.
        System.clearProperty("drive.rootUrl");
        if (server != null) server.stop();
    }

    /**
     * Replaces any running server with one reporting limit as total storage and maxUpload as the
     * largest upload; -1 is passed for an unlimited quota. Tests call this before opening the
     * screen.
     */
    private void serve(long limit, long maxUpload) throws Exception {
        if (server != null) server.stop();
        server = new LocalDriveServer(drive = tmp.newFolder(), limit, maxUpload);
        server.start();
        System.setProperty("drive.rootUrl", server.rootUrl());
    }

    private BackupRestore open() throws Exception {
        // setup() runs create, start and resume; drainDisk then lets disk work queued by the
        // screen finish before the test looks at it.
        BackupRestore a = Robolectric.buildActivity(BackupRestore.class).setup().get();
        AppTestSupport.drainDisk();
        return a;
    }

    private BackupRestore signedIn() throws Exception {
        BackupRestore a = open();
        // Clicking sign-in starts the chooser for a result; the reply below carries RESULT_OK and
        // the registered account name, as if the user had picked it.
        click(a, R.id.sign_in_button);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        // Idling runs the result handling and the UI updates it posts, so callers see the
        // signed-in layout.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private void click(Activity a, int id) {
        // Some ids name a container around the real button; then its first child receives the
        // click.
        View v = a.findViewById(id);
        (v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Clicks a button that must open an AlertDialog and presses its positive button; if no dialog
     * was shown, getLatestDialog returns null and the cast call fails.
     */
    private void confirm(Activity a, int id) {
        click(a, id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs the callable on the app's disk executor and blocks until it finishes, so database
     * access happens off the main thread and its result or exception reaches the test.
     */
    private <T> T disk(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        AppExecutors.getInstance().diskIO().execute(f);
        return f.get();
    }

    private CountDao dao() {
        return HistoryDatabase.getInstance(ctx).countDao();
    }

    /**
     * Inserts one record per count c, starting c ms and ending c + 9 ms after the epoch with count
     * c; history(1, 2, 5) gives three rows whose latest count is 5.
     */
    private void history(long... counts) throws Exception {
        for (long c : counts) disk(() -> { dao().insert(new CountRecord(new Date(c), new Date(c + 9), c)); return null; });
    }

    /**
     * Reads the time stored under pref, formats it with the default date-time format or uses "-"
     * for 0, and asserts the button shows the done string filled with it; the time is returned so
     * callers can check it was set.
     */
    private long shown(Activity a, int button, int done, int pref) {
        long t = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(a.getString(pref), 0);
        assertEquals(a.getString(done, t == 0 ? "-" : DateFormat.getDateTimeInstance().format(new Date(t))), text(a, button));
        return t;
    }

    /**
     * The log view must contain the string resource formatted with args.
     */
    private boolean logged(Activity a, int id, Object... args) {
        return text(a, R.id.backup_log).contains(a.getString(id, args));
    }

    // Sign-in shows the account and the Drive storage totals; a cancelled chooser keeps the signed-out layout.
    @Test
    public void signInShowsAccountAndStorage() throws Exception {
        // Total storage 1,000,000 and max upload 5000 reappear below, formatted by
        // AppUtils.formatSize.
        serve(1000000, 5000);
        BackupRestore a = open();
        click(a, R.id.sign_in_button);
        // A cancelled chooser returns no data, so the signed-out layout must stay in place.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.google_signed_in_linear_layout).getVisibility());
        // A new screen instance signs in successfully.
        a = signedIn();
        assertEquals(View.VISIBLE, a.findViewById(R.id.google_signed_in_linear_layout).getVisibility());
        // Name and email are joined by the platform line separator.
        assertEquals("Name: Ann" + System.lineSeparator() + "Email: ann@example.com", text(a, R.id.account_info));
        assertTrue(logged(a, R.string.backup_perm_available));
        assertTrue(logged(a, R.string.backup_info_storage_total, AppUtils.formatSize(1000000)));
        assertTrue(logged(a, R.string.backup_info_max_upload_size, AppUtils.formatSize(5000)));
    }

    // Backup uploads the history (twice: the older copy is deleted); a fresh install restores it and the counter.
    @Test
    public void backupThenRestoreOnFreshInstall() throws Exception {
        serve(1000000, 5000);
        // Three records: the local CSV should hold three lines and a restore should report 3 items
        // with latest count 5.
        history(1, 2, 5);
        BackupRestore a = signedIn();
        confirm(a, R.id.backup_button);
        // Backup runs in the background, so the log is polled until the success line appears.
        AppTestSupport.waitFor(() -> logged(a, R.string.g_backup_success));
        File local = new File(ctx.getFilesDir(), "pcBackup/history.csv");
        assertEquals(3, Files.readAllLines(local.toPath()).size());
        // The first backup also creates the Drive folder.
        assertTrue(logged(a, R.string.g_backup_folder_created));
        assertTrue(shown(a, R.id.backup_button, R.string.pref_backup_done, R.string.pref_backup_time) > 0);
        confirm(a, R.id.backup_button);
        // Splitting with limit -1 yields one more piece than matches, so 3 pieces means two
        // success lines; the drive directory must then hold a single entry.
        AppTestSupport.waitFor(() -> text(a, R.id.backup_log).split(a.getString(R.string.g_backup_success), -1).length == 3
                && drive.list().length == 1);

        // A fresh install is simulated: app state reset, database file deleted, preferences
        // cleared and the local CSV removed.
        AppTestSupport.resetApp();
        ctx.deleteDatabase(HistoryDatabase.getInstance(ctx).getOpenHelper().getDatabaseName());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        local.delete();
        BackupRestore b = signedIn();
        // With the history now empty, backup shows the wait toast instead of a confirmation
        // dialog.
        click(b, R.id.backup_button);
        assertEquals(b.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        confirm(b, R.id.restore_button);
        AppTestSupport.waitFor(() -> logged(b, R.string.restore_total_items, "3"));
        // The restored rows come back: latest count 5, three rows in all.
        assertEquals(5, disk(() -> dao().latest().getCount()).longValue());
        assertEquals(3, disk(() -> dao().getAll().size()).intValue());
        // A new CounterViewModel reads the lifetime counter as 5, the latest restored count.
        assertEquals(5, new CounterViewModel(RuntimeEnvironment.getApplication()).getOne0EightLTCountInt());
        assertTrue(shown(b, R.id.restore_button, R.string.pref_restore_done, R.string.pref_restore_time) > 0);
        // After the restore the history holds three records, so backup now asks for confirmation.
        click(b, R.id.backup_button);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Drive's limits decide: unlimited uploads, too little space, too large a file, a refused upload or unread
    // storage totals log why; the folder a refused upload left holds no files to restore.
    @Test
    public void uploadDependsOnDriveLimits() throws Exception {
        history(1, 2);
        // Expected log messages, matched to limits by index.
        int[] msgs = {R.string.g_backup_success, R.string.gdrive_backup_free_space_issue,
                R.string.gdrive_backup_max_upload_size_exceeded, R.string.gdrive_backup_upload_failed,
                R.string.gdrive_backup_free_space_issue};
        // Pairs of total storage and max upload: {-1, 5000} succeeds, {10, 5000} logs the
        // free-space issue, {10, 10} the max upload size, {1000000, 10} a failed upload; the last
        // pair is normal but its totals request fails.
        long[][] limits = {{-1, 5000}, {10, 5000}, {10, 10}, {1000000, 10}, {1000000, 5000}};
        BackupRestore a = null;
        for (int i = 0; i < 5; i++) {
            serve(limits[i][0], limits[i][1]);
            // failAbout makes the fifth server's storage totals unreadable, which the screen logs
            // as a free-space issue.
            if (i == 4) server.failAbout();
            confirm(a = signedIn(), R.id.backup_button);
            // Effectively final copies let the lambda use the current screen and message.
            BackupRestore b = a;
            int msg = msgs[i];
            AppTestSupport.waitFor(() -> logged(b, msg));
        }
        BackupRestore b = a;
        // The restore runs against the fifth server.
        confirm(b, R.id.restore_button);
        AppTestSupport.waitFor(() -> logged(b, R.string.backup_download_no_files_found));
        // A restore that finds no files leaves both local records in place.
        assertEquals(2, disk(() -> dao().count()).intValue());
    }

    // One history record holds the backup back with the wait toast; two records ask to confirm.
    @Test
    public void backupWaitsWhileHistoryNearlyEmpty() throws Exception {
        serve(1000000, 5000);
        // A single record holds back the backup.
        history(1);
        BackupRestore a = signedIn();
        click(a, R.id.backup_button);
        assertEquals(a.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // With a second record, a newly opened screen asks for confirmation.
        history(2);
        click(signedIn(), R.id.backup_button);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Sign out revokes access and shows the signed-out layout with an empty log; a signed-in user is shown on reopening.
    @Test
    public void signOutRevokesAccess() throws Exception {
        serve(1000000, 5000);
        // The sign-in carries over, so the screen opened next starts in the signed-in layout.
        signedIn();
        BackupRestore a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.google_signed_in_linear_layout).getVisibility());
        click(a, R.id.signOutButton);
        assertEquals(View.GONE, a.findViewById(R.id.google_signed_in_linear_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.google_not_signed_linear_layout).getVisibility());
        assertEquals("", text(a, R.id.backup_log));
        // Both the Google sign-in and the Firebase user are cleared.
        assertNull(GoogleSignIn.getLastSignedInAccount(ctx));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // The buttons show the dash, then the stored times; the toolbar's back arrow closes the screen;
    // a restarted screen shows one banner.
    @Test
    public void lastTimesOnButtonsAndBackArrow() throws Exception {
        ActivityController<BackupRestore> c = Robolectric.buildActivity(BackupRestore.class).setup();
        // A full pause, stop, restart and resume cycle must still leave exactly one child in the
        // ad container.
        c.pause().stop().restart().resume();
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.adContainer)).getChildCount());
        // First with nothing stored, so both buttons show "-"; then a backup time of 1000000000000
        // ms and a restore time 1000 ms later.
        for (long t : new long[]{0, 1000000000000L}) {
            if (t > 0) PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(ctx.getString(R.string.pref_backup_time), t)
                    .putLong(ctx.getString(R.string.pref_restore_time), t + 1000).commit();
            BackupRestore a = open();
            assertEquals(t, shown(a, R.id.backup_button, R.string.pref_backup_done, R.string.pref_backup_time));
            assertEquals(t + (t > 0 ? 1000 : 0), shown(a, R.id.restore_button, R.string.pref_restore_done, R.string.pref_restore_time));
            // The toolbar home item must finish the screen.
            shadowOf(a).clickMenuItem(android.R.id.home);
            assertTrue(a.isFinishing());
        }
    }
}
