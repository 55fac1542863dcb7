/*
 * Runs a single screen for three flows picked by the "index" extra: "1" forgets a password, "2"
 * changes it and "3" binds an account. The get-code button checks the network, the six endpoint
 * names and the account, then starts a countdown thread and a request thread that posts a signed
 * body. The OK button checks the code and password too and posts them to the matching submit
 * endpoint, closing the screen on code "200". Countdown state and the button live in the companion
 * object, so it outlives one instance and is shared with the worker threads. onCreate must run
 * first because it sets app, TAG, mHandler and getBtn.
 */
package com.taldador.onesdk.view.forget

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.oneSDKBaseActivity
import org.json.JSONException
import org.json.JSONObject

class oneSDKForgetView : oneSDKBaseActivity() {
    private var nEmail: String? = null
    /**
     * Holds "1", "2" or "3". It picks the title, the account prefill and both endpoints. Any other
     * value leaves the title unset and the request url empty.
     */
    private var index: String? = null

    /*获取忘记密码 传过来的数据*/
    private fun getInfo() {
        // The `!!` throws if the activity was started without extras, so callers must always pass
        // the bundle.
        val bundle = this.intent.extras
        index = bundle!!.getString("index")
        nEmail = bundle.getString("email")
    }

    /**
     * 获取验证码定时器倒计时
     */
    internal class MyCountDownTimer : Runnable {
        override fun run() {
            // The flag is checked only between one-second sleeps, so clearing isRunHandle (as
            // doOkForget does) stops the loop within about a second.
            while (isRunHandle && countDown > 0) {
                mHandler!!.post {
                    getBtn?.isEnabled = false
                    getBtn?.text = countDown.toString() + "S"
                }
                Thread.sleep(1_000)
                // The decrement comes after the sleep, so each posted value stays on the button
                // for a full second.
                countDown--
            }
            mHandler!!.post {
                isRunHandle = false
                getBtn?.isEnabled = true
                getBtn?.setText(R.string.getCode)
            }
            // This reset readies the next run. It runs on the worker thread, while the label reset
            // above runs later on the main thread.
            countDown = 30
        }
    }


    /**
     * 获取验证码
     */
    private fun doGetVerificationCode(nAccount:String) {
        // The flag is set before the thread starts, so the loop condition holds from the start.
        // onCreate also reads it to restore the disabled button when the screen reopens.
        isRunHandle = true
        val myCountDownTimer = MyCountDownTimer()
        val countDownTimerThread = Thread(myCountDownTimer)
        countDownTimerThread.start()
        val body = getBaseJson()
        body.put("account", nAccount)
        // The signature is computed over the body as it stands before the SIGN key is added, so
        // SIGN itself is not among the signed fields.
        val newSign=oneSDKUtils.sortAndSHA256(body)
        oneSDKLogUtils.d(TAG, "doGetVerificationCode newSign is $newSign")
        body.put("SIGN",newSign)
        val runnable = Runnable athread@{
            var url = ""
            // The same index-to-endpoint mapping as in onCreate, using the get-code names. The
            // submit names are used later in doOkForget.
            if (index =="1") {
                url = oneSDKPlayerConfig.getInstance().forgetPasswordFuncName
            }else if (index =="2") {
                url = oneSDKPlayerConfig.getInstance().modifyPasswordFuncName
            }else if (index =="3") {
                url = oneSDKPlayerConfig.getInstance().bindFuncName
            }
            oneSDKLogUtils.d(TAG, "doGetVerificationCode url is $url")
            val result = oneSDKHttpManager.post(url, body)
            oneSDKLogUtils.d(TAG, "doGetVerificationCode result is $result")
            // A body that does not parse as JSON shows the requestFailed toast and ends this
            // runnable without touching the countdown.
            val jsonObject = try { JSONObject(result) } catch (e: JSONException) {
                oneSDKToastUtils.show(applicationContext, oneSDKUtils.getValueFromXML(applicationContext, R.string.requestFailed))
                return@athread
            }
            val code = jsonObject.getInt("code")
            val msg = jsonObject.getString("msg")
            // The server's msg is shown whatever the returned code is. The countdown keeps running
            // even when the request fails.
            oneSDKToastUtils.show(applicationContext, msg)
        }
        val getVerificationCode = Thread(runnable)
        getVerificationCode.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_forget)
        oneSDKApplication.instance.addActivity(this)
        // The static app reference is what the click handlers and the base class work through.
        // onDestroy clears it.
        app = this
        TAG = "oneSDKForgetView"
        // A new main-looper handler is made on each onCreate, so a running countdown posts to the
        // latest one.
        mHandler = Handler(Looper.getMainLooper())
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        getInfo()
        val nAccount = findViewById<EditText>(R.id.accountText)
        val nVerificationCode = findViewById<EditText>(R.id.VerificationCode)
        nVerificationCode.inputType = InputType.TYPE_CLASS_NUMBER
        val nNewPassword = findViewById<EditText>(R.id.newPasswordText)
        val nTitleText = findViewById<TextView>(R.id.titleText)
        // Forget prefills the email from the extras, and modify prefills the account saved after a
        // bind or login. Bind leaves the field empty.
        if (index == "1") {
            nTitleText.text = oneSDKUtils.getValueFromXML(app!!, R.string.Forget)
            nAccount.setText(nEmail)
        } else if (index == "2") {
            nTitleText.text = oneSDKUtils.getValueFromXML(app!!, R.string.Modify)
            nAccount.setText(oneSDKUtils.permanentLoad(app!!, "onesdk_access_account"))
        } else if (index == "3") {
            nTitleText.text = oneSDKUtils.getValueFromXML(app!!, R.string.bind)
        }
        getBtn = findViewById(R.id.getBtn)
        getBtn!!.setOnClickListener {
            val nAccount_str = nAccount.text.toString()
            if (!oneSDKUtils.isConnectNetwork(app!!)) {
                oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
            } else {
                // All six endpoint names must be present whatever the index. If any is empty, a
                // toast is shown and doSDKInterfaceInfo is called instead of sending anything.
                if ((oneSDKPlayerConfig.getInstance().forgetPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().modifyPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().bindFuncName.isEmpty())
                    || (oneSDKPlayerConfig.getInstance().submitForgetPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().submitModifyPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().submitBindFuncName.isEmpty() )){
                    oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                    doSDKInterfaceInfo()
                }else{
                    if (!oneSDKUtils.verificatAccount(app!!, nAccount_str)) {
                        return@setOnClickListener
                    } else if (index == "2" && nAccount_str != oneSDKPlayerConfig.getInstance().account) {
                        oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.noagreementaccount))
                        return@setOnClickListener
                    } else {
                        doGetVerificationCode(nAccount_str)
                    }
                }
            }
        }
        // Restores the disabled "NS" label when a countdown started by an earlier instance is
        // still running. This works because countDown and isRunHandle are static.
        if (isRunHandle) {
            getBtn!!.isEnabled = false
            getBtn!!.text = countDown.toString() + "S"
        }
        val okBtn = findViewById<Button>(R.id.okBtn)
        okBtn.setOnClickListener {
                if (!oneSDKUtils.isConnectNetwork(app!!)) {
                    oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
                } else{
                    if ((oneSDKPlayerConfig.getInstance().forgetPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().modifyPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().bindFuncName.isEmpty())
                        || (oneSDKPlayerConfig.getInstance().submitForgetPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().submitModifyPasswordFuncName.isEmpty() || oneSDKPlayerConfig.getInstance().submitBindFuncName.isEmpty() )){
                        oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
                        doSDKInterfaceInfo()
                    }else{
                        val nAccount_str = nAccount.text.toString()
                        val nVerificationCode_str = nVerificationCode.text.toString()
                        val nNewPassword_str = nNewPassword.text.toString()
                        if (!checkVerificationCode(
                                nAccount_str,
                                nVerificationCode_str,
                                nNewPassword_str
                            )
                        ) {
                            return@setOnClickListener

                        } else if (index == "2" && nAccount.text.toString() != oneSDKPlayerConfig.getInstance().account) {
                            oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.noagreementaccount))
                            return@setOnClickListener
                        } else {
                            doOkForget(nAccount_str, nVerificationCode_str, nNewPassword_str)
                        }
                    }
                }

        }
        val backBtn = findViewById<Button>(R.id.backBtn)
        backBtn.setOnClickListener {
            // finish runs only while app is still set, which onCreate guarantees and onDestroy
            // undoes.
            if (app != null) {
                finish()
            }
        }
    }

    /**
     * 点击确定
     *
     * @param account
     * @param verificationCode
     * @param passwordText
     */
    fun doOkForget(account: String, verificationCode: String, passwordText: String) {
        // Adds account, password and code to the base JSON and then signs it the same way as
        // doGetVerificationCode.
        val body = getBaseJson()
        body.put("account", account)
        body.put("password", passwordText)
        body.put("code", verificationCode)
        val newSign=oneSDKUtils.sortAndSHA256(body)
        oneSDKLogUtils.d(TAG, "doOkForget newSign is $newSign")
        body.put("SIGN",newSign)
        val runnable = Runnable {
            var url = ""
            if (index =="1") {
                url = oneSDKPlayerConfig.getInstance().submitForgetPasswordFuncName
            }else if (index =="2") {
                url = oneSDKPlayerConfig.getInstance().submitModifyPasswordFuncName
            }else if (index =="3") {
                url = oneSDKPlayerConfig.getInstance().submitBindFuncName
            }
            oneSDKLogUtils.d(TAG, "doOkForget url is $url")
            val result = oneSDKHttpManager.post(url, body)
            oneSDKLogUtils.d(TAG, "doOkForget result is $result")
            val jsonObject = try { JSONObject(result) } catch (e: JSONException) {
                oneSDKToastUtils.show(applicationContext, oneSDKUtils.getValueFromXML(applicationContext, R.string.requestFailed))
                return@Runnable
            }
            // The code is read here as a string and compared with "200", while
            // doGetVerificationCode reads it with getInt.
            val code = jsonObject.getString("code")
            if (code == "200") {
                // Stops the countdown thread at its next check and resets the count, so the next
                // screen starts again from 30.
                isRunHandle = false
                countDown = 30
                // Closes the user info screen if one is still alive, so the user does not come
                // back to stale data.
                if (oneSDKUserInfoView.app != null) {
                    oneSDKUserInfoView.app!!.finish()
                }
                // A successful bind switches loginType to "2" and takes the account from the
                // response. It clears the saved token and stores the account under the key that
                // the modify flow prefills from.
                if (index == "3") {

                    oneSDKPlayerConfig
                        .getInstance().loginType = "2"
                    oneSDKPlayerConfig
                        .getInstance().account = jsonObject
                        .getString("account")
                    oneSDKUtils.permanentSave(
                        applicationContext,
                        "onesdk_access_token",
                        ""
                    )
                    oneSDKUtils.permanentSave(
                        applicationContext,
                        "onesdk_access_account",
                        oneSDKPlayerConfig
                            .getInstance().account
                    )
                }
                // The screen closes before the toast, and the msg toast is shown on both success
                // and failure.
                finish()
            }
            val msg = jsonObject.getString("msg")
            oneSDKToastUtils.show(applicationContext, msg)
        }
        val forgetThread = Thread(runnable)
        forgetThread.start()
    }

    /**
     * 校验输入
     *
     * @param account
     * @param verificationCode
     * @param passwordText
     */
    fun checkVerificationCode(
        account: String,
        verificationCode: String,
        passwordText: String
    ): Boolean {
        // The checks run in order: account format, the modify-flow account match, code format,
        // then password. The first failure returns false and skips the rest.
        return if (!oneSDKUtils.verificatAccount(app!!, account)) {
            false
        } else if (this.index == "2" && account != oneSDKPlayerConfig.getInstance().account) {
            oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(this, R.string.noagreementaccount))
            false
        } else if (!oneSDKUtils.verificatCode(app!!, verificationCode)) {
            false
        } else if (!oneSDKUtils.verificatPassword(app!!, passwordText)) {
            false
        } else {
            true
        }
    }

    /**
     * Clearing getBtn makes later countdown posts no-ops through their `?.` calls. The countdown
     * thread itself keeps running until it ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        app = null
        getBtn = null
    }

    /**
     * Shared by every instance of the screen and by the countdown and request threads.
     */
    companion object {
        /**
         * 防止短时间内多次点击获取验证码
         */
        private var getBtn: Button? = null
        /**
         * Marked volatile so the count written by the worker thread is seen by the main thread
         * when it builds the label.
         */
        @Volatile
        private var countDown = 30

        /**
         * 主线程Handler，用于更新倒计时按钮
         */
        private var mHandler: Handler? = null

        /**
         * 如果为true表示GetCode倒计时还在运行，如果为false表示倒计时结束
         */
        @Volatile
        private var isRunHandle = false
        /**
         * Public so other screens can reach the live instance. It is null before onCreate and
         * after onDestroy.
         */
        var app: oneSDKForgetView? = null
    }
}
