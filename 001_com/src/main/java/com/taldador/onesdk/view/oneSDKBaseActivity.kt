/*
 * Base Activity for the SDK's screens that loads the server's interface configuration once and
 * shares it through the oneSDKPlayerConfig singleton. On the first onCreate with the config flag
 * unset, it checks the network, sets the flag and calls doSDKInterfaceInfo. That method signs the
 * base parameters with SHA-256, posts them on a background thread and, on code "200", copies
 * endpoint names and button flags into the config, stores phone_md5_code and updates the login
 * view's buttons. A failed reply clears the flag so a later onCreate retries. The companion keeps
 * the latest instance in app as the Context for that work.
 */
package com.taldador.onesdk.view

import android.app.Activity
import android.os.Bundle

import com.taldador.onesdk.R
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.payManager.oneSDKPayManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.login.oneSDKLoginView

import org.json.JSONException
import org.json.JSONObject

open class oneSDKBaseActivity: Activity() {
    companion object {
        /**
         * Set to the newest instance in onCreate; doSDKInterfaceInfo dereferences it with !!, so
         * it needs an activity to have been created first.
         */
        private var app: oneSDKBaseActivity? = null

        public var TAG = "oneSDKBaseActivity"

        /**
         * These values are read from oneSDKPlayerConfig when the companion is first initialized;
         * later changes to the config are not seen unless a field is reassigned, as macAddress is
         * after a successful request.
         */
        public var APPID: String? = oneSDKPlayerConfig.instance.appId

        public var APPKEY: String? = oneSDKPlayerConfig.instance.appKey

        public var CHANNEL_ID: String? = oneSDKPlayerConfig.instance.channelId

        public var PLATFORM_ID: String? = oneSDKPlayerConfig.instance.platformId

        /**
         * When the config holds an empty string, "1" is sent as phone_md5_code until the server's
         * value is stored.
         */
        public var macAddress: String? = if (oneSDKPlayerConfig.instance.macAddress.isEmpty()) "1" else oneSDKPlayerConfig.instance.macAddress

        /**
         * Only isAPK == "1" gives "apk"; any other value, including empty, gives "aab".
         */
        public val packageType = if (oneSDKPlayerConfig.instance.isAPK == "1") "apk" else "aab"

        /**
         * Holds the same five fields as the request body without SIGN; the signature is computed
         * over this object.
         */
        private fun baseInterfaceJson(): JSONObject {
            val baseJson = JSONObject()
            baseJson.put("APPID", APPID)
            baseJson.put("CHANNEL_ID", CHANNEL_ID)
            baseJson.put("EqType", packageType)
            baseJson.put("PLATFORM_ID", PLATFORM_ID)
            baseJson.put("phone_md5_code", macAddress)

            return baseJson
        }

        /**
         * Each getString and getJSONObject throws JSONException on a missing key, which stops the
         * copy partway with the earlier fields already written.
         */
        private fun setSDKInterfaceInfo(json: JSONObject) {
            val btnDic: JSONObject = json.getJSONObject("btn")

            oneSDKPlayerConfig.instance.loginFuncName = json.getString("loginFuncName")
            oneSDKPlayerConfig.instance.logoutFuncName = json.getString("logoutFuncName")
            oneSDKPlayerConfig.instance.registerFuncName = json.getString("registerFuncName")
            oneSDKPlayerConfig.instance.guestFuncName = json.getString("guestFuncName")
            oneSDKPlayerConfig.instance.facebookLoginFuncName = json.getString("facebookLoginFuncName")
            oneSDKPlayerConfig.instance.googleLoginFuncName = json.getString("googleLoginFuncName")
            oneSDKPlayerConfig.instance.forgetPasswordFuncName = json.getString("forgetPasswordFuncName")
            oneSDKPlayerConfig.instance.modifyPasswordFuncName = json.getString("modifyPasswordFuncName")
            oneSDKPlayerConfig.instance.bindFuncName = json.getString("bindFuncName")
            oneSDKPlayerConfig.instance.submitForgetPasswordFuncName = json.getString("submitForgetPasswordFuncName")
            oneSDKPlayerConfig.instance.submitModifyPasswordFuncName = json.getString("submitModifyPasswordFuncName")
            oneSDKPlayerConfig.instance.submitBindFuncName = json.getString("submitBindFuncName")
            oneSDKPlayerConfig.instance.updateUserLogsFuncName = json.getString("updateUserLogsFuncName")
            oneSDKPlayerConfig.instance.md5CodeFuncName = json.getString("md5CodeFuncName")
            oneSDKPlayerConfig.instance.pOrderFuncName = json.getString("pOrderFuncName")
            // Several response keys differ from their config fields: pOrderCallBackFuncName feeds
            // payCallbackFuncName, delUserFuncName feeds clearAccountFuncName, and the two
            // pH5PayMent keys feed the pay address fields.
            oneSDKPlayerConfig.instance.payCallbackFuncName = json.getString("pOrderCallBackFuncName")
            oneSDKPlayerConfig.instance.clearAccountFuncName = json.getString("delUserFuncName")
            oneSDKPlayerConfig.instance.suspensionPayAddress = json.getString("pH5PayMentFuncName")
            oneSDKPlayerConfig.instance.gamePayAddress = json.getString("pH5PayMentInGameFuncName")
            oneSDKPlayerConfig.instance.pH5CallbackStatusFuncName = json.getString("pH5CallbackStatusFuncName")
            oneSDKPlayerConfig.instance.updateGameInfoFuncName = json.getString("updateGameInfoFuncName")
            // A flag is true only for the exact string "1"; "0", "true" or "" all give false.
            oneSDKPlayerConfig.instance.idBtnIsCanShow = btnDic.getString("id_btn") == "1"
            oneSDKPlayerConfig.instance.fbBtnIsCanShow = btnDic.getString("facebook_btn") == "1"
            oneSDKPlayerConfig.instance.googleBtnIsCanShow = btnDic.getString("google_btn") == "1"
            oneSDKPlayerConfig.instance.authloginFuncName = json.getString("authloginFuncName")
            oneSDKPlayerConfig.instance.isShowPayBtn = json.getString("isShowPayBtn") == "1"

            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.loginFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.logoutFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.registerFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.guestFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.facebookLoginFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.googleLoginFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.forgetPasswordFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.modifyPasswordFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.bindFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.submitForgetPasswordFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.submitModifyPasswordFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.submitBindFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.updateUserLogsFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.md5CodeFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.pOrderFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.payCallbackFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.clearAccountFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.suspensionPayAddress)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.gamePayAddress)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.pH5CallbackStatusFuncName)
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.updateGameInfoFuncName)
            oneSDKLogUtils.d(TAG, if(oneSDKPlayerConfig.instance.isShowPayBtn) "true" else "false")
            oneSDKLogUtils.d(TAG, if(oneSDKPlayerConfig.instance.idBtnIsCanShow) "true" else "false")
            oneSDKLogUtils.d(TAG,  if(oneSDKPlayerConfig.instance.fbBtnIsCanShow) "true" else "false")
            oneSDKLogUtils.d(TAG, if(oneSDKPlayerConfig.instance.googleBtnIsCanShow) "true" else "false")
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.instance.authloginFuncName)
        }

        @JvmStatic
        public fun getBaseJson(): JSONObject {
            val baseJson = JSONObject()
            baseJson.put("CHANNEL_ID", CHANNEL_ID)
            baseJson.put("phone_md5_code", macAddress)
            baseJson.put("APPID", APPID)
            baseJson.put("PLATFORM_ID", PLATFORM_ID)

            return baseJson
        }

        @JvmStatic
        public fun doSDKInterfaceInfo() {
            // Sign over the base parameters, then send them together with the sign
            val sign = oneSDKUtils.sortAndSHA256(baseInterfaceJson())
            oneSDKLogUtils.d(TAG, "mineSign is " + sign)

            // Rebuilds the signed fields in the same form and adds SIGN last.
            val baseJson = JSONObject()
            baseJson.put("APPID", APPID)
            baseJson.put("CHANNEL_ID", CHANNEL_ID)
            baseJson.put("EqType", packageType)
            baseJson.put("PLATFORM_ID", PLATFORM_ID)
            baseJson.put("phone_md5_code", macAddress)
            baseJson.put("SIGN", sign)

            // The request runs off the main thread, since Android rejects network calls there.
            val interfaceThread = Thread {
                val jsonUrl = oneSDKUtils.getValueFromXML(app!!, R.string.initialURL)
                oneSDKLogUtils.d(TAG, jsonUrl)
                val jsonString = oneSDKHttpManager.post(jsonUrl, baseJson)
                oneSDKLogUtils.d(TAG, jsonString)
                // A reply that is not valid JSON becomes an empty object, so code is "" and the
                // failure branch runs.
                val initJson = try { JSONObject(jsonString) } catch (e: JSONException) { JSONObject() }
                val code = initJson.optString("code")

                if(code == "200"){
                    setSDKInterfaceInfo(initJson)

                    // The server's phone_md5_code is used only when the config has none; it is
                    // then saved permanently and copied into macAddress so later requests send it
                    // instead of "1".
                    if(oneSDKPlayerConfig.instance.macAddress.isEmpty()) {
                        oneSDKPlayerConfig.instance.macAddress = initJson.getString("phone_md5_code")
                        macAddress = oneSDKPlayerConfig.instance.macAddress
                        oneSDKUtils.permanentSave(app!!, "phone_md5_code", macAddress!!)
                    } else macAddress = oneSDKPlayerConfig.instance.macAddress

                    val btnDic: JSONObject = initJson.getJSONObject("btn")
                    // Passes the three button flags to the login view, matching the values
                    // setSDKInterfaceInfo stored.
                    oneSDKLoginView.setThreeBtnStatus(btnDic.getString("id_btn") == "1",
                        btnDic.getString("facebook_btn") == "1",
                        btnDic.getString("google_btn") == "1")
                } else {
                    // a later window asks again
                    oneSDKPlayerConfig.instance.isGetSDKInterfaceInfo = false
                    oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                }
            }

            interfaceThread.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the network check, so even an instance that returns early becomes the
        // context for later requests.
        app = this

        // The flag is set before the request starts, so activities created while it is in flight
        // do not send a second one; only a non-200 reply clears it.
        if (!oneSDKPlayerConfig.instance.isGetSDKInterfaceInfo) {
            if(!oneSDKUtils.isConnectNetwork(app!!)) {
                // The early return also skips setFinishOnTouchOutside below for this instance.
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork)); return
            }

            oneSDKPlayerConfig.instance.isGetSDKInterfaceInfo = true
            doSDKInterfaceInfo()
        }

        // Keeps the activity open when the user touches outside its window.
        setFinishOnTouchOutside(false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first, so purchases are queried again each time the
        // screen returns to the foreground.
        oneSDKPayManager.queryPurchasesAsync()
    }
}
