/*
 * Shows the account-and-password login window and links to guest login, password recovery and
 * registration screens. The login button checks network, then the configured endpoint name, then
 * the account and password. Only after that does doLogin build a signed JSON request. The request
 * is posted on a new thread, and any non-empty response is forwarded to the game through
 * oneSDKGameJniHelper.sendLogin. The companion's app holds the live instance for the click
 * handlers and is cleared in onDestroy.
 */
package com.taldador.onesdk.view.login

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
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
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.oneSDKBaseActivity
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView
import com.taldador.onesdk.view.showTips.oneSDKTipsView
import org.json.JSONObject

class oneSDKSelfLoginView : oneSDKBaseActivity() {

    companion object {
        var app: oneSDKSelfLoginView? = null
    }

    /**
     * Kept as a field so doForget can prefill the recovery screen with whatever account text was
     * typed.
     */
    var nEmail: EditText? = null

    private fun doGuestLogin() {
        this.startActivity(Intent(this, oneSDKTipsView::class.java))
    }

    private fun doForget() {
        val forgetIntent = Intent(this, oneSDKForgetView::class.java)
        val forgetBundle = Bundle()
        // The recovery screen receives the key "index" with value "1" and the current account text
        // under "email".
        forgetBundle.putString("index", "1")
        forgetBundle.putString("email", nEmail!!.text.toString())
        forgetIntent.putExtras(forgetBundle)
        this.startActivity(forgetIntent)
    }

    private fun doRegister() {
        this.startActivity(Intent(this, oneSDKSelfRegisterView::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_self_login)
        oneSDKApplication.instance.addActivity(this)
        app = this
        TAG = "oneSDKSelfLoginView"
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        var nPassWord: EditText

        val accountText: EditText = findViewById(R.id.accountText)
        nEmail = accountText
        nPassWord = findViewById(R.id.passwordText)

        // Each failed check ends the click without a request. The first two show a toast, and a
        // failed account or password check just returns from this handler.
        findViewById<Button>(R.id.loginBtn).setOnClickListener {
            if (!oneSDKUtils.isConnectNetwork(app!!)) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
            } else if (oneSDKPlayerConfig.getInstance().loginFuncName.length == 0) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                // Requests the interface info again because the endpoint name is still empty; this
                // click sends nothing.
                doSDKInterfaceInfo()
            } else {
                val email = accountText.text.toString()
                val passWord = nPassWord.text.toString()
                if (!oneSDKUtils.verificatAccount(app!!, email) || !oneSDKUtils.verificatPassword(app!!, passWord)) {
                    return@setOnClickListener
                }
                doLogin(email, passWord)
            }
        }

        findViewById<Button>(R.id.guestBtn).setOnClickListener { doGuestLogin() }

        findViewById<Button>(R.id.forgetBtn).setOnClickListener { doForget() }

        findViewById<Button>(R.id.registerBtn).setOnClickListener { doRegister() }

        findViewById<Button>(R.id.backBtn).setOnClickListener { finish() }
    }

    /**
     * Starts from the shared base JSON and adds the credentials. It signs the result, then posts
     * it on a fresh thread so the UI thread is not blocked.
     */
    fun doLogin(account: String, password: String) {
        val json: JSONObject = oneSDKBaseActivity.getBaseJson()
        json.put("account", account)
        json.put("password", password)

        // The sign is computed before SIGN is added, so the hash covers every field except SIGN
        // itself.
        val newSign = oneSDKUtils.sortAndSHA256(json)
        oneSDKLogUtils.d(TAG, "doLogin newSign is " + newSign)
        json.put("SIGN", newSign)
        Thread(Runnable {
            val url = oneSDKPlayerConfig.getInstance().loginFuncName
            oneSDKLogUtils.d(TAG, "doLogin url is " + url)
            val result = oneSDKHttpManager.post(url, json)
            oneSDKLogUtils.d(TAG, "doLogin result is " + result)
            // An empty response ends the thread silently: the game gets no callback and the user
            // sees no message.
            if (result.length == 0) return@Runnable
            oneSDKGameJniHelper.sendLogin(result)
        }).start()
    }

    /**
     * Clears the static reference so handlers and callers no longer reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        app = null
    }
}
