/*
 * Robolectric tests start MainActivity after resetting app state and check what its start and
 * resume steps do: tabs, replacing the shared RemoteParams values with fetched ones, the update
 * check, consent, anonymous or existing Firebase sign-in, offline and private-DNS messages, screen
 * and silent-mode settings, and first-launch seeding. start() clears ShadowLog and builds a new
 * activity on each call, so logged() sees only the latest start, while the shown-dialog list and
 * toasts keep growing across starts within a test. Results are read from logs, dialog messages,
 * the Firebase database under Prayer_Counter, preferences and the history database.
 */
package com.ralvevia.prayercounter.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.installations.FirebaseInstallations;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.HistoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import adapters.TabsPagerAdapter;
import app.counter.CounterFragment;
import base.RemoteParams;
import executors.AppExecutors;
import model.CountRecord;
import testing.AppTestSupport;
import utils.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Private DNS server name set on the active network and matched against the remote server
     * list.
     */
    private static final String DNS = "dns.adguard.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Its shadow lets tests drop the network or set link properties.
     */
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * Shared parameter singleton; tests set values before start and read or change them
     * afterwards.
     */
    private final RemoteParams params = RemoteParams.getInstance();
    /**
     * The latest controller, so resume() and lifecycle calls act on the most recent activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    /**
     * Logs are cleared first so logged() checks only this launch; setup() runs create, start and
     * resume, and idle() runs posted work.
     */
    private MainActivity start() {
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Pausing then resuming reruns the resume checks on the same activity.
     */
    private void resume() {
        controller.pause().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Collects the message text of every dialog shown so far, in order; each shown dialog must
     * have a message view.
     */
    private static List<String> dialogMessages() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            out.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        }
        return out;
    }

    /**
     * Depth-first search in pre-order: the view itself is checked first, then children in order,
     * and once a match is found later children are skipped; returns null if no TextView has
     * exactly this text.
     */
    private static TextView find(View v, String text) {
        TextView found = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? (TextView) v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = found != null ? found : find(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    /**
     * True while the window has FLAG_KEEP_SCREEN_ON set.
     */
    private boolean keepsScreenOn(MainActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Value stored under Prayer_Counter/path, or null while nothing is stored there; tests poll it
     * with waitFor.
     */
    private static Map<?, ?> stored(String path) {
        return (Map<?, ?>) FirebaseDatabase.getInstance().getReference("Prayer_Counter/" + path).getValue();
    }

    // three styled tabs; each shows its page and colour; tools shows an ad if show108Ad
    @Test
    public void tabsShowTheirPagesColoursAndTheToolsAd() {
        MainActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Tab titles by index.
        int[] titles = {R.string.container, R.string.settings, R.string.usefulTools};
        for (int i = 0; i < 3; i++) {
            assertEquals(a.getString(titles[i]), tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
            // The tab's label view is found by its text to check it is bold and not all caps.
            TextView label = find(tabs.getTabAt(i).view, a.getString(titles[i]));
            assertEquals(Typeface.BOLD, label.getTypeface().getStyle());
            assertFalse(label.isAllCaps());
        }
        // Background colours and page classes by tab index.
        int[] colours = {R.color.rooLayoutColor, R.color.rooLayoutColorWhite, R.color.rooLayoutColorReddish};
        Class<?>[] pages = {CounterFragment.class, Settings.class, TabsPagerAdapter.ToolsPage.class};
        // Visits tools, settings, tools, counter; show108Ad is true only at step 2. The ad check
        // expects an AdView from step 2 on, including the counter step where the flag is false
        // again.
        int[] order = {2, 1, 2, 0};
        for (int k = 0; k < order.length; k++) {
            int i = order[k];
            params.setShow108Ad(k == 2);
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
            assertEquals(a.getColor(colours[i]), ((ColorDrawable) a.findViewById(R.id.rootLayout).getBackground()).getColor());
            Fragment shown = null;
            // The resumed fragment hosted in the view pager is the page on screen.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                shown = f.isResumed() && f.getId() == R.id.view_pager ? f : shown;
            }
            assertEquals(pages[i], shown.getClass());
            assertEquals(k >= 2, AppConfig.preparedLayout.getChildAt(0) instanceof AdView);
        }
    }

    // fetched remote values replace every shared parameter
    @Test
    public void remoteSettingsReplaceEverySharedParameter() {
        // Non-default values for every parameter; start must overwrite them all.
        params.setInAppUpdateType("FLEXIBLE");
        params.setVersionCode(7);
        params.setShowAlertBoxAds(true);
        params.setAdFormat("native_ad");
        params.setShowAd(true);
        params.setNativeAdInterval(3);
        params.setPrivateDNSList("x.org");
        params.setRaiseConcern(true);
        params.setShow108Ad(true);
        start();
        // The nine values are joined by single spaces; the empty DNS list leaves two spaces
        // between 10 and false.
        assertEquals("NONE 0 false banner_ad false 10  false false", params.getInAppUpdateType() + " "
                + params.getVersionCode() + " " + params.isShowAlertBoxAds() + " " + params.getAdFormat() + " "
                + params.isShowAd() + " " + params.getNativeAdInterval() + " " + params.getPrivateDNSList() + " "
                + params.getRaiseConcern() + " " + params.isShow108Ad());
    }

    // only Play Store installs check for an update of the remote type; failures are logged
    @Test
    public void updateCheckFollowsInstallerAndRemoteType() throws Exception {
        params.setInAppUpdateType("FLEXIBLE");
        start();
        // Without an installer source the check cannot run, so no flexible update is attempted.
        assertTrue(logged("unable to check for app updates"));
        assertFalse(logged("Flexi update"));
        // Records the Play Store package as installer, which enables the update check.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        // Set again before each start because the previous start replaced it with the fetched
        // value.
        params.setInAppUpdateType("FLEXIBLE");
        start();
        AppTestSupport.waitFor(() -> logged("onFailure : flexi update failed"));
        params.setInAppUpdateType("IMMEDIATE");
        // IMMEDIATE with version code 5 logs that the update type is undetermined; lowercase
        // immediate with version code 1 attempts an immediate update, which fails here.
        params.setVersionCode(5);
        start();
        assertTrue(logged("Unable to determine app update type"));
        params.setInAppUpdateType("immediate");
        params.setVersionCode(1);
        start();
        AppTestSupport.waitFor(() -> logged("onFailure: imm update failed"));
    }

    // consent requested only when required; no form available, none shown
    @Test
    public void consentRequestedOnlyWhenRequired() {
        start();
        assertTrue(logged("consent info update"));
        // Consent is requested but no form exists, so only the pro dialog appears.
        assertEquals(List.of(app.getString(R.string.proDialog)), dialogMessages());
        // With consent not required, no consent info update is requested.
        AppConfig.consentRequired = false;
        start();
        assertFalse(logged("consent info update"));
    }

    // anonymous sign-in stores user and device details with the installation id, kept on a restart
    @Test
    public void anonymousSignInStoresDetails() throws Exception {
        start();
        // The anonymous user's id keys both stored entries.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AppTestSupport.waitFor(() -> stored("device_details/" + uid) != null);
        Map<?, ?> user = stored("user_details/" + uid);
        assertEquals("Anonymous", user.get("displayName"));
        assertEquals("Anonymous", user.get("email"));
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), user.get("fiId"));
        // With no messaging token available, the stored fcmToken is the error string.
        assertEquals("FCM Token Error", user.get("fcmToken"));
        assertEquals("1.0", stored("device_details/" + uid).get("appVersion"));
        // Deleting user_details and restarting shows the details are written again, with the same
        // installation id.
        FirebaseDatabase.getInstance().getReference("Prayer_Counter/user_details").setValue(null);
        controller.pause().stop().restart().resume();
        AppTestSupport.waitFor(() -> stored("user_details/" + uid) != null);
        assertEquals(user.get("fiId"), stored("user_details/" + uid).get("fiId"));
    }

    // a signed-in account is reused; late tokens reach the next start
    @Test
    public void existingUserReusedWithLateTokens() throws Exception {
        // The claims are base64url-encoded as the middle part of a three-part token passed as the
        // Google ID token; its sub 42 yields the user id google:42.
        String claims = "{\"sub\":\"42\",\"name\":\"Ann\",\"email\":\"ann@example.org\"}";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                "h." + Base64.getUrlEncoder().encodeToString(claims.getBytes()) + ".s", null));
        start();
        AppTestSupport.waitFor(() -> stored("device_details/google:42") != null);
        Map<?, ?> user = stored("user_details/google:42");
        // On the first start the installation id is not ready yet, so "FIID Error" is stored.
        assertEquals("Ann ann@example.org FIID Error", user.get("displayName") + " " + user.get("email") + " " + user.get("fiId"));
        start();
        // A later start replaces the error value with the real installation id, and the same user
        // stays signed in.
        AppTestSupport.waitFor(() -> !"FIID Error".equals(stored("user_details/google:42").get("fiId")));
        assertEquals("google:42", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    // offline: consent message, else no-internet one, else none; no sign-in or update check
    @Test
    public void offlineStartShowsMessages() {
        // A null active network makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        // Offline, no sign-in happens and no update check is logged.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(logged("autoAppUpdate"));
        AppConfig.consentRequired = false;
        start();
        AppConfig.showNoInternet = false;
        start();
        // The starts add, in order, the offline consent message, the pro dialog and the
        // no-internet message; the third start, with showNoInternet off, adds none of them.
        assertEquals(List.of(app.getString(R.string.noIternetConsent), app.getString(R.string.proDialog),
                app.getString(R.string.noInternet)), dialogMessages());
    }

    // private DNS: message bar; blocking dialog only for a listed server with raise_concern
    @Test
    public void privateDnsShowsMessageBarAndBlockingDialog() {
        // Private DNS is switched on with the server name on the active network's link properties.
        LinkProperties lp = new LinkProperties();
        lp.setUsePrivateDns(true);
        lp.setPrivateDnsServerName(DNS);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        MainActivity a = start();
        // The message bar shows the detected server name in the decor view.
        assertNotNull(find(a.getWindow().getDecorView(), "Use of private DNS detected - " + DNS));
        // A listed server without raise_concern must not block.
        params.setPrivateDNSList("a.org, " + DNS);
        resume();
        // raise_concern with the server not listed must not block either.
        params.setRaiseConcern(true);
        params.setPrivateDNSList("a.org");
        resume();
        // Only the dialog from the first start has been shown so far.
        assertEquals(1, dialogMessages().size());
        // Listed server plus raise_concern adds the blocking dialog.
        params.setPrivateDNSList("a.org, " + DNS);
        resume();
        assertEquals(2, dialogMessages().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }

    // keep-screen-on follows the setting; silent mode off only without access; pro dialog once
    @Test
    public void resumeAppliesScreenSilentModeAndProDialog() {
        String silent = app.getString(R.string.silentMode), keep = app.getString(R.string.key_keep_screen_on);
        // Both settings on, with no notification policy access granted yet.
        prefs.edit().putBoolean(keep, true).putBoolean(silent, true).commit();
        MainActivity a = start();
        assertTrue(keepsScreenOn(a));
        // Without access, silent mode is switched off and a toast asks for access.
        assertFalse(prefs.getBoolean(silent, true));
        assertEquals(app.getString(R.string.setNotificationPolicyAccess), ShadowToast.getTextOfLatestToast());
        controller.pause();
        // Pausing clears the keep-screen-on flag.
        assertFalse(keepsScreenOn(a));
        // Access granted, keep-screen-on off, silent mode on again before resuming.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        prefs.edit().putBoolean(keep, false).putBoolean(silent, true).commit();
        controller.resume();
        idle();
        assertFalse(keepsScreenOn(a));
        // With access, silent mode stays on.
        assertTrue(prefs.getBoolean(silent, false));
        // The toast from the first resume is the only one, and the pro dialog was shown just once
        // over both resumes.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(List.of(app.getString(R.string.proDialog)), dialogMessages());
    }

    // first launch seeds one empty record, later ones none and keep the consent; back moves the task away
    @Test
    public void firstLaunchSeedsOneRecordAndBackMovesTaskToBack() throws Exception {
        // The first launch's disk work is drained before the second launch starts.
        start();
        AppTestSupport.drainDisk();
        MainActivity a = start();
        AppTestSupport.drainDisk();
        // The second launch keeps the consent status at NOT_REQUIRED.
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                UserMessagingPlatform.getConsentInformation(app).getConsentStatus());
        // The query runs on the disk executor and get() waits for it.
        List<CountRecord> all = CompletableFuture.supplyAsync(() -> HistoryDatabase.getInstance(app).countDao().getAll(),
                AppExecutors.getInstance().diskIO()).get();
        // Two launches leave a single record with count 0 whose start and end dates are equal.
        assertEquals(1, all.size());
        assertEquals(0, all.get(0).getCount());
        assertEquals(all.get(0).getStartDate(), all.get(0).getEndDate());
        // Back moves the task to the background rather than finishing the activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
