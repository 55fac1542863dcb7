/*
 * Builds the toast inside a task posted to the main looper, so it appears after show has returned,
 * not during the call.
 */
package com.taldador.onesdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class oneSDKToastUtils {
    companion object {
        /**
         * 显示提示, 可在任意线程调用
         */
        @JvmStatic
        fun show(context: Context, text: String) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
