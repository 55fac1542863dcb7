/*
 * Billing client state listener whose setup-finished and disconnected callbacks both do nothing,
 * so connection results are ignored.
 */
package com.taldador.onesdk.payManager

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class oneSDKBillingStateListener : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {

    }

    override fun onBillingServiceDisconnected() {

    }
}
