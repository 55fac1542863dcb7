/*
 * Keeps the most recently set Activity behind a weak reference guarded by one lock, so callers
 * read it or null without holding it in memory; one lazily built manager is shared through
 * instance.
 */
package com.taldador.onesdk.activityManager

import android.app.Activity
import java.lang.ref.WeakReference

class oneSDKActivityManager {

    private var sCurrentActivityWeakRef: WeakReference<Activity>? = null

    private val activityUpdateLock = Any()

    val currentActivity: Activity?
        get() = synchronized(activityUpdateLock) {
            sCurrentActivityWeakRef.let {
                // Returns null both before any activity has been set and after the referenced one
                // has been garbage-collected.
                return it?.get()
            }
        }

    companion object {
        private val mInstance by lazy { oneSDKActivityManager() }
        @JvmStatic
        val instance: oneSDKActivityManager
            @Synchronized
            get() = mInstance
    }

    fun setCurrentActivity(activity: Activity) {
        synchronized(activityUpdateLock) {
            sCurrentActivityWeakRef = WeakReference(activity)
        }
    }

}
