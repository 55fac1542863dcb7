/*
 * Callback interface through which the SDK hands login, switch-account and pay results to the
 * game.
 */
package com.taldador.onesdk.listener;

import org.json.JSONObject;

public interface oneSDKListener {

    public void onLoginResult(JSONObject data);

    public void onSwitchAccountResult();

    public void onPayResult(JSONObject data);

}
