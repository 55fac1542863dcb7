/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), whose archive and Play Store
 * service can't be had here. It answers unpaid; see BillingClient.
 * ProductDetails: the product a query asked for (the SDK reads no price fields, so it has none).
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }
}
