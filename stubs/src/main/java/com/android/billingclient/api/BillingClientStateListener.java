/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), whose archive and Play Store
 * service can't be had here. It answers unpaid; see BillingClient.
 * BillingClientStateListener: told when startConnection has set the client up.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
