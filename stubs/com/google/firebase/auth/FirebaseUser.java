package com.google.firebase.auth;

/**
 * Stand-in for a Firebase Auth account: an anonymous user with its id.
 */
public final class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
