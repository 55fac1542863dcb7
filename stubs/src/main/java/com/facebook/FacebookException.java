/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and login service can't be had here.
 * FacebookException: a failed Facebook call, given to FacebookCallback.onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
