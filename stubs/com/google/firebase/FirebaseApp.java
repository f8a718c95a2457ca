package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's default app: it exists once initializeApp has run, and FirebaseAuth
 * and FirebaseDatabase need it. Each app has its own sign-in state and database tree.
 */
public final class FirebaseApp {

    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }

    /**
     * Stand-in method for the host: forgets the default app and with it its sign-in state and
     * database, as a new process on a fresh server. The engine stand-in's reset calls it.
     */
    public static synchronized void reset() {
        defaultApp = null;
    }
}
