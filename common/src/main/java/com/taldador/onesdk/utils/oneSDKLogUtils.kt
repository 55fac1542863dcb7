/*
 * Static shortcuts to Log.d and Log.e; the string template turns a null content into the text
 * "null".
 */
package com.taldador.onesdk.utils

import android.util.Log

class oneSDKLogUtils {
    companion object {
        @JvmStatic
        fun d(TAG: String?, content: String?) {
            Log.d(TAG, "$content")
        }

        @JvmStatic
        fun e(TAG: String?, content: String?) {
            Log.e(TAG, "$content")
        }
    }
}
