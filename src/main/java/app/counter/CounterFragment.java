/*
 * Runs a tap counter screen. Each tap on the wave view raises the session, today and lifetime
 * counts held in a CounterViewModel. Every AppConfig.milestoneInterval taps it also raises the
 * milestone counters, stores a CountRecord on a background executor and can play a sound, vibrate
 * or auto-reset. Reset buttons open a ConfirmDialog, which reports back through onDialogAction and
 * onDialogClosed using an action string. onAttach must run before onCreateView, and onCreateView
 * must get the view model before setUpViews reads it. Preference changes are uploaded to the
 * Firebase database, and the MediaPlayer is released on pause and rebuilt on resume.
 */
package app.counter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.perf.metrics.Trace;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.ui.main.MainActivity;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import me.itangqi.waveloadingview.WaveLoadingView;

import base.BaseFragment;
import viewmodel.CounterViewModel;
import model.CountRecord;
import executors.AppExecutors;
import utils.AppConfig;
import utils.AppUtils;
import perf.PerfTracer;

/**
 * Acts as three listeners at once: for preference changes (synced to the database), for clicks on
 * the toggle and reset controls, and for confirm dialog callbacks.
 */
public class CounterFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, ConfirmDialog.ConfirmDialogListener {

    /**
     * Set in onAttach; every helper that builds URIs or reads system services depends on it, so
     * none of them may run before attach.
     */
    private Context context;
    /**
     * Assigned only in setUpViews; the notes, target and DND helpers read it and fail if called
     * earlier.
     */
    private SharedPreferences prefs;

    /**
     * Scoped to this fragment through ViewModelProvider, so the counts survive configuration
     * changes while the views are rebuilt.
     */
    private CounterViewModel counterModel;

    //view references
    private View controlsContainer;
    private AppCompatTextView
            todayCountView,
            oneEightCountView,
            lifetimeCountView,
            oneEightLifetimeView,
            notesView,
            resetMainLabel,
            resetTodayLabel,
            resetAllLabel,
            targetView;

    /**
     * Starts true, but setUpViews ends with hideControls, so the controls are hidden when the
     * screen first appears.
     */
    private boolean controlsVisible = true;

    private FloatingActionButton
            resetMainButton,
            resetTodayButton,
            resetAllButton,
            toggleButton;

    /**
     * Replaced with a new dialog on every reset click; only the latest instance is referenced.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Rebuilt on every click handled by onClick, including the toggle, and null unless premium and
     * alert-box ads are enabled.
     */
    private AdView dialogAd;  //ad shown inside the reset dialogs

    private WaveLoadingView progressWave;
    /**
     * Points at the "Prayer_Counter" root node; assigned in setUpViews and used by
     * onSharedPreferenceChanged.
     */
    private DatabaseReference database;

    /**
     * Zero until the first tap of a round reads the vibration interval preference; the zero check
     * in incrementCount then skips per-tap vibration instead of dividing by zero.
     */
    private int vibrateEvery;

    private NotificationManager notificationManager;
    /**
     * Read once in setUpViews; it selects the reset dialog wording and the button tints.
     * incrementCount reads the preference directly instead.
     */
    private boolean autoResetEnabled;
    private Vibrator vibrator;
    private AdView bannerAd;
    /**
     * Both are built lazily from the app's raw sound resource the first time they are needed.
     */
    private Uri alarmSoundUri, notificationSoundUri;
    /**
     * Set back to null in onPause, so prepareMediaPlayer builds a new player afterwards.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created once and kept for the fragment's lifetime; prepareRingtone only refreshes its audio
     * attributes.
     */
    private Ringtone ringtone;
    private RelativeLayout adContainer;


    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so state is
     * only initialised to empty values here and filled in during attach and view creation.
     */
    public CounterFragment() {
        // Required empty public constructor
        autoResetEnabled = false;
        alarmSoundUri = null;
        notificationSoundUri = null;
        mediaPlayer = null;
        ringtone = null;
        confirmDialog = null;
        dialogAd = null;
        bannerAd = null;
    }

    /**
     * Builds the notification channel with the app sound, lights and vibration. Android ignores
     * sound and vibration changes when a channel with an existing id is created again, so only the
     * first creation fixes those settings.
     */
    private void createNotificationChannel(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationSoundUri == null){
            notificationSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + R.raw.islet_sound);
        }
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
        builder.build();

        // Channels exist only from API 26; on older versions the method only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null){
            //Create notification channel
            NotificationChannel channel = new NotificationChannel("com.example.prayercounter.primary_notification_channel",
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setBypassDnd(false);
            channel.setLightColor(context.getColor(R.color.colorAccent));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
            channel.setSound(notificationSoundUri, builder.build());
            channel.setDescription(getString(R.string.notify_channel_description));
            notificationManager.createNotificationChannel(channel);
        }else {
            Log.e("createNotification", "cannot create notification channel for Android Version " +
                    Build.VERSION.SDK_INT);
        }

    }

    /**
     * When the DND preference is on but notification policy access is no longer granted, it
     * switches the preference off and tells the user; in every other case it only logs.
     */
    private void checkDndAccessRevoked() {
        if (notificationManager != null && prefs.getBoolean(getString(R.string.key_dnd), false) &&
                !notificationManager.isNotificationPolicyAccessGranted()){
            prefs.edit()
                    .putBoolean(getString(R.string.key_dnd), false)
                    .apply();
            //show a message about this:
            showToast(R.string.dnd_access_revoked);
        }else {
            Log.e("Today", "dndAccessRevokedError: ",
                    new Throwable("Error in one of the conditions"));
        }
    }

    /**
     * Mirrors hideControls and also sets controlsVisible, which the toggle button reads.
     */
    private void showControls(){
        resetMainButton.setVisibility(View.VISIBLE);
        resetMainLabel.setVisibility(View.VISIBLE);
        resetTodayButton.setVisibility(View.VISIBLE);
        resetTodayLabel.setVisibility(View.VISIBLE);
        resetAllButton.setVisibility(View.VISIBLE);
        resetAllLabel.setVisibility(View.VISIBLE);
        controlsVisible = true;
        controlsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The container becomes INVISIBLE rather than GONE, so it keeps its layout space while the
     * individual buttons and labels collapse.
     */
    private void hideControls(){
        resetMainButton.setVisibility(View.GONE);
        resetMainLabel.setVisibility(View.GONE);
        resetTodayButton.setVisibility(View.GONE);
        resetTodayLabel.setVisibility(View.GONE);
        resetAllButton.setVisibility(View.GONE);
        resetAllLabel.setVisibility(View.GONE);
        controlsVisible = false;
        controlsContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Reuses or creates the player and calls reset before setDataSource, because MediaPlayer
     * accepts a data source only in its idle state; this lets the method run again from onStart,
     * onResume and setUpViews. prepare blocks until the sound is ready. Any failure is recorded to
     * Crashlytics and leaves the player unprepared, so a later start can throw the
     * IllegalStateException that onCountReached catches.
     */
    private void prepareMediaPlayer() {
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }
        if (alarmSoundUri == null){
            alarmSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + R.raw.islet_sound);
        }
        try {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build());
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, alarmSoundUri);
            //prepare the mediaPlayer
            mediaPlayer.prepare();

        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Creates the ringtone only once and marks it as a notification sound each time it is called.
     */
    private void prepareRingtone() {
        if (notificationSoundUri == null){
            notificationSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + R.raw.islet_sound);
        }
        if (ringtone == null){
            ringtone = RingtoneManager.getRingtone(context, notificationSoundUri);
        }

        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
        AudioAttributes audioAttributes = builder.build();
        ringtone.setAudioAttributes(audioAttributes);
    }

    /**
     * Blank or whitespace-only notes hide the view. Otherwise each newline becomes a comma, so
     * "a\nb" is shown as "a, b".
     */
    private void updateNotesText() {
        String notesContent = prefs.getString(getString(R.string.key_notes),"");
        if (notesContent.trim().equalsIgnoreCase("")){
            notesView.setText("");
            notesView.setVisibility(View.GONE);
        }else{
            notesContent = notesContent.replaceAll("[\n]" , ", ");
            notesView.setText(notesContent.trim());
            notesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called at each lifetime milestone. It ends any app-set DND, saves a CountRecord spanning
     * from the view model's start time to now, optionally plays a sound, and records the time of
     * the last count.
     */
    private void onCountReached(long one0EightLTCountInt, long startDateTime) {
        AppUtils.resetDnd(notificationManager, prefs);
        Date startDate = new Date(counterModel.getStartDateTime());
        Date endDate = new Date();
        CountRecord countRecord = new CountRecord(startDate, endDate, one0EightLTCountInt);
        // The insert runs on the disk IO executor so the database write stays off the main thread.
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                getAppDatabase().countDao().insert(countRecord);
            }
        });
        // The MediaPlayer path and the ringtone path are independent, so both sounds play when
        // both AppConfig flags are set.
        if (prefs.getBoolean(getString(R.string.key_sound_enable), false)){
            try {
                if (AppConfig.useMediaPlayer){
                    // The player is null after onPause, so it is rebuilt here before start.
                    if (mediaPlayer == null){
                        prepareMediaPlayer();
                    }
                    mediaPlayer.start();
                    FirebaseCrashlytics.getInstance().log("sound played out");
                }
                if (AppConfig.premium){
                    if (ringtone == null){
                        prepareRingtone();
                    }
                    ringtone.play();
                    FirebaseCrashlytics.getInstance().log("sound played out");
                }
            }catch (IllegalStateException e){
                Log.e("Today", "saveCurrentCount: error playing media bell");
                logEvent("noSound", "The media player failed to play");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        AppUtils.saveLastCountTime(context, prefs, System.currentTimeMillis());
    }

    /**
     * Only when the DND preference is on: it stores a start time and switches to priority mode
     * only if policy access is granted and the filter is currently ALL. A DND mode the user
     * already chose is never overridden. The dndSetByApp flag records that the app made the
     * change.
     */
    private void applyDndSetting() {
        if (prefs.contains(getString(R.string.key_dnd)) && prefs.getBoolean(getString(R.string.key_dnd), false)){
            AppUtils.saveDndStartTime(context, prefs, System.currentTimeMillis());
            if (notificationManager.isNotificationPolicyAccessGranted() &&
                    notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL){
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                prefs.edit().putBoolean("dndSetByApp", true).apply();
            }else {
                checkDndAccessRevoked();
            }

        }else{
            Log.i("Today", "switchOnDND:  dnd not set in the app so nothing to do"  );
        }
    }

    /**
     * Compares the lifetime milestone count, not raw taps, with the target. With a target of 1000
     * and 950 milestones, the percentage is 95 and the text turns colorPrimary; with 1100
     * milestones it is 110 and the text turns colorPrimaryLight. Below the range the colour is not
     * changed. An empty or "0" target hides the view. Non-numeric text makes Long.parseLong throw
     * NumberFormatException.
     */
    private void updateTargetText() {
        String targetText = prefs.getString(getString(R.string.key_target),"");
        if (targetText.trim().equalsIgnoreCase("") || targetText.trim().equalsIgnoreCase("0")){
            //there is no target
            targetView.setText("");
            targetView.setVisibility(View.GONE);
        }else{
            targetView.setText(getString(R.string.target_label, targetText.trim()));
            targetView.setVisibility(View.VISIBLE);
            double targetValue = Long.parseLong(targetText.trim());
            double targetPercent = (counterModel.getOne0EightLTCountInt() / targetValue) * 100;

            //change text to colorPrimary when between 91% and 100%
            if (AppUtils.isWithinRange(targetPercent, 91, 100)){
                targetView.setTextColor(getResources().getColor(R.color.colorPrimary));
            }else if (targetPercent > 100){
                //change text colour when more than 100%
                targetView.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
            }
        }
    }

    /**
     * Redraws every counter from the view model; used on resume and after a full reset.
     */
    private void refreshCounterViews() {
        progressWave.setCenterTitle(String.valueOf(counterModel.getCount()));
        progressWave.setProgressValue(counterModel.getWaveProgressValue());
        todayCountView.setText(String.valueOf(counterModel.getTodayCountInt()));
        oneEightCountView.setText(String.valueOf(counterModel.getOne0EightCountInt()));
        lifetimeCountView.setText(String.valueOf(counterModel.getLifetimeCountInt()));
        oneEightLifetimeView.setText(String.valueOf(counterModel.getOne0EightLTCountInt()));
    }

    /**
     * Handles one tap. It bumps the three raw counts and the wave, checks today and lifetime
     * separately for milestones (they can be reset independently), fires milestone effects, then
     * applies per-tap side effects. With an interval M, lifetime taps M, 2M, ... each add one
     * lifetime milestone and call onCountReached.
     */
    private void incrementCount() {
        counterModel.setCount(counterModel.getCount()+1); //increment the count
        counterModel.setTodayCountInt(counterModel.getTodayCountInt()+1);
        counterModel.setLifetimeCountInt(counterModel.getLifetimeCountInt()+1);
        progressWave.setCenterTitle(String.valueOf(counterModel.getCount()));
        // The wave value is AppConfig.waveMultiplier times the session count, truncated to int.
        counterModel.setWaveProgressValue((int)(AppConfig.waveMultiplier * (counterModel.getCount())));
        // Any value above 100 ends up drawn as 99 on the view, while the model keeps the real
        // value.
        if (counterModel.getWaveProgressValue() >100){
            //keep the wave just below full once past 100%
            progressWave.setProgressValue(counterModel.getWaveProgressValue());
            progressWave.setProgressValue(99);
        }else {
            progressWave.setProgressValue(counterModel.getWaveProgressValue());
        }
        todayCountView.setText(String.valueOf(counterModel.getTodayCountInt()));
        if (counterModel.getTodayCountInt() % AppConfig.milestoneInterval == 0){
            counterModel.setOne0EightCountInt(counterModel.getOne0EightCountInt()+1);
            oneEightCountView.setText(String.valueOf(counterModel.getOne0EightCountInt()));
        }
        lifetimeCountView.setText(String.valueOf(counterModel.getLifetimeCountInt()));
        if (counterModel.getLifetimeCountInt() % AppConfig.milestoneInterval == 0L){
            counterModel.setOne0EightLTCountInt(counterModel.getOne0EightLTCountInt()+1);

            //update database variable for 1-8s
            counterModel.setOne0EightLTCountDB(counterModel.getOne0EightLTCountDB()+1);

            oneEightLifetimeView.setText(String.valueOf(counterModel.getOne0EightLTCountInt()));
            onCountReached(counterModel.getOne0EightLTCountInt(), counterModel.getStartDateTime());

            // Reads the preference live. After an auto-reset the session count is 0, so the later
            // modulo checks in this call all match: the per-tap vibration, the promo and the
            // milestone vibration pattern all fire on that tap.
            if (prefs.getBoolean(getString(R.string.key_auto_reset_enable), false)){
                //reset the counters
                counterModel.setCount(0);
                counterModel.setWaveProgressValue(0);
            }
        }

        //if count is multiple of vibrateEvery, we vibrate
        if (vibrator != null && vibrator.hasVibrator() && vibrateEvery != 0){
            if (counterModel.getCount() % vibrateEvery == 0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                }else {
                    vibrator.vibrate(200);
                }
            }
        }

        //show native ads
        if (AppConfig.premium && (counterModel.getCount() % getAdConfig().getNativeAdInterval() == 0) &&
                getAdConfig().getAdFormat().equalsIgnoreCase("native_ad")){
            loadNativeAd(getString(R.string.native_ad_unitId), adContainer, R.layout.template_medium,
                    getContext(), "Today");
        }

        // Every 10 session taps. The cast requires the host activity to be MainActivity, or it
        // throws ClassCastException.
        if (counterModel.getCount() % 10 == 0){
            // show pro features promo
            ((MainActivity)context).showPromo("pro", R.string.pro_promo_message);
        }

        //when a milestone is reached, we vibrate with the pattern
        if (vibrator != null && vibrator.hasVibrator() &&
                counterModel.getCount() % AppConfig.milestoneInterval == 0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                vibrator.vibrate(VibrationEffect.createWaveform(AppConfig.vibrationPattern, -1));
            }else {
                vibrator.vibrate(AppConfig.vibrationPattern, -1);
            }
        }

        // A count of 1, or one past a multiple of the interval, starts a new round: DND is
        // reapplied, the vibration interval is read again and the start time for the next
        // CountRecord is stamped. A non-numeric interval makes Integer.parseInt throw.
        if (counterModel.getCount() == 1 || counterModel.getCount() % AppConfig.milestoneInterval == 1) {
            applyDndSetting();//switch on dnd for phone
            String vibrationInterval = prefs.getString(
                    getString(R.string.key_vibration_interval), getString(R.string.default_vibration_interval));
            Objects.requireNonNull(vibrationInterval);
            vibrateEvery = Integer.parseInt(vibrationInterval);
            counterModel.setStartDateTime(System.currentTimeMillis());
        }

        updateTargetText();
    }

    /**
     * Returns null when nobody is signed in or when the lookup throws; the exception is recorded,
     * not rethrown.
     */
    protected String getCurrentUserId() {
        String uid = null;
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return uid;
    }

    /**
     * For the three reset actions it dismisses the dialog and, if premium and the ad config allows
     * it, shows an interstitial. Other actions are ignored.
     */
    @Override
    public void onDialogClosed(ConfirmDialog dialog) {
        switch (dialog.getAction()) {
            case "resetMainCnt":
            case "resetTodayCnt":
            case "resetAllCnt":
                dialog.dismiss();
                //show the interstitial ad if the ad config allows it
                if (AppConfig.premium && getAdConfig().isShowAd()) {
                    showInterstitialAd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the confirmed reset named by the dialog's action string. A full reset trims the
     * lifetime count down to whole milestones: with an interval of 10 and 2 lifetime milestones, a
     * lifetime count of 25 becomes 20. It also ends any DND set by the app.
     */
    @Override
    public void onDialogAction(ConfirmDialog dialog) {
        switch (dialog.getAction()){
            case "resetMainCnt":
                counterModel.setCount(0);
                progressWave.setCenterTitle(String.valueOf(counterModel.getCount()));
                progressWave.setProgressValue(0);
                logEvent("resetMainCounter", "reset main counter clicked");
                dialog.dismiss();
                break;
            case "resetTodayCnt":
                counterModel.setTodayCountInt(0);
                counterModel.setOne0EightCountInt(0);
                todayCountView.setText(String.valueOf(counterModel.getTodayCountInt()));
                oneEightCountView.setText(String.valueOf(counterModel.getOne0EightCountInt()));
                logEvent("resetTodayCounter", "reset Today counter clicked");
                dialog.dismiss();
                break;
            case "resetAllCnt":
                counterModel.setCount(0);
                counterModel.setWaveProgressValue(0);
                counterModel.setTodayCountInt(0);
                counterModel.setOne0EightCountInt(0);
                counterModel.setLifetimeCountInt(counterModel.getOne0EightLTCountInt() * AppConfig.milestoneInterval);
                refreshCounterViews();
                AppUtils.resetDnd(notificationManager, prefs);
                logEvent("resetAllCounters", "reset all counters clicked");
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the context and notification manager before onCreateView, which depends on both.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A click can match several blocks. The toggle is checked first, then the dialog ad is
     * rebuilt, then each reset control opens its dialog and hides the controls. With auto-reset
     * on, the main and today resets show an information dialog with no cancel button; the full
     * reset always asks for confirmation.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.fab_toggle){
            if (controlsVisible){
                hideControls();
            }else {
                showControls();
            }
        }

        if (AppConfig.premium && getAdConfig().isShowAlertBoxAds()) {
            dialogAd = createAdView(getContext(), getString(R.string.banner_ad_unitId), AdSize.MEDIUM_RECTANGLE);
        } else {
            dialogAd = null;
        }

        if (v.getId() == R.id.fab_reset_main || v.getId() == R.id.label_reset_main) {
            if (autoResetEnabled){
                confirmDialog = new ConfirmDialog(R.layout.confirm_reset_dialog, getString(R.string.information),
                        getString(R.string.auto_reset_enabled_info), "resetMainCnt",
                        dialogAd, this, null, getString(android.R.string.ok));
            }else {
                confirmDialog = new ConfirmDialog(R.layout.confirm_reset_dialog,  getString(R.string.reset_main_label),
                        getString(R.string.reset_main_label_desc), "resetMainCnt",
                        dialogAd, this, getString(R.string.cancel), getString(R.string.ok));
            }
            confirmDialog.setCancelable(true);
            confirmDialog.show(getParentFragmentManager(), null);
            hideControls();
        }


        if (v.getId() == R.id.fab_reset_today || v.getId() == R.id.label_reset_today) {
            if (autoResetEnabled){
                confirmDialog = new ConfirmDialog(R.layout.confirm_reset_dialog, getString(R.string.information),
                        getString(R.string.auto_reset_enabled_info), "resetTodayCnt",
                        dialogAd, this, null, getString(android.R.string.ok));
            }else {
                confirmDialog = new ConfirmDialog(R.layout.confirm_reset_dialog,  getString(R.string.reset_today_label),
                        getString(R.string.reset_today_label_desc), "resetTodayCnt",
                        dialogAd, this, getString(R.string.cancel), getString(R.string.ok));
            }
            confirmDialog.setCancelable(true);
            confirmDialog.show(getParentFragmentManager(), null);
            hideControls();
        }

        if (v.getId() == R.id.fab_reset_all || v.getId() == R.id.label_reset_all) {
            confirmDialog = new ConfirmDialog(R.layout.confirm_reset_dialog,  getString(R.string.reset_all_label),
                    getString(R.string.reset_all_label_desc), "resetAllCnt",
                    dialogAd, this, getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setCancelable(true);
            confirmDialog.show(getParentFragmentManager(), null);
            hideControls();
        }

    }

    /**
     * The view model must be obtained before setUpViews, because setUpViews writes the counts into
     * the views. The whole method is timed with a performance trace.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        Trace createViewTrace = PerfTracer.startTrace("Today:onCreateView");
        View view = layoutInflater.inflate(R.layout.fragment_today, container, false);
        counterModel = new ViewModelProvider(this).get(CounterViewModel.class);
        //set up the views
        setUpViews(view);
        progressWave.setTopTitle(getString(R.string.ls_next_milestone));
        progressWave.setCenterTitle(String.valueOf(counterModel.getCount()));
        // When the session count is 0, the stored wave value is also forced to 0 so the wave
        // starts empty.
        if (counterModel.getCount() == 0){
            counterModel.setWaveProgressValue(0);
        }
        //initialize the progressValue to the one held by the view model
        progressWave.setProgressValue(counterModel.getWaveProgressValue());
        // A tap first collapses any open controls, then counts.
        progressWave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do not show the controls when user is tapping the wave
                if (controlsVisible){
                    hideControls();
                }
                incrementCount();
            }
        });

        resetMainButton.setOnClickListener(this);
        resetMainLabel.setOnClickListener(this);
        resetTodayButton.setOnClickListener(this);
        resetTodayLabel.setOnClickListener(this);
        resetAllButton.setOnClickListener(this);
        resetAllLabel.setOnClickListener(this);
        toggleButton.setOnClickListener(this);

        // Runs on every view creation; recreating a channel with the same id does not duplicate
        // it.
        createNotificationChannel();

        createViewTrace.stop();
        return view;
    }


    /**
     * The player may already be null because onPause releases it; the banner is only destroyed
     * here.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stops and releases the player and clears the field, so onResume always prepares a fresh one.
     */
    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    /**
     * Redraws all counters and texts and prepares the sounds again. With the banner format, the
     * banner created in onStart already exists here, so it is only resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshCounterViews();
        updateNotesText();
        updateTargetText();
        prepareMediaPlayer();
        prepareRingtone();

        if (AppConfig.premium) {
            if (getAdConfig().getAdFormat().equalsIgnoreCase("native_ad")) {
                loadNativeAd(getString(R.string.native_ad_unitId), adContainer, R.layout.template_medium,
                        getContext(), "Today");
            } else {
                if (bannerAd != null) {
                    bannerAd.resume();
                } else {
                    bannerAd = createBannerAd(context, getString(R.string.banner_ad_unitId), null, adContainer);
                    adContainer.addView(bannerAd);
                    attachAd(bannerAd, adContainer);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Uploads the whole preference map, not just the changed key, to app_preferences/<uid> on the
     * network executor. The user id is looked up again inside the task.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        //only sync when there is a signed-in user id
        if (getCurrentUserId() != null) {
            //merge current changes to the database
            AppExecutors.getInstance().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    database.child("app_preferences")
                            .child(getCurrentUserId())
                            .setValue(sharedPreferences.getAll());
                }
            });
        } else {
            //send log to crashlytics
            FirebaseCrashlytics.getInstance().log("getUID in Today:onSharedPreferenceChanged is null");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs again on every start so the player and ringtone are ready even after a stop.
        prepareMediaPlayer();
        prepareRingtone();

        // A banner created here is replaced by a new one on each start; the old one is destroyed
        // and removed.
        if (AppConfig.premium && getAdConfig().getAdFormat().equalsIgnoreCase("banner_ad")) {
            if (bannerAd != null) {
                bannerAd.destroy();
                adContainer.removeView(bannerAd);
            }
            bannerAd = createBannerAd(context, getString(R.string.banner_ad_unitId), null, adContainer);
            adContainer.addView(bannerAd);
            attachAd(bannerAd, adContainer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reads preferences, binds every view and fills in the current counts. It needs context and
     * counterModel to be set first. It registers this fragment as a preference listener and starts
     * with the controls hidden.
     */
    @Override
    protected void setUpViews(View view) {
        Trace setUpTrace = PerfTracer.startTrace("Today:setUp");

        //get SharedPreferences and the auto reset boolean
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        autoResetEnabled = prefs.getBoolean(getString(R.string.key_auto_reset_enable), false);
        progressWave = view.findViewById(R.id.progressWave);
        todayCountView = view.findViewById(R.id.today_count);
        todayCountView.setText(String.valueOf(counterModel.getTodayCountInt()));
        oneEightCountView = view.findViewById(R.id.one0eight_count_today);
        oneEightCountView.setText(String.valueOf(counterModel.getOne0EightCountInt()));

        lifetimeCountView = view.findViewById(R.id.lifetime_count);
        lifetimeCountView.setText(String.valueOf(counterModel.getLifetimeCountInt()));
        oneEightLifetimeView = view.findViewById(R.id.one0eight_count_lifetime);
        oneEightLifetimeView.setText(String.valueOf(counterModel.getOne0EightLTCountInt()));
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        resetMainButton = view.findViewById(R.id.fab_reset_main);
        resetMainLabel = view.findViewById(R.id.label_reset_main);
        resetTodayButton = view.findViewById(R.id.fab_reset_today);
        resetTodayLabel = view.findViewById(R.id.label_reset_today);
        resetAllButton = view.findViewById(R.id.fab_reset_all);
        resetAllLabel = view.findViewById(R.id.label_reset_all);

        // A darker tint on the main and today reset controls shows that auto-reset is on and these
        // controls only show information.
        if (autoResetEnabled) {
            resetMainButton.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
            resetMainLabel.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
            resetTodayButton.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
            resetTodayLabel.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryDark)));
        } else {
            resetMainButton.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            resetTodayButton.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            resetMainLabel.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorAccentLight)));
            resetTodayLabel.setBackgroundTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorAccentLight)));
        }
        toggleButton = view.findViewById(R.id.fab_toggle);
        controlsContainer = view.findViewById(R.id.controls_container_view);
        notesView = view.findViewById(R.id.notes_text_view);
        updateNotesText();
        targetView = view.findViewById(R.id.count_target_text_view);
        updateTargetText();
        hideControls();
        adContainer = view.findViewById(R.id.adContainer);
        adContainer.setHorizontalGravity(RelativeLayout.CENTER_HORIZONTAL);

        database = FirebaseDatabase.getInstance().getReference("Prayer_Counter");
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Initial sound setup depends on the AppConfig flags, the same ones that decide which
        // sound onCountReached plays.
        if (mediaPlayer == null && AppConfig.useMediaPlayer){
            prepareMediaPlayer(); //call this mainly for the first time
        }

        if (ringtone == null && AppConfig.premium){
            prepareRingtone(); //call this mainly for the first time
        }

        setUpTrace.stop();
    }
}
