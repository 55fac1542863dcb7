/*
 * Shows a confirmation panel for deleting the current account, with the delete button locked for a
 * fifteen-second countdown before it can be pressed. onCreate disables the button and starts a
 * CountDownTimer: onTick rewrites the label, and onFinish re-enables the button. Pressing the
 * button checks the network and the clear-account endpoint, calling doSDKInterfaceInfo when the
 * endpoint is empty. Otherwise doClearAccount posts a signed request carrying the player's uid and
 * loginType on a background thread. A non-empty reply goes to the game through
 * oneSDKGameJniHelper.sendSwitchAccount, and onDestroy cancels the timer.
 */
package com.taldador.onesdk.view.showTips

import android.os.Bundle
import android.os.CountDownTimer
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

class oneSDKEliminateTipsView : oneSDKBaseActivity(){
    companion object
    {
        var app: oneSDKEliminateTipsView? = null
    }
    /**
     * Kept as a field so onDestroy can cancel it. Without that, pending ticks would keep touching
     * confirmBtn after the activity is gone.
     */
    private var timer: CountDownTimer? = null
    /**
     * The seconds shown on the label. It starts at 15, drops by one after each tick and is reset
     * to 15 in onFinish.
     */
    private var countDown = 0
    private var confirmBtn: Button? = null

    private fun doClearAccount()
    {
        val postData: JSONObject = getBaseJson()
        postData.put("user_id", oneSDKPlayerConfig.instance.uid)
        postData.put("loginType", oneSDKPlayerConfig.instance.loginType)
        postData.put("token", "1")
        // The signature is taken after user_id, loginType and token are set, and SIGN is added
        // last so it is not part of its own hash.
        val newSign: String = oneSDKUtils.sortAndSHA256(postData)
        oneSDKLogUtils.d(TAG, "doClearAccount newSign is $newSign")
        postData.put("SIGN", newSign)
        Thread {
            run {
                val url: String = oneSDKPlayerConfig.instance.clearAccountFuncName
                oneSDKLogUtils.d(TAG, "doClearAccount url is $url")
                val result: String = oneSDKHttpManager.post(url, postData)
                oneSDKLogUtils.d(TAG, "doClearAccount result is $result")
                // With an empty response the thread ends without telling the game anything.
                if (result.isEmpty()) return@run
                // 通知遊戲切換帳號
                oneSDKGameJniHelper.sendSwitchAccount(result)
            }
        }.start()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 填充布局
        setContentView(R.layout.activity_one_sdk_eliminate)
        //  加入管理
        oneSDKApplication.instance.addActivity(this)
        app = this
        // sdk log tag
        TAG = "oneSDKEliminateTipsView"
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        countDown = 15
        // 確認按鈕，倒數結束前不可點擊
        confirmBtn = findViewById(R.id.confirmBtn)
        confirmBtn!!.isEnabled = false
        confirmBtn!!.alpha = 0.5f
        confirmBtn!!.text = "Delete(${countDown}S)"
        // 15000 ms in total at a 1000 ms interval. The first onTick shows "Delete(15S)" and lowers
        // countDown to 14, the next shows 14, and so on. onFinish then swaps the label for
        // R.string.Delete and enables the button.
        timer = object : CountDownTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                confirmBtn!!.text = "Delete(${countDown}S)"
                confirmBtn!!.alpha = 0.5f
                countDown--
            }

            override fun onFinish() {
                countDown = 15
                confirmBtn!!.alpha = 1f
                confirmBtn!!.isEnabled = true
                confirmBtn!!.setText(R.string.Delete)
            }
        }
        timer!!.start()
        // The button stays disabled until onFinish, so this handler only runs after the countdown
        // has completed.
        confirmBtn!!.setOnClickListener {
            // 判斷網路
            if (!oneSDKUtils.isConnectNetwork(app!!)) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
                return@setOnClickListener;
            }
            // 沒拿到接口取消本次請求
            if (oneSDKPlayerConfig.instance.clearAccountFuncName.isEmpty()) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                // The handler also calls doSDKInterfaceInfo before abandoning this press, so the
                // user has to press again.
                doSDKInterfaceInfo()
                return@setOnClickListener;
            }
            doClearAccount()
        }
        // 取消按鈕
        val cancle: Button = findViewById(R.id.cancleBtn)
        cancle.setOnClickListener {
            finish()
        }

        // 返回按鈕
        val back: Button = findViewById(R.id.backBtn)
        back.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        // 清空實例
        app = null
    }
}
