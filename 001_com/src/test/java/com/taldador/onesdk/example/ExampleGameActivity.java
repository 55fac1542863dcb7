package com.taldador.onesdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.taldador.onesdk.listener.loginListen;
import com.taldador.onesdk.onesdk.oneSDK;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The example game: an Activity that does the game's part and no more, init then login. */
public class ExampleGameActivity extends Activity {
    /** What the game's login listener got: {"onSuccess"|"onFailed": answer}. */
    public static final List<JSONObject> loginResults = new ArrayList<>();

    public static final loginListen LOGIN_LISTEN = new loginListen() {
        @Override
        public void onSuccess(JSONObject json) {
            Log.d("ExampleGame", "login success " + json);
            loginResults.add(SdkTestSupport.tagged("onSuccess", json));
        }

        @Override
        public void onFailed(JSONObject json) {
            Log.d("ExampleGame", "login failed " + json);
            loginResults.add(SdkTestSupport.tagged("onFailed", json));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oneSDK.initSDK(this);
        oneSDK.sendLogin(LOGIN_LISTEN);
    }
}
