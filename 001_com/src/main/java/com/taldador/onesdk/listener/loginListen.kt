/*
 * Callback taking a login's success or failure as JSON.
 */
package com.taldador.onesdk.listener

import org.json.JSONObject

interface loginListen {
    fun onSuccess(json:JSONObject)
    fun onFailed(json:JSONObject)
}
