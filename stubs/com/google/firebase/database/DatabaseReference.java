// Stand-in for a Firebase Realtime Database reference (not served here): a path into the
// in-memory tree kept by FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // Keys are not checked; Firebase rejects paths with '.', '#', '$', '[' or ']'.
        return new DatabaseReference(database, join(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        try {
            database.write(path, value);
            return Tasks.forResult(null);
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    /** Stand-in only: reads back what was written at this path (null when nothing is there). */
    public Object getValue() {
        return database.read(path);
    }

    static String join(String base, String more) {
        StringBuilder sb = new StringBuilder(base);
        for (String part : more.split("/")) {
            if (!part.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(part);
            }
        }
        return sb.toString();
    }
}
