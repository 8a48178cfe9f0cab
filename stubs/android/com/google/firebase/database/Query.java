package com.google.firebase.database;

import java.util.List;

/**
 * Stand-in for the Firebase Realtime Database (a database server, not rebuilt here): a view of one
 * location of the in-memory tree, optionally limited to its last children.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, int limitToLast) {
        this.database = database;
        this.path = path;
        this.limitToLast = limitToLast;
    }

    DatabaseReference getLocation() {
        return new DatabaseReference(database, path);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addSingleValueListener(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(this, listener);
    }
}
