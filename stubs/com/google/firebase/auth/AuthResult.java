package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's sign-in result: only its type is used, as the
 * result type of the sign-in Task.
 */
public final class AuthResult {

    private AuthResult() {
    }
}
