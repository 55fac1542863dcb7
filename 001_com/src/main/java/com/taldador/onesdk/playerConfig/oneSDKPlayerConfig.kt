/*
 * Holds one shared, mutable set of SDK settings and session data: login results, server function
 * names, feature flags, app credentials, sign-in clients and listeners. Kotlin reads it through
 * instance and Java through getInstance(), and both return the same lazily created object. Other
 * code simply reads and writes the fields, with no checks or required order here. Only the
 * instance getter is synchronized; field access is not.
 */
package com.taldador.onesdk.playerConfig

import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.taldador.onesdk.listener.loginListen
import com.taldador.onesdk.listener.payListen
import com.taldador.onesdk.listener.switchListen

class oneSDKPlayerConfig {

    companion object {

        /**
         * The lazy delegate builds the object on first read, and each later call returns that same
         * object.
         */
        @get:Synchronized
        val instance: oneSDKPlayerConfig
            @JvmName("instance") get() = mInstance

        /**
         * Gives Java a static getInstance(); the renamed property getter avoids a JVM signature
         * clash with this method.
         */
        @JvmStatic
        fun getInstance() = instance

        private val mInstance: oneSDKPlayerConfig by lazy { oneSDKPlayerConfig() }
    }


    var name = ""
    var uid = ""
    var token: String = ""
    var account = ""
    var loginTime = ""
    var overdueTime = ""
    var loginType = ""
    var registerTime = ""
    var loginFuncName = ""
    var registerFuncName = ""
    var guestFuncName = ""
    var facebookLoginFuncName = ""
    var googleLoginFuncName = ""
    var forgetPasswordFuncName = ""
    var modifyPasswordFuncName = ""
    var bindFuncName = ""
    var submitForgetPasswordFuncName = ""
    var submitModifyPasswordFuncName = ""
    var submitBindFuncName = ""
    var logoutFuncName = ""
    /**
     * Fixes Java accessor names to these exact forms instead of Kotlin's default naming.
     */
    @get:JvmName("getpOrderFuncName")
    @set:JvmName("setpOrderFuncName")
    var pOrderFuncName = ""
    var payCallbackFuncName = ""
    var updateUserLogsFuncName = ""
    var updateGameInfoFuncName = ""
    var md5CodeFuncName = ""
    var clearAccountFuncName = ""
    var suspensionPayAddress = ""
    var gamePayAddress = ""
    var pH5CallbackStatusFuncName = ""
    var authloginFuncName = ""


    var idBtnIsCanShow = false
    var fbBtnIsCanShow = false
    var googleBtnIsCanShow = false
    var appId = ""
    var appKey = ""
    var channelId = ""
    var platformId = ""
    var macAddress = ""
    @get:JvmName("getIsGetSDKInterfaceInfo")
    @set:JvmName("setIsGetSDKInterfaceInfo")
    var isGetSDKInterfaceInfo = false
    @get:JvmName("getIsShowPayBtn")
    @set:JvmName("setIsShowPayBtn")
    var isShowPayBtn = false
    var adjustToken = ""
    var adjustState = ""
    var googleID = ""
    @get:JvmName("getIsAPK")
    @set:JvmName("setIsAPK")
    var isAPK = ""
    @get:JvmName("getIsAllAllocationInManifest")
    @set:JvmName("setIsAllAllocationInManifest")
    var isAllAllocationInManifest = false

    /**
     * Stays null until assigned elsewhere, so every reader must null-check.
     */
    var googleManager: GoogleSignInClient? = null
    var facebookManager: CallbackManager? = null
    var loginListener: loginListen? = null
    var payListener: payListen? = null
    var switchAccountListener: switchListen? = null


}
