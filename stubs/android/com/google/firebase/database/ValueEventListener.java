package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database (a database server, not rebuilt here): receives the
 * data at a location. Called on the main looper.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
