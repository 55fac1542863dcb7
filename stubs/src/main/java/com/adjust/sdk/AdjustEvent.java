/*
 * Stand-in for the Adjust SDK (com.adjust.sdk), whose archive and servers can't be had here.
 * AdjustEvent: an event to track, named by its event token. As in the real SDK, an event whose
 * token is missing or is not 6 characters long is invalid and Adjust.trackEvent drops it.
 */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    boolean isValid() {
        return eventToken != null && eventToken.length() == 6;
    }
}
