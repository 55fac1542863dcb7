/*
 * Callback taking a payment's success or failure as JSON.
 */
package com.taldador.onesdk.listener

import org.json.JSONObject

interface payListen {
    fun onSuccess(json: JSONObject)
    fun onFailed(json: JSONObject)
}
