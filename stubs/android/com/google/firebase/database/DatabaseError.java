package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database (a database server, not rebuilt here): why a
 * listener was cancelled. The in-memory tree has no access rules, so it never cancels one.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
