package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database and its server: one in-memory tree for the default
 * FirebaseApp. Inner locations are sorted maps of child name to value; leaves are strings and
 * numbers (whole numbers kept as Long); a location's priority is kept as its ".priority" child.
 * The support team reads and writes it through DatabaseReference (getValue, setValue).
 */
public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    final Map<String, Object> root = new TreeMap<String, Object>();

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
