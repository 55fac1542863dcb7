/*
 * Stand-in for the Facebook SDK (com.facebook.login), whose archive and login service can't be had
 * here. No canned users: logInWithReadPermissions starts the login screen (an Intent with action
 * ACTION_LOGIN and the asked permissions in EXTRA_PERMISSIONS) with startActivityForResult and
 * request code CallbackManagerImpl.LOGIN_REQUEST_CODE; a test or the example plays that screen.
 * Its result, forwarded to CallbackManager.onActivityResult, goes to the registered callback:
 *   an EXTRA_ERROR string (any result code)    -> onError(FacebookAuthorizationException)
 *   RESULT_CANCELED                            -> onCancel()
 *   RESULT_OK with EXTRA_USER_ID and EXTRA_TOKEN (and optional EXTRA_NAME, EXTRA_EMAIL)
 *                                              -> onSuccess(LoginResult) with an AccessToken
 *                                                 granted the asked permissions; it becomes the
 *                                                 current AccessToken and Profile
 *   RESULT_OK without them, or another code    -> onError(FacebookException)
 * logOut clears the current AccessToken and Profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    /** Action of the login screen's Intent. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** On the login Intent: the asked permissions (ArrayList of String). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";

    // result Intent extras (strings)
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_NAME = "com.facebook.login.NAME";
    public static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static LoginManager instance = null;

    private List<String> askedPermissions = new ArrayList<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        List<String> asked = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
        synchronized (this) {
            askedPermissions = asked;
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(asked));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            if (callback != null) {
                callback.onError(new FacebookAuthorizationException(error));
            }
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                callback.onError(new FacebookException("Unexpected resultCode from authorization: " + resultCode));
            }
            return true;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            if (callback != null) {
                callback.onError(new FacebookException("Unexpected login result: no access token"));
            }
            return true;
        }
        String name = data.getStringExtra(EXTRA_NAME);
        List<String> granted;
        synchronized (this) {
            granted = askedPermissions;
        }
        AccessToken accessToken = new AccessToken(token, userId, granted, name, data.getStringExtra(EXTRA_EMAIL));
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(userId, name));
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
