/*
 * Static bridge that turns login, switch-account and pay result strings into Android Messages
 * posted to the Handler given to init. Each send method wraps its string in a Bundle under the key
 * "value" and uses one of the three request codes as the message's what, so the receiving handler
 * can pick a callback by code on its own thread. init must run before any send method, because
 * those methods use the stored handler directly. init also starts a background thread whose loop
 * only sleeps in ten-second steps until it is interrupted.
 */
package com.taldador.onesdk.gameJniHelper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class oneSDKGameJniHelper {
    /**
     * Request codes read by the receiving handler's switch; each must stay distinct from the other
     * two.
     */
    public static final int LOGIN_REQUEST = 20481;
    public static final int SWITCH_ACCOUNT_REQUEST = 20482;
    public static final int PAY_REQUEST = 20483;
    private static Handler mHandler = null;
    private static Context mContext = null;


    public static void init(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
        startTimerThread();
    }

    public static void onResume() {
    }

    public static void onPause() {
    }


    /**
     * Posts asynchronously: the handler's thread runs the callback later, not this caller.
     */
    public static void sendLogin(String message) {

        Message msg = mHandler.obtainMessage();
        msg.what = LOGIN_REQUEST;
        Bundle mbundle = new Bundle();
        mbundle.putString("value", message);
        msg.setData(mbundle);
        msg.sendToTarget();
    }

    public static void sendSwitchAccount(String message) {

        Message msg = mHandler.obtainMessage();
        msg.what = SWITCH_ACCOUNT_REQUEST;
        Bundle mbundle = new Bundle();
        mbundle.putString("value", message);
        msg.setData(mbundle);
        msg.sendToTarget();
    }

    public static void sendPay(String message) {
        Message msg = mHandler.obtainMessage();
        msg.what = PAY_REQUEST;
        Bundle mbundle = new Bundle();
        mbundle.putString("value", message);
        msg.setData(mbundle);
        msg.sendToTarget();
    }

    private static void startTimerThread() {
        Thread timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    while (true) {
                        Thread.sleep(10000);
                    }
                } catch (Exception e) {
                }
            }
        });

        timerThread.start();
    }


}
