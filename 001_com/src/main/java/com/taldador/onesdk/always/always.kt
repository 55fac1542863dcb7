/*
 * Keeps one Context and uses it to check the manifest meta-data, open and close the SDK's screens,
 * show or hide the floating window and the loading screen, and send two kinds of signed report.
 * init has to run first: until mContext is set, most methods return without doing anything.
 * readManifest fills the shared oneSDKPlayerConfig singleton, and the report methods later read
 * that singleton to build their requests. Each report puts a few plain fields in an outer JSON
 * object, base64-encodes a nested payload under "Logs", signs the result into "SIGN", and posts it
 * on a new thread that only logs the outcome.
 */
package com.taldador.onesdk.always

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.taldador.onesdk.R
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.loading.oneSDKLoadingView
import com.taldador.onesdk.view.login.oneSDKAutoLoginView
import com.taldador.onesdk.view.login.oneSDKLoginView
import com.taldador.onesdk.view.login.oneSDKSelfLoginView
import com.taldador.onesdk.view.oneSDKBaseActivity
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView
import com.taldador.onesdk.view.showTips.oneSDKTipsView
import com.taldador.onesdk.view.suspensionWindow.oneSDKSyFloatView
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only a companion object, so every member is called as always.name with no instance.
 */
class always {
    companion object {
        /**
         * Used by every method that starts an activity, reads or writes stored values, or shows a
         * toast. It stays null until init runs, and most methods check it and return early while
         * it is null.
         */
        var mContext: Context? = null
        private val TAG = "always"

        fun init(context: Context) {
            // The first Context passed in wins. After init(a) and then init(b), mContext is still
            // a.
            if (null != mContext) {
                return
            }

            mContext = context
        }

        /**
         * Finishes each of the ten SDK screens whose static app reference is non-null at the time
         * of the call. Screens that are not open are skipped. This method does not need mContext.
         */
        fun closeView() {
            if (null != oneSDKLoginView.app) {
                oneSDKLoginView.app!!.finish()
            }

            if (null != oneSDKSelfLoginView.app) {
                oneSDKSelfLoginView.app!!.finish()
            }

            if (null != oneSDKSelfRegisterView.app) {
                oneSDKSelfRegisterView.app!!.finish()
            }

            if (null != oneSDKAutoLoginView.app) {
                oneSDKAutoLoginView.app!!.finish()
            }

            if (null != oneSDKTipsView.app) {
                oneSDKTipsView.app!!.finish()
            }

            if (null != oneSDKForgetView.app) {
                oneSDKForgetView.app!!.finish()
            }

            if (null != oneSDKUserInfoView.app) {
                oneSDKUserInfoView.app!!.finish()
            }

            if (null != oneSDKOpenWeb.app) {
                oneSDKOpenWeb.app!!.finish()
            }

            if (null != oneSDKEliminateTipsView.app) {
                oneSDKEliminateTipsView.app!!.finish()
            }

            if (null != oneSDKLoadingView.app) {
                oneSDKLoadingView.app!!.finish()
            }
        }

        /**
         * Reads eleven meta-data keys and checks them in a fixed order. It stops at the first key
         * that is missing or invalid, and shows a toast for that key. No config field is written
         * unless every check passes, so a failed read leaves oneSDKPlayerConfig as it was.
         */
        fun readManifest() {
            if (null == mContext) return

            val appId = oneSDKUtils.getMetaData(mContext!!, "appId")
            val appKey = oneSDKUtils.getMetaData(mContext!!, "appkey")
            val channelId = oneSDKUtils.getMetaData(mContext!!, "channelId")
            val platformId = oneSDKUtils.getMetaData(mContext!!, "platformId")
            val adjustToken = oneSDKUtils.getMetaData(mContext!!, "adjustToken")
            val adjustState = oneSDKUtils.getMetaData(mContext!!, "adjustState")
            val googleID = oneSDKUtils.getMetaData(mContext!!, "google_client_id")
            val isAPK = oneSDKUtils.getMetaData(mContext!!, "isAPK")
            val fbAppId = oneSDKUtils.getMetaData(mContext!!, "facebook_app_id")
            val fbScheme = oneSDKUtils.getMetaData(mContext!!, "fb_login_protocol_scheme")
            val fbToken = oneSDKUtils.getMetaData(mContext!!, "facebook_client_token")

            // Only the first failure is reported. If appId and appKey are both empty, the user
            // sees the noappid toast and nothing about appKey.
            if (appId.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.noappid))
                return
            }

            if (appKey.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.noappkey))
                return
            }

            if (channelId.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nochannelId))
                return
            }

            if (platformId.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.noplatformId))
                return
            }

            if (adjustToken.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.noadjustToken))
                return
            }

            if (adjustState.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.noadjustState))
                return
            }

            // The comparison is an exact, case-sensitive string match, so only "1" or "2" pass. A
            // value such as "01" or " 1" gets the notadjustState toast.
            if (!adjustState.equals("1") && !adjustState.equals("2")) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.notadjustState))
                return
            }

            if (googleID.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nogoogleclientid))
                return
            }

            if (isAPK.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.noisapk))
                return
            }

            // isAPK follows the same "1"/"2" rule. updateSDKUserLogs later reads "1" as apk and
            // any other value as aab.
            if (!isAPK.equals("1") && !isAPK.equals("2")) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.notisapk))
                return
            }

            if (fbAppId.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nofbAppID))
                return
            }


            if (fbScheme.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nofbScheme))
                return
            }


            if (fbToken.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nofbToken))
                return
            }

            // The app key and the Facebook client token are secrets and are not written to the log
            oneSDKLogUtils.d(TAG, "APPID is $appId APPKEY is *** CHANNEL_ID is $channelId PLATFORM_ID is $platformId adjustToken is $adjustToken adjustState is $adjustState googleID is $googleID isAPK is $isAPK fbAppId is $fbAppId fbScheme is $fbScheme fbToken is ***")

            oneSDKPlayerConfig.getInstance().appId = appId
            oneSDKPlayerConfig.getInstance().appKey = appKey
            oneSDKPlayerConfig.getInstance().channelId = channelId
            oneSDKPlayerConfig.getInstance().platformId = platformId
            // This value does not come from the manifest. It is loaded from stored values under
            // "phone_md5_code", and the report bodies send it under that same key.
            oneSDKPlayerConfig.getInstance().macAddress = oneSDKUtils.permanentLoad(mContext!!, "phone_md5_code")
            oneSDKPlayerConfig.getInstance().adjustToken = adjustToken
            oneSDKPlayerConfig.getInstance().adjustState = adjustState
            oneSDKPlayerConfig.getInstance().googleID = googleID
            oneSDKPlayerConfig.getInstance().isAPK = isAPK
            // Set only at the end of a run where every check passed, so it shows that all manifest
            // values were read.
            oneSDKPlayerConfig.getInstance().isAllAllocationInManifest = true
        }

        /**
         * Gets the float view instance for mContext, shows it, and then passes a new
         * oneSDKFloatViewListener. The listener is attached after show, on every call.
         */
        fun showSyFloatView() {
            if (null == mContext) return

            if (null != mContext) {
                val floatView = oneSDKSyFloatView.getInstance(mContext!!)
                floatView.show()
            }

            oneSDKSyFloatView.getInstance(mContext!!).setListener(oneSDKFloatViewListener())
        }

        /**
         * Calls close on the instance that getInstance returns for mContext, the same way
         * showSyFloatView obtains it.
         */
        fun hideFloatView() {
            if (null == mContext) return

            if (null != mContext) {
                val floatView = oneSDKSyFloatView.getInstance(mContext!!)
                floatView.close()
            }
        }

        /**
         * Sets the in-memory session fields to empty strings. It touches neither stored values
         * (clearCache handles those) nor the manifest fields, and it needs no Context.
         */
        fun clearSDKAllInfo() {
            oneSDKPlayerConfig.getInstance().name = ""
            oneSDKPlayerConfig.getInstance().uid = ""
            oneSDKPlayerConfig.getInstance().token = ""
            oneSDKPlayerConfig.getInstance().account = ""
            oneSDKPlayerConfig.getInstance().loginTime = ""
            oneSDKPlayerConfig.getInstance().overdueTime = ""
            oneSDKPlayerConfig.getInstance().registerTime = ""
            oneSDKPlayerConfig.getInstance().loginType = ""
        }

        /**
         * loginType 1 opens oneSDKLoginView. Any other value, for example 0 or 2, opens
         * oneSDKAutoLoginView. closeView runs first so other SDK screens are finished before the
         * login screen starts.
         */
        fun openLoginView(loginType: Int) {
            if (null == mContext) return

            closeView()

            if (loginType == 1) {
                if (null != oneSDKLoginView.app) {//已经打开了，就不需要再打开了
                    return
                }

                var intent = Intent(mContext, oneSDKLoginView::class.java)
                mContext!!.startActivity(intent)
            } else {
                if (null != oneSDKAutoLoginView.app) {//已经打开了，就不需要再打开了
                    return
                }

                var intent = Intent(mContext, oneSDKAutoLoginView::class.java)
                mContext!!.startActivity(intent)
            }
        }

        /**
         * Writes empty strings to four stored keys and clears macAddress in memory only. The
         * stored "phone_md5_code" is not written here, so the next readManifest loads it again.
         */
        fun clearCache() {
            if (null == mContext) return

            oneSDKUtils.permanentSave(mContext!!, "onesdk_access_account", "")
            oneSDKUtils.permanentSave(mContext!!, "onesdk_access_token", "")
            oneSDKUtils.permanentSave(mContext!!, "onesdk_access_logintype", "")
            oneSDKPlayerConfig.getInstance().macAddress = ""
            oneSDKUtils.permanentSave(mContext!!, "onesdk_access_nickName", "")
        }

        /**
         * Starts a new loading activity on each call. Unlike openLoginView, it does not check
         * whether one is already showing.
         */
        fun showLoading() {
            if (null == mContext) return

            var intent = Intent(mContext, oneSDKLoadingView::class.java)
            mContext!!.startActivity(intent)
        }

        /**
         * Needs no Context. It does nothing unless oneSDKLoadingView reports that it is loading.
         */
        fun hideLoading() {
            if (!oneSDKLoadingView.isLoading()) return

            oneSDKLoadingView.hideLoading()
        }

        /**
         * Checks for a network connection and for a non-empty endpoint in the config. If the
         * endpoint is empty, it shows a toast, calls doSDKInterfaceInfo and returns. This report
         * is then dropped, and the caller must call again later.
         */
        fun updateSDKUserLogs() {
            if (null == mContext) return

            if (!oneSDKUtils.isConnectNetwork(mContext!!)) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }

            if (oneSDKPlayerConfig.getInstance().updateUserLogsFuncName.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))
                oneSDKBaseActivity.doSDKInterfaceInfo()
                return
            }

            // Only isAPK "1" gives "apk". Any other value, including an empty string, gives "aab".
            var equipmentType = "apk"
            if (!oneSDKPlayerConfig.getInstance().isAPK.equals("1")) {
                equipmentType = "aab"
            }

            var mineJson = JSONObject()

            // obj holds the fields that are signed directly. The device and user details go into
            // mineJson, which is sent as one base64 string under "Logs", so the signature covers
            // that encoded string and not each detail.
            var obj = JSONObject()
            obj.put("CHANNEL_ID", oneSDKPlayerConfig.getInstance().channelId)
            obj.put("phone_md5_code", oneSDKPlayerConfig.getInstance().macAddress)
            obj.put("APPID", oneSDKPlayerConfig.getInstance().appId)
            obj.put("PLATFORM_ID", oneSDKPlayerConfig.getInstance().platformId)

            mineJson.put("sdk", oneSDKUtils.getSDK())
            mineJson.put("model", oneSDKUtils.getModel())
            mineJson.put("release", oneSDKUtils.getRelease())
            mineJson.put("totalMemory", oneSDKUtils.getTotalMemory(mContext!!))
            mineJson.put("availMemory", oneSDKUtils.getAvailMemory(mContext!!))
            mineJson.put("totalInternalSize", oneSDKUtils.getTotalInternalSize())
            mineJson.put("availableInternalSize", oneSDKUtils.getAvailableInternalSize())
            mineJson.put("totalSDSize", oneSDKUtils.getTotalSDSize())
            mineJson.put("availableSDSize", oneSDKUtils.getAvailableSDSize())
            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().uid)
            mineJson.put("account", oneSDKPlayerConfig.getInstance().account)
            mineJson.put("regist_time", oneSDKPlayerConfig.getInstance().registerTime)
            mineJson.put("phone_system", "android")
            mineJson.put("equipmentType", equipmentType)
            mineJson.put("type", oneSDKPlayerConfig.getInstance().loginType)
            oneSDKLogUtils.d(TAG, "updateSDKUserLogs mineJson is ${mineJson}")
            obj.put("Logs", oneSDKUtils.base64Encode(mineJson.toString()))

            // The signature is computed after "Logs" is added and before "SIGN" is added, so SIGN
            // is not part of its own input. A field put into obj after this step would be sent but
            // not covered by the signature.
            val newSign = oneSDKUtils.sortAndSHA256(obj)
            oneSDKLogUtils.d(TAG, "updateSDKUserLogs newSign is $newSign")
            obj.put("SIGN", newSign)

            // Each call starts a new thread, so the blocking post stays off the caller's thread.
            // Nothing is returned to the caller; the result only reaches the log.
            Thread(Runnable {
                val url = oneSDKPlayerConfig.getInstance().updateUserLogsFuncName
                oneSDKLogUtils.d(TAG, "updateSDKUserLogs url is $url")
                val result = oneSDKHttpManager.post(url, obj)
                oneSDKLogUtils.d(TAG, "updateSDKUserLogs result is $result")

                // A body that is not valid JSON or has no "code" key throws JSONException and
                // becomes "", which counts as failure. getString converts numbers to text, so
                // {"code":200} gives "200" and counts as success.
                val code = try { JSONObject(result).getString("code") } catch (e: JSONException) { "" }
                if (code.equals("200")) {
                    oneSDKLogUtils.d(TAG, "updateSDKUserLogs success")
                } else {
                    oneSDKLogUtils.d(TAG, "updateSDKUserLogs failed")
                }
            }).start()
        }

        /**
         * Follows the same steps as updateSDKUserLogs. The payload is the role and zone values
         * passed in, plus the user id from the config.
         */
        fun updateGameInfo(
            roleId: String,
            nickName: String,
            gameGrade: String,
            zoneId: String,
            zoneName: String,
            sid: String
        ) {
            if (null == mContext) return

            if (!oneSDKUtils.isConnectNetwork(mContext!!)) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }

            if (oneSDKPlayerConfig.getInstance().updateGameInfoFuncName.isEmpty()) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed))
                oneSDKBaseActivity.doSDKInterfaceInfo()
                return
            }

            // The outer fields match those in updateSDKUserLogs, so both reports are signed over
            // the same four base keys plus Logs.
            var obj = JSONObject()
            obj.put("CHANNEL_ID", oneSDKPlayerConfig.getInstance().channelId)
            obj.put("phone_md5_code", oneSDKPlayerConfig.getInstance().macAddress)
            obj.put("APPID", oneSDKPlayerConfig.getInstance().appId)
            obj.put("PLATFORM_ID", oneSDKPlayerConfig.getInstance().platformId)

            var gameJson = JSONObject()
            gameJson.put("user_id", oneSDKPlayerConfig.getInstance().uid)
            gameJson.put("role_id", roleId)
            gameJson.put("nickName", nickName)
            gameJson.put("game_grade", gameGrade)
            gameJson.put("zoneId", zoneId)
            gameJson.put("zoneName", zoneName)
            gameJson.put("sid", sid)
            oneSDKLogUtils.d(TAG, "updateGameInfo mineJson is ${gameJson}")
            // The game fields reach the server only inside this base64 string. They are covered by
            // the signature only through it.
            obj.put("Logs", oneSDKUtils.base64Encode(gameJson.toString()))

            // As in updateSDKUserLogs, this sign must be computed after Logs is set and before
            // SIGN is added.
            val newSign = oneSDKUtils.sortAndSHA256(obj)
            oneSDKLogUtils.d(TAG, "updateGameInfo newSign is $newSign")
            obj.put("SIGN", newSign)

            // Starts a new thread for this post, the same way updateSDKUserLogs does. Success or
            // failure is only logged.
            Thread(Runnable {
                val url = oneSDKPlayerConfig.getInstance().updateGameInfoFuncName
                oneSDKLogUtils.d(TAG, "updateGameInfo url is $url")
                val result = oneSDKHttpManager.post(url, obj)
                oneSDKLogUtils.d(TAG, "updateGameInfo result is $result")

                // Only the exact string "200" counts as success. A body that cannot be parsed or
                // has no code is logged as failed.
                val code = try { JSONObject(result).getString("code") } catch (e: JSONException) { "" }
                if (code.equals("200")) {
                    oneSDKLogUtils.d(TAG, "updateGameInfo success")
                } else {
                    oneSDKLogUtils.d(TAG, "updateGameInfo failed")
                }
            }).start()
        }
    }
}
