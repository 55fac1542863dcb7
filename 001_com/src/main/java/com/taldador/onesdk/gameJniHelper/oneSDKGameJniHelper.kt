/*
 * Forwards login, auto-login, account-switch and payment requests, each a JSON string, as messages
 * to a Handler that init stores once. Each send method takes a message from the handler, sets its
 * what field to a request code, puts the string in a Bundle under "value" and sends it to the
 * handler. init must run first, because every send dereferences the handler with !!.
 */
package com.taldador.onesdk.gameJniHelper

import android.content.Context
import android.os.Bundle
import android.os.Handler

class oneSDKGameJniHelper {
    companion object {
        private var mHandler: Handler? = null
        private var mContext: Context? = null


        /**
         * The receiving handler tells requests apart by these codes in Message.what.
         */
        val LOGIN_REQUEST = 0x5001
        val AUTO_LOGIN_REQUEST = 0x5002
        val SWITCH_ACCOUNT_REQUEST = 0x5003
        val PAY_REQUEST = 0x5004

        /**
         * The thread sleeps ten seconds, then loops forever, sleeping ten seconds each pass.
         */
        private fun startTimerThread() {
            Thread {
                Thread.sleep(10000)
                while (true) {
                    Thread.sleep(10000)
                }
            }.start()
        }

        public fun init(handler: Handler, context: Context) {
            // Once either field is set, later calls return early, so the first handler stays and
            // the thread starts only once.
            if (mHandler != null) return
            if (mContext != null) return
            mHandler = handler;
            mContext = context;
            startTimerThread()
        }

        public fun sendLogin(json: String) {
            val messageData = mHandler!!.obtainMessage()
            messageData.what = LOGIN_REQUEST
            val bundle = Bundle()
            bundle.putString("value",json)
            messageData.data = bundle
            messageData.sendToTarget()
        }

        public fun sendAutoLogin(json: String) {
            val messageData = mHandler!!.obtainMessage()
            messageData.what = AUTO_LOGIN_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            messageData.data = bundle
            messageData.sendToTarget()
        }

        public fun sendPay(json: String) {
            val messageData = mHandler!!.obtainMessage()
            messageData.what = PAY_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            messageData.data = bundle
            messageData.sendToTarget()
        }

        public fun sendSwitchAccount(json: String) {
            val messageData = mHandler!!.obtainMessage()
            messageData.what = SWITCH_ACCOUNT_REQUEST
            val bundle = Bundle()
            bundle.putString("value", json)
            messageData.data = bundle
            messageData.sendToTarget()
        }
    }

}
