/*
 * An immutable holder for a user's display name, email, messaging token, the fiId value and a date
 * string, all set once in the constructor and only read through getters.
 */
package models;

/** A user's details as written to the database. */
public class UserDetails {
    private final String displayName;
    private final String email;
    private final String fcmToken;
    private final String fiId;
    private final String date;

    public UserDetails(String displayName, String email, String fcmToken, String fiId, String date) {
        this.displayName = displayName;
        this.email = email;
        this.fcmToken = fcmToken;
        this.fiId = fiId;
        this.date = date;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getFiId() {
        return fiId;
    }

    public String getDate() {
        return date;
    }
}
