// Stand-in for com.google.android.gms.common.api.ApiException (Play services): an error with a
// status code (12501 = the user cancelled sign-in).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
