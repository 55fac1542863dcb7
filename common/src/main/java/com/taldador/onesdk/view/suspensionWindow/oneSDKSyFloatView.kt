/*
 * Keeps one instance per context. show adds a 48 dp square TextView to that context's window
 * manager, at most once, and clicks on it are forwarded to the listener. close removes the view
 * and then notifies the listener. getInstance must be called with the same context for later calls
 * to reach the shown view.
 */
package com.taldador.onesdk.view.suspensionWindow

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.taldador.onesdk.R

/**
 * 悬浮图标: 显示在游戏窗口之上, 点击时回调 onClick, 关闭时回调 onClose
 */
class oneSDKSyFloatView private constructor(private val context: Context) {

    interface FloatingLayerListener {
        fun onClick()
        fun onClose()
    }

    companion object {
        private var mInstance: oneSDKSyFloatView? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): oneSDKSyFloatView {
            // Identity comparison: a different context, such as a new Activity, gets a fresh
            // instance bound to its own window manager.
            if (mInstance == null || mInstance!!.context !== context) {
                mInstance = oneSDKSyFloatView(context)
            }
            return mInstance!!
        }
    }

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var floatView: View? = null
    private var listener: FloatingLayerListener? = null

    fun setListener(listener: FloatingLayerListener) {
        this.listener = listener
    }

    fun show() {
        // A second show while the view is attached returns early, so at most one icon is added.
        if (floatView != null) return
        // Converts 48 dp to pixels; at density 2.0 this is 96 px.
        val size = (48 * context.resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.START or Gravity.TOP
        val view = TextView(context)
        view.setText(R.string.floatIcon)
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        view.setBackgroundResource(R.drawable.onesdk_float_icon)
        // The listener is read at click time, so a setListener call made after show still takes
        // effect.
        view.setOnClickListener { listener?.onClick() }
        windowManager.addView(view, params)
        floatView = view
    }

    fun close() {
        // Returns early if nothing is shown, so onClose fires only when a view was actually
        // removed.
        val view = floatView ?: return
        windowManager.removeView(view)
        floatView = null
        listener?.onClose()
    }
}
