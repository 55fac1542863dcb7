/*
 * Handles third-party sign-in through Google Sign-In and Facebook Login and forwards the resulting
 * identity to the game server. init stores one Google client and one Facebook callback manager on
 * oneSDKPlayerConfig.instance, and the login methods check for them there. On the Google path,
 * googleLogin starts the sign-in screen, and the activity result must then be handed to
 * googleLoginResult. On the Facebook path, facebookLogin registers a callback and starts login,
 * and a successful login triggers a Graph "me" request. Both paths build a base JSON, sign it,
 * post it on a background thread and pass any non-empty reply to oneSDKGameJniHelper.sendLogin.
 */
package com.taldador.onesdk.view.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.taldador.onesdk.R
import com.taldador.onesdk.always.always
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.oneSDKBaseActivity

class oneSDKThridLogin {
    companion object {
        val TAG: String = "oneSDKThridLogin"

        /**
         * Must run before googleLogin or facebookLogin; without it googleLogin only shows a toast
         * and facebookLogin does nothing.
         */
        fun init() {
            oneSDKThridLogin.initGoogle()
            oneSDKThridLogin.initFaceBook()
        }

        private fun initGoogle() {
            // Creates the client only when none is stored, so repeated init calls keep the first
            // client and its options.
            if (oneSDKPlayerConfig.instance.googleManager == null) {
                val googleSignInOptions: GoogleSignInOptions =
                    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(oneSDKPlayerConfig.instance.googleID).requestEmail().build()
                // always.mContext must already be set; the !! throws a NullPointerException if it
                // is null.
                oneSDKPlayerConfig.instance.googleManager =
                        GoogleSignIn.getClient(always.mContext!!, googleSignInOptions)
            }
        }

        private fun initFaceBook() {
            if (oneSDKPlayerConfig.instance.facebookManager == null) {
                oneSDKPlayerConfig.instance.facebookManager = CallbackManager.Factory.create()
            }
        }

        /**
         * The caller's requestCode comes back with the activity result, so the caller must use it
         * to route that result to googleLoginResult.
         */
        fun googleLogin(activity: Activity, requestCode: Int) {
            if (oneSDKPlayerConfig.instance.googleManager == null) {
                oneSDKToastUtils.show(activity,
                    oneSDKUtils.getValueFromXML(activity, R.string.noGoogleMamager))
            } else {
                activity.startActivityForResult(
                    oneSDKPlayerConfig.instance.googleManager!!.signInIntent, requestCode)
            }
        }

        fun googleLoginResult(context: Context, data: Intent?) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // Sign-in failures surface as ApiException from getResult; the toast appends the
            // exception text and the method returns before any server call.
            val account = try { task.getResult(ApiException::class.java) } catch (e: ApiException) {
                oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.googleloginfailed) + e)
                return
            }
            oneSDKThridLogin.handleGoogle(context, account!!)
        }

        /**
         * Copies the account fields into the base JSON, then signs and posts it; displayName,
         * givenName, familyName and photoUrl are only logged, not sent.
         */
        private fun handleGoogle(app: Context, account: GoogleSignInAccount) {
            val token: String? = account.idToken
            val name: String? = account.displayName
            val firstname: String? = account.givenName
            val lastname: String? = account.familyName
            val email: String? = account.email
            val id: String? = account.id
            val photo: Uri? = account.photoUrl
            oneSDKLogUtils.d(oneSDKThridLogin.TAG, "personName is " +
                    name + " personGivenName is " + firstname + " personFamilyName is " +
                    lastname + " personEmail is " + email + " personId is " + id +
                    " personPhoto is " + photo)
            val mineJson = oneSDKBaseActivity.getBaseJson()
            mineJson.put("email", email)
            mineJson.put("id", id)
            // An empty or null name is sent as "" rather than being encoded; any other name is
            // base64-encoded.
            mineJson.put("name", if (name.isNullOrEmpty()) "" else oneSDKUtils.base64Encode(name))
            // The token is mandatory here: the !! throws if the account carries no ID token.
            mineJson.put("token", oneSDKUtils.base64Encode(token!!))
            oneSDKThridLogin.tellToHttpAboutGoogle(app, mineJson)
        }

        /**
         * The sign-out result is only logged; no game or server notification is sent either way.
         */
        fun googleLogout(activity: Activity) {
            if (oneSDKPlayerConfig.instance.googleManager == null) {
                oneSDKToastUtils.show(activity,
                    oneSDKUtils.getValueFromXML(activity, R.string.noGoogleMamager))
            } else {
                val account: GoogleSignInAccount? =
                    GoogleSignIn.getLastSignedInAccount(activity)
                // With no last signed-in account, nothing is signed out and the method only logs.
                if (account == null) {
                    oneSDKLogUtils.d(oneSDKThridLogin.TAG, "已经登出")
                } else {
                    val googleManager: GoogleSignInClient? =
                        oneSDKPlayerConfig.instance.googleManager
                    if (googleManager != null) {
                        val task: com.google.android.gms.tasks.Task<Void?>? =
                            googleManager.signOut()
                        if (task != null) {
                            // The listener is tied to the activity, so the log call is skipped if
                            // that activity is destroyed before signOut completes.
                            task.addOnCompleteListener(activity) {
                                if (it.isSuccessful) {
                                    oneSDKLogUtils.d(oneSDKThridLogin.TAG,
                                        "google logout success")
                                } else {
                                    oneSDKLogUtils.d(
                                        oneSDKThridLogin.TAG,
                                        "google logout failed, error is " + it.exception)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Public so that it can be called with a prepared JSON; the caller's object is changed in
         * place by the SIGN key.
         */
        fun tellToHttpAboutGoogle(context: Context, mineJson: org.json.JSONObject) {
            // The signature is computed before SIGN is added, so SIGN is not part of its own
            // digest; swapping these two steps would change the value sent.
            val newSign = oneSDKUtils.sortAndSHA256(mineJson)
            oneSDKLogUtils.d(oneSDKThridLogin.TAG,
                "tellToHttpAboutGoogle newSign is " + newSign)
            mineJson.put("SIGN", newSign)
            // The post runs on a new plain thread, so sendLogin is also called from that thread
            // and not from the caller's thread.
            Thread(Runnable {
                val url = oneSDKPlayerConfig.instance.googleLoginFuncName
                oneSDKLogUtils.d(oneSDKThridLogin.TAG, "tellToHttpAboutGoogle url is " + url)
                val result = oneSDKHttpManager.post(url, mineJson)
                oneSDKLogUtils.d(oneSDKThridLogin.TAG, "tellToHttpAboutGoogle result is " + result)
                // An empty reply is treated as a failure and dropped silently, with no toast and
                // no callback to the game.
                if (result.isEmpty()) {
                    return@Runnable
                }

                oneSDKGameJniHelper.sendLogin(result)
            }).start()
        }

        /**
         * Does nothing at all when init has not created the callback manager.
         */
        fun facebookLogin(context: Context) {
            if (oneSDKPlayerConfig.instance.facebookManager == null) {

            } else {
                // A new callback is registered on the shared LoginManager at each call, just
                // before login starts.
                LoginManager.getInstance().registerCallback(oneSDKPlayerConfig.instance.facebookManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            oneSDKLogUtils.d(oneSDKThridLogin.TAG,
                                "faceBookLoginCallback login success")
                            // Login alone yields only a token; this Graph "me" request fetches the
                            // id, name and email that handleFacebook sends.
                            val request = GraphRequest.newMeRequest(
                                result.accessToken,
                                object : GraphRequest.GraphJSONObjectCallback {
                                    override fun onCompleted(`object`: org.json.JSONObject?,
                                                             response: GraphResponse?) {
                                        // A null profile object is only logged, so the login stops
                                        // there without reaching the server.
                                        if (`object` != null) {
                                            oneSDKThridLogin.handleFacebook(context, result, `object`)
                                        } else {
                                            oneSDKLogUtils.d(oneSDKThridLogin.TAG,
                                                "faceBookLoginCallback object is null")
                                        }
                                    }
                                })
                            val bundle: Bundle = Bundle()
                            bundle.putString("fields", "id,name,email")
                            request.parameters = bundle
                            request.executeAsync()
                        }

                        override fun onCancel() {
                            oneSDKToastUtils.show(context,
                                oneSDKUtils.getValueFromXML(context, R.string.facebooklogincancel))
                        }

                        override fun onError(error: FacebookException) {
                            oneSDKToastUtils.show(context,
                                oneSDKUtils.getValueFromXML(context, R.string.facebookloginfailed) + ": " +
                                        error)
                            oneSDKLogUtils.d(oneSDKThridLogin.TAG, oneSDKUtils.getValueFromXML(
                                context, R.string.facebookloginfailed) + ": " + error)
                            // After an authorization error with a live access token, logs out to
                            // clear the current Facebook session.
                            if (error is FacebookAuthorizationException) {
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    LoginManager.getInstance().logOut()
                                }
                            }
                        }
                    })
                // context must be an Activity; the cast throws a ClassCastException otherwise.
                LoginManager.getInstance().logInWithReadPermissions(context as Activity, listOf("public_profile", "email"))
            }
        }

        /**
         * Builds the same payload shape as the Google path from the Graph reply and the access
         * token.
         */
        private fun handleFacebook(app: Context, loginResult: LoginResult, `object`: org.json.JSONObject) {
            val token = loginResult.accessToken.token
            // optString returns "" for a missing field, for example when no email is granted, so
            // an empty email is sent rather than a null.
            val email = `object`.optString("email")
            val id = `object`.optString("id")
            val name = `object`.optString("name")
            oneSDKLogUtils.d(oneSDKThridLogin.TAG, "email is " + email + " id is " + id +
                    " name is " + name)
            val mineJson = oneSDKBaseActivity.getBaseJson()

            mineJson.put("email", email)
            mineJson.put("id", id)
            // Unlike the Google path, the name is always base64-encoded, even when it is empty.
            mineJson.put("name", oneSDKUtils.base64Encode(name))
            mineJson.put("token", oneSDKUtils.base64Encode(token))
            oneSDKThridLogin.tellToHttpAboutFacebook(app, mineJson)
        }

        /**
         * Follows the same sign-then-post order as tellToHttpAboutGoogle, but uses
         * facebookLoginFuncName as the URL.
         */
        private fun tellToHttpAboutFacebook(app: Context, mineJson: org.json.JSONObject) {
            val newSign = oneSDKUtils.sortAndSHA256(mineJson)
            oneSDKLogUtils.d(oneSDKThridLogin.TAG, "faceBookLoginCallback newSign is " + newSign)
            mineJson.put("SIGN", newSign)
            Thread(Runnable {
                val url = oneSDKPlayerConfig.instance.facebookLoginFuncName
                oneSDKLogUtils.d(oneSDKThridLogin.TAG, "faceBookLoginCallback url is " + url)
                val result = oneSDKHttpManager.post(url, mineJson)
                oneSDKLogUtils.d(oneSDKThridLogin.TAG,
                    "faceBookLoginCallback result is " + result)
                if (result.isEmpty()) {
                    return@Runnable
                }
                oneSDKGameJniHelper.sendLogin(result)
            }).start()
        }

        /**
         * Logs out only when a current profile exists; it does not touch the stored callback
         * manager.
         */
        fun facebookLogout() {
            val profile: Profile? = Profile.getCurrentProfile()
            if (profile != null) {
                LoginManager.getInstance().logOut()
            }
        }
    }
}
