package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database (a database server, not rebuilt here): receives the
 * children of a location as they are added, changed or removed. Called on the main looper. The
 * stand-in orders children by key only, so it never reports a move.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
