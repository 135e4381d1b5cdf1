package drive;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import localdrive.LocalDriveServer;
import model.DriveFile;

@RunWith(RobolectricTestRunner.class)
public class DriveHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static <T> T await(Task<T> task) throws Exception {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!task.isSuccessful()) {
            throw new AssertionError("task failed", task.getException());
        }
        return task.getResult();
    }

    @Test
    public void backupAndRestoreRoundTrip() throws Exception {
        LocalDriveServer server = new LocalDriveServer(tmp.newFolder("drive"), 1000000, 5000);
        server.start();
        System.setProperty("drive.rootUrl", server.rootUrl());
        try {
            Context context = RuntimeEnvironment.getApplication();
            AccountManager.get(context).addAccountExplicitly(new Account("ann@example.com", "com.google"), null, null);
            GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
            GoogleSignInAccount account = await(GoogleSignIn.getSignedInAccountFromIntent(new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com")
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google")));
            DriveHelper helper = new DriveHelper(DriveHelper.createDriveService(context, account, "Counter"));

            File local = tmp.newFile("history's.db");
            byte[] bytes = new byte[3000];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
            Files.write(local.toPath(), bytes);

            DriveFile folder = await(helper.createFolder("Counter Backup", null));
            DriveFile uploaded = await(helper.uploadFile(local, DriveHelper.MIME_TYPE, folder.getId()));
            assertEquals("history's.db", uploaded.getName());
            List<DriveFile> found = await(helper.searchFiles("history's.db", DriveHelper.MIME_TYPE));
            assertEquals(uploaded.getId(), found.get(0).getId());
            assertEquals(1, await(helper.findFolder("Counter Backup")).size());
            List<DriveFile> inFolder = await(helper.listFiles(folder.getId()));
            assertEquals(1, inFolder.size());
            File target = tmp.newFile("restored.db");
            await(helper.downloadFile(target, inFolder.get(0).getId()));
            assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
            assertEquals(Long.valueOf(1000000), helper.getTotalStorage());
            assertEquals(Long.valueOf(3000), helper.getUsedStorage());
            assertEquals(Long.valueOf(5000), helper.getMaxUploadSize());
            await(helper.deleteFile(uploaded.getId()));
            assertTrue(await(helper.searchFiles("history's.db", DriveHelper.MIME_TYPE)).isEmpty());
        } finally {
            System.clearProperty("drive.rootUrl");
            server.stop();
        }
    }
}
