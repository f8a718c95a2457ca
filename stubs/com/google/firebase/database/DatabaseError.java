package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database's refusal of a read.
 */
public final class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
