package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app options (the project's settings read from the app's resources).
 * The in-memory stand-in server needs no settings, so the options carry none.
 */
public final class FirebaseOptions {

    private FirebaseOptions() {
    }

    public static FirebaseOptions fromResource(Context context) {
        return new FirebaseOptions();
    }
}
