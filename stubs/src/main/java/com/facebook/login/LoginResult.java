/*
 * Stand-in for the Facebook SDK (com.facebook.login), whose archive and login service can't be had
 * here. LoginResult: what a successful login gives FacebookCallback.onSuccess.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
