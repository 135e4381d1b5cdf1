/*
 * Runs the screen that copies the local history database to Google Drive and brings it back. A
 * sign-in click checks storage permission and signs in, and onSignedIn then builds the DriveHelper
 * that every later Drive call needs and logs storage figures through refreshBackupInfo. Backup and
 * restore clicks open a BackupRestoreDialog, and onDialogConfirmed starts startBackup (local
 * backup, folder creation, remote delete, upload) or startRestore (folder lookup, listing,
 * download, then a RestoreTask per file). Each Drive step is an asynchronous Task whose listeners
 * report into the log view through appendLog, newest line on top.
 */
package com.ralvevia.prayercounter.ui.main;

import debug.ExceptionFormatter;

import executors.AppExecutors;

import backup.LocalBackupUtil;

import viewmodel.CounterViewModel;
import model.DriveFile;

import drive.DriveHelper;

import utils.AppConfig;
import utils.AppUtils;
import utils.NetworkUtil;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvevia.prayercounter.R;
import com.ralvevia.prayercounter.database.HistoryDatabase;
import com.ralvevia.prayercounter.ui.base.GoogleSignInActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the click listener for the four buttons and as the confirmation dialog's listener, so
 * both routes into backup and restore pass through this class's onClick and onDialogConfirmed.
 */
public class BackupRestore
        extends GoogleSignInActivity
        implements View.OnClickListener, BackupRestoreDialog.DialogListener {

    /**
     * Tag for the Log calls; it is also passed to loadNativeAd in onResume.
     */
    public static final String LOG_TAG = "BackupRestore";

    private SignInButton signInButton;
    private LinearLayout signInLayout;
    private RelativeLayout signInButtonContainer;
    private LinearLayout signInContainer;
    private TextView signInMessage;
    Toolbar toolbar;
    SharedPreferences preferences;
    /**
     * Application context, assigned inside the getDefaultSharedPreferences call at the top of
     * initViews; the database, Drive service, progress view and banner views all use it, so
     * initViews must run before any of them.
     */
    private Context context;
    private HistoryDatabase database;
    private LinearLayout actionsLayout;
    private LinearLayout signedInLayout;
    private TextView accountInfo;
    private Button signOutButton;
    /**
     * Null until onSignedIn sees a Google account; startBackup checks for null, while
     * refreshBackupInfo and downloadFiles call it directly and so need a completed sign-in first.
     */
    private DriveHelper driveHelper;
    /**
     * Holds the whole log as one string; appendLog prepends to it and signOut empties it.
     */
    private TextView logView;
    private ProgressBar progressBar;

    private SmoothProgressBar smoothProgressBar;
    private Button restoreButton;
    private Button backupButton;

    /**
     * Name of the local subdirectory under the app's files directory: startBackup hands it to
     * createBackup, and startRestore builds the same path to download into.
     */
    private static final String BACKUP_FOLDER_NAME = "pcBackup";
    /**
     * Overwritten with the id of the folder each createFolder call returns; uploadBackup receives
     * that id as its own parameter of the same name.
     */
    private String folderId = null;

    /**
     * Shared by both button labels in initViews; the backup label is set before a stored restore
     * time can overwrite it.
     */
    Date lastDate = null;
    DateFormat dateFormat = null;
    /**
     * Stay 0 when the matching preference is absent, which initViews uses to show placeholder text
     * instead of a date.
     */
    long lastBackupTime = 0;
    long lastRestoreTime = 0;
    /**
     * Set true from a disk thread in initViews when the count DAO reports at most one row, and
     * cleared in RestoreTask.showResult; while true, backup clicks show a wait toast instead of
     * the dialog.
     */
    private boolean restoring = false;
    /**
     * Latest confirmation dialog opened by onClick; the dialog callbacks act on the instance
     * passed to them.
     */
    BackupRestoreDialog dialog = null;

    // Ads
    private RelativeLayout adContainer;
    /**
     * Built in onCreate only when alert box ads are enabled, otherwise null; each
     * BackupRestoreDialog receives it.
     */
    AdView alertAdView = null;
    private ConstraintLayout rootLayout;
    /**
     * Request code for the storage request made by requestStoragePermission;
     * onRequestPermissionsResult starts sign-in only for results carrying this code.
     */
    private static final int BACKUP_RESTORE_PERMISSIONS_CODE = 302;
    // Only for Banner Ads
    private AdView bannerAdView = null;

    // Log View Scroll
    private ScrollView logScroll;

    // Progress bar
    private View progressView;
    private TextView progressText;

    /**
     * Copied from driveHelper by refreshBackupInfo; they stay null while the helper cannot report
     * total or used storage.
     */
    private Long totalStorage = null;
    private Long usedStorage = null;
    private Long maxUploadSize = null;
    /**
     * Total minus used storage, written only when both are known; it may be zero or negative.
     * Before any successful refresh it keeps the field default 0, and since uploadBackup needs it
     * strictly larger than the file length, no upload passes then.
     */
    long freeSpace;

    /**
     * Reads preferences, so onCreate calls it after initViews; the dark-theme preference picks a
     * light grey title, otherwise a dark grey one.
     */
    private void setupToolbar() {
        boolean themePref = preferences.getBoolean(getString(R.string.pref_dark), false);
        toolbar = findViewById(R.id.toolbar_backup);
        if (themePref) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.md_grey_50));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.md_grey_800));
        }
        setSupportActionBar(toolbar);
        // enable toolbar back button
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        // The requireNonNull above throws if the toolbar did not become the action bar; the up
        // arrow enabled here is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds a local backup under BACKUP_FOLDER_NAME, then starts one uploadToNewFolder chain per
     * plain file in the directory createBackup returns. Those chains finish asynchronously, so
     * this method returns before any upload ends. Only an IOException from the local step is
     * caught here; Drive failures are reported by the listeners.
     */
    private void startBackup() {
        updateProgressBar(false, R.color.md_deep_orange_300, smoothProgressBar);
        logEvent("gdBackup", "backup process started");
        // Because the log reads newest first, this start banner ends up below every line written
        // afterwards.
        appendLog(System.lineSeparator() + getResources().getString(R.string.backup_process_started) + System.lineSeparator());
        showInterstitialAd();
        final String path;
        try {
            path = LocalBackupUtil.createBackup(database, context, BACKUP_FOLDER_NAME);
            appendLog(getResources().getString(R.string.backup_created));
            // AppConfig.processedCount is the shared counter read right after createBackup
            // returns; RestoreTask later compares the same counter with AppConfig.totalCount.
            appendLog(getResources().getString(R.string.backup_total_items, Long.toString(AppConfig.processedCount)));
            appendLog(getResources().getString(R.string.backup_uploading));
            // With no DriveHelper or a null path the local backup stays on disk and neither an
            // upload nor a further log line follows.
            if (driveHelper != null && path != null) {
                ExceptionFormatter formatter = new ExceptionFormatter();
                DriveFile driveFile = new DriveFile();
                File backupDir = new File(path);
                // listFiles returns null for a path that is not a readable directory, so null is
                // checked before the length; the loop calls listFiles again for the array it
                // walks.
                if (backupDir.exists() && backupDir.listFiles() != null &&
                        Objects.requireNonNull(backupDir.listFiles()).length > 0) {
                    for (final File file : Objects.requireNonNull(backupDir.listFiles())) {
                        // Subdirectories are skipped; each plain file starts its own chain, so
                        // three files give three createFolder calls, three searches and three
                        // uploads.
                        if (!file.isDirectory()) {
                            // Store in Google Drive
                            uploadToNewFolder(file, formatter, driveFile);
                        }
                    } // Backup Folders Loop Ends
                } // File Exists
            } // Backup Created Checks
        }  catch (IOException e) {
            // Failure here means the local backup could not be written, so the process is closed
            // with the failure and end lines and a red bar.
            FirebaseCrashlytics.getInstance().recordException(e);
            appendLog(getResources().getString(R.string.backup_restore_process_failed));
            appendLog(getResources().getString(R.string.process_end));
            updateProgressBar(true, R.color.md_red_300, smoothProgressBar);
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the write-storage check is skipped; earlier versions sign
     * in only when the permission is held, otherwise requestStoragePermission asks and sign-in
     * waits for onRequestPermissionsResult.
     */
    private void checkBackupPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            appendLog(getResources().getString(R.string.backup_perm_available));
            signIn();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Creates the Drive folder named by gdrive_folder_name with no parent id, then on success
     * starts the remote delete and the upload for one file. The success and failure listeners
     * carry the flow; the complete listener only records an unsuccessful task again for
     * diagnostics.
     */
    private void uploadToNewFolder(final File file, final ExceptionFormatter formatter,
                                   DriveFile driveFile) {
        appendLog(getResources().getString(R.string.backup_creating_new_folder));
        driveHelper.createFolder(getResources().getString(R.string.gdrive_folder_name), null)
                .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(final DriveFile createdFolder) {
                        appendLog(getResources().getString(R.string.g_backup_folder_created));
                        // The new folder's id is kept in the field and passed straight on to
                        // uploadBackup.
                        folderId = createdFolder.getId();
                        // Delete Existing Files
                        deleteRemoteFiles(file, formatter);
                        // Upload file to google drive
                        uploadBackup(file, folderId, formatter);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, "onFailure: folder creation failed" + formatter.format(e));
                        FirebaseCrashlytics.getInstance().recordException(e);
                        appendLog(getResources().getString(R.string.backup_restore_process_failed));
                        appendLog(getResources().getString(R.string.process_end));
                        updateProgressBar(true, R.color.md_red_300, smoothProgressBar);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<DriveFile>() {
                    @Override
                    public void onComplete(@NonNull Task<DriveFile> task) {
                        // Runs after either the success or failure listener; only unsuccessful
                        // tasks are logged and sent to Crashlytics here.
                        if (!task.isSuccessful()) {
                            Log.e(LOG_TAG, "onComplete: ", task.getException());
                            Log.e(LOG_TAG, "onComplete: " + formatter.format(task));
                            FirebaseCrashlytics.getInstance().recordException(
                                    Objects.requireNonNull(task.getException()));
                        }
                    }
                });
    }

    /**
     * Searches Drive for files with this backup file's name and DriveHelper.MIME_TYPE and deletes
     * each match with its own deleteFile task. The deletes run independently: one that fails only
     * logs and turns the bar red, the others still go ahead.
     */
    private void deleteRemoteFiles(File file, final ExceptionFormatter formatter) {
        driveHelper.searchFiles(file.getName(), DriveHelper.MIME_TYPE)
                .addOnSuccessListener(new OnSuccessListener<List<DriveFile>>() {
                    @Override
                    public void onSuccess(List<DriveFile> driveFileList) {
                        Log.i(LOG_TAG, "Total number of files to delete " + driveFileList.size());
                        // An empty result, as when no earlier backup with this name exists,
                        // deletes nothing and only logs the count 0.
                        if (driveFileList.size() > 0) {
                            deleteFiles(driveFileList);
                        }
                    }

                    // Loops by index and captures each entry in a final local so its listeners can
                    // name the file they handled.
                    private void deleteFiles(final List<DriveFile> driveFileList) {
                        for (int i = 0; i < driveFileList.size(); i++) {
                            final DriveFile driveFile = driveFileList.get(i);
                            driveHelper.deleteFile(driveFile.getId())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Log.i(LOG_TAG,
                                                    "File(s) Deleted " + driveFile.getName() +
                                                            " with file id " + driveFile.getId());
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.i(LOG_TAG,
                                                    "unable to delete file " + driveFile.getName() +
                                                            " with file id " + driveFile.getId());
                                            updateProgressBar(true, R.color.md_red_300, smoothProgressBar);
                                        }
                                    });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed search records the error, marks the bar red and writes the
                        // backup-failed and end lines before hiding the bar.
                        Log.i(LOG_TAG, "onFailure: no previous file found");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        updateProgressBar(true, R.color.md_red_300, smoothProgressBar);
                        appendLog(getResources().getString(R.string.g_backup_failed));
                        appendLog(getResources().getString(R.string.process_end));
                        hideProgress(smoothProgressBar);
                    }
                });
    }

    /**
     * Refreshes the storage figures first so freeSpace and maxUploadSize reflect the account now,
     * then uploads only when free space is strictly larger than the file. Example: 500 MB free and
     * a 2 MB file upload; 2 MB free and a 2 MB file do not, since equal sizes fail the check.
     */
    private void uploadBackup(File file, String folderId, final ExceptionFormatter formatter) {
        refreshBackupInfo();
        appendLog(getResources().getString(R.string.backup_created_file_sizes,
                AppUtils.formatSize(file.length())));
        if (freeSpace > file.length()) {
            driveHelper.uploadFile(file, DriveHelper.MIME_TYPE, folderId)
                    .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                        @Override
                        public void onSuccess(DriveFile createdFile) {
                            Log.i(LOG_TAG, "onSuccess: file uploaded successfully " + formatter.format(createdFile));
                            logEvent("gdBackup", "backup process completed");
                            appendLog(getResources().getString(R.string.g_backup_success));
                            appendLog(System.lineSeparator() +
                                    getResources().getString(R.string.backup_process_end) +
                                    System.lineSeparator());
                            makeSnackbar(getResources().getString(R.string.gdrive_backup_uploaded)).show();
                            // Success finishes the bar in green; the failure paths use red.
                            updateProgressBar(true, R.color.md_green_300, smoothProgressBar);
                            // The backup time is stored before the label reads it back, so the
                            // label shows the stored time rather than getLong's fallback.
                            preferences.edit().putLong(getString(R.string.pref_backup_time),
                                    System.currentTimeMillis()).apply();
                            backupButton.setText(getString(R.string.pref_backup_done,
                                    dateFormat.format(new Date(preferences
                                            .getLong(getString(R.string.pref_backup_time),
                                                    System.currentTimeMillis())))));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(LOG_TAG, "onFailure file upload failed: " + e.getMessage());
                            Log.d(LOG_TAG, "onFailure file upload failed: " + e.getLocalizedMessage());
                            logEvent("gdBackup", "backup process failed");
                            FirebaseCrashlytics.getInstance().recordException(e);
                            appendLog(getResources().getString(R.string.gdrive_backup_upload_failed) +
                                    System.lineSeparator() +
                                    getResources().getString(R.string.process_end));
                            updateProgressBar(true, R.color.md_red_300, smoothProgressBar);
                        }
                    });
        } else {
            // Reached when free space is not larger than the file; maxUploadSize stays null
            // whenever refreshBackupInfo skipped its else branch, and the free space message is
            // shown then.
            if (maxUploadSize == null || maxUploadSize > file.length())
                appendLog(getString(R.string.gdrive_backup_free_space_issue));
            else {
                // Reached when a known max upload size is not above the file size. Example: 10 MB
                // free, a 20 MB file and a 5 MB max give this message; with a 100 MB max the
                // free-space message is shown instead.
                appendLog(getString(R.string.gdrive_backup_max_upload_size_exceeded));
            }
        }
    }

    /**
     * Inflated once without a parent; every RestoreTask puts this same view into its dialog.
     */
    private void inflateProgressView() {
        progressView = LayoutInflater.from(context).inflate(R.layout.progress_dialog_progressbar, null);
        progressText = progressView.findViewById(R.id.progress_text);
    }

    /**
     * Both branches ask for write and read storage under BACKUP_RESTORE_PERMISSIONS_CODE, so
     * either way the answer arrives in onRequestPermissionsResult; the rationale branch asks only
     * after its OK button is pressed.
     */
    private void requestStoragePermission() {
        // Provide an additional rationale to the user.
        // This would happen if the user denied the request previously, but didn't check "Don't ask again".
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = AppUtils.createDialog(this,
                    getString(R.string.settings_backup_perm_explanation),
                    R.drawable.ic_baseline_settings_24,
                    getString(R.string.settings_intent_permission));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Request the storage permission
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            BACKUP_RESTORE_PERMISSIONS_CODE);
                }
            });
            builder.show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            makeSnackbar(getResources().getString(R.string.permission_read_sd_message)).show();
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    BACKUP_RESTORE_PERMISSIONS_CODE);
        }
    }

    /**
     * Restores one downloaded file on AsyncTask's background thread and reports on the UI thread.
     * It is raw-typed, so values travel as Object and are cast: execute takes the directory and
     * file name, progress is a String array, the result is the restore type. An AsyncTask runs
     * only once, so each file needs a new instance.
     */
    private class RestoreTask extends AsyncTask {
        /**
         * Created in onPreExecute and dismissed at the end of showResult.
         */
        AlertDialog progressDialog;

        private AlertDialog.Builder createProgressBuilder() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // progressView is shared by every task and a view can have only one parent, so it is
            // detached from the previous dialog first; adding it while still attached would throw.
            if (progressView.getParent() != null) {
                ((ViewGroup) progressView.getParent()).removeView(progressView);
            }
            builder.setTitle(getResources().getString(R.string.gdrive_folder_name));
            builder.setMessage(getResources().getString(R.string.restore_progress_message));
            builder.setIcon(R.drawable.ic_baseline_settings_24);
            builder.setView(progressView);
            return builder;
        }

        /**
         * Runs off the UI thread. Wrapping the message in a String array makes that array the
         * progress argument itself, so the String[] cast in onProgressUpdate holds; a bare String
         * would be wrapped in an Object array and that cast would fail. An IOException is only
         * recorded, leaving the result null.
         */
        @Override
        protected String doInBackground(Object... objects) {
            String restoreType = null;
            File backupDir = (File) objects[0];
            String fileName = (String) objects[1];
            publishProgress(new String[]{getResources().getString(R.string.restore_process_db_message)});
            try {
                restoreType = LocalBackupUtil.restoreFromFile(database, context, backupDir, fileName);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return restoreType;
        }

        /**
         * Equal processed and total counts log the item total; otherwise a failure notice logs
         * both, e.g. total 120 and processed 118. It then clears restoring. Only a restore type of
         * "history", compared ignoring case, resets the CounterViewModel to AppConfig.counterValue
         * and stores the restore time; a null type skips that part.
         */
        protected void showResult(String restoreType) {
            super.onPostExecute(restoreType);
            if (AppConfig.processedCount == AppConfig.totalCount) {
                appendLog(getResources().getString(R.string.restore_total_items,
                        Long.toString(AppConfig.processedCount)));
            } else {
                appendLog(System.lineSeparator() +
                        getResources().getString(R.string.restore_failure_message)
                        + System.lineSeparator());
                appendLog(getResources().getString(R.string.backup_info_items_restore,
                        Long.toString(AppConfig.totalCount),
                        Long.toString(AppConfig.processedCount)));
            }
            appendLog(System.lineSeparator() +
                    getResources().getString(R.string.restore_files_end) + System.lineSeparator());
            logEvent("gdRestore", "restore process completed");
            restoring = false;
            if ("history".equalsIgnoreCase(restoreType)) {
                CounterViewModel counterViewModel =
                        new ViewModelProvider(getActivity()).get(CounterViewModel.class);
                counterViewModel.resetCounterToCount(AppConfig.counterValue);
                makeSnackbar(getResources().getString(R.string.restore_success_message)).show();
                preferences.edit().putLong(getString(R.string.pref_restore_time),
                        System.currentTimeMillis()).apply();
                restoreButton.setText(getString(R.string.pref_restore_done,
                        dateFormat.format(new Date(preferences
                                .getLong(getString(R.string.pref_restore_time),
                                        System.currentTimeMillis())))));
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        /**
         * Writes only the first progress value to the log; doInBackground publishes one message
         * per task.
         */
        protected void publishMessage(String... values) {
            super.onProgressUpdate(values);
            appendLog(values[0]);
        }

        /**
         * Casts the raw result back to String for showResult; a null result passes through the
         * cast unchanged.
         */
        @Override
        protected void onPostExecute(Object restoreType) {
            showResult((String) restoreType);
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is showing first. It ignores
         * touches outside, sits at the top of the window, and clears FLAG_DIM_BEHIND so the screen
         * behind, including the log, is not darkened.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = createProgressBuilder().create();
            progressDialog.setCanceledOnTouchOutside(false);
            Window w = progressDialog.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.gravity = Gravity.TOP;
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            w.setAttributes(lp);

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            publishMessage((String[]) values);
        }
    }

    /**
     * Checks the directory LocalBackupUtil.getBackupDir returns for files/pcBackup and, when it
     * exists as a directory, downloads the Drive folder named by gdrive_folder_name into
     * files/pcBackup itself. Any exception, including one from getBackupDir, is only sent to
     * Crashlytics, so the log then stops after the download-start line.
     */
    private void startRestore() {
        logEvent("gdRestore", "restore process started");
        appendLog(System.lineSeparator() + getResources().getString(R.string.restore_started) + System.lineSeparator());
        File backupFilesDir = new File(getApplicationContext().getFilesDir(), BACKUP_FOLDER_NAME);
        appendLog(getResources().getString(R.string.backup_download_start));
        try {
            File localBackupDir = LocalBackupUtil.getBackupDir(backupFilesDir.getPath());
            if (localBackupDir.exists() && localBackupDir.isDirectory()) {
                appendLog(getResources().getString(R.string.backup_created) +
                        System.lineSeparator() +
                        getResources().getString(R.string.backup_download_status));
                showInterstitialAd();
                downloadFiles(backupFilesDir, getResources().getString(R.string.gdrive_folder_name));
            } else {
                appendLog(getResources().getString(R.string.restore_no_files));
                appendLog(getResources().getString(R.string.restore_wipe_msg));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Signs out of Firebase, then revokes the Google grant; only when the revoke task completes,
     * successful or not, does onSignedIn(null) switch to the signed-out layout. The log is cleared
     * at once, before that completion.
     */
    private void signOut() {
        if (getAuth() != null) {
            getAuth().signOut();
        }

        getSignInClient().revokeAccess()
                .addOnCompleteListener(this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                onSignedIn(null);
                            }
                        });
        logView.setText("");
    }

    /**
     * The signed-in layout is shown only for a non-anonymous Firebase user that also has a Google
     * sign-in account; any other case, null included, shows the sign-in layout and message. The
     * signed-in path builds the Drive service and DriveHelper from that account, reports
     * permission and network state, and fetches storage figures.
     */
    @Override
    protected void onSignedIn(FirebaseUser user) {
        hideProgress(progressBar);
        // Is a Google Account Signed IN
        if (user != null && !user.isAnonymous() && getSignInAccount() != null) {
            // requireNonNull throws if the signed-in user has no email.
            FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(user.getEmail()));
            String name = getResources()
                    .getString(R.string.google_account_name,
                            ((user.getDisplayName() != null) ? user.getDisplayName() :
                                    "Google Acct Name"));
            StringBuilder accData = new StringBuilder(name)
                    .append(System.lineSeparator())
                    .append(getResources().getString(R.string.google_account_email, user.getEmail()));
            // Show SignOut Layout
            signedInLayout.setVisibility(View.VISIBLE);
                signInLayout.setVisibility(View.GONE);
                accountInfo.setText(accData.toString());
                // Initialize DriveHelper
                Drive driveService = DriveHelper.createDriveService(context, getSignInAccount(),
                        getResources().getString(R.string.app_name));
                driveHelper = new DriveHelper(driveService);
                appendLog(getResources().getString(R.string.g_signed_in,
                        user.getEmail()));
                // A missing storage permission is only requested here; the rest of the sign-in
                // setup continues either way.
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    appendLog(getResources().getString(R.string.perm_available));
                } else {
                    appendLog(getResources().getString(R.string.perm_not_available));
                    askPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            20210813);
                }
                // A missing connection is only logged; the storage figures are still read
                // afterwards.
                if (!NetworkUtil.getInstance().isConnected(getApplicationContext())) {
                    appendLog(getString(R.string.no_internet));
                }
                // Backup Info
                refreshBackupInfo();
                logEvent("googleLogin", "google sign in completed");
        } else {
            signInMessage.setVisibility(View.VISIBLE);
            signedInLayout.setVisibility(View.GONE);
            signInLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the new message above the existing text, so the log reads newest first: with "A" shown,
     * appending "B" gives "B", a line separator, then "A". It changes a TextView, so it must run
     * on the main thread, where Task listeners added without an executor and AsyncTask's UI
     * callbacks run.
     */
    public void appendLog(String message) {
        StringBuilder messageBuilder = new StringBuilder(message);
        messageBuilder.append(System.lineSeparator()).append(logView.getText());
        logView.setText(messageBuilder.toString());
    }

    /**
     * Falls back to the literal "Anonymous" when no FirebaseAuth has been set.
     */
    @Override
    protected String getAccountName() {
        if (getAuth() != null) {
            return getAuth().h();
        } else {
            return "Anonymous";
        }
    }

    /**
     * Dereferences driveHelper, so callers run it only after onSignedIn built one. When total or
     * used storage is missing it only logs an error and leaves every field, freeSpace included, as
     * it was. Example: total 15 GB and used 16 GB give freeSpace of -1 GB, logged as 0 but kept
     * negative for uploadBackup's check.
     */
    public void refreshBackupInfo() {
        if (driveHelper.getTotalStorage() == null || driveHelper.getUsedStorage() == null) {
            appendLog(getResources().getString(R.string.error_retrieving_backup_info));
        } else {
            totalStorage = driveHelper.getTotalStorage();
            usedStorage = driveHelper.getUsedStorage();
            maxUploadSize = driveHelper.getMaxUploadSize();
            if (totalStorage != null) {
                appendLog(getResources().getString(R.string.backup_info_storage_total,
                        AppUtils.formatSize(totalStorage)));
            }

            if (usedStorage != null) {
                appendLog(getResources().getString(R.string.backup_info_storage_used,
                        AppUtils.formatSize(usedStorage)));
            }
            if (totalStorage != null && usedStorage != null) {
                freeSpace = totalStorage - usedStorage;
                if (freeSpace > 0) {
                    appendLog(getResources().getString(R.string.backup_info_storage_free,
                            AppUtils.formatSize(freeSpace)));
                } else {
                    appendLog(getResources().getString(R.string.backup_info_storage_free,
                            AppUtils.formatSize(0L)));
                }
            }

            if (maxUploadSize != null) {
                appendLog(getResources().getString(R.string.backup_info_max_upload_size,
                        AppUtils.formatSize(maxUploadSize)));
            }
        }
    }

    /**
     * Finds folders for backupDirName, lists each exact name match and downloads every listed file
     * into localBackupDir under its Drive name. Each successful download starts its own
     * RestoreTask for that file, so a folder with two files runs two restores, and two matching
     * folders are each listed and downloaded.
     */
    public void downloadFiles(final File localBackupDir, String backupDirName) {
        driveHelper.findFolder(backupDirName)
                .addOnSuccessListener(new OnSuccessListener<List<DriveFile>>() {
                    @Override
                    public void onSuccess(List<DriveFile> files) {
                        for (DriveFile driveFile : files) {
                            // equals is case-sensitive, so any other names findFolder returns are
                            // ignored.
                            if (driveFile.getName().equals(backupDirName)) {
                                onFolderFound(driveFile);
                            }
                        }
                    }

                    private void onFolderFound(final DriveFile backupFolder) {
                        driveHelper.listFiles(backupFolder.getId())
                                .addOnSuccessListener(new OnSuccessListener<List<DriveFile>>() {
                                    @Override
                                    public void onSuccess(List<DriveFile> fileList) {
                                        // An empty folder only logs and reports the no-files
                                        // event; no progress bar is shown and no restore starts.
                                        if (fileList.size() > 0) {
                                            downloadAll(fileList);
                                        } else {
                                            appendLog(getResources().getString(R.string.backup_download_no_files_found));
                                            logEvent("gdRestore", getResources().getString(R.string.backup_download_no_files_found));
                                        }
                                    }

                                    private void downloadAll(List<DriveFile> fileList) {
                                        // The bar is shown once for the batch, and each download's
                                        // success or failure hides it, so the first file to finish
                                        // hides it for all.
                                        showProgress(smoothProgressBar);
                                        for (int i = 0; i < fileList.size(); i++) {
                                            // The name is captured in a final local so the
                                            // listeners can read the saved file's size and pass
                                            // the name to RestoreTask.
                                            final String fileName = fileList.get(i).getName();
                                            driveHelper.downloadFile(new File(localBackupDir,
                                                            fileList.get(i).getName()),
                                                    fileList.get(i).getId())
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {
                                                            Log.i(LOG_TAG, "downloadFile : onSuccess: ");
                                                            appendLog(getResources().getString(R.string.backup_download_files_downloaded));
                                                            long localFileSizeInBytes = new File(localBackupDir, fileName).length();
                                                            // Integer division: 3,500,000 bytes give 3417 KB,
                                                            // which is at least 1024 and so is shown as 3 MB;
                                                            // 500,000 bytes give 488 KB and stay in KB.
                                                            long localFileSizeInKb = localFileSizeInBytes / 1024;
                                                            long localFileSizeInMb = localFileSizeInKb / 1024;
                                                            if (localFileSizeInKb < 1024) {
                                                                appendLog(getResources().getString(R.string.backup_download_status_kb,
                                                                        Long.toString(localFileSizeInKb)));
                                                            } else {
                                                                appendLog(getResources().getString(R.string.backup_download_status_mb,
                                                                        Long.toString(localFileSizeInMb)));
                                                            }
                                                            hideProgress(smoothProgressBar);
                                                            // execute passes the directory and file name as
                                                            // doInBackground's objects[0] and objects[1].
                                                            new RestoreTask().execute(localBackupDir, fileName);
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            Log.i(LOG_TAG, "downloadFile : onFailure: " + e.toString());
                                                            logEvent("gdRestore", getResources().getString(R.string.backup_download_no_files_downloadeds));
                                                            appendLog(getResources().getString(R.string.backup_download_no_files_downloadeds));
                                                            appendLog(getResources().getString(R.string.process_end));
                                                            hideProgress(smoothProgressBar);
                                                        }
                                                    });
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.i(LOG_TAG, "listAllFilesInFolder : " + e.toString());
                                        logEvent("gdRestore", "restore process failed");
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        appendLog(getResources().getString(R.string.backup_download_no_files_listed));
                                        appendLog(getResources().getString(R.string.process_end));
                                        hideProgress(smoothProgressBar);
                                    }
                                });
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<List<DriveFile>>() {
                    @Override
                    public void onComplete(@NonNull Task<List<DriveFile>> task) {
                        // Runs on success and failure alike, only to log which one happened; the
                        // failure listener below writes the user-facing lines.
                        if (task.isComplete() && task.isSuccessful()) {
                            logEvent("gdRestore", "files listed successfully from Google Drive");
                        } else {
                            logEvent("gdRestore", "file list failure");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(LOG_TAG, "onFailure: " + e.getMessage());
                        Log.i(LOG_TAG, "onFailure: " + e.getLocalizedMessage());
                        appendLog(getResources().getString(R.string.backup_download_fail));
                        appendLog(getResources().getString(R.string.process_end));
                        logEvent("gdRestore", getResources().getString(R.string.backup_download_fail));
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
    }

    /**
     * Must run first in onCreate: it sets context, preferences, dateFormat and database that later
     * methods use, wires every view, and shows the stored backup and restore times on the two
     * buttons. The row count runs on the disk executor, so restoring may still be false briefly
     * after this returns.
     */
    protected void initViews() {
        // Initialize shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context = getApplicationContext());
        dateFormat = DateFormat.getDateTimeInstance();
        database = HistoryDatabase.getInstance(context);
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                if (database.countDao().count() <= 1)
                    restoring = true;
            }
        });
        setAuth(FirebaseAuth.getInstance());

        rootLayout = findViewById(R.id.backupRestoreRoot);
        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInLayout = findViewById(R.id.google_not_signed_linear_layout);
        signedInLayout = findViewById(R.id.google_signed_in_linear_layout);
        // Sign IN
        signInContainer = signInLayout.findViewById(R.id.google_signed_out);
        signInMessage = signInContainer.findViewById(R.id.info_message_initial);
        signInButtonContainer =
                signInLayout
                        .findViewById(R.id.google_signed_out_with_button_linear_layout);
        // This lookup inside the container replaces the whole-layout lookup above, and this is the
        // instance that gets the click listener.
        signInButton = signInButtonContainer.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        // Sign Out
        actionsLayout = signedInLayout.findViewById(R.id.backup_restore_actions);
        signOutButton = actionsLayout.findViewById(R.id.signOutButton);
        accountInfo = signedInLayout.findViewById(R.id.account_info);

        progressBar = findViewById(R.id.sign_in_progress);
        smoothProgressBar = findViewById(R.id.smoothProgressBar);

        backupButton = findViewById(R.id.backup_button);
        // contains is checked first, so getLong's fallback only stands in nominally; a missing key
        // leaves lastBackupTime at 0 and the label shows the dash string.
        if (preferences.contains(getString(R.string.pref_backup_time))) {
            lastBackupTime = preferences.getLong(getString(R.string.pref_backup_time), System.currentTimeMillis());
            lastDate = new Date(lastBackupTime);
        }
        if (lastBackupTime != 0) {
            backupButton.setText(getString(R.string.pref_backup_done, dateFormat.format(lastDate)));
        } else {
            backupButton.setText(getString(R.string.pref_backup_done, getString(R.string.dash)));
        }

        restoreButton = findViewById(R.id.restore_button);
        // The restore label uses the empty string as its placeholder, where the backup label uses
        // the dash.
        if (preferences.contains(getString(R.string.pref_restore_time))) {
            lastRestoreTime = preferences.getLong(getString(R.string.pref_restore_time), System.currentTimeMillis());
            lastDate = new Date(lastRestoreTime);
        }
        if (lastRestoreTime != 0) {
            restoreButton.setText(getString(R.string.pref_restore_done, dateFormat.format(lastDate)));
        } else {
            restoreButton.setText(getString(R.string.pref_restore_done, getString(R.string.empty)));
        }

        logView = findViewById(R.id.backup_log);
        logScroll = findViewById(R.id.scrolltext);
        adContainer = findViewById(R.id.adContainer);
        // The progress view must exist before any RestoreTask runs, since createProgressBuilder
        // reads it.
        inflateProgressView();

        signInButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        updateProgressBar(false, R.color.md_deep_orange_300, smoothProgressBar);

    }


    /**
     * Routes the four buttons by view id. Backup is blocked with an interstitial and a wait toast
     * while restoring is true; below Android 13 backup and restore first need write storage,
     * otherwise they only request it. Else a BackupRestoreDialog opens whose action string,
     * "backup" or "restore", selects the branch in onDialogConfirmed.
     */
    @Override
    public void onClick(View v){
        final int id = v.getId();
        if (id == R.id.sign_in_button) {
            checkBackupPermission();
        } else if (id == R.id.signOutButton) {
            signOut();
        } else if (id == R.id.backup_button) {
            if (restoring) {
                showInterstitialAd();
                Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_LONG).show();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                    !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                askPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                        20210813);
            } else {
                // Show the confirmation dialog with the large ad view
                dialog = new BackupRestoreDialog(R.layout.full_native_style_two,
                        getString(R.string.action_backup),
                        getString(R.string.pref_backup_message), "backup",
                        alertAdView, this, getString(android.R.string.yes),
                        getString(android.R.string.no));
                // The backup confirmation can be cancelled by back or an outside touch; the
                // restore one below cannot.
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), null);
            }
        } else if (id == R.id.restore_button) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                    !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                askPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                        20210813);
            } else {
                // Show the confirmation dialog with the large ad view
                dialog = new BackupRestoreDialog(R.layout.full_native_style_two,
                        getString(R.string.action_restore),
                        getString(R.string.pref_restore_message), "restore",
                        alertAdView, this, getString(android.R.string.yes),
                        getString(android.R.string.no));
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * initViews comes before setupToolbar because the toolbar reads the preferences initViews
     * loads; alertAdView is built afterwards, which is enough because it is first used when a
     * button opens a dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_layout);
        initViews();
        setupToolbar();

        // Check whether the ad box has to be displayed or not
        if (getAdSettings().isShowAlertBoxAds()) {
            alertAdView = createAdView(this, getString(R.string.default_alert_box_ad_id),
                    AdSize.MEDIUM_RECTANGLE);
        } else {
            alertAdView = null;
        }
    }

    /**
     * Destroys the banner created in onStart or onResume, if one exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    /**
     * Only BACKUP_RESTORE_PERMISSIONS_CODE is handled, and only the first result, write storage,
     * decides: granting starts sign-in, a denial only shows a snackbar. An empty result array, as
     * for an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BACKUP_RESTORE_PERMISSIONS_CODE) {
            // Request for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start the sign in.
                makeSnackbar(getResources().getString(R.string.permission_granted)).show();
                signIn();
            } else {
                // Permission request was denied.
                makeSnackbar(getResources().getString(R.string.permission_denied)).show();
            }
        }
    }

    /**
     * With the native ad format and a native ad id set, a native ad is loaded into adContainer on
     * every resume. Otherwise the banner is resumed if one exists, else a new one is created with
     * the alert box ad id; since onStart runs before onResume, in banner mode the banner from
     * onStart is the one resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set the title of the Activity
        setActivityTitle(null, R.string.settings);
        if (adContainer != null && AppConfig.nativeAdId != null &&
                getAdSettings().getAdFormat().equalsIgnoreCase("native_ad")) {
            loadNativeAd(getResources().getString(R.string.backup_restore_native_ad),
                    adContainer, R.layout.ad_full_view, getActivity(), LOG_TAG);
        } else {
            if (bannerAdView != null) {
                bannerAdView.resume();
            } else {
                bannerAdView = createBannerAdView(context,
                        getString(R.string.default_alert_box_ad_id), null, adContainer);
                adContainer.addView(bannerAdView);
                loadBannerAd(bannerAdView, adContainer);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new banner view is created and added on every start when banner ads are enabled,
        // replacing the bannerAdView reference that onResume and onDestroy use; the old view is
        // destroyed and removed.
        if (AppConfig.adsEnabled && getAdSettings().getAdFormat().equalsIgnoreCase("banner_ad")) {
            if (bannerAdView != null) {
                bannerAdView.destroy();
                adContainer.removeView(bannerAdView);
            }
            bannerAdView = createBannerAdView(context,
                    getString(R.string.default_big_banner), null, adContainer);
            adContainer.addView(bannerAdView);
            loadBannerAd(bannerAdView, adContainer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both actions close the dialog and show an interstitial only when ads are enabled and the ad
     * settings allow it; other action strings are ignored.
     */
    @Override
    public void onDialogCancelled(BackupRestoreDialog dialog) {
        switch (dialog.getAction()) {
            case "backup":
            case "restore":
                dialog.dismiss();
                if (AppConfig.adsEnabled && getAdSettings().isShowAd()) {
                    showInterstitialAd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The chosen process starts before the dialog is dismissed; startBackup and startRestore
     * return once their Drive tasks are started, so the dismissal follows right away.
     */
    @Override
    public void onDialogConfirmed(BackupRestoreDialog dialog) {
        switch (dialog.getAction()) {
            case "backup":
                startBackup();
                dialog.dismiss();
                break;
            case "restore":
                startRestore();
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
