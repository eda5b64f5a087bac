// Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Auth).
package com.google.firebase.auth;

/**
 * Only the token is kept, with no expiry time or claims.
 */
public final class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
