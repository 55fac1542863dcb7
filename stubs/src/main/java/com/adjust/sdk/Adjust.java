/*
 * Stand-in for the Adjust SDK (com.adjust.sdk), whose archive and servers can't be had here.
 * Adjust: starts once with the first valid config given to onCreate (later calls are ignored, as
 * in the real SDK), then records the events given to trackEvent and the onResume/onPause calls.
 * Nothing is sent anywhere. Before a successful onCreate, trackEvent/onResume/onPause do nothing
 * (the real SDK would not send either); invalid events (see AdjustEvent) are dropped.
 * Read-back for tests: getTrackedEvents, getStartedAppToken, getStartedEnvironment,
 * getResumeCount, getPauseCount, isResumed, and resetForTest to start over.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static AdjustConfig startedConfig = null;
    private static final List<String> trackedEvents = new ArrayList<>();
    private static int resumeCount = 0;
    private static int pauseCount = 0;
    private static boolean resumed = false;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (startedConfig != null) {
            return; // already started
        }
        if (adjustConfig == null || !adjustConfig.isValid()) {
            return; // "AdjustConfig not initialized correctly"
        }
        startedConfig = adjustConfig;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (startedConfig == null || event == null || !event.isValid()) {
            return;
        }
        trackedEvents.add(event.eventToken);
    }

    public static synchronized void onResume() {
        if (startedConfig == null) {
            return;
        }
        resumeCount++;
        resumed = true;
    }

    public static synchronized void onPause() {
        if (startedConfig == null) {
            return;
        }
        pauseCount++;
        resumed = false;
    }

    // ---- read-back for tests (not part of the real SDK) ----

    /** The event tokens tracked since the start, in order. */
    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** The app token of the config Adjust started with, or null if it has not started. */
    public static synchronized String getStartedAppToken() {
        return startedConfig == null ? null : startedConfig.appToken;
    }

    /** The environment ("sandbox"/"production") Adjust started with, or null if it has not started. */
    public static synchronized String getStartedEnvironment() {
        return startedConfig == null ? null : startedConfig.environment;
    }

    public static synchronized int getResumeCount() {
        return resumeCount;
    }

    public static synchronized int getPauseCount() {
        return pauseCount;
    }

    /** True between an onResume and the next onPause. */
    public static synchronized boolean isResumed() {
        return resumed;
    }

    /** Forgets the started config, the events and the lifecycle calls. */
    public static synchronized void resetForTest() {
        startedConfig = null;
        trackedEvents.clear();
        resumeCount = 0;
        pauseCount = 0;
        resumed = false;
    }
}
