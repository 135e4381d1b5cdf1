package backup;

import android.content.Context;

import com.ralvevia.prayercounter.database.HistoryDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import executors.AppExecutors;
import model.CountRecord;
import utils.AppConfig;

/**
 * Writes the count history to a backup file and reads it back. A line of the file is one record:
 * start time, end time (milliseconds) and the milestone count, separated by commas.
 * Both set AppConfig.totalCount, processedCount and counterValue (the latest record's count).
 */
public class LocalBackupUtil {
    /**
     * restoreFromFile restores only a file with exactly this name.
     */
    public static final String HISTORY_FILE = "history.csv";

    /**
     * Creates the folder with its parents when it is not a directory yet, and returns it either
     * way.
     */
    public static File getBackupDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Writes the history to the backup folder under the app's files and returns the folder's path. */
    public static String createBackup(HistoryDatabase database, Context context, String folderName)
            throws IOException {
        File dir = getBackupDir(new File(context.getFilesDir(), folderName).getPath());
        // The database is read on the disk executor; this may be called on the main thread.
        FutureTask<List<CountRecord>> query = new FutureTask<>(() -> database.countDao().getAll());
        // query.get() below blocks the caller until the disk executor has run the query.
        AppExecutors.getInstance().diskIO().execute(query);
        List<CountRecord> records;
        try {
            records = query.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException("reading the history failed", e);
        }
        // totalCount is set before writing, so progress can be read as processedCount out of
        // totalCount.
        AppConfig.totalCount = records.size();
        AppConfig.processedCount = 0;
        try (Writer writer = new FileWriter(new File(dir, HISTORY_FILE))) {
            for (CountRecord record : records) {
                // Start 1000, end 61000 and count 33 give the line "1000,61000,33".
                writer.write(record.getStartDate().getTime() + "," + record.getEndDate().getTime()
                        + "," + record.getCount() + "\n");
                AppConfig.processedCount++;
            }
        }
        // getAll orders by id, so this is the record with the highest id.
        AppConfig.counterValue = records.isEmpty() ? 0 : records.get(records.size() - 1).getCount();
        return dir.getPath();
    }

    /**
     * Replaces the history with the records of a history backup file and returns "history"; a
     * line that can't be read is counted but not restored. Other files restore nothing. Runs off
     * the main thread.
     */
    public static String restoreFromFile(HistoryDatabase database, Context context, File dir, String fileName)
            throws IOException {
        AppConfig.totalCount = 0;
        AppConfig.processedCount = 0;
        // Any other name leaves the history as it was and returns null, with both counters at 0.
        if (!HISTORY_FILE.equals(fileName)) {
            return null;
        }
        List<CountRecord> records = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, fileName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and not counted in totalCount.
                if (line.trim().isEmpty()) {
                    continue;
                }
                AppConfig.totalCount++;
                // Fields after the third are ignored. A line with fewer than three fields is
                // counted but not restored.
                String[] fields = line.split(",");
                try {
                    records.add(new CountRecord(new Date(Long.parseLong(fields[0].trim())),
                            new Date(Long.parseLong(fields[1].trim())), Long.parseLong(fields[2].trim())));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // counted in totalCount but not restored
                }
            }
        }
        // The delete and the insert share one transaction, so a failure keeps the old history. A
        // file with no readable line still clears it.
        database.runInTransaction(() -> {
            database.countDao().deleteAll();
            database.countDao().insertAll(records);
        });
        // With 10 counted lines of which 2 can't be read, totalCount is 10 and processedCount is
        // 8.
        AppConfig.processedCount = records.size();
        AppConfig.counterValue = records.isEmpty() ? 0 : records.get(records.size() - 1).getCount();
        return "history";
    }
}
