package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's read result: a copy of one location's value (null
 * when nothing is there).
 */
public final class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
