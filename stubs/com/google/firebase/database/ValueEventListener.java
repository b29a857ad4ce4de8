package com.google.firebase.database;

/**
 * Stands in for Firebase's ValueEventListener: told the value at a location, and of its changes.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
