/*
 * The app's main screen: it hosts a three-tab pager and starts the Firebase and Google Play
 * services the app uses, namely remote config, sign-in with user and device records, Crashlytics
 * keys, App Check, in-app updates and ad consent. onCreate loads prefs and then calls initViews,
 * which creates the shared handles (crashlyticsKeys, appUpdateManager, consentInformation,
 * databaseReference) that later lifecycle callbacks rely on. onStart seeds a first-launch record
 * and signs in or reuses the current user. onResume restores keep-screen-on, pushes the gathered
 * Crashlytics keys, resumes pending updates and checks private DNS. Many choices read remote
 * params that fetchRemoteConfig fills asynchronously, so they use whatever values are held when
 * the check runs.
 */
package com.ralvevia.prayercounter.ui.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.HistoryDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import adapters.TabsPagerAdapter;
import base.BaseActivity;
import model.CountRecord;
import executors.AppExecutors;
import models.DeviceDetails;
import models.UserDetails;
import setup.ScreenSetup;
import utils.AppConfig;
import utils.AppUtils;
import utils.NetworkUtil;

public class MainActivity extends BaseActivity {

    private RelativeLayout rootLayout;
    private SharedPreferences prefs;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    /**
     * Collects Crashlytics custom keys from initViews, the token callbacks and onAuthSuccess; they
     * reach Crashlytics only when onResume builds and sets them, so keys added after that wait for
     * the next onResume.
     */
    private CustomKeysAndValues.Builder crashlyticsKeys;
    TabLayout tabLayout;
    private AppUpdateManager appUpdateManager;
    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseReference;
    /**
     * Created lazily by createInstallStateListener and reused, so registration and unregistration
     * work on the same instance.
     */
    private InstallStateUpdatedListener installStateListener;
    /**
     * Static, so it keeps its last value across activity instances; if the package lookup fails it
     * stays at that value, 0 before any successful lookup.
     */
    private static int appVersionCode;

    /**
     * Must run after prefs is set, because registerFirebaseTokens writes into prefs from its
     * callbacks, and before onStart and onResume, which use appUpdateManager, consentInformation
     * and crashlyticsKeys.
     */
    protected void initViews() {
        rootLayout = findViewById(R.id.rootLayout);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.rooLayoutColor));
        // Stored in a static AppConfig field so other screens can reuse the prepared layout.
        AppConfig.preparedLayout = prepareLayout(this, rootLayout);
        crashlyticsKeys = new CustomKeysAndValues.Builder();
        databaseReference = FirebaseDatabase.getInstance().getReference("Prayer_Counter");
        firebaseAuth = FirebaseAuth.getInstance();
        // crashlyticsKeys is created just above because these token callbacks add keys to it.
        registerFirebaseTokens();
        boolean isTablet = AppUtils.isTablet(MainActivity.this);
        AppConfig.isTablet = isTablet;
        crashlyticsKeys.putBoolean("Tablet", isTablet);
        crashlyticsKeys.putString("Locale", AppUtils.getLocale(getApplicationContext()).toString());
        appUpdateManager = AppUpdateManagerFactory.create(getBaseContext());
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
    }

    /**
     * Only called from onCreate when a network connection is present; any exception here is
     * recorded to Crashlytics and startup continues.
     */
    private void initAppCheck(Context context) {
        try {
            FirebaseApp.initializeApp(context);
            FirebaseAppCheck.getInstance().installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
            logEvent("appCheck", "app check done");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log( "App check failed due to exception");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Walks the TabLayout's first child, the strip holding one view per tab, and restyles every
     * TextView inside each tab; it only finds tabs after setupWithViewPager has created them.
     */
    private void setTabFonts() {
        ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    TextView tv = (TextView) tabViewChild;
                    tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                    tv.setTextColor(getResources().getColor(R.color.buttonCount));
                    tv.setAllCaps(false);
                }
            }
        }
    }

    /**
     * Runs the count query off the main thread. A count of 0 is taken as the first launch and
     * seeds one record with start and end both set to now and a count of 0; only then is the ad
     * consent reset.
     */
    private void checkForNewInstall() {
        // The trace covers only queueing the work; the query and insert run later on the disk
        // executor.
        Trace firstLaunchTrace = FirebasePerformance.startTrace("MainActivity:checkForNewInstall");
        final HistoryDatabase database = HistoryDatabase.getInstance(MainActivity.this);
        final Date now = new Date();
        final long[] count = new long[1];
        // Room queries are kept off the main thread, so the count and the insert run on the disk
        // IO executor.
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                count[0] = database.countDao().count();
                // first launch: store an initial empty record
                if(database.countDao().count() == 0L){
                    database.countDao().insert(new CountRecord(now, now, 0));
                    // Runs only after the seed insert, so consent state is cleared once per fresh
                    // database and the next consent request starts from scratch.
                    consentInformation.reset();
                }
            }
        });
        firstLaunchTrace.stop();
    }

    /**
     * Called from onCreate only when the app is online and was installed from the Play Store.
     */
    private void checkForAppUpdate() {
        try {
            appVersionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The update type comparison ignores case, so "flexible" and "FLEXIBLE" both choose the
        // flexible flow regardless of version code.
        if ("FLEXIBLE".equalsIgnoreCase(getRemoteParams().getInAppUpdateType())) {
            FirebaseCrashlytics.getInstance().log("Flexi update");
            startFlexibleUpdate();
        } else if ("IMMEDIATE".equalsIgnoreCase(getRemoteParams().getInAppUpdateType()) && (appVersionCode == getRemoteParams().getVersionCode() || 1 == getRemoteParams().getVersionCode())) {
            FirebaseCrashlytics.getInstance().log("Immediate update");
            startImmediateUpdate();
        } else {
            Log.d("MainActivity", "Unable to determine app update type (imm or flexi)");
            FirebaseCrashlytics.getInstance().log("Unable to determine app update type (imm or flexi)");
        }
    }

    /**
     * If silent mode was turned on but notification policy access is no longer granted, the pref
     * is switched off and the user is told to grant access; checked on every resume.
     */
    private void checkNotificationPolicy(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            if(prefs.getBoolean(getString(R.string.silentMode), false) && !notificationManager.isNotificationPolicyAccessGranted()){
                prefs.edit().putBoolean(getString(R.string.silentMode), false).apply();
                notifyUser(R.string.setNotificationPolicyAccess);
            }
        }
    }

    /**
     * Fetches update info, and only when an update is available and the flexible type is allowed
     * does it start the flow.
     */
    private void startFlexibleUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logEvent("flexiUpdate", "onFailure : flexi update failed");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(@NonNull Task<AppUpdateInfo> task) {
                // This reports whether fetching update info succeeded, not whether an update was
                // installed.
                if(task.isComplete() && task.isSuccessful()){
                    logEvent("flexiUpdate", "onComplete: flexi update successful");
                } else {
                    logEvent("flexiUpdate", "onComplete: flexi update failed");
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    // Registered before the flow starts so that a finished download reaches the
                    // listener and shows the restart dialog.
                    appUpdateManager.registerListener(createInstallStateListener());
                    try {
                        // Request code 3500 marks flexible results for onActivityResult; 4500 is
                        // used for immediate ones.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                getActivity(),
                                3500);
                        // Logged once the flow has been launched; the user may still cancel it,
                        // and that outcome arrives in onActivityResult.
                        logEvent("flexiUpdate", "onSuccess: flexi update successful");
                    } catch (IntentSender.SendIntentException e) {
                        logEvent("flexiUpdate", "onSuccess: flexi update failed");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    /**
     * Same steps as startFlexibleUpdate, with the immediate type, no install listener and request
     * code 4500.
     */
    private void startImmediateUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logEvent("immediateUpdate", "onFailure: imm update failed");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(@NonNull Task<AppUpdateInfo> task) {
                if(task.isComplete() && task.isSuccessful()){
                    logEvent("immediateUpdate", "onComplete: imm update successful");
                } else {
                    logEvent("immediateUpdate", "onComplete: imm update failed");
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                getActivity(),
                                4500);
                        logEvent("immediateUpdate", "onSuccess: imm update successful");
                    } catch (IntentSender.SendIntentException e) {
                        logEvent("immediateUpdate", "onSuccess: imm update failed");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    /**
     * Runs on every resume; any exception, including a failed link-properties lookup, is recorded
     * to Crashlytics instead of reaching the caller.
     */
    private void checkPrivateDns() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if(isPrivateDnsCheckEnabled()) {
                    // Private DNS state is read through LinkProperties methods that exist from
                    // Android P on, so older devices skip the check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).isPrivateDnsActive()) {
                            String privateDnsServerName = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getPrivateDnsServerName();
                            // The message bar and the log are shown for any active private DNS;
                            // the dialog below needs more.
                            createMessageBar("Use of private DNS detected - " + privateDnsServerName).show();
                            logEvent("privateDNS", privateDnsServerName);
                            FirebaseCrashlytics.getInstance().log("Private DNS : " + privateDnsServerName);
                            FirebaseCrashlytics.getInstance().sendUnsentReports();
                            // The blocking dialog appears only when the server name is in the
                            // remotely supplied list and raise_concern is true.
                            if (getPrivateDnsList() != null && getPrivateDnsList().contains(privateDnsServerName)
                                    && getRemoteParams().getRaiseConcern()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setIcon(R.drawable.ic_warning);
                                builder.setTitle("Use of Ad Blocker Detected !!!");
                                builder.setMessage("Please remove/disable all ad blocker(s) while using this app or consider buying the paid the version of the app.");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent paidAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "https://play.google.com/store/apps/developer?id=Example+Developer"));
                                        getActivity().startActivity(paidAppIntent);
                                        // Choosing OK opens the store page and then closes this
                                        // activity.
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("NPE in getPrivateDNS");
        }
    }

    /**
     * Returns the stored instance when one exists, so the listener registered in
     * startFlexibleUpdate is the one onDestroy removes.
     */
    private InstallStateUpdatedListener createInstallStateListener() {
        // one shared instance, so that onDestroy unregisters the listener that was registered
        if (installStateListener == null) {
            installStateListener = new InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(@NonNull InstallState state) {
                    if (state.installStatus() == InstallStatus.DOWNLOADING) {
                        state.bytesDownloaded();
                        state.totalBytesToDownload();
                    } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        // Once the flexible download finishes, the user is asked to restart so the
                        // update can install.
                        showRestartDialog();
                    }
                }
            };
        }
        return installStateListener;
    }

    /**
     * Stores the loaded form and shows it only while consent status is REQUIRED; each dismissal
     * reloads the form, so it keeps being shown until the status changes.
     */
    private void loadConsentForm(){
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                MainActivity.this.consentForm = consentForm;
                if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(MainActivity.this,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                public void onConsentFormDismissed(@Nullable FormError formError) {
                                    loadConsentForm();
                                }
                            }
                    );
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            // A load failure is ignored, so the form is simply not shown this time.
            public void onConsentFormLoadFailure(FormError formError) {
            }
        }
        );
    }

    /**
     * Loads remote values with the resource defaults and copies the active ones into
     * getRemoteParams once fetchAndActivate succeeds; callers that read them before that see the
     * earlier values.
     */
    private void fetchRemoteConfig(){
        final FirebaseRemoteConfig remoteConfig = getRemoteConfig(3600, R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logEvent("fetchAndActivate", "onFailure: fetch and activate of remote params failed");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean){
                try {
                    // Each key is copied into the shared remote params; an exception on any key
                    // stops the rest and is recorded.
                    getRemoteParams().setInAppUpdateType(remoteConfig.getString("in_app_update_type"));
                    getRemoteParams().setVersionCode(remoteConfig.getLong("version_code"));
                    getRemoteParams().setShowAlertBoxAds(remoteConfig.getBoolean("showAlertBoxAds"));
                    getRemoteParams().setAdFormat(remoteConfig.getString("adFormat"));
                    getRemoteParams().setShowAd(remoteConfig.getBoolean("showAd"));
                    getRemoteParams().setNativeAdInterval(remoteConfig.getLong("nativeAdInterval"));
                    getRemoteParams().setPrivateDNSList(remoteConfig.getString("private_dns_list"));
                    getRemoteParams().setRaiseConcern(remoteConfig.getBoolean("raise_concern"));
                    getRemoteParams().setShow108Ad(remoteConfig.getBoolean("show108Ad"));
                    logEvent("fetchAndActivate", "onSuccess: fetch and activate success");
                }catch (Exception e){
                    logEvent("fetchAndActivate", "onSuccess: fetch and activate catch block");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // This only logs the task's outcome; the values are applied by the success
                // listener.
                if(task.isComplete() && task.isSuccessful()) {
                    Log.d("MainActivity", "onComplete: Config params update successful");
                    logEvent("fetchAndActivate", "onComplete: fetch and activate seems like a success");
                } else{
                    Log.d("MainActivity", "onComplete: Config params update failed");
                    logEvent("fetchAndActivate", "onComplete: fetch and activate looks like failure");
                    FirebaseCrashlytics.getInstance().log("unable to get remote config params");
                }
            }
        });
    }

    /**
     * Writes the user's profile and this device's details under the user's uid, on the network
     * executor so the database calls stay off the main thread.
     */
    private void onAuthSuccess(FirebaseUser user) {
        // One timestamp is taken so both records carry the same time and formatted date.
        final long time = System.currentTimeMillis();
        final String formattedDate = AppConfig.dateFormat.format(new Date(time));
        String tempDisplayName;
        String tempEmailId;
        // Anonymous users have no name or email, so the uid becomes the Crashlytics user ID and
        // both fields are stored as "Anonymous".
        if(user.isAnonymous()){
            FirebaseCrashlytics.getInstance().setUserId(user.getUid());
            tempDisplayName = "Anonymous";
            tempEmailId = "Anonymous";
        } else{
            tempDisplayName = user.getDisplayName();
            tempEmailId = user.getEmail();
            // requireNonNull throws here if a signed-in, non-anonymous user has no email.
            crashlyticsKeys.putString("EmailID", Objects.requireNonNull(user.getEmail()));
            FirebaseCrashlytics.getInstance().setUserId(user.getEmail());
        }
        final String displayName = tempDisplayName;
        final String email = tempEmailId;
        // The token and installation ID are read from prefs, where registerFirebaseTokens keeps
        // them. Calls made before those tasks first finish write the placeholder strings.
        final String fcmToken = prefs.getString("fcm_token", "FCM Token Error");
        Log.i("MainActivity", "onAuthSuccess: fcm token loaded");
        final String fiId = prefs.getString("fiId", "FIID Error");
        Log.i("MainActivity", "onAuthSuccess: " + fiId);
        // user is captured by the runnable; both writes go to the "Prayer_Counter" root and
        // overwrite any earlier value at the same uid.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // write to user_details node
                UserDetails userDetails = new UserDetails(displayName, email, fcmToken, fiId, formattedDate);
                databaseReference.child("user_details").child(user.getUid()).setValue(userDetails);
                // write to device_details node
                DeviceDetails deviceDetails = new DeviceDetails(getApplicationContext(), time, formattedDate);
                databaseReference.child("device_details").child(user.getUid()).setValue(deviceDetails);
            }
        });
    }

    /**
     * Offers only a Restart button, which tells the update manager to install the downloaded
     * update.
     */
    private void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App Update");
        builder.setIcon(R.drawable.ic_warning);
        builder.setMessage("\nAn update has just been downloaded, you need to restart the application for the update to take effect");
        builder.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appUpdateManager.completeUpdate();
            }
        });
        builder.show();
    }

    /**
     * The listeners are bound to this activity, so they are removed when it stops and no callback
     * arrives after that.
     */
    private void signInAnonymously() {
        Log.d("MainActivity", "signIn");
        firebaseAuth.signInAnonymously().addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("MainActivity", "signInAnonymously:success");
                    FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                    // After a successful sign-in the current user is expected to be set;
                    // requireNonNull throws if it is not.
                    onAuthSuccess(Objects.requireNonNull(currentUser));
                } else {
                    Log.i("MainActivity", "onComplete: sign in failed");
                    FirebaseCrashlytics.getInstance().log("signInAnonymously failed");
                }
            }
        });
    }

    /**
     * Requests the consent status without tagging the user as under age of consent; called from
     * onCreate only when AppConfig.consentRequired is set.
     */
    private void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation.requestConsentInfoUpdate(this, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The form is loaded only when one is available for this user; an update
                        // failure is ignored.
                        if (consentInformation.isConsentFormAvailable()){
                            loadConsentForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });
    }

    /**
     * Starts two independent tasks, the installation ID and the messaging token; each stores its
     * result in prefs and in the Crashlytics keys when it succeeds, and on failure nothing is
     * stored.
     */
    private void registerFirebaseTokens() {
        com.google.firebase.installations.FirebaseInstallations.getInstance().getId().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if(!task.isSuccessful()){
                    Log.w("MainActivity", "Fetching FID registration token failed", task.getException());
                } else {
                    // Saved under "fiId" for onAuthSuccess to read on a later call.
                    prefs.edit().putString("fiId", task.getResult()).apply();
                    crashlyticsKeys.putString("Firebase ID", task.getResult());
                }
            }
        });
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }).addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if(!task.isSuccessful()){
                    Log.w("MainActivity", "Fetching FCM registration token failed", task.getException());
                } else {
                    // Saved under "fcm_token" for onAuthSuccess to read.
                    prefs.edit().putString("fcm_token", task.getResult()).apply();
                    crashlyticsKeys.putString("Firebase Token", task.getResult());
                }
            }
        });
    }

    @Override
    protected String getUserId() {
        // Falls back to "Anonymous" when nobody is signed in.
        return FirebaseAuth.getInstance().getCurrentUser() != null ? FirebaseAuth.getInstance().getCurrentUser().getUid() : "Anonymous";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the two update flows are handled: 3500 is flexible and 4500 is
        // immediate; each outcome is written to the Crashlytics log.
        if (requestCode == 3500 || requestCode == 4500) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                   FirebaseCrashlytics.getInstance().log("Updated successfully: " + resultCode);
                    break;
                case Activity.RESULT_CANCELED:
                   FirebaseCrashlytics.getInstance().log("update cancelled by user " + resultCode);
                    break;
                case Activity.RESULT_FIRST_USER:
                   FirebaseCrashlytics.getInstance().log("Update flow failed! Result code: " + resultCode);
                    break;
                default:
                   FirebaseCrashlytics.getInstance().log("Invalid result code" + resultCode);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the task is also sent to the background.
        this.moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace ends at the last line of onCreate, so it covers the whole setup.
        Trace onCreateTrace = FirebasePerformance.startTrace("MainActivity:onCreate");
        super.onCreate(savedInstanceState);
        ScreenSetup.apply(this);
        setContentView(R.layout.activity_main);
        // Must be set before initViews, whose token callbacks write into prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
        // Starts the asynchronous fetch early; checkForAppUpdate below may run before it
        // completes.
        fetchRemoteConfig();
        // finish only asks for the activity to close; the rest of onCreate still runs.
        if(getIntent().getBooleanExtra("LOGOUT", false)){
            finish();
        }
        // The order of these titles sets the tab positions 0 to 2 that the icon setup and the
        // background switch below rely on.
        List<String> titles = new ArrayList<>();
        titles.add(getText(R.string.container).toString());
        titles.add(getText(R.string.settings).toString());
        titles.add(getText(R.string.usefulTools).toString());
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ViewPager viewPager = findViewById(R.id.view_pager);
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps the tab indicator in step with swipes on the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            int lastPosition;
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                lastPosition = tab.getPosition();
                // Each tab position has its own background colour; position 2 also shows an ad
                // when the show108Ad remote flag is true.
                switch (lastPosition) {
                    case 0:
                        rootLayout.setBackgroundColor(getResources().getColor(R.color.rooLayoutColor, getTheme()));
                        break;
                    case 1:
                        rootLayout.setBackgroundColor(getResources().getColor(R.color.rooLayoutColorWhite, getTheme()));
                        break;
                    case 2:
                        rootLayout.setBackgroundColor(getResources().getColor(R.color.rooLayoutColorReddish, getTheme()));
                        if(getRemoteParams().isShow108Ad()){
                            showAd();
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        // getTabAt returns tabs only because setupWithViewPager above has built one per adapter
        // page.
        tabLayout.getTabAt(0).setIcon(R.drawable.city_24px);
        tabLayout.getTabAt(1).setIcon(R.drawable.settings_24px);
        tabLayout.getTabAt(2).setIcon(R.drawable.bullhorn_outline_24px);
        // Styled last, after the tabs and their icons exist.
        setTabFonts();
        // App Check and the update check run only when a connection is present at creation.
        if (NetworkUtil.getInstance().isConnected(getApplicationContext())) {
            initAppCheck(this);
            // Off-store installs skip the update check and log an event instead.
            if(AppUtils.isInstalledFromPlayStore(getApplicationContext())){
                checkForAppUpdate();
            } else {
                Log.i("MainActivity", "onCreate: not installed from Google Play Store");
                logEvent("autoAppUpdate", "unable to check for app updates as this might not be from play store");
            }
        }
        if(AppConfig.consentRequired) {
            requestConsentInfo();
        }
        onCreateTrace.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tabLayout = null;
        // Unregisters only when the remote update type is flexible, the only path that registers
        // the listener.
        if ("FLEXIBLE".equalsIgnoreCase(getRemoteParams().getInAppUpdateType())) {
            appUpdateManager.unregisterListener(createInstallStateListener());
        }
    }

    @Override
    protected void onPause() {
        // Clears keep-screen-on while paused; onResume adds it back when the setting is on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume before the other checks.
        showProDialog("pro", R.string.proDialog);
        checkNotificationPolicy();
        if(isKeepScreenOn(MainActivity.this)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Pushes every Crashlytics key gathered so far; keys added later wait for the next resume.
        FirebaseCrashlytics.getInstance().setCustomKeys(crashlyticsKeys.build());
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // A flexible download that finished while the activity was away gets the restart
                // dialog here.
                if ("FLEXIBLE".equalsIgnoreCase(getRemoteParams().getInAppUpdateType())) {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        showRestartDialog();
                    }
                } else if ("IMMEDIATE".equalsIgnoreCase(getRemoteParams().getInAppUpdateType())) {
                    // An immediate update already in progress is resumed with the same request
                    // code 4500.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    getActivity(),
                                    4500);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        });
        checkPrivateDns();
    }

    @Override
    public void onStart() {
        Trace onStartTrace = FirebasePerformance.startTrace("MainActivity:onStart");
        super.onStart();
        // Runs on every start; its query decides on the disk thread whether this is the first
        // launch.
        checkForNewInstall();
        if (NetworkUtil.getInstance().isConnected(getApplicationContext())) {
            FirebaseCrashlytics.getInstance().sendUnsentReports();
            // A user already signed in is reused instead of signing in again, and their records
            // are rewritten.
            if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
                FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                onAuthSuccess(Objects.requireNonNull(currentUser));
            } else {
                signInAnonymously();
            }
        } else {
            // Offline, the consent-related message takes priority over the general no-internet
            // message.
            if(AppConfig.consentRequired) {
                showMessage(getString(R.string.noIternetConsent));
            } else if(AppConfig.showNoInternet) {
                showMessage(getString(R.string.noInternet));
            }
        }
        onStartTrace.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
