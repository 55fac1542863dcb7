package com.taldador.onesdk.payManager

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class OneSDKPayManagerCompanionInitPayClosure : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        billingResult.responseCode
    }

    override fun onBillingServiceDisconnected() {

    }
}
