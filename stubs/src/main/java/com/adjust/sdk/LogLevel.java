/*
 * Stand-in for the Adjust SDK (com.adjust.sdk), whose archive and servers can't be had here.
 * LogLevel: the log levels the SDK's AdjustConfig.setLogLevel calls name. The stand-in logs nothing.
 */
package com.adjust.sdk;

public enum LogLevel {
    WARN,
    SUPRESS
}
