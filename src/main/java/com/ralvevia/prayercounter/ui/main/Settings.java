/*
 * Builds and drives the app's settings screen from a preference XML resource. onCreatePreferences
 * inflates the rows and two reusable dialog views, then attaches listeners that validate typed
 * numbers, show warning dialogs, write shared preferences and log analytics events. While the
 * fragment is resumed it listens for shared preference changes, and each change flows into
 * refreshPreferenceSummary, which rewrites row summaries, and into updateSoundPlayback, which
 * plays or rewinds a bundled sound through a single MediaPlayer. The player and the listener are
 * created or registered in onResume and released or unregistered in onPause. Count changes also
 * reach a local history database on a disk executor and a CounterViewModel.
 */
package com.ralvevia.prayercounter.ui.main;

import model.CountRecord;

import utils.AppConfig;
import utils.AppUtils;
import util.ThemeTracker;

import executors.AppExecutors;
import viewmodel.CounterViewModel;
import rating.RateHelper;
import perf.PerfTracer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.perf.metrics.Trace;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.HistoryDatabase;

import java.io.IOException;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Implements the change listener itself, so the same instance is registered in onResume and
 * unregistered in onPause; the fields below are filled in onAttach and onCreatePreferences and
 * shared by all the anonymous listeners.
 */
public class Settings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Used by the DND row to check notification policy access and, through AppUtils.turnOffDnd, to
     * switch DND off.
     */
    private NotificationManager notificationManager;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreatePreferences, so the init
     * methods there can inflate layouts and read preferences with it.
     */
    private Context context;
    private DatabaseReference databaseReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * One bundle reused for every event; logAnalyticsEvent clears it before each use so keys from
     * an earlier event never carry over.
     */
    private Bundle analyticsBundle;
    /**
     * Null between onPause and the next onResume, so each use checks for null first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The default shared preferences, assigned in onCreatePreferences before initDndView and
     * initMantraView read from it.
     */
    private SharedPreferences preferences;
    /**
     * True only after setDataSource and prepare both succeeded; updateSoundPlayback starts
     * playback only when it holds.
     */
    private boolean mediaReady = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so summary refreshes and sound previews run
        // only while the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                // stop is called only while playing; release then frees the native player, and the
                // field is cleared so onResume builds a new one.
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        // The trace is stopped at the end, so the timing covers player setup, listener
        // registration and all the summary refreshes.
        Trace trace = PerfTracer.startTrace("Settings:onResume");
        super.onResume();
        // On the first resume the player already exists from onCreatePreferences; after any pause
        // it was released and nulled, so a fresh one is prepared here.
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Summaries are recomputed on every resume, because stored values may have changed while
        // the change listener was unregistered.
        refreshPreferenceSummary(getString(R.string.key_lifetime_count_edit_text), false);
        refreshPreferenceSummary(getString(R.string.key_snooze_edit_text), false);
        refreshPreferenceSummary(getString(R.string.key_app_version), false);
        refreshPreferenceSummary(getString(R.string.key_set_dnd_data), false);
        refreshPreferenceSummary(getString(R.string.key_mantra), false);
        refreshPreferenceSummary(getString(R.string.key_target_count_edit_text), false);
        trace.stop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Trace trace = PerfTracer.startTrace("Settings:onSharedPreferenceChanged");
        // getString and findPreference inside the two helpers need the fragment to be attached, so
        // a change delivered without a context is only logged to Crashlytics.
        if (getContext() != null) {
            // Every changed key goes to both helpers; each compares the key with the resource keys
            // it handles and ignores the rest.
            refreshPreferenceSummary(key, true);
            updateSoundPlayback(key);
        } else {
            FirebaseCrashlytics.getInstance().log("Settings:onSharedPreferenceChanged 729 context is null");
        }
        trace.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Trace trace = PerfTracer.startTrace("Settings:onCreatePreferences");
        // Read before the view setup below, because initDndView and initMantraView fill their edit
        // fields from these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        initFirebase();
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        // The rows must exist before the findPreference lookups that follow; the lookups up to the
        // backup row are null-checked, so a row absent from the XML simply gets no listener.
        addPreferencesFromResource(R.xml.preferences);
        // The DND dialog view is inflated once here and reused by every later dialog the DND
        // checkbox opens.
        initDndView();
        CheckBoxPreference dndPref = findPreference(getString(R.string.key_set_dnd_data));
        if (dndPref != null) {
            bindDndPreference(dndPref);
        }
        CheckBoxPreference darkModePref = findPreference(getString(R.string.key_dark_mode));
        if (darkModePref != null) {
            bindDarkModePreference(darkModePref);
        }
        Preference feedbackPref = findPreference(getString(R.string.key_feedback));
        if (feedbackPref != null) {
            bindFeedbackPreference(feedbackPref);
        }
        EditTextPreference lifetimeCountPref = getPreferenceManager().findPreference(getString(R.string.
                key_lifetime_count_edit_text));
        if (lifetimeCountPref != null) {
            bindLifetimeCountPreference(lifetimeCountPref);
        }
        EditTextPreference snoozePref = getPreferenceManager().findPreference(getString(R.string.key_snooze_edit_text));
        if (snoozePref != null) {
            bindSnoozePreference(snoozePref);
        }
        Preference shareAppPref = findPreference(getString(R.string.key_you_raters_app));
        if (shareAppPref != null) {
            bindShareAppPreference(shareAppPref);
        }
        Preference shareAppLinkPref = findPreference(getString(R.string.key_share_link));
        if (shareAppLinkPref != null) {
            bindShareLinkPreference(shareAppLinkPref);
        }
        // Set before initMantraView because setting the stored mantra text there fires the
        // TextWatcher, which formats the counter against charLimit; for example 120 characters
        // shows 120/150 for a non-premium user and 120/300 for a premium one.
        charLimit = AppConfig.isPremium ? 300 : 150;
        initMantraView();
        Preference mantraPref = getPreferenceManager().findPreference(getString(R.string.key_mantra));
        if (mantraPref != null) {
            bindMantraPreference(mantraPref);
        }
        EditTextPreference targetCountPref = getPreferenceManager().findPreference(getString(R.string.key_target_count_edit_text));
        if (targetCountPref != null) {
            bindTargetCountPreference(targetCountPref);
        }
        Preference backupPref = getPreferenceManager().findPreference(getString(R.string.key_backup));
        if (backupPref != null) {
            bindBackupPreference(backupPref);
        }

        // These rows only open web pages: a preference that carries an intent starts it when
        // tapped, so no click listener is attached.
        Preference googlePref = findPreference(getString(R.string.key_google));
        googlePref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy-policy/")));
        Preference websitePref = findPreference(getString(R.string.key_website));
        websitePref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/")));
        Preference moreAppPref = findPreference(getString(R.string.key_more_apps));
        moreAppPref.setIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        Preference creditsPref = findPreference(getString(R.string.key_credits));
        creditsPref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/credits/")));
        Preference faqPref = findPreference(getString(R.string.key_faq));
        faqPref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/faq/")));
        trace.stop();
    }

    private void bindBackupPreference(Preference backupPref) {
        // Starts BackupRestore with the hosting activity's application context; returning true
        // marks the click as handled.
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(requireActivity().getApplicationContext(),
                        BackupRestore.class);
                requireActivity().startActivity(intent);
                return true;
            }
        });
    }

    private void bindMantraPreference(final Preference mantraPref) {
        mantraPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A one-element array so the anonymous button listeners can change it, since
                // captured locals must be effectively final.
                final boolean[] flag = {false};
                // The same mantraView is shown on every tap, and a view can have only one parent,
                // so it is detached from the previous dialog before setView attaches it again.
                if (mantraView.getParent() != null) {
                    ((ViewGroup) mantraView.getParent()).removeView(mantraView);
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(R.string.mantra);
                alertDialogBuilder.setIcon(R.drawable.ic_warning_primary_yellow);
                alertDialogBuilder.setView(mantraView);
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        flag[0] = true;
                        dialogInterface.dismiss();
                    }
                });
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mantraValue = mantraEditText.getText().toString();
                        // The limit compares the trimmed length while the live counter shows the
                        // raw length, so with charLimit 150, text of 148 letters plus 5 trailing
                        // spaces shows 153/150 in red yet still passes here.
                        if (!mantraValue.trim().isEmpty() && mantraValue.trim().length() <= charLimit) {
                            flag[0] = true;
                        }
                        // Blank text is saved as well; the summary code treats blank like the
                        // default and shows the default mantra summary.
                        if (mantraValue.trim().isEmpty()) {
                            flag[0] = true;
                        }
                        if (flag[0]) {
                            // Writing the key also fires onSharedPreferenceChanged while the
                            // listener is registered, so the summary is refreshed through that
                            // path too.
                            preferences.edit().putString(getString(R.string.key_mantra), mantraValue).apply();
                            refreshPreferenceSummary(getString(R.string.key_mantra), false);
                            logAnalyticsEvent("mantraVerse", "mantra verse set");
                        } else {
                            // Reached only when the trimmed text is non-blank and longer than
                            // charLimit; nothing is saved, and the typed text stays in the reused
                            // mantraEditText, so reopening the dialog shows it again.
                            new AlertDialog.Builder(context)
                                    .setIcon(R.drawable.ic_warning_primary_yellow)
                                    .setTitle(R.string.empty_mantra)
                                    .setMessage(R.string.empty_mantra_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
                // Not cancelable, so the dialog closes only through its two buttons.
                alertDialogBuilder.setCancelable(false);
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
                // show() returns without waiting for a button, so this returns the array's initial
                // false; saving happens inside the OK handler instead.
                return flag[0];
            }
        });
    }

    /**
     * Inflated once in initDndView and reused by each dialog the DND checkbox opens.
     */
    private View dndView = null;
    /**
     * Holds the typed DND time-out; it is reset to the stored value on cancel and to the default
     * on invalid input.
     */
    private EditText dndEditText = null;
    /**
     * The text read from dndEditText when the DND dialog's OK is pressed.
     */
    private String dndValue = null;
    /**
     * Looked up from dndView each time the DND dialog opens with access granted.
     */
    private TextView dndStatusText = null;

    private void initDndView() {
        // Inflated with a null parent because the AlertDialog supplies the parent when the view is
        // set on it.
        dndView = LayoutInflater.from(context).inflate(R.layout.layout_dnd_message, null);
        dndEditText = dndView.findViewById(R.id.dnd_view_time_out_edit_text);
        if (preferences != null) {
            // Seeds the field with the stored time-out, or with the seconds_value resource when
            // none is stored yet; the DND listener and the summary code use the same key and
            // default.
            final String value = preferences.getString("dndTimeOutValue",
                    getString(R.string.seconds_value));
            dndEditText.setText(value);
        } else {
            dndEditText.setText(getString(R.string.seconds_value));
        }
    }

    /**
     * Text read from mantraEditText when the mantra dialog's OK is pressed, then written unchanged
     * under the mantra key.
     */
    private String mantraValue = null;
    private View mantraView = null;
    private EditText mantraEditText = null;
    private TextView mantraCounterText = null;
    private TextView clearButton = null;
    /**
     * Maximum mantra length, 300 for premium and 150 otherwise, set in onCreatePreferences before
     * the mantra view is built.
     */
    private int charLimit;

    private void initMantraView() {
        mantraView = LayoutInflater.from(context).inflate(R.layout.layout_mantra_view, null);
        mantraCounterText = mantraView.findViewById(R.id.mantra_char_limit_text_view);
        clearButton = mantraView.findViewById(R.id.clear_button);
        // Clearing through setText also fires the TextWatcher, so the counter drops to 0 over the
        // limit in the hint color.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mantraEditText.setText("");
            }
        });
        mantraEditText = mantraView.findViewById(R.id.mantra_edit_text);
        mantraEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the raw length over the limit; for example 151 characters with a limit of
                // 150 gives 151/150 in the error color, while exactly 150 stays in the hint color.
                mantraCounterText.setText(charSequence.length() + "/" + charLimit);
                if (charSequence.length() > charLimit) {
                    mantraCounterText.setTextColor(getResources().getColor(R.color.error_color));
                } else {
                    mantraCounterText.setTextColor(getResources().getColor(R.color.text_hint_color));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        if (preferences != null) {
            final String value = preferences.getString(getString(R.string.key_mantra), getString(R.string.preference_mantra_summary));
            // The default summary string doubles as the stored default, so a value equal to it,
            // ignoring case, means no mantra was set, and the field is left empty with a hint.
            if (getString(R.string.preference_mantra_summary).equalsIgnoreCase(value)) {
                mantraEditText.setText("");
                mantraEditText.setHint(R.string.mantra_summary_null);
            } else {
                mantraEditText.setText(value);
                if (value.length() > charLimit) {
                    mantraCounterText.setTextColor(getResources().getColor(R.color.error_color));
                } else {
                    mantraCounterText.setTextColor(getResources().getColor(R.color.text_hint_color));
                }
            }
        }
    }

    private void initFirebase() {
        // Creates the shared analytics bundle and the Firebase handles; this must run before any
        // listener calls logAnalyticsEvent or getUserId, which dereference these fields.
        analyticsBundle = new Bundle();
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        databaseReference = FirebaseDatabase.getInstance().getReference("Prayer_Counter");
        firebaseAuth = FirebaseAuth.getInstance();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // An android.resource URI built from the package name and the raw resource id lets
        // setDataSource load the bundled sound.
        final Uri assetUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.coins_sound);
        try {
            // A failure to set the audio attributes is recorded but does not stop setup; the data
            // source is still tried.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            mediaPlayer.setDataSource(context, assetUri);
            // prepare is synchronous, so the sound can start as soon as this returns; any failure
            // leaves mediaReady false, and updateSoundPlayback then never calls start.
            mediaPlayer.prepare();
            mediaReady = true;
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            mediaReady = false;
        }
    }

    private void bindTargetCountPreference(EditTextPreference targetCountPref) {
        targetCountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Accepts whole numbers from 0 to 9999999 and blank or whitespace-only text. The
                // seven-character cap keeps parseLong's input within reach of the range check:
                // 12345678 has 8 characters and takes the rejecting branch, while abc fits the
                // cap, throws NumberFormatException and leaves flag false.
                boolean flag = false;
                if (newValue != null && !newValue.toString().trim().isEmpty() && //edit text is not null or not only full of spaces
                        newValue.toString().length() <= 7) { //edit text length is within the limit
                    try {
                        final long count = Long.parseLong(newValue.toString());
                        // A negative entry such as -123 fits the cap and parses, so the sign is
                        // caught only by this range check.
                        if (count >= 0L && count <= 9999999L) {
                            flag = true;
                        }
                    } catch (NumberFormatException ignored) {
                        //catches the exception and supresses it.
                    }
                } else if (!newValue.toString().trim().isEmpty()) {
                    flag = false;
                } else {
                    //an empty value is accepted
                    flag = true;
                }
                // Returning false makes the preference keep its old value; the message shows the
                // maximum formatted for the app's locale, for example with digit grouping.
                if (!flag) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_warning_primary_yellow)
                            .setTitle(R.string.target_count);
                    alertDialog.setMessage(getString(R.string.error_message_target_count,
                            NumberFormat.getInstance(AppUtils.getLocale(Settings.this.getContext())).format(9999999L)))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                } else {
                    logAnalyticsEvent("targetCount", "target count set");
                }
                return flag;
            }
        });
    }

    private void bindLifetimeCountPreference(EditTextPreference lifetimeCountEditTextPreference) {
        lifetimeCountEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Accepts whole numbers from 0 to 100000: the six-character cap lets 100000
                // through but rejects 1000000 before parsing, and 100001 parses but fails the
                // range check.
                boolean flag = false;
                if (newValue != null && !newValue.toString().trim().isEmpty() &&
                        newValue.toString().length() <= 6) {
                    try {
                        final long count = Long.parseLong(newValue.toString());
                        if (count >= 0L && count <= 100000L) {
                            // These side effects run during validation, before the new value is
                            // stored: the history gets a record with this count, the counter view
                            // model is reset to it, DND is switched off and the last count time
                            // becomes now.
                            resetCount(newValue.toString(), true);
                            AppUtils.turnOffDnd(notificationManager,
                                    preferences);
                            AppUtils.saveLastCountTime(context,
                                    preferences,
                                    System.currentTimeMillis());
                            flag = true;
                        }
                    } catch (NumberFormatException ignored) {

                    }
                }
                // Blank text, text over six characters, non-numbers and out-of-range numbers all
                // end here, and returning false keeps the old value.
                if (!flag) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_warning_primary_yellow)
                            .setTitle(R.string.invalid_entry);
                    alertDialog.setMessage(getString(R.string.initial_lifetime_count_message,
                                    NumberFormat.getInstance(AppUtils.getLocale(getContext())).format(100000L)))
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();

                } else {
                    logAnalyticsEvent("setInitialLifeTimeCount", "initial lifetime count set");
                }
                return flag;
            }
        });
    }

    private void bindSnoozePreference(EditTextPreference snoozeEditTextPreference) {
        snoozeEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Valid values are 1 to 99. The two-character cap rejects 100 before parsing, 0
                // and 00 parse to zero and fail the range, and an entry such as a space followed
                // by 5 fits the cap but parseInt fails on the space.
                boolean flag = false;
                if (newValue != null && !newValue.toString().trim().isEmpty()
                        && newValue.toString().length() <= 2) {
                    try {
                        int value = Integer.parseInt(newValue.toString());
                        if (value >= 1 && value <= 99)
                            flag = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the target count, a blank snooze value is rejected, so the stored value
                // stays unchanged.
                if (!flag) {
                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_warning_primary_yellow)
                            .setTitle(R.string.invalid_entry)
                            .setMessage(R.string.invalid_entry_message_time)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();

                } else {
                    logAnalyticsEvent("notificationSnooze", "Notification Snooze time set");
                }
                return flag;
            }
        });
    }

    private void bindShareLinkPreference(Preference shareLink) {
        shareLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                StringBuilder stringBuilder = new StringBuilder();
                // AppUtils.isAmazonStore chooses between two intro texts and two links; the rest
                // of the share flow is the same for both.
                if (AppUtils.isAmazonStore()) {
                    stringBuilder.append(getString(R.string.share_link_statement_start_amazon));
                    stringBuilder.append("\n");
                    stringBuilder.append("https://share.example/amazon");
                    stringBuilder.append("\n");
                } else {
                    stringBuilder.append(getString(R.string.share_link_statement_start));
                    stringBuilder.append("\n");
                    stringBuilder.append("http://share.example/app");
                    stringBuilder.append("\n");
                }
                // Opens the system chooser for a plain-text share; requireActivity throws if the
                // fragment is no longer attached.
                ShareCompat.IntentBuilder.from(requireActivity())
                        .setType("text/plain")
                        .setSubject(getString(R.string.share_link_subject))
                        .setText(stringBuilder.toString())
                        .startChooser();
                return true;
            }
        });
    }

    private void bindShareAppPreference(Preference shareApp) {
        shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hands the rating dialog off to RateHelper, passing the context, the shared
                // preferences and the hosting activity.
                new RateHelper().showRateDialog(context,
                        preferences,
                        getActivity()
                );
                return true;
            }
        });
    }

    private void bindFeedbackPreference(Preference feedbackPreference) {
        feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendFeedbackEmail(context);
                return true;
            }
        });
    }

    /**
     * Records the new count in the history database and resets the counter view model to it. The
     * insert runs on the disk executor, so it can finish after the view model reset. count must
     * already be validated as a long.
     */
    private void resetCount(String count, boolean remote) {
        HistoryDatabase historyDatabase = HistoryDatabase.getInstance(context);
        insertCountRecord(count, historyDatabase);
        // ViewModelProvider(this) returns the CounterViewModel scoped to this fragment, creating
        // it if needed.
        CounterViewModel viewModel = new ViewModelProvider(this).get(CounterViewModel.class);
        viewModel.resetCounterToCount(Long.parseLong(count));
    }

    private void insertCountRecord(final String count, final HistoryDatabase historyDatabase) {
        // The timestamp is taken on the calling thread so the record reflects the moment of the
        // change rather than when the executor runs the task; it fills both dates of the record.
        final Date date = new Date();
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked on the worker thread because the fragment may have been detached by
                    // the time the task runs, in which case nothing is inserted.
                    if (isAdded() && getActivity() != null) {
                        CountRecord countRecord = new CountRecord(date, date, Long.parseLong(count));
                        historyDatabase.countDao().insert(countRecord);
                    }
                } catch (NumberFormatException nfe) {
                    // Failures are logged and not rethrown, so a failed insert leaves the history
                    // without this record while the view model reset still takes effect.
                    Log.e("Settings", "number format exception ");
                    FirebaseCrashlytics.getInstance().log("Number Format Exception in Settings:insertInLocalAndCentralDB ");
                } catch (Exception e) {
                    Log.e("Settings", "Settings:insertInLocalAndCentralDB " + e.getMessage());
                    FirebaseCrashlytics.getInstance().log("exception in Settings:insertInLocalAndCentralDB, setting 108 count in local db");
                }
            }
        });
    }

    private void bindDarkModePreference(final CheckBoxPreference darkMode) {
        darkMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only records the chosen theme, and logs an analytics event only for enabling;
                // returning true lets the checkbox store the new value.
                if (((boolean) newValue)) {
                    //enabled
                    ThemeTracker.track("dark");
                    logAnalyticsEvent("darkMode", "dark mode set");
                } else {
                    //disabled
                    ThemeTracker.track("light");
                }
                return true;
            }
        });
    }

    private void bindDndPreference(final CheckBoxPreference doNotDisturbPref) {
        doNotDisturbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Three paths: enabling with notification policy access opens the time-out dialog,
                // enabling without access asks for it, and disabling turns DND off. newValue is
                // the checkbox's Boolean.
                if (notificationManager.isNotificationPolicyAccessGranted() && ((boolean) newValue)) {
                    dndStatusText = dndView.findViewById(R.id.status_info);
                    dndStatusText.setText(getResources().getString(R.string.dnd_enabled_status));
                    // dndView is shared across openings, so it is detached from any earlier dialog
                    // before being set again.
                    if (dndView.getParent() != null) {
                        ((ViewGroup) dndView.getParent()).removeView(dndView);
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(R.string.settings_dnd_time_out_title);
                    alertDialogBuilder.setIcon(R.drawable.ic_warning_primary_yellow);
                    alertDialogBuilder.setView(dndView);
                    // Cancel restores the field from the stored time-out and unticks the box;
                    // setChecked persists false, which reaches onSharedPreferenceChanged and
                    // refreshes the DND summary.
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dndEditText.setText(preferences.getString("dndTimeOutValue",
                                    getString(R.string.seconds_value)));
                            doNotDisturbPref.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dndValue = dndEditText.getText().toString();
                            Log.i("Settings", "onClick: " + dndValue);
                            // Rejects blank text, anything with a non-digit such as a minus sign,
                            // zero and numbers beyond an int. isDigitsOnly is checked before the
                            // parse so the parse sees only digits.
                            if (dndValue == null || dndValue.trim().isEmpty()
                                    || !TextUtils.isDigitsOnly(dndValue)
                                    || new BigInteger(dndValue).compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0
                                    || Integer.parseInt(dndValue) <= 0) {
                                // On invalid input the stored time-out is reset to the default and
                                // the box is unticked in this dialog's OK handler; until then the
                                // checkbox stays stored as checked, because the listener already
                                // returned true.
                                new AlertDialog.Builder(context)
                                        .setIcon(R.drawable.ic_warning_primary_yellow)
                                        .setTitle(R.string.invalid_entry)
                                        .setMessage(R.string.invalid_entry_message_time)
                                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                preferences.edit().putString("dndTimeOutValue",
                                                        getString(R.string.seconds_value)).apply();
                                                dndEditText.setText(preferences.getString("dndTimeOutValue",
                                                        getString(R.string.seconds_value)));
                                                dialogInterface.dismiss();
                                                doNotDisturbPref.setChecked(false);
                                            }
                                        }).show();

                            } else {
                                // A valid value such as 30 is stored as text, and the summary is
                                // refreshed so the on-summary shows that time-out.
                                preferences.edit().putString("dndTimeOutValue",
                                        dndValue).apply();
                                refreshPreferenceSummary(getString(R.string.key_set_dnd_data), false);
                                logAnalyticsEvent("doNotDisturb", "dnd set");
                            }
                            // Dismisses the time-out dialog in both branches; the error dialog, if
                            // shown, stays open on its own.
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialogBuilder.setCancelable(false);
                    AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                    // Returning true stores the checked state right away, before any button is
                    // pressed; the buttons untick it on cancel or bad input.
                    return true;
                } else {
                    if (((boolean) newValue)) {
                        // Without policy access, the user is offered the system page that grants
                        // it; returning false keeps the box unticked, so it has to be ticked again
                        // once access is granted.
                        AlertDialog.Builder alertDialog = AppUtils.createDialog(context,
                                getString(R.string.allow_dnd_access),
                                R.drawable.ic_warning_primary_yellow,
                                getString(R.string.dnd_permission_dialog_message)
                        );
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The activity may be gone by the time the button is pressed, so
                                // the settings page is started only while attached.
                                if (isAdded() && getActivity() != null) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                    getActivity().startActivity(intent);
                                }
                            }
                        });
                        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.show();
                        return false;
                    } else {
                        // Switching off skips the access check; AppUtils.turnOffDnd receives the
                        // notification manager and the preferences.
                        AppUtils.turnOffDnd(notificationManager, preferences);
                        Log.i("Settings", "onPreferenceChange: " + newValue.toString() + " switching off DND so no need to check on DND permissions");
                        return true;
                    }
                }
            }
        });
    }

    /**
     * Fetches the user id using firebaseAuth
     *
     * @return the string value of user id, could return null
     */
    private String getUserId() {
        String userID;
        try {
            // getCurrentUser returns null when nobody is signed in, and the resulting exception is
            // caught, so callers get null and must handle it.
            userID = firebaseAuth.getCurrentUser().getUid();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Settings:getUiD:113 NPE");
            userID = null;
        }
        return userID;
    }

    private void updateSoundPlayback(String key) {
        // Only the recite sound key is handled; the checkbox state is read from the preference row
        // rather than from the changed preferences.
        if (key.equals(getString(R.string.key_recite_sound))) {
            boolean isReciteAllowed;
            CheckBoxPreference reciteSoundPref = findPreference(getString(R.string.key_recite_sound));
            if (reciteSoundPref != null && reciteSoundPref.isChecked()) {
                isReciteAllowed = true;
            } else {
                isReciteAllowed = false;
            }
            // Ticking the box plays the bundled sound as a preview; a player released by a pause
            // is rebuilt first, and a failed prepare leaves mediaReady false so nothing plays.
            if (isReciteAllowed) {
                try {
                    if (mediaPlayer == null) {
                        initMediaPlayer();
                    }
                    if (mediaPlayer != null && mediaReady) {
                        mediaPlayer.start();
                    }
                } catch (IllegalStateException e) {
                    // A start on a player in the wrong state throws IllegalStateException, which
                    // is reported both as an analytics event and to Crashlytics.
                    logAnalyticsEvent("noSound", "Settings : The media player failed to play");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                try {
                    // Unticking pauses playback and rewinds without releasing the player, so ticking
                    // again can restart it.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                    }
                } catch (IllegalStateException e) {
                    logAnalyticsEvent("noSound", "Settings : The media player failed to play");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * The event name comes from the caller, and the bundle holds one entry whose key is the
     * signed-in user's id, or Anonymous, and whose value is eventState; for example a target count
     * save with nobody signed in logs targetCount with Anonymous mapped to target count set.
     */
    private void logAnalyticsEvent(String event, String eventState) {
        String uId = getUserId();
        analyticsBundle.clear();
        if (uId != null) {
            analyticsBundle.putString(getUserId(), eventState);
        } else {
            analyticsBundle.putString("Anonymous", eventState);
            FirebaseCrashlytics.getInstance().log("getUid in Settings:updateAnalytics is null");
        }
        firebaseAnalytics.logEvent(event, analyticsBundle);
    }

    /**
     * Refreshes or sets preference summary according to the input
     *
     * @param key preference key
     */
    private void refreshPreferenceSummary(String key, boolean pushChange) {
        // Each block below handles one resource key and ignores all others; most rewrite a row
        // summary, while the current count block works on the history database instead.
        if (key.equals(getString(R.string.key_target_count_edit_text))) {
            Preference preference = findPreference(key);
            if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference =
                        (EditTextPreference) preference;
                // A target of 500 gives the target_summary text formatted with 500; blank text
                // shows target_summary_null.
                if (!editTextPreference.getText().trim().isEmpty()) {
                    editTextPreference.setSummary(getString(R.string.target_summary,
                            editTextPreference.getText().trim()));
                } else {
                    editTextPreference.setSummary(getString(R.string.target_summary_null));
                }
            }
        }
        if (key.equals(getString(R.string.key_mantra))) {
            Preference preference = findPreference(key);
            if (preference != null) {
                final String value = preferences
                        .getString(getString(R.string.key_mantra), getString(R.string.preference_mantra_summary));
                // Either the default marker or blank text counts as unset, which matches the
                // mantra dialog, since it saves blank text.
                if (getString(R.string.preference_mantra_summary).equalsIgnoreCase(value) ||
                        value.trim().isEmpty()) {
                    preference.setSummary(getString(R.string.preference_mantra_summary));
                } else {
                    preference.setSummary(getString(R.string.preference_mantra_setVerse_summary));
                }
            }
        }

        if (key.equals(getString(R.string.key_set_dnd_data))) {
            CheckBoxPreference doNotDisturbCheckBox =
                    findPreference(getString(R.string.key_set_dnd_data));
            if (doNotDisturbCheckBox != null) {
                // The row is first synced from the stored boolean, because the dialogs change it
                // through setChecked and preference writes; then only the summary for the current
                // state is updated, with the stored time-out inserted into the on text.
                doNotDisturbCheckBox.setChecked(preferences.getBoolean(getString(R.string.key_set_dnd_data), false));
            }
            if (doNotDisturbCheckBox != null) {
                if (doNotDisturbCheckBox.isChecked()) {
                    doNotDisturbCheckBox.setSummaryOn(getString(R.string.set_dnd_data_summary_on, preferences.getString("dndTimeOutValue", getString(R.string.seconds_value))));
                } else {
                    doNotDisturbCheckBox.setSummaryOff(getString(R.string.set_dnd_data_summary_off));
                }

            }
        }

        if (key.equals(getString(R.string.key_lifetime_count_edit_text))) {
            final Preference preference = findPreference(key);
            if (preference instanceof EditTextPreference) {
                final EditTextPreference editTextPreference =
                        (EditTextPreference) preference;
                // Non-blank text is appended after the fixed summary with a space, blank text
                // shows the placeholder, and a null text leaves the summary untouched.
                if (editTextPreference.getText() != null) {
                    if (!editTextPreference.getText().trim().isEmpty()) {
                        editTextPreference.setSummary(getString(R.string.lifetime_count_summary) + " " + editTextPreference.getText());
                    } else {
                        editTextPreference.setSummary(R.string.lifetime_count_summary_text);
                    }
                }
            }
        }

        if (key.equals(getString(R.string.key_snooze_edit_text))) {
            final Preference preference = findPreference(key);
            if (preference instanceof EditTextPreference) {
                final EditTextPreference editTextPreference =
                        (EditTextPreference) preference;
                if (!editTextPreference.getText().trim().isEmpty()) {
                    editTextPreference.setSummary(getString(R.string.preference_snooze_summary,
                            editTextPreference.getText()));
                } else {
                    editTextPreference.setSummary(R.string.preference_snooze_summary_null);
                }
            }
        }

        // The summary is versionName, then a backslash between spaces, then versionCode; if the
        // package lookup fails the builder is left empty and an empty summary is set.
        if (key.equals(getString(R.string.key_app_version))) {
            final Preference preference = findPreference(key);
            final StringBuilder stringBuilder = new StringBuilder();
            try {
                stringBuilder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                        .append(" \\ ")
                        .append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            if (preference != null) {
                preference.setSummary(stringBuilder.toString());
            }
        }

        // This key has no row to update; instead a disk task makes sure the history holds at least
        // one record, seeding a zero count dated now when empty, and then saves the latest
        // record's date, or now when that date is null, as the last count time.
        if (key.equals(getString(R.string.key_current_count))) {
            final HistoryDatabase historyDatabase = HistoryDatabase.getInstance(context);
            AppExecutors.getInstance().diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    if (historyDatabase != null && historyDatabase.countDao() != null) {
                        if (historyDatabase.countDao().count() == 0) {
                            final Date date = new Date();
                            historyDatabase.countDao().insert(new CountRecord(date, date, 0L));
                        }
                        // After the seed above the table normally holds a record, so the else
                        // branch is reached only if that insert added none.
                        if (historyDatabase.countDao().count() != 0) {
                            Date lastCountDate = historyDatabase.countDao().latest().getDate();
                            if (lastCountDate == null) {
                                lastCountDate = new Date(System.currentTimeMillis());
                            }
                            AppUtils.saveLastCountTime(context,
                                    preferences, lastCountDate.getTime());
                        } else {
                            AppUtils.saveLastCountTime(context,
                                    preferences, new Date(System.currentTimeMillis()).getTime());
                        }
                    }
                }
            });

        }
    }

    private void sendFeedbackEmail(Context context) {
        // The body starts with blank lines so the user can type above a block of device and app
        // details; if a lookup throws, the body keeps what was appended so far and the chooser
        // still opens.
        final StringBuilder emailBody = new StringBuilder();
        try {
            emailBody.append("\n\n-----------------------------\n")
                    .append("Please don't remove this information\n")
                    .append("Device OS: Android \n")
                    .append("Device OS version: ").append(Build.VERSION.RELEASE).append("\n")
                    .append("App Version Name: ").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName).append("\n")
                    .append("App Version Number: ").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).append("\n")
                    .append("Device Brand: ").append(Build.BRAND).append("\n")
                    .append("Device Model: ").append(Build.MODEL).append("\n")
                    .append("Device Manufacturer: ").append(Build.MANUFACTURER).append("\n");
            final String uuid = getUserId();
            // A user id of null, meaning nobody is signed in, is shown as Anonymous.
            emailBody.append("Uuid No: ").append(uuid == null ? "Anonymous" : uuid);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type with the address in EXTRA_EMAIL targets mail apps; the chooser
        // lets the user pick one, and requireActivity throws if the fragment is detached.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Prayer Counter");
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        requireActivity().startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_feedback)));
    }

}
