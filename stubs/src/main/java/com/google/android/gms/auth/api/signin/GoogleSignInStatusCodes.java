/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), whose archive and service
 * can't be had here. GoogleSignInStatusCodes: the real status codes of a failed sign-in.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    /** The sign-in failed (e.g. a wrong client id). */
    public static final int SIGN_IN_FAILED = 12500;
    /** The user left the sign-in screen. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
