package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth and its sign-in service: anonymous sign-in makes a new user with a
 * fresh id; auth-state listeners hear of every change on the main thread. The service's project
 * setting "anonymous sign-in enabled" is setAnonymousSignInEnabled (the host's part); while it
 * is off, sign-in fails.
 */
public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static volatile boolean anonymousSignInEnabled = true;

    private final FirebaseApp app;
    private final List<AuthStateListener> listeners = new ArrayList<AuthStateListener>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    /** The default app's sign-in state; a new default app starts signed out. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    /** The sign-in service's project setting; on unless the host turns it off. */
    public static void setAnonymousSignInEnabled(boolean enabled) {
        anonymousSignInEnabled = enabled;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        if (!anonymousSignInEnabled) {
            return new Task<AuthResult>(new IllegalStateException("This operation is not allowed: anonymous sign-in is disabled"));
        }
        setCurrentUser(new FirebaseUser(UUID.randomUUID().toString()));
        return new Task<AuthResult>(null);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private synchronized void setCurrentUser(FirebaseUser user) {
        if (user == currentUser) {
            return;
        }
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            notifyLater(listener);
        }
    }

    private void notifyLater(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
