/*
 * Gives the game one static entry point to start the SDK, log in, switch account, pay, track
 * events and report role data, and routes results back to the game's listeners. initSDK must run
 * first: it stores the context and calls initAll, which registers mHandler with
 * oneSDKGameJniHelper. Results arrive as main-looper messages carrying a JSON string under
 * "value". The handler sends each message to the login, pay or switch callback, which updates the
 * shared oneSDKPlayerConfig singleton and calls the listener that the matching send method stored
 * there.
 */
package com.taldador.onesdk.onesdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.always.always
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.listener.loginListen
import com.taldador.onesdk.listener.payListen
import com.taldador.onesdk.listener.switchListen
import com.taldador.onesdk.payManager.oneSDKOrderInfo
import com.taldador.onesdk.payManager.oneSDKPayManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.login.oneSDKAutoLoginView
import com.taldador.onesdk.view.login.oneSDKLoginView
import com.taldador.onesdk.view.login.oneSDKThridLogin
import org.json.JSONException
import org.json.JSONObject

class oneSDK{
    companion object {
        private val TAG = "oneSDK"
        /**
         * Set once by initSDK. While it is null, every public method does nothing. The private
         * callbacks dereference it with !!, so they depend on initSDK having run.
         */
        private var context: Context? = null
        /**
         * Bound to the main looper, so the callbacks that show toasts and touch views run on the
         * UI thread whichever thread posts the message. Message ids not matched below are only
         * logged.
         */
        private var mHandler: Handler = object :Handler(Looper.getMainLooper()) {
            override fun handleMessage(info: Message) {
                super.handleMessage(info)
                oneSDKLogUtils.d(TAG, "id ${info.what}")
                when(info.what){
                    // Manual login and auto login report through the same callback.
                    oneSDKGameJniHelper.LOGIN_REQUEST,oneSDKGameJniHelper.AUTO_LOGIN_REQUEST ->{    //login
                        // A missing "value" key gives null, and the template turns it into the
                        // text "null". That text is not empty, so it fails JSON parsing and
                        // reaches the listener's onFailed.
                        val value = info.data.getString("value")
                        onLoginCallback("$value")
                    }
                    oneSDKGameJniHelper.PAY_REQUEST ->{ // payment
                        val value = info.data.getString("value")
                        onPayCallback("$value")
                    }
                    oneSDKGameJniHelper.SWITCH_ACCOUNT_REQUEST ->{  //changeAccount
                        val value = info.data.getString("value")
                        // Because of the template, a null value arrives as "null", which is
                        // non-empty and selects the delete-account toast.
                        onSwitchAccountCallback("$value")
                    }
                }
            }
        }

        /**
         * The steps run in a fixed order. always must read the manifest before
         * isAllAllocationInManifest is checked, and the handler is registered before third-party
         * login and payment are set up. If the manifest check fails, the method toasts and stops,
         * but context stays set, so a second initSDK call returns early.
         */
        private fun initAll(){
            if (context == null){
                return
            }
            always.init(context!!)
            always.readManifest()

            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return
            }
            oneSDKGameJniHelper.init(this.mHandler, context!!)  //register handler

            val application = oneSDKApplication.instance
            // The cast requires the context given to initSDK to be an Activity; that Activity is
            // added to the application's list.
            application.addActivity(context as Activity)

            oneSDKThridLogin.init()

            oneSDKPayManager.initPay(context!!)  //third-party initPay
        }

        /**
         * Empty input is dropped without calling the listener. Text that is not JSON becomes a
         * failure with an empty code and the raw text as msg. A parsed object succeeds only when
         * code is "200"; any other code is a failure.
         */
        private fun onLoginCallback(value: String){
            if (value.isEmpty()){
                return
            }
            val listen = oneSDKPlayerConfig.getInstance().loginListener
            if (listen == null){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noLoginListener))
                return
            }
            oneSDKLogUtils.d(TAG, "onLoginCallback value received")
            val info = JSONObject()
            // Example: value "timeout" cannot be parsed, so the listener's onFailed receives
            // {"code":"","msg":"timeout"}.
            val result = try { JSONObject(value) } catch (e: JSONException) {
                listen.onFailed(info.put("code", "").put("msg", value))
                return
            }
            // getString throws JSONException when "code" or "msg" is absent. That exception is not
            // caught here, so neither listener method runs.
            val code = result.getString("code")
            val errorInfo = result.getString("msg")
            // getString turns a numeric 200 into "200", so a number or a string in the JSON both
            // match.
            if (code == "200"){
                //login success
                val uid = result.getString("user_id")
                val thirdId = result.getString("unique_id")
                val account = result.getString("account")
                val name = result.getString("name")
                val expires = result.getString("online")
                val accessToken = result.getString("access_token")
                val timestamp = result.getString("regist_time")
                val loginType = result.getString("type")
                val loginTime = result.getString("logintime")

                // The session is copied into the shared config so other SDK parts can read the
                // current user.
                oneSDKPlayerConfig.getInstance().name = name
                oneSDKPlayerConfig.getInstance().token = accessToken
                oneSDKPlayerConfig.getInstance().uid = uid
                oneSDKPlayerConfig.getInstance().loginTime = loginTime
                oneSDKPlayerConfig.getInstance().account = account
                oneSDKPlayerConfig.getInstance().overdueTime = expires
                oneSDKPlayerConfig.getInstance().registerTime = timestamp
                oneSDKPlayerConfig.getInstance().loginType = loginType

                //store the login type and nick_name
                oneSDKUtils.permanentSave(context!!, "onesdk_access_logintype", loginType)
                oneSDKUtils.permanentSave(context!!, "onesdk_access_nickName", name)

                // The game's success object holds only code, name, token, uid, loginType and
                // unique_id. Account, expiry, registration time and login time are kept only in
                // config.
                info.put("code", result.getString("code"))
                info.put("name", name)
                info.put("token", accessToken)
                info.put("uid", uid)
                info.put("loginType", loginType)
                info.put("unique_id", thirdId)

                // sendLogin reads these two keys on the next login. When both are non-empty, it
                // opens the auto-login view instead of the manual one.
                oneSDKUtils.permanentSave(context!!, "onesdk_access_token", result.getString("access_token"))
                oneSDKUtils.permanentSave(context!!, "onesdk_access_account", account)
                //upload the user logs
                always.updateSDKUserLogs()

                // The listener is called after the session is saved, and before the float view is
                // shown and the login view is closed.
                oneSDKPlayerConfig.getInstance().loginListener?.onSuccess(info)

                // show the float icon
                always.showSyFloatView()
                always.closeView()
            }else{
                info.put("msg", errorInfo)
                info.put("code", result.getString("code"))

                // Clearing both keys makes the next sendLogin open the manual login view.
                oneSDKUtils.permanentSave(context!!, "onesdk_access_token", "")
                oneSDKUtils.permanentSave(context!!, "onesdk_access_account", "")

                oneSDKPlayerConfig.getInstance().loginListener?.onFailed(info)
            }
        }

        /**
         * The teardown runs even when no listener is set; a missing listener only adds a toast.
         * The toast shown depends only on whether value is empty.
         */
        private fun onSwitchAccountCallback(value: String?){
            if (oneSDKPlayerConfig.getInstance().switchAccountListener == null){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noSwitchAccountListener))
            }
            if (value == null || value.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.switchSuccess))
            }else{
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.deleteAccount))
            }
            // 1、clear the cache info
            always.clearCache()
            // 2、hide the icon
            always.hideFloatView()
            // 3、clear all SDK info
            always.clearSDKAllInfo()
            // 4、close the view
            always.closeView()
            // 5、log out of third-party accounts
            oneSDKThridLogin.facebookLogout()
            // Google logout needs a live reference from a login screen, so it runs once for each
            // of the two screens whose app field is set.
            oneSDKLoginView.app?.let {
                oneSDKThridLogin.googleLogout(it)
            }
            oneSDKAutoLoginView.app?.let {
                oneSDKThridLogin.googleLogout(it)
            }
            // 6、change account interface
            oneSDKPlayerConfig.getInstance().switchAccountListener?.onSwitchAccountResult()
        }

        /**
         * The listener check comes before the empty check, so a missing listener shows a toast
         * even for empty input. Non-JSON text fails with an empty code and the raw text. Code
         * "200" passes the whole parsed object to onSuccess unchanged.
         */
        private fun onPayCallback(value: String){
            if (oneSDKPlayerConfig.getInstance().payListener == null){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noPayListener))
                return
            }
            if (value.isEmpty()){
                return
            }
            oneSDKLogUtils.d(TAG, "onPayCallback is $value")
            val info = try { JSONObject(value) } catch (e: JSONException) {
                oneSDKPlayerConfig.getInstance().payListener?.onFailed(JSONObject().put("code", "").put("msg", value))
                return
            }
            // getString throws if "code" is absent, and then neither listener method is called.
            val code = info.getString("code")
            if (code == "200"){
                oneSDKPlayerConfig.getInstance().payListener?.onSuccess(info)
            }else{
                oneSDKPlayerConfig.getInstance().payListener?.onFailed(info)
            }
        }

        @JvmStatic
        fun initSDK(mContext: Context){
            oneSDKLogUtils.e(TAG, "init 111")
            if (context != null){
                return
            }
            this.context = mContext
            initAll()
        }

        @JvmStatic
        fun sendLogin(listen: loginListen){
            if (context == null){
                return
            }
            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return
            }
            if (!oneSDKUtils.isConnectNetwork(context!!)){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nonetwork))
                return
            }
            val token = oneSDKUtils.permanentLoad(context!!, "onesdk_access_token")
            val third = oneSDKUtils.permanentLoad(context!!, "onesdk_access_account")
            // The token is masked in the log as "***" when present; the account is logged as is.
            oneSDKLogUtils.e(TAG, "access_token is ${if (token.isEmpty()) "" else "***"} access is $third")
            if (token.isEmpty() || third.isEmpty()){
                if (oneSDKLoginView.app != null){
                    return
                }
                val intent = Intent(context, oneSDKLoginView::class.java)
                context!!.startActivity(intent)
            }else{
                val intent = Intent(context, oneSDKAutoLoginView::class.java)
                context!!.startActivity(intent)
            }
            oneSDKPlayerConfig.getInstance().loginListener = listen
        }

        @JvmStatic
        fun sendSwitchAccount(listen: switchListen){
            if (context == null){
                return
            }
            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return
            }
            oneSDKGameJniHelper.sendSwitchAccount("")
            oneSDKPlayerConfig.getInstance().switchAccountListener = listen
        }

        @JvmStatic
        fun sendPay(info: oneSDKOrderInfo, listen: payListen){
            if (context == null){
                return
            }
            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return
            }
            if (!oneSDKUtils.isConnectNetwork(context!!)){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nonetwork))
                return
            }
            // payCode, oid, playerId, playerName and serverId fall back to "" when null, so a null
            // fails the empty checks below. Example: payCode null gives "" and shows the nopayCode
            // toast.
            val payCode = "${info.payCode ?: ""}"
            val oid = "${info.oid ?: ""}"
            // adPayId, playerLevel, playerVipLevel and serverName have no fallback, so a null in
            // any of them would be sent as the text "null". None of them is validated.
            val adPayId = "${info.adPayId}"
            val roleId = "${info.playerId ?: ""}"
            val roleName = "${info.playerName ?: ""}"
            val roleLevel = "${info.playerLevel}"
            val vip = "${info.playerVipLevel}"
            val serverId = "${info.serverId ?: ""}"
            val serverName = "${info.serverName}"
            val rmb = info.rmb
            val doller = info.doller
            val orderNumber = info.orderNumber
            // Checks run in this order, and the first failure shows its toast and returns before
            // the listener is stored.
            if (payCode.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nopayCode))
                return
            }
            if (oid.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nooid))
                return
            }
            if (roleName.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noplayerName))
                return
            }
            if (roleId.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noplayerId))
                return
            }
            if (serverId.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noserverId))
                return
            }
            // rmb, doller and orderNumber must be strictly positive; zero is rejected like a
            // negative value.
            if (rmb <= 0){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.rmb))
                return
            }
            if (doller <= 0){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.doller))
                return
            }
            if (orderNumber <= 0){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.orderNumberZero))
                return
            }
            // The listener is stored before the order is placed, so a result that arrives later
            // finds it.
            oneSDKPlayerConfig.getInstance().payListener = listen
            oneSDKPayManager.placeOrder(payCode, oid, adPayId, roleId, roleName, roleLevel, vip, serverId, serverName, rmb, doller, orderNumber)
        }

        @JvmStatic
        fun sendSDKTrack(value: String){
            if (context == null || value.isEmpty()){
                return
            }
            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return
            }
            oneSDKLogUtils.d(TAG, "sendSDKTrack code is $value")
            val data = AdjustEvent(value)
            Adjust.trackEvent(data)
        }

        @JvmStatic
        fun getAPKState(): String{
            if (context == null){
                return ""
            }
            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return ""
            }
            return oneSDKPlayerConfig.getInstance().isAPK
        }

        @JvmStatic
        fun updateGameInfo(roleId: String, nickName: String, gameGrade: String, zoneId: String, zoneName: String, sid: String){
            if (context == null){
                return
            }
            val isInit = oneSDKPlayerConfig.getInstance().isAllAllocationInManifest
            if (!isInit){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noAllSuccess))
                return
            }
            if (roleId.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.noroleId))
                return
            }
            if (nickName.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nonickName))
                return
            }
            if (gameGrade.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nogameGrade))
                return
            }
            if (zoneId.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nozoneId))
                return
            }
            if (zoneName.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nozoneName))
                return
            }
            if (sid.isEmpty()){
                oneSDKToastUtils.show(context!!, oneSDKUtils.getValueFromXML(context!!, R.string.nosid))
                return
            }

            always.updateGameInfo(roleId, nickName, gameGrade, zoneId, zoneName, sid)
        }
    }
}
