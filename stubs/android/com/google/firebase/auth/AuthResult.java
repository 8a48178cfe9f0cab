package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): the result of a
 * successful sign-in or registration.
 */
public interface AuthResult {
}
