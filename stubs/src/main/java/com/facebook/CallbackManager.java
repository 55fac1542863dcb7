/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and login service can't be had here.
 * CallbackManager: the activity forwards its onActivityResult here; the result of the login
 * screen (request code CallbackManagerImpl.LOGIN_REQUEST_CODE) goes to the callback registered
 * with LoginManager.registerCallback.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    /** @return true if the request code was one of Facebook's and its callback was called */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
