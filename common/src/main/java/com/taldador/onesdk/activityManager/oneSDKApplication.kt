/*
 * Starts Adjust when the application is created, using the adjustState and adjustToken metadata:
 * "1" selects the sandbox environment with warning logs, and "2" selects production with logging
 * suppressed. In either mode it registers lifecycle callbacks that record each resumed activity in
 * the shared activity manager and pass resume and pause on to Adjust. It also keeps a strong list
 * of the activities that callers add, and exit finishes them before it ends the process.
 */
package com.taldador.onesdk.activityManager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKUtils

open class oneSDKApplication : Application() {

    val mList = ArrayList<Activity>()

    companion object {
        private val mInstance by lazy { oneSDKApplication() }

        @JvmStatic
        val instance: oneSDKApplication
            @Synchronized
            get() = mInstance
    }

    private val TAG : String = "oneSDKApplication"

    override fun onCreate() {
        super.onCreate()

        oneSDKLogUtils.e(TAG, "application is called")

        val adjustState = oneSDKUtils.getMetaData(this, "adjustState")
        val adjustToken = oneSDKUtils.getMetaData(this, "adjustToken")
        // Only the exact values "1" and "2" start Adjust; with any other value neither Adjust nor
        // the callbacks are set up.
        if (adjustState.equals("1")) {
            val config = AdjustConfig(applicationContext,
                    adjustToken , AdjustConfig.ENVIRONMENT_SANDBOX)

            config.setLogLevel(LogLevel.WARN)
            config.setNeedsCost(true)

            Adjust.onCreate(config)
            registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        } else if (adjustState.equals("2")){
            val config = AdjustConfig(applicationContext,
                    adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION)

            config.setLogLevel(LogLevel.SUPRESS)
            config.setNeedsCost(true)

            Adjust.onCreate(config)
            registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        }
    }

    class AdjustLifecycleCallbacks : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        /**
         * The current activity is only updated on resume, so currentActivity stays empty until the
         * first activity reaches onResume.
         */
        override fun onActivityResumed(activity: Activity) {
            oneSDKActivityManager.instance.setCurrentActivity(activity)
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun addActivity(activity: Activity) {
        mList.add(activity)
    }

    fun exit() {
        try {
            for (activity in mList) {
                activity.finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block runs even if finishing an activity throws, so the process always
            // ends with status 0.
            System.exit(0)
        }
    }

}
