/*
 * Wraps a Drive client for the app's Drive work: creating folders, searching and listing files,
 * uploading, downloading and deleting them, and reading storage figures. Every call runs on one
 * single-thread executor, so Drive requests run one at a time in the order they were made.
 * Failures, including a response without a file id, fail the returned Task. Storage figures come
 * from one about request, which is cached until a delete or an upload clears it.
 */
package drive;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import model.DriveFile;

/** Google Drive calls of the app; each runs on a background thread and returns a Task. */
public class DriveHelper {
    public static final String MIME_TYPE = "application/octet-stream";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String TAG = "DriveHelper";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Drive drive;
    // the last storage figures; a delete or upload changes them, so it clears them
    private volatile About about;

    public DriveHelper(Drive drive) {
        this.drive = drive;
    }

    /** The system property drive.rootUrl, when set, points the client at another Drive server. */
    public static Drive createDriveService(Context context, GoogleSignInAccount account, String appName) {
        // The credential asks only for the Drive file scope and acts for the given account's
        // Android account.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(),
                GsonFactory.getDefaultInstance(), credential).setApplicationName(appName);
        String rootUrl = System.getProperty("drive.rootUrl");
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    public Task<DriveFile> createFolder(String name, @Nullable String parentId) {
        return Tasks.call(executor, () -> {
            // Only the id and name are requested back, which is all toDriveFile needs. Without a
            // parent, Drive puts the folder in the root.
            File metadata = new File().setName(name).setMimeType(FOLDER_MIME_TYPE);
            if (parentId != null) {
                metadata.setParents(Collections.singletonList(parentId));
            }
            return toDriveFile(drive.files().create(metadata).setFields("id, name").execute());
        });
    }

    public Task<List<DriveFile>> searchFiles(String name, String mimeType) {
        // Both values are escaped before quoting, so the name a'b is sent as 'a\'b' and a quote
        // cannot end the string early. Trashed files are left out.
        return query("name = '" + escape(name) + "' and mimeType = '" + escape(mimeType)
                + "' and trashed = false");
    }

    public Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> {
            drive.files().delete(fileId).execute();
            // The freed space makes the cached storage figures stale, so the next storage getter
            // fetches them again.
            about = null;
            return null;
        });
    }

    public Task<DriveFile> uploadFile(java.io.File localFile, String mimeType, @Nullable String folderId) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(localFile.getName()).setMimeType(mimeType);
            if (folderId != null) {
                metadata.setParents(Collections.singletonList(folderId));
            }
            Drive.Files.Create create = drive.files()
                    .create(metadata, new FileContent(mimeType, localFile)).setFields("id, name");
            // Direct upload sends the whole file in one request instead of a resumable session.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            DriveFile uploaded = toDriveFile(create.execute());
            // Cleared only after a successful create, so a failed upload keeps the cached figures.
            about = null;
            return uploaded;
        });
    }

    public Task<List<DriveFile>> findFolder(String name) {
        // Matches any folder with this name that is not trashed, wherever it sits, and all matches
        // come back.
        return query("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + escape(name)
                + "' and trashed = false");
    }

    public Task<List<DriveFile>> listFiles(String folderId) {
        return query("'" + escape(folderId) + "' in parents and trashed = false");
    }

    public Task<Void> downloadFile(java.io.File target, String fileId) {
        return Tasks.call(executor, () -> {
            // The stream is closed even when the download fails. The target file is opened, and so
            // emptied, before any byte arrives.
            try (OutputStream out = new FileOutputStream(target)) {
                drive.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    /**
     * Total storage in bytes, Long.MAX_VALUE when unlimited (Drive then sends no limit), or null
     * when unknown.
     */
    public Long getTotalStorage() {
        About a = about();
        if (a == null || a.getStorageQuota() == null) {
            return null;
        }
        Long limit = a.getStorageQuota().getLimit();
        // Example: a quota with usage but no limit gives Long.MAX_VALUE, while a missing quota
        // gives null.
        return limit == null ? Long.valueOf(Long.MAX_VALUE) : limit;
    }

    public Long getUsedStorage() {
        About a = about();
        return a == null || a.getStorageQuota() == null ? null : a.getStorageQuota().getUsage();
    }

    public Long getMaxUploadSize() {
        About a = about();
        return a == null ? null : a.getMaxUploadSize();
    }

    /**
     * Fetched on the executor, since the callers are on the main thread, and kept until a delete or
     * upload changes the storage.
     */
    private About about() {
        // Must not be called on the executor thread, since it would wait on a task queued behind
        // itself. Other callers block for up to 60 seconds, including any time spent behind calls
        // queued earlier.
        if (about == null) {
            try {
                about = executor.submit(() -> drive.about().get()
                        .setFields("storageQuota,maxUploadSize").execute()).get(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and null is returned. The cache stays empty, so
                // the next call tries again.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // A timeout or Drive error is only logged; null goes back, and the next call
                // retries.
                Log.w(TAG, "about.get failed", e);
            }
        }
        return about;
    }

    private Task<List<DriveFile>> query(String q) {
        return Tasks.call(executor, () -> {
            List<DriveFile> result = new ArrayList<>();
            String pageToken = null;
            do {
                FileList page = drive.files().list().setQ(q).setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
                if (page.getFiles() != null) {
                    for (File f : page.getFiles()) {
                        result.add(toDriveFile(f));
                    }
                }
                // Pages are requested until Drive sends no next token, so the list holds every
                // match.
                pageToken = page.getNextPageToken();
            } while (pageToken != null);
            return result;
        });
    }

    private static DriveFile toDriveFile(File f) throws IOException {
        // A response without an id becomes an IOException, which fails the Task that made the
        // call.
        if (f == null || f.getId() == null) {
            throw new IOException("Drive returned no file");
        }
        return new DriveFile(f.getId(), f.getName());
    }

    /** Drive query strings quote with ' and escape ' and \ with a backslash. */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
