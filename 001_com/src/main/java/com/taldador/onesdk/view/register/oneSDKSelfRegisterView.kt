/*
 * Collects an email account and a password typed twice in a centred, dialog-like activity, checks
 * them when the register button is pressed, and posts a signed JSON registration request on a
 * background thread. The click handler checks network access, a non-empty register endpoint from
 * oneSDKPlayerConfig, the email format, the password rules and whether the two entries match, and
 * only then calls doRegister. doRegister builds the payload from getBaseJson and signs it with
 * sortAndSHA256. A "200" reply goes to the game through oneSDKGameJniHelper.sendLogin, and any
 * other reply shows the server's msg. The companion app field holds the live instance from
 * onCreate until onDestroy and serves as the Context for the checks and toasts.
 */
package com.taldador.onesdk.view.register

import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.EditText
import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.oneSDKBaseActivity
import org.json.JSONException
import org.json.JSONObject

class oneSDKSelfRegisterView : oneSDKBaseActivity()
{
    companion object
    {
        // The click handlers dereference this with !!, so they rely on onCreate having set it and
        // onDestroy not yet having cleared it.
        var app: oneSDKSelfRegisterView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 填充布局
        setContentView(R.layout.activity_one_sdk_self_register)
        //  加入管理
        oneSDKApplication.instance.addActivity(this)
        app = this
        // sdk log tag
        TAG = "oneSDKSelfRegisterView"
        // The width fills the screen, the height wraps the layout content, and the window is
        // centred, so the screen shows as a floating panel.
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        // 讀取指定對象
        val oneSDKAccount = findViewById<EditText>(R.id.accountText)
        val oneSDKPassword1 = findViewById<EditText>(R.id.passwordText1)
        val oneSDKPassword2 = findViewById<EditText>(R.id.passwordText2)
        // 註冊按鈕
        val oneSDKRegister = findViewById<Button>(R.id.registerBtn)
        // 綁定監聽事件
        oneSDKRegister.setOnClickListener {
            // 判斷網路
            if (!oneSDKUtils.isConnectNetwork(app!!)) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
                return@setOnClickListener;
            }
            // 沒拿到接口取消本次請求
            if (oneSDKPlayerConfig.instance.registerFuncName.isEmpty()) {
                oneSDKToastUtils.show(
                    app!!,
                    oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed)
                )
                return@setOnClickListener;
            }
            // 獲取帳號密碼
            val oneSDKAccountVal: String = oneSDKAccount.text.toString()
            val oneSDKPassword1Val: String = oneSDKPassword1.text.toString()
            val oneSDKPassword2Val: String = oneSDKPassword2.text.toString()
            // 判斷帳號是否合法
            if (!oneSDKUtils.isEmail(oneSDKAccountVal)) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.mustemail))
                return@setOnClickListener
            }
            // 判斷密碼是否符合規範
            if (!oneSDKUtils.verificatPassword(app!!, oneSDKPassword1Val)) {
                if (!oneSDKUtils.verificatPassword(app!!, oneSDKPassword2Val)) {
                    return@setOnClickListener
                }
            }
            // 判斷兩次密碼是否相等
            if (oneSDKPassword1Val != oneSDKPassword2Val) {
                oneSDKToastUtils.show(
                    app!!,
                    oneSDKUtils.getValueFromXML(app!!, R.string.noagreementpassword)
                )
                return@setOnClickListener
            }
            doRegister(oneSDKAccountVal, oneSDKPassword1Val)
        }
        // 創建一個按鈕，否定事件
        val oneSDKBack = findViewById<Button>(R.id.backBtn)
        // 綁定監聽事件
        oneSDKBack.setOnClickListener {
            finish()
        }
    }

    fun doRegister(account: String, password: String) {
        val postData: JSONObject = getBaseJson()
        postData.put("account", account)
        postData.put("password", password)
        // The hash covers every field already in postData, so any field added after this line
        // would go unsigned, and SIGN itself is appended afterwards so it is not part of its own
        // hash.
        val newSign: String = oneSDKUtils.sortAndSHA256(postData)
        oneSDKLogUtils.d(TAG, "doRegister newSign is $newSign")
        postData.put("SIGN", newSign)
        // The post runs off the main thread, and the click handler returns immediately without
        // waiting for the reply.
        Thread {
            run {
                val url: String = oneSDKPlayerConfig.instance.registerFuncName
                oneSDKLogUtils.d(TAG, "doRegister url is $url")
                val result: String = oneSDKHttpManager.post(url, postData)
                oneSDKLogUtils.d(TAG, "doRegister result is $result")
                // An empty response ends the thread silently, with no toast and no callback to the
                // game.
                if (result.isEmpty()) return@run
                val resultData = try { JSONObject(result) } catch (e: JSONException) {
                    oneSDKToastUtils.show(applicationContext, oneSDKUtils.getValueFromXML(applicationContext, R.string.requestFailed))
                    return@run
                }
                // code is compared as a string. "200" passes the whole raw response to the game as
                // a login result, and any other value shows the server's msg text as a toast.
                val code: String = resultData.getString("code")
                if (code == "200") {
                    oneSDKGameJniHelper.sendLogin(result)
                } else {
                    val msg: String = resultData.getString("msg")
                    oneSDKToastUtils.show(applicationContext, msg)
                }
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清空實例
        app = null
    }
}
