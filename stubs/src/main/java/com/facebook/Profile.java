/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and login service can't be had here.
 * Profile: the logged-in user's public profile; LoginManager sets it on a successful login and
 * clears it on logOut, as the real SDK does.
 */
package com.facebook;

public class Profile {
    private static Profile currentProfile = null;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
