// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): one local auth state per
// process. A Google ID token "idtoken.<email>" signs in the account uid-<email, every character
// outside [a-z0-9] as '-'>, named by the system properties stub.google.name and stub.google.photo;
// a phone credential with the code PhoneAuthProvider logged signs in the account that holds that
// number, or uid-phone-<digits>. The user stays until signOut(); listeners run on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // Every account signed in earlier in this process, by uid.
    static final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser account;
        try {
            if (credential instanceof PhoneAuthCredential) {
                String number = PhoneAuthProvider.number((PhoneAuthCredential) credential);
                account = holder(number);
                if (account == null) account = new FirebaseUser(
                        "uid-phone-" + number.replaceAll("[^0-9]", ""), null, number);
            } else {
                String token = credential.idToken;
                if (token == null || !token.startsWith("idtoken."))
                    throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                            "The supplied auth credential is malformed or has expired.");
                String email = token.substring("idtoken.".length());
                String uid = "uid-" + email.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "-");
                account = accounts.get(uid);
                if (account == null) account = new FirebaseUser(uid, email, null);
                account.name = System.getProperty("stub.google.name", "Viewer");
                account.photo = System.getProperty("stub.google.photo",
                        "https://lh3.googleusercontent.com/a/viewer.png");
            }
        } catch (FirebaseAuthException error) {
            return Tasks.forException(error);
        }
        accounts.put(account.getUid(), account);
        user = account;
        changed();
        return Tasks.forResult(new AuthResult() {});
    }

    public void signOut() {
        user = null;
        changed();
    }

    // Like the real one, a new listener is also told the current state once.
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
        });
    }

    // The account that holds this phone number, or null.
    static FirebaseUser holder(String number) {
        for (FirebaseUser account : accounts.values())
            if (number.equals(account.phone)) return account;
        return null;
    }
}
