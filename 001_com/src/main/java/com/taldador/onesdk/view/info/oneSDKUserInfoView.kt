/*
 * Shows the signed-in player's account, id and name from oneSDKPlayerConfig in a centered
 * dialog-style activity, with buttons to clear, log out, switch account, change password, bind and
 * pay. The companion field app holds the live instance from onCreate until onDestroy, and doModify
 * and several click handlers rely on it being non-null. Logout builds a signed JSON body on the UI
 * thread, posts it on a background thread, and calls oneSDKApplication's exit only when the server
 * returns code "200". The loginType value decides whether the bind button or the modify button is
 * shown.
 */
package com.taldador.onesdk.view.info

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.taldador.onesdk.R
import com.taldador.onesdk.activityManager.oneSDKApplication
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.payManager.oneSDKPayManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.oneSDKBaseActivity
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView
import org.json.JSONException
import org.json.JSONObject

class oneSDKUserInfoView :oneSDKBaseActivity(){

    companion object{
        /**
         * Set in onCreate and cleared in onDestroy, so each app!! use below throws if it runs
         * while no instance is live.
         */
        var app:oneSDKUserInfoView?=null
    }

    fun doClear(){
        startActivity(Intent(this,oneSDKEliminateTipsView::class.java))
    }

    fun doLogout(){
        val baseJson=getBaseJson()
        baseJson.put("user_id", oneSDKPlayerConfig.instance.uid)
        baseJson.put("nickName", oneSDKUtils.base64Encode(oneSDKPlayerConfig.instance.name))
        baseJson.put("logintime", oneSDKPlayerConfig.instance.loginTime)
        // SIGN is added only after the digest is taken, so it is not part of the input to
        // sortAndSHA256. Every field that should be signed must be put before this call.
        val newSign=oneSDKUtils.sortAndSHA256(baseJson)
        oneSDKLogUtils.d(TAG,"doLogout newSign is "+newSign)
        baseJson.put("SIGN", newSign)
        // The post runs on a new thread so the UI thread does not block. Parsing and the success
        // or failure handling also run on that thread.
        Thread{
            val url=oneSDKPlayerConfig.instance.logoutFuncName
            oneSDKLogUtils.d(TAG,"doLogout url is "+url)
            val result=oneSDKHttpManager.post(url,baseJson)
            oneSDKLogUtils.d(TAG,"doLogout result is "+result)
            // A body that is not a JSON object, such as an empty reply, shows the request-failed
            // toast and ends the thread without exiting.
            val jsonObject=try { JSONObject(result) } catch (e: JSONException) {
                oneSDKToastUtils.show(applicationContext, oneSDKUtils.getValueFromXML(applicationContext, R.string.requestFailed))
                return@Thread
            }
            // The code is compared as a string, so only exactly "200" counts as success. Any other
            // value shows the server's msg text instead.
            val code=jsonObject.getString("code")
            if(code=="200"){
                oneSDKApplication.instance.exit()
            }else{
                oneSDKToastUtils.show(applicationContext,jsonObject.getString("msg"))
            }
        }.start()
    }

    private fun doSwitchAccount(){
        // This notifies the game side through the JNI helper and closes this screen, without
        // making any request of its own. The caller has already checked the network.
        oneSDKGameJniHelper.sendSwitchAccount("")
        finish()
    }

    private fun doModify(){
        // This launch and the one in doBind differ only in the index extra, "2" here and "3"
        // there. Both pass an empty email.
        val forgetPasswordIntent= Intent(app!!,oneSDKForgetView::class.java)
        val bundle= Bundle()
        bundle.putString("index","2")
        bundle.putString("email","")
        forgetPasswordIntent.putExtras(bundle)
        app!!.startActivity(forgetPasswordIntent)
    }

    private fun doBind(){
        val intent= Intent(this,oneSDKForgetView::class.java)
        val bundle=Bundle()
        bundle.putString("index","3")
        bundle.putString("email","")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_userinfo)
        oneSDKApplication.instance.addActivity(this)
        TAG="oneSDKUserInfoView"
        app=this
        // Full width, height wrapped to content and centered gravity give the window its dialog
        // look.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        val accountPromptText=findViewById<TextView>(R.id.accountPromptText)
        accountPromptText.text=oneSDKPlayerConfig.instance.account
        val idPromptText=findViewById<TextView>(R.id.idPromptText)
        idPromptText.text=oneSDKPlayerConfig.instance.uid
        val namePrompttText=findViewById<TextView>(R.id.namePrompttText)
        namePrompttText.text=oneSDKPlayerConfig.instance.name
        val clearBtn=findViewById<Button>(R.id.clearBtn)
        clearBtn.setOnClickListener {
            doClear()
        }
        val exitBtn=findViewById<Button>(R.id.exitBtn)
        exitBtn.setOnClickListener {
            // Exit, switch and pay each refuse to run offline and show a toast. Clear, modify,
            // bind and back do not check the network.
            if(!oneSDKUtils.isConnectNetwork(app!!)){
                oneSDKToastUtils.show(app!!,oneSDKUtils.getValueFromXML(app!!,R.string.nonetwork))
                return@setOnClickListener
            }
            // An empty logout URL shows a toast and calls doSDKInterfaceInfo. A later tap retries
            // with whatever that call leaves in logoutFuncName.
            if(oneSDKPlayerConfig.instance.logoutFuncName.isEmpty()){
                oneSDKToastUtils.show(app!!,oneSDKUtils.getValueFromXML(app!!,R.string.interfaceNameFailed))
                doSDKInterfaceInfo()
                return@setOnClickListener
            }
            doLogout()
        }
        val switchBtn=findViewById<Button>(R.id.switchBtn)
        switchBtn.setOnClickListener {
            if(!oneSDKUtils.isConnectNetwork(app!!)){
                oneSDKToastUtils.show(app!!,oneSDKUtils.getValueFromXML(app!!,R.string.nonetwork))
                return@setOnClickListener
            }
            doSwitchAccount()
        }
        val modifyBtn=findViewById<Button>(R.id.modifyBtn)
        modifyBtn.setOnClickListener {
            doModify()
        }
        val bindBtn=findViewById<Button>(R.id.bindBtn)
        bindBtn.setOnClickListener {
            doBind()
        }
        val payBtn=findViewById<Button>(R.id.payBtn)
        payBtn.setOnClickListener {
            if(!oneSDKUtils.isConnectNetwork(app!!)){
                oneSDKToastUtils.show(app!!,oneSDKUtils.getValueFromXML(app!!,R.string.nonetwork))
                return@setOnClickListener
            }
            oneSDKPayManager.openH5PayInSuspension()
        }
        val backBtn=findViewById<Button>(R.id.backBtn)
        backBtn.setOnClickListener {
            finish()
        }
        oneSDKLogUtils.d(TAG,"getLoginType is "+oneSDKPlayerConfig.instance.loginType)
        // Visibility is set here regardless of the layout. When isShowPayBtn is false, pay becomes
        // INVISIBLE, so it still keeps its space.
        clearBtn.visibility=View.VISIBLE
        exitBtn.visibility=View.VISIBLE
        payBtn.visibility=if(oneSDKPlayerConfig.instance.isShowPayBtn) View.VISIBLE else View.INVISIBLE
        switchBtn.visibility=View.VISIBLE
        // A loginType of "1" shows bind and "2" shows modify. Any other value leaves both buttons
        // as the layout defines them.
        if(oneSDKPlayerConfig.instance.loginType=="1"){
            bindBtn.visibility=View.VISIBLE
        }else if(oneSDKPlayerConfig.instance.loginType=="2"){
            modifyBtn.visibility=View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the static field stops it from keeping the destroyed activity reachable.
        app=null
    }
}
