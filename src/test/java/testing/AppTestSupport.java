package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.ralvevia.prayercounter.database.HistoryDatabase;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import base.RemoteParams;
import executors.AppExecutors;
import utils.AppConfig;

/**
 * Shared by the tests: a clean app state for each test (Robolectric keeps static fields between
 * tests) and waiting for the app's background work.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Call from @Before. */
    public static void resetApp() throws Exception {
        // The database singleton is closed and cleared so each test opens its own; a renamed field
        // makes this throw NoSuchFieldException.
        Field db = HistoryDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((HistoryDatabase) db.get(null)).close();
            db.set(null, null);
        }
        // The view models' factory keeps the first test's Application, and with it that test's preferences.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // The RemoteParams singleton is set to fixed values, so no test sees what an earlier one
        // set.
        RemoteParams fresh = RemoteParams.getInstance();
        fresh.setInAppUpdateType("NONE");
        fresh.setVersionCode(0);
        fresh.setShowAlertBoxAds(false);
        fresh.setAdFormat("banner_ad");
        fresh.setShowAd(false);
        fresh.setNativeAdInterval(10);
        fresh.setPrivateDNSList("");
        fresh.setRaiseConcern(false);
        fresh.setShow108Ad(false);
        // AppConfig's static flags are put back the same way.
        AppConfig.premium = false;
        AppConfig.isPremium = false;
        AppConfig.preparedLayout = null;
        AppConfig.consentRequired = true;
        AppConfig.showNoInternet = true;
        // Every test starts with no signed-in Firebase user.
        FirebaseAuth.getInstance().signOut();
        // Android's media player here knows no files: it plays every sound as 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; the sleep lets background threads post to the
        // main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more run and check after the loop, so a condition met during the last sleep still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Waits until the database executor has run what was queued, then runs the main looper. */
    public static void drainDisk() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.getInstance().diskIO().execute(done::countDown);
        // The await result is not checked: after 10 s this goes on whether or not the queued work
        // ran.
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
