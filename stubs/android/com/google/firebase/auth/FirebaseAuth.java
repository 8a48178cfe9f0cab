package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): email and password
 * accounts kept in memory for the life of the process. A fresh process knows no account, so
 * signing in with an unknown email fails with "ERROR_USER_NOT_FOUND" until
 * {@link #createUserWithEmailAndPassword} registers it. Results come back as completed tasks of the
 * real Play services Tasks library, whose listeners run on the main thread.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, Account> accounts = new HashMap<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(email);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid."));
        }
        return Tasks.forResult(account);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        Account account = new Account(password);
        accounts.put(email, account);
        return Tasks.forResult(account);
    }

    /** Nothing to end: the stand-in keeps no signed-in session. */
    public void signOut() {
    }

    private static final class Account implements AuthResult {
        final String password;

        Account(String password) {
            this.password = password;
        }
    }
}
