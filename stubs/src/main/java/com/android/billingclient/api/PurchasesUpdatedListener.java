/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), whose archive and Play Store
 * service can't be had here. It answers unpaid; see BillingClient.
 * PurchasesUpdatedListener: the end of a purchase flow; purchases is null unless the result is OK.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
