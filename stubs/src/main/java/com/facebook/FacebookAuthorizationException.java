/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and login service can't be had here.
 * FacebookAuthorizationException: the login screen reported an error (LoginManager.EXTRA_ERROR).
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
