/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), whose archive and Play Store
 * service can't be had here. BillingClient answers unpaid:
 *  - startConnection: the client becomes ready and the listener gets onBillingSetupFinished(OK);
 *  - queryProductDetailsAsync: answers OK with details of each product asked for;
 *  - launchBillingFlow: returns OK, then the flow ends without payment: the
 *    PurchasesUpdatedListener gets USER_CANCELED and no purchases;
 *  - queryPurchasesAsync: answers OK with the owned, not yet consumed purchases (none, unless a
 *    test completed one, see below);
 *  - consumeAsync: OK with the token for an owned purchase (it is then no longer owned),
 *    ITEM_NOT_OWNED for any other token.
 * Only a test's own call makes a purchase complete: completeNextPurchaseForTest arms the next
 * launchBillingFlow (of any client) to end paid. An owned product can't be bought again
 * (ITEM_ALREADY_OWNED) until consumed, as on the Play Store. Before the client is ready every
 * call answers SERVICE_DISCONNECTED. Callbacks are delivered on the main looper, as the real
 * library does. Owned purchases and the armed purchase are kept per process, like a Play account.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    // the "Play account": purchases completed and not consumed yet, and the purchase a test armed
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static String armedOrderId = null;
    private static String armedPurchaseToken = null;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        final BillingResult billingResult;
        if (!ready) {
            billingResult = disconnected();
        } else {
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId, product.productType));
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(billingResult, details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            BillingResult billingResult = disconnected();
            deliverPurchasesUpdated(billingResult, null);
            return billingResult;
        }
        ProductDetails productDetails = params.productDetailsParamsList.get(0).productDetails;
        String productId = productDetails.getProductId();
        synchronized (BillingClient.class) {
            if (findOwned(productId) != null) {
                deliverPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED,
                        "Item is already owned."), null);
            } else if (armedPurchaseToken != null) {
                Purchase purchase = makePurchase(productId, armedOrderId, armedPurchaseToken);
                armedOrderId = null;
                armedPurchaseToken = null;
                ownedPurchases.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                deliverPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            } else {
                deliverPurchasesUpdated(result(BillingResponseCode.USER_CANCELED,
                        "User canceled the purchase flow."), null);
            }
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult billingResult;
        if (!ready) {
            billingResult = disconnected();
        } else {
            if (ProductType.INAPP.equals(params.productType)) {
                synchronized (BillingClient.class) {
                    purchases.addAll(ownedPurchases);
                }
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(billingResult, purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult billingResult;
        if (!ready) {
            billingResult = disconnected();
        } else {
            boolean consumed = false;
            synchronized (BillingClient.class) {
                for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                        it.remove();
                        consumed = true;
                        break;
                    }
                }
            }
            billingResult = consumed
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(billingResult, params.purchaseToken);
            }
        });
    }

    // ---- test-only (not part of the real library) ----

    /**
     * TEST ONLY: the one way to make a purchase complete. The next launchBillingFlow (of any
     * client, for a product not already owned) ends paid instead of cancelled: the
     * PurchasesUpdatedListener gets OK and one Purchase with the flow's product id, this order id
     * and purchase token, the client's package name and purchase state PURCHASED. The purchase is
     * then owned (listed by queryPurchasesAsync) until consumeAsync is called with its token.
     */
    public static synchronized void completeNextPurchaseForTest(String orderId, String purchaseToken) {
        if (orderId == null || orderId.isEmpty() || purchaseToken == null || purchaseToken.isEmpty()) {
            throw new IllegalArgumentException("orderId and purchaseToken must not be empty");
        }
        armedOrderId = orderId;
        armedPurchaseToken = purchaseToken;
    }

    /** TEST ONLY: forgets the owned purchases and any armed purchase. */
    public static synchronized void resetForTest() {
        ownedPurchases.clear();
        armedOrderId = null;
        armedPurchaseToken = null;
    }

    // ---- internals ----

    private Purchase makePurchase(String productId, String orderId, String purchaseToken) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0); // PURCHASED
            json.put("purchaseToken", purchaseToken);
            json.put("quantity", 1);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase findOwned(String productId) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProductId().equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private void deliverPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(billingResult,
                        purchases == null ? null : Collections.unmodifiableList(purchases));
            }
        });
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
