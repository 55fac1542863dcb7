/*
 * Stand-in for Google Play services (com.google.android.gms.common.api), whose archive can't be
 * had here. ApiException: a failed Google API call with its status code (for sign-in, see
 * GoogleSignInStatusCodes).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + (statusMessage == null ? "" : statusMessage));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
