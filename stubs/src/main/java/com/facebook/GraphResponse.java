/*
 * Stand-in for the Facebook SDK (com.facebook), whose archive and Graph API can't be had here.
 * GraphResponse: the answer to a GraphRequest: the JSON object, or null with an error message.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final String errorMessage;

    GraphResponse(GraphRequest request, JSONObject jsonObject, String errorMessage) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.errorMessage = errorMessage;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (jsonObject != null ? jsonObject.toString() : "null")
                + ", error: " + errorMessage + "}";
    }
}
