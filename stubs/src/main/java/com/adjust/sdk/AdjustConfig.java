/*
 * Stand-in for the Adjust SDK (com.adjust.sdk), whose archive and servers can't be had here.
 * AdjustConfig: the app token, environment and options handed to Adjust.onCreate. As in the real
 * SDK, a config is valid only with a context, a 12-character app token and the environment
 * "sandbox" or "production"; Adjust.onCreate does not start with an invalid one.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel = null;
    boolean needsCost = false;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setNeedsCost(boolean needsCost) {
        this.needsCost = needsCost;
    }

    boolean isValid() {
        if (context == null || appToken == null || appToken.length() != 12) {
            return false;
        }
        return ENVIRONMENT_SANDBOX.equals(environment) || ENVIRONMENT_PRODUCTION.equals(environment);
    }
}
