package model;

/** A file or folder on Google Drive, as far as the app needs it: its id and its name. */
public class DriveFile {
    private String id;
    private String name;

    /**
     * Leaves id and name null.
     */
    public DriveFile() {
    }

    public DriveFile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
