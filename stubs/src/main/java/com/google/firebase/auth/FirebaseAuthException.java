// Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Auth): an error with a
// code such as ERROR_INVALID_VERIFICATION_CODE.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
