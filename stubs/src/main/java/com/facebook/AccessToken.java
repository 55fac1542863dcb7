/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and login service can't be had here.
 * AccessToken: the token a login gave, with the user id and granted permissions. The stand-in
 * also keeps the name and e-mail the login screen returned: they are what GraphRequest's /me
 * answers for this token (there is no Graph server here). The current token is the last login's,
 * until LoginManager.logOut.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static AccessToken currentAccessToken = null;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final String userName;
    private final String userEmail;

    public AccessToken(String token, String userId, Collection<String> permissions,
                       String userName, String userEmail) {
        if (token == null || token.isEmpty() || userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("token and userId must not be empty");
        }
        this.token = token;
        this.userId = userId;
        this.permissions = permissions == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(permissions));
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    Set<String> getPermissions() {
        return permissions;
    }

    String getUserName() {
        return userName;
    }

    String getUserEmail() {
        return userEmail;
    }
}
