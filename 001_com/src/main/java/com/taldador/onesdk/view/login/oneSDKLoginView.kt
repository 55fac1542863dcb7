/*
 * Shows the third-party login chooser as a centred dialog-style window with buttons for account
 * login, Facebook and Google. Each button click routes to a goto method that checks network and
 * the configured endpoint name before handing off to oneSDKThridLogin. Google results come back
 * through onActivityResult by request code, and every other result is passed to the Facebook
 * manager. The companion holds the live instance in app, so the static setThreeBtnStatus can reach
 * its buttons. It shows the enabled buttons and spaces them evenly down the background image once
 * the window has focus.
 */
package com.taldador.onesdk.view.login

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.oneSDKBaseActivity
import java.util.ArrayList

class oneSDKLoginView : oneSDKBaseActivity() {
    /**
     * Request code passed to the Google login and matched again in onActivityResult to tell its
     * result apart from Facebook's.
     */
    private val GOOGLE_LOGIN_CODE = 9001
    private var bg: ImageView? = null

    private var idBtn: Button? = null
    private var facebookBtn: Button? = null
    private var googleBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_login)
        oneSDKApplication.instance.addActivity(this)
        // Published for the companion's setThreeBtnStatus and the click handlers. It stays set
        // until onDestroy clears it, so it must not be read after this activity is destroyed.
        app = this
        TAG = "oneSDKLoginView"
        bg = findViewById<ImageView>(R.id.loginBg)
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        getWindow().setGravity(Gravity.CENTER)
        this.idBtn = findViewById<Button>(R.id.idBtn)
        this.idBtn!!.setOnClickListener({ gotoIDLogin() })

        this.facebookBtn = findViewById<Button>(R.id.facebookBtn)
        this.facebookBtn!!.setOnClickListener({
            // Logs out first, so any previous Facebook session is dropped even when
            // gotoFaceBookLogin then stops for lack of network or an empty endpoint name.
            oneSDKThridLogin.facebookLogout()

            gotoFaceBookLogin()
        })

        this.googleBtn = findViewById<Button>(R.id.googleBtn)
        this.googleBtn!!.setOnClickListener({
            oneSDKThridLogin.googleLogout(app!!)
            gotoGoogleLogin()
        })
    }

    /**
     * Button positions depend on bg's measured height, which is only known after layout, so the
     * layout is applied when the window gains focus rather than in onCreate.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setThreeBtnStatus(oneSDKPlayerConfig.getInstance().idBtnIsCanShow, oneSDKPlayerConfig.getInstance().fbBtnIsCanShow, oneSDKPlayerConfig.getInstance().googleBtnIsCanShow)
        }
    }

    fun gotoIDLogin() {
        startActivity(Intent(this, oneSDKSelfLoginView::class.java))
    }

    /**
     * Checks run in order: network first, then the configured endpoint name. Only when both pass
     * does the real login start.
     */
    fun gotoFaceBookLogin() {
        if (!oneSDKUtils.isConnectNetwork(app!!)) {
            oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
            return
        } else if (oneSDKPlayerConfig.getInstance().facebookLoginFuncName.length == 0) {
            oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            // An empty endpoint name means the interface info has not been loaded, so it is
            // requested again and this click ends. The user has to tap again once it arrives.
            doSDKInterfaceInfo()
            return
        } else {
            oneSDKThridLogin.facebookLogin(app!!)
        }
    }

    fun gotoGoogleLogin() {
        if (!oneSDKUtils.isConnectNetwork(app!!)) {
            oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.nonetwork))
            return
        } else if (oneSDKPlayerConfig.getInstance().googleLoginFuncName.length == 0) {
            oneSDKToastUtils.show(app!!, oneSDKUtils.getValueFromXML(app!!, R.string.interfaceNameFailed))
            doSDKInterfaceInfo()
            return
        } else {
            oneSDKThridLogin.googleLogin(app!!, GOOGLE_LOGIN_CODE)
        }
    }

    /**
     * Google results are routed by GOOGLE_LOGIN_CODE. Any other request code goes to
     * facebookManager, and a null manager makes that call a no-op.
     */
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
        app = null
    }

    companion object {
        var app: oneSDKLoginView? = null

        /**
         * Does nothing when no login window is alive. A button is laid out only if its flag is
         * true and it was found. Buttons left out are not hidden here, so they keep whatever
         * visibility the layout gave them.
         */
        fun setThreeBtnStatus(idStatus: Boolean, fbStatus: Boolean, googleStatus: Boolean) {
            if (app == null) return

            val buttons: ArrayList<Button> = ArrayList()
            if (idStatus && app!!.idBtn != null) {
                buttons.add(app!!.idBtn!!)
            }
            if (fbStatus && app!!.facebookBtn != null) {
                buttons.add(app!!.facebookBtn!!)
            }
            if (googleStatus && app!!.googleBtn != null) {
                buttons.add(app!!.googleBtn!!)
            }
            val len = buttons.size
            oneSDKLogUtils.d(oneSDKBaseActivity.TAG, "length is " + len)

            if (len > 3) {
                return
            }
            // Runs on the UI thread, so callers on other threads may use this method.
            app!!.runOnUiThread {
                // spread the visible buttons evenly over the background height
                for (i in 1..len) {
                    val button = buttons.get(i - 1)
                    button.visibility = View.VISIBLE
                    // The integer division happens before the float offset is subtracted. With a
                    // bg height of 400 and len 2: 400/3 = 133, so the first button goes to 109.5
                    // and the second to 266 - 23.5 = 242.5.
                    val y = app!!.bg!!.height / (len + 1) * i - 23.5f
                    button.y = y
                }
            }

        }
    }
}
