/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and login service can't be had here.
 * FacebookCallback: the outcome of a login, called from CallbackManager.onActivityResult.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
