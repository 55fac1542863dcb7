/*
 * Offers a guest-login confirmation panel. Confirming posts a signed request built only from the
 * getBaseJson fields to the guest endpoint, and a non-empty reply goes to the game as a login
 * result through oneSDKGameJniHelper.sendLogin. The click handler first checks network access and
 * whether oneSDKPlayerConfig holds a guest endpoint, and if not it calls doSDKInterfaceInfo and
 * stops. The companion app field points at the live instance between onCreate and onDestroy and
 * serves as the Context for the checks and toasts.
 */
package com.taldador.onesdk.view.showTips

import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager.LayoutParams
import android.widget.Button
import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.oneSDKBaseActivity
import org.json.JSONObject

class oneSDKTipsView : oneSDKBaseActivity(){
    companion object
    {
        // The click handler dereferences this with !!, so it must be set in onCreate before any
        // press.
        var app: oneSDKTipsView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 填充布局
        setContentView(R.layout.activity_one_sdk_tips)
        //  加入管理
        oneSDKApplication.instance.addActivity(this)
        app = this
        // sdk log tag
        TAG = "oneSDKSelfLoginView"
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        // 確認按鈕，遊客登入
        val oneSDKLogin = findViewById<Button>(R.id.confirmBtn)
        // 綁定監聽事件
        oneSDKLogin.setOnClickListener {
            // 判斷網路
            if (!oneSDKUtils.isConnectNetwork(app!!)) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
                return@setOnClickListener;
            }
            // 沒拿到接口取消本次請求
            if (oneSDKPlayerConfig.instance.guestFuncName.isEmpty()) {
                oneSDKToastUtils.show(
                    app!!,
                    oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed)
                )
                // Besides the toast, this press calls doSDKInterfaceInfo and then ends, so a later
                // press is needed to log in.
                doSDKInterfaceInfo()
                return@setOnClickListener;
            }
            doGuestLogin()
        }
        // 創建一個按鈕，否定事件
        val oneSDKBack = findViewById<Button>(R.id.backBtn)
        // 綁定監聽事件
        oneSDKBack.setOnClickListener {
            finish()
        }
    }

    fun doGuestLogin()
    {
        val postData: JSONObject = getBaseJson()
        // No fields are added beyond the base JSON, so the signature covers only those. SIGN is
        // appended after hashing.
        val newSign: String = oneSDKUtils.sortAndSHA256(postData)
        oneSDKLogUtils.d(TAG, "doGuestLogin newSign is $newSign")
        postData.put("SIGN", newSign)
        // The post runs off the main thread. Unlike registration, the reply's code is not
        // inspected before it is forwarded.
        Thread {
            val url: String = oneSDKPlayerConfig.instance.guestFuncName
            oneSDKLogUtils.d(TAG, "doGuestLogin url is $url")
            val result: String = oneSDKHttpManager.post(url, postData)
            oneSDKLogUtils.d(TAG, "doGuestLogin result is $result")
            // return@Thread leaves the thread's lambda, so an empty post result ends it without
            // notifying the game.
            if (result.isEmpty()) return@Thread
            // 回傳登入結果給遊戲
            oneSDKGameJniHelper.sendLogin(result)
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清空實例
        app = null
    }
}
