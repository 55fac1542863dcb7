/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), whose archive and service
 * can't be had here. No canned users: the signed-in user comes from the result Intent of the
 * sign-in screen (the Intent of GoogleSignInClient.getSignInIntent, played by a test or the
 * example), read by getSignedInAccountFromIntent from the extras below:
 *   EXTRA_ID (required), EXTRA_ID_TOKEN, EXTRA_EMAIL, EXTRA_DISPLAY_NAME, EXTRA_GIVEN_NAME,
 *   EXTRA_FAMILY_NAME, EXTRA_PHOTO_URL (strings);
 *   EXTRA_STATUS_CODE (int, non-zero): the screen failed with that status code (see GoogleSignInStatusCodes).
 * A null Intent or one without EXTRA_ID (and no status code) is a cancelled sign-in
 * (ApiException SIGN_IN_CANCELLED). A successful sign-in is the last signed-in account until
 * GoogleSignInClient.signOut.
 * The sign-in Intent carries EXTRA_CALLING_PACKAGE, EXTRA_SERVER_CLIENT_ID (when an ID token was
 * requested) and EXTRA_REQUEST_EMAIL, for the screen to see what was asked.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Action of the sign-in screen's Intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    // sign-in Intent extras (what the app asked)
    public static final String EXTRA_CALLING_PACKAGE = "com.google.android.gms.auth.api.signin.CALLING_PACKAGE";
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.SERVER_CLIENT_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.api.signin.REQUEST_EMAIL";

    // result Intent extras (the signed-in user, or the failure)
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.ID";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";
    public static final String EXTRA_GIVEN_NAME = "com.google.android.gms.auth.api.signin.GIVEN_NAME";
    public static final String EXTRA_FAMILY_NAME = "com.google.android.gms.auth.api.signin.FAMILY_NAME";
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.PHOTO_URL";
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.api.signin.STATUS_CODE";

    private static GoogleSignInAccount lastSignedInAccount = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        if (context == null || options == null) {
            throw new NullPointerException("context and options must not be null");
        }
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int statusCode = data == null ? 0 : data.getIntExtra(EXTRA_STATUS_CODE, 0);
        if (statusCode != 0) {
            return Tasks.forException(new ApiException(statusCode, "sign-in failed"));
        }
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(
                id,
                data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME),
                photo == null ? null : Uri.parse(photo));
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }
}
