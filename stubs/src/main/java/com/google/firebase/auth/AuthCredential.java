// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth): a Google ID token, or a
// phone verification (PhoneAuthCredential).
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
