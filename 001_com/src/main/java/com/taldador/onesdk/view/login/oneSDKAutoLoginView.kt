/*
 * Runs an automatic login for a saved session while showing a full-screen spinner and the saved
 * nickname. onCreate reads the saved login type. For types 1 and 2 it loads the saved token and
 * account and starts a timer that checks once a second until the auth login endpoint name is
 * configured. It then either posts a signed request on a worker thread and forwards the reply to
 * the game, or clears the cache and opens the login view. Types 3 and 4 start Google or Facebook
 * sign-in, whose results return through onActivityResult, and a close button cancels the wait and
 * switches to the regular login activity.
 */
package com.taldador.onesdk.view.login

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.always.always
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.oneSDKBaseActivity

import java.util.Timer
import java.util.TimerTask

// 可以完全行使自动登录的功能

class oneSDKAutoLoginView : oneSDKBaseActivity() {

    /**
     * Saved token for login types 1 and 2, loaded in onCreate and sent as access_token; it stays
     * empty for other types.
     */
    private var access_token = ""

    private var access = ""

    // 定时器
    private var mTimer: Timer? = null
    private var mTimerTask: TimerTask? = null
    private val delay = 1000 //1s
    private val period = 1000 // 1s
    /**
     * Volatile because it is written on the main thread and by stopTimer inside the task, and read
     * by the task's loop on the Timer thread.
     */
    @Volatile
    private var isRunningTimer = false

    /**
     * Passed when Google sign-in starts; onActivityResult routes this code to the Google handler
     * and every other code to the Facebook manager.
     */
    private val GOOGLE_LOGIN_CODE = 9002

    companion object {
        @SuppressLint("StaticFieldLeak")
        var app: oneSDKAutoLoginView? = null
    }


    /**
     * Takes the activity from the static app rather than this, so nothing runs once onDestroy has
     * cleared it. The network and endpoint checks run on the calling thread; only the HTTP post
     * runs on a new thread.
     */
    private fun doAutoLogin(access_token:String, account:String) {
        app?.let {
            val mActivity = it
            if(!oneSDKUtils.isConnectNetwork(mActivity)) {
                // 无网络
                oneSDKToastUtils.show(mActivity, oneSDKUtils.getValueFromXML(mActivity,R.string.nonetwork))
                return
            }

            // 开始auth guest登录请求
            if(oneSDKPlayerConfig.getInstance().authloginFuncName.isEmpty()) {
                oneSDKToastUtils.show(mActivity, oneSDKUtils.getValueFromXML(mActivity,R.string.interfaceNameFailed))
                // The endpoint name is not known yet, so this asks for the interface info again
                // and drops the attempt.
                doSDKInterfaceInfo()
                return
            }

            val baseMap = getBaseJson()
            baseMap.put("access_token", access_token)
            baseMap.put("account", account)

            // The signature covers the base fields plus access_token and account, and is computed
            // before SIGN is added, so SIGN is not part of its own input. Fields added after this
            // line would be left out of the signature.
            val newSign = oneSDKUtils.sortAndSHA256(baseMap);
            oneSDKLogUtils.d(TAG, "doAutoLogin newSign is $newSign");
            baseMap.put("SIGN", newSign)

            // 开启线程请求自动登录
            Thread {
                val authloginFuncName = oneSDKPlayerConfig.getInstance().authloginFuncName
                oneSDKLogUtils.d(TAG, "doAutoLogin url is $authloginFuncName")
                val result = oneSDKHttpManager.post(authloginFuncName, baseMap)
                oneSDKLogUtils.d(TAG, "doAutoLogin result is $result");
                // An empty reply counts as a failed request and sends the player back to the login
                // view; any other text goes to the game unchanged.
                if(result.isEmpty()) {
                    // 请求失败, 回到登录界面
                    oneSDKToastUtils.show(mActivity, oneSDKUtils.getValueFromXML(mActivity, R.string.requestFailed))
                    always.openLoginView(1)
                }
                else {
                    // 发给游戏
                    oneSDKGameJniHelper.sendAutoLogin(result);
                }
            }.start()
        }
    }

    private fun startTimer() {
        // 定时器
        if (mTimer == null) {
            mTimer = Timer()
        }

        // 定时任务
        if (mTimerTask == null) {
            // The task does its own waiting. Each pass sleeps 1 s, so with the 1 s schedule delay
            // the first check comes about 2 s after startTimer, and one run keeps looping until
            // the endpoint name appears or the flag is cleared.
            mTimerTask = object : TimerTask() {
                override fun run() {
                    while (true) {
                        try {
                            Thread.sleep(1000)
                            if (!isRunningTimer) return  // closeBtn stopped the timer

                            if (oneSDKPlayerConfig.getInstance().authloginFuncName.length == 0) {
                                continue
                            }

                            // 配置有了
                            stopTimer()
                            if(oneSDKPlayerConfig.getInstance().idBtnIsCanShow) {
                                doAutoLogin(access_token, access)
                            }
                            else {
                                always.clearCache();
                                // 直接进登录界面
                                always.openLoginView(1);
                            }
                            return
                        } catch (e: InterruptedException) {
                        }
                    }
                }
            }
        }

        // Setting the flag after scheduling still works, because the task cannot read it until the
        // delay plus its first 1 s sleep have passed.
        mTimer?.schedule(mTimerTask, delay.toLong(), period.toLong())
        isRunningTimer = true
    }

    /**
     * A cancelled Timer cannot take new tasks, so the fields are nulled for startTimer to build
     * fresh ones; repeated calls are no-ops through the null checks.
     */
    private fun stopTimer() {
        isRunningTimer = false
        //停止timer
        mTimer?.cancel()
        mTimer = null

        //停止计时器任务
        mTimerTask?.cancel()
        mTimerTask = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_autologin)
        oneSDKApplication.instance.addActivity(this)
        app = this
        TAG = "oneSDKAutoLoginView"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController = window.insetsController
            if (insetsController != null) {
                insetsController.hide(
                    WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
                )
                insetsController.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        val animationSet = AnimationSet(true)
        val rotateAnimation = RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.startOffset = 0
        rotateAnimation.duration = 500
        animationSet.interpolator = LinearInterpolator()
        animationSet.addAnimation(rotateAnimation)

        // 设置转动的贴图
        val loadTexture = findViewById<ImageView>(R.id.loadTexture)
        loadTexture.startAnimation(animationSet)


        val loginToast: TextView = findViewById(R.id.loginToast)
        app!!.let {
            // Types 1 and 2 wait for the endpoint and then log in with the saved token, while
            // types 3 and 4 start Google or Facebook sign-in. Any other value starts nothing and
            // leaves the spinner running.
            val permanenttype = oneSDKUtils.permanentLoad(it, "onesdk_access_logintype")
            if (permanenttype.equals("1")) {
                access_token = oneSDKUtils.permanentLoad(it, "onesdk_access_token")
                access = oneSDKUtils.permanentLoad(it, "onesdk_access_account")

                startTimer()
                loginToast.text = oneSDKUtils.getValueFromXML(it, R.string.guestAutoLogining)
            } else if (permanenttype.equals("2")) {
                access_token = oneSDKUtils.permanentLoad(it, "onesdk_access_token")
                access = oneSDKUtils.permanentLoad(it, "onesdk_access_account")

                startTimer()
                loginToast.text = oneSDKUtils.getValueFromXML(it, R.string.IDAutoLogining)
            }
            else if (permanenttype.equals("3")) {
                oneSDKThridLogin.googleLogin(it, GOOGLE_LOGIN_CODE)
                loginToast.text = oneSDKUtils.getValueFromXML(it, R.string.googleAutoLogining)
            }
            else if (permanenttype.equals("4")) {
                oneSDKThridLogin.facebookLogin(it)
                loginToast.text = oneSDKUtils.getValueFromXML(it, R.string.facebookAutoLogining)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // This runs on every focus change, gain or loss, so the nickname is reloaded, the button
        // moved and its listener replaced each time.
        val nickName: TextView = findViewById(R.id.nickName)
        var nickNameStr = ""
        app!!.let {
            nickNameStr = oneSDKUtils.permanentLoad(it, "onesdk_access_nickName")
            if(nickNameStr.isNotEmpty()) {
                nickName.visibility = View.VISIBLE
                nickName.text = nickNameStr
            }
        }

        val switchBtn: Button = findViewById(R.id.closeBtn)
        // The TextView is laid out by now, so its width is measured. For example, nickName at
        // x=100 with width 240 puts the button at 360 px.
        val switchBtnX = (nickName.x + nickName.width) + 20
        switchBtn.x = switchBtnX
        switchBtn.setOnClickListener{
            if(isRunningTimer) {
                stopTimer()
            }
            oneSDKGameJniHelper.sendSwitchAccount("")
            // When a login activity already exists, no second one is started and this activity is
            // not finished on that path.
            if(oneSDKLoginView.app != null) {
                return@setOnClickListener
            }

            val intent = Intent(app, oneSDKLoginView::class.java)
            app!!.startActivity(intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GOOGLE_LOGIN_CODE) {
            oneSDKThridLogin.googleLoginResult(app!!, data)
        } else {
            oneSDKPlayerConfig.getInstance().facebookManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the flag, so the task's loop returns without calling doAutoLogin or opening the
        // login view after this activity is gone.
        stopTimer()
        app = null
    }

}
