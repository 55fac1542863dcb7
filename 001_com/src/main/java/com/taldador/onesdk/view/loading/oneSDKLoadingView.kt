/*
 * Shows a full-width, vertically centred activity whose image spins until it is hidden. The
 * companion keeps the shared state: onCreate stores the live instance and the spinning image
 * there, isLoading() reports the flag, and hideLoading() stops the spin and finishes the stored
 * instance.
 */
package com.taldador.onesdk.view.loading

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.view.oneSDKBaseActivity

class oneSDKLoadingView : oneSDKBaseActivity() {

    companion object {
        /**
         * Set true in onCreate and false in hideLoading; isLoading() only reports it.
         */
        var isloading = false
        var texture : ImageView? = null

        /**
         * If app is null, as after onDestroy, this only resets the flag and finishes nothing.
         */
        fun hideLoading() {
            texture?.clearAnimation()
            isloading = false
            app?.finish()
        }

        fun isLoading() : Boolean {
            return isloading
        }

        @SuppressLint("StaticFieldLeak")
        var app : oneSDKLoadingView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_loading)
        oneSDKApplication.instance.addActivity(this)
        app = this
        TAG = "oneSDKLoadingView"

        // WRAP_CONTENT == -2
        window.setLayout( WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        // 设置转动的贴图
        val animationSet = AnimationSet(true)
        // Turns from 0 to 359 degrees about the image's centre (0.5 of its own width and height).
        // A 500 ms turn with a linear interpolator gives a steady two turns per second, repeated
        // until hideLoading clears it.
        val rotateAnimation = RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.startOffset = 0
        rotateAnimation.duration = 500
        animationSet.interpolator = LinearInterpolator()
        animationSet.addAnimation(rotateAnimation)

        isloading = true
        texture = findViewById(R.id.loadTexture)
        texture?.startAnimation(animationSet)
    }

    override fun onDestroy() {
        super.onDestroy()
        app = null
    }
}
