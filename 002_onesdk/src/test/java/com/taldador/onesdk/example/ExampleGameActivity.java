/*
 * A minimal game Activity: on creation it registers a listener, inits the SDK and asks to log in,
 * in that order, so the listener is in place before any result arrives. The listener logs each
 * callback and records it in a shared static list, wrapped under the callback's name.
 */
package com.taldador.onesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.taldador.onesdk.listener.oneSDKListener;
import com.taldador.onesdk.onesdk.oneSDK;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The example game: an Activity that does the game's part and no more, listener, init, then login. */
public class ExampleGameActivity extends Activity {
    /** What the game's listener got, in order: {"onLoginResult"|"onSwitchAccountResult"|"onPayResult": data}. */
    public static final List<JSONObject> results = new ArrayList<>();

    /**
     * Static, so results is one list shared by every game instance in the process.
     */
    public static final oneSDKListener LISTENER = new oneSDKListener() {
        @Override
        public void onLoginResult(JSONObject data) {
            Log.d("ExampleGame", "login result " + data);
            results.add(SdkTestSupport.tagged("onLoginResult", data));
        }

        @Override
        public void onSwitchAccountResult() {
            Log.d("ExampleGame", "switch account");
            // The switch callback carries no data, so an empty object is recorded under its name.
            results.add(SdkTestSupport.tagged("onSwitchAccountResult", new JSONObject()));
        }

        @Override
        public void onPayResult(JSONObject data) {
            Log.d("ExampleGame", "pay result " + data);
            results.add(SdkTestSupport.tagged("onPayResult", data));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneSDK.addListener(LISTENER);
        oneSDK.initSDK(this);
        oneSDK.sendLogin();
    }
}
