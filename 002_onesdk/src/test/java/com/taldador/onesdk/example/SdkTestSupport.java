package com.taldador.onesdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.taldador.onesdk.server.oneSDKStubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in server on the test address, the main looper, the SDK's windows. */
public final class SdkTestSupport {
    /** The port of initialURL in src/test/res, and the game's appId/appkey of src/test/AndroidManifest.xml. */
    public static final int PORT = 18632;
    public static final String APP_ID = "a2002";
    public static final String APP_KEY = "k-secret-2002";

    /** The window nextWindow opened last, for a test that has Android destroy it. */
    public static ActivityController<?> lastWindow;

    private SdkTestSupport() {
    }

    public static oneSDKStubServer startServer() throws IOException {
        return new oneSDKStubServer(PORT, APP_ID, APP_KEY).start();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the SDK's worker threads have brought the condition about. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the window that the SDK asked Android to start next, as Android would. */
    public static <T extends Activity> T nextWindow(Class<T> window) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no window was started, expected " + window.getSimpleName(), intent);
        assertEquals(window.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(window, intent).setup();
        lastWindow = controller;
        T activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the example game, which inits the SDK and asks to log in. */
    public static ExampleGameActivity startGame() {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        idle();
        return game;
    }

    static JSONObject tagged(String tag, JSONObject json) {
        try {
            return new JSONObject().put(tag, json);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
