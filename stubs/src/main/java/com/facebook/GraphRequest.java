/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and Graph API can't be had here.
 * GraphRequest: only the /me request. executeAsync answers on the main looper with the user's
 * fields taken from the access token (what the login screen returned): of the "fields" parameter
 * (default "id,name"), id, name, and email (only if the token was granted the "email"
 * permission); fields the stand-in doesn't know, or has no value for, are left out. Without a
 * token the callback gets a null object, as the real Graph API answers with an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        final GraphResponse response = answerMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse answerMe() {
        if (accessToken == null) {
            return new GraphResponse(this, null,
                    "An active access token must be used to query information about the current user.");
        }
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (field.equals("name") && accessToken.getUserName() != null) {
                    me.put("name", accessToken.getUserName());
                } else if (field.equals("email") && accessToken.getUserEmail() != null
                        && accessToken.getPermissions().contains("email")) {
                    me.put("email", accessToken.getUserEmail());
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, e.toString());
        }
        return new GraphResponse(this, me, null);
    }
}
