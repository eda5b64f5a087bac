// Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase Auth):
// a credential that belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
