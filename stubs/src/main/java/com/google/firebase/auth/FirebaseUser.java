// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): an account of the stand-in
// FirebaseAuth. Its ID token is "local." + uid, which the local cloud replacement reads.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {
    private final String uid;
    private final String email;
    volatile String name;
    volatile String photo;
    volatile String phone;

    FirebaseUser(String uid, String email, String phone) {
        this.uid = uid;
        this.email = email;
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return name;
    }

    public Uri getPhotoUrl() {
        return photo == null || photo.isEmpty() ? null : Uri.parse(photo);
    }

    /**
     * forceRefresh is ignored, and the token never changes, whereas the real call returns a signed
     * token that it can refresh.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("local." + uid));
    }

    // Links a verified phone number (the only credential the app links) to this account.
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        try {
            // A non-phone credential throws ClassCastException here, where the real call returns a
            // failed task.
            String number = PhoneAuthProvider.number((PhoneAuthCredential) credential);
            FirebaseUser holder = FirebaseAuth.holder(number);
            if (holder != null && holder != this)
                throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account.");
            if (phone != null && !phone.equals(number))
                throw new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                        "User has already been linked to the given provider.");
            phone = number;
            return Tasks.forResult(new AuthResult() {});
        } catch (FirebaseAuthException error) {
            return Tasks.forException(error);
        }
    }
}
