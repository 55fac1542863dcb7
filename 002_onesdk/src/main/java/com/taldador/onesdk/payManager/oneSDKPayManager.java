/*
 * Runs in-app payment. placeOrder signs an order request with the app key, posts it on a
 * background thread, stores the order number the server returns, and then opens a web payment page
 * or starts a Google Play Billing flow. initPay must run first: it stores the context and builds
 * and connects the shared BillingClient. Purchases from the billing listener or from
 * queryPurchasesAsync are consumed, then packed, signed and posted to the pay-callback address
 * with the stored order number. The server's reply goes to the game through the JNI helper. Static
 * fields hold the context, order number and Adjust code, so every call shares them and each new
 * order overwrites them.
 */
package com.taldador.onesdk.payManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKActivityManager;
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类用于支持SDK支付模块管理
 */
public class oneSDKPayManager {
    private static String TAG = "oneSDKPayManager";
    /**
     * Set by initPay and read by every method for toasts, network checks and starting activities;
     * pay casts it to Activity, so the billing flow needs initPay to have received an Activity.
     */
    private static Context mContext;
    private static Handler handler = new Handler();
    private static int consumeDelay = 1;
    private static int consumeImmediately = 0;
    /**
     * Cleared on each placeOrder and sent as googleBuyStr in the purchase report built by
     * acknowledgePurchase.
     */
    private static String buyStr = "";
    /**
     * Server order number from the last successful placeOrder, and empty before one succeeds;
     * payCallback refuses to report any purchase while it is empty.
     */
    private static String oneSDKOrder = "";
    private static Activity curActivity = null;
    /**
     * Adjust code taken from the latest placeOrder; payCallback sends it to oneSDK.sendSDKTrack
     * once its checks pass.
     */
    private static String adjustCode = "";
    /**
     * Built by initPay; every method here that uses it does nothing while it is null, so nothing
     * billing-related works before initPay.
     */
    private static BillingClient billingClient;

    /**
     * Receives the outcome of flows started by pay; each purchase in an OK result is passed to
     * handlePurchase, and every other code, including a user cancel, leaves state unchanged.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    oneSDKLogUtils.d(TAG, "purchasesUpdatedListener getPurchaseToken: " + purchase.getPurchaseToken());
                    oneSDKLogUtils.d(TAG, "purchasesUpdatedListener getSignature: " + purchase.getSignature());
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                //用户取消
            }
        }
    };

    /**
     * Re-processes one-time products still owned and not yet consumed, for example a purchase
     * whose consume never finished. It needs a connected client: before onBillingSetupFinished
     * reports OK it only shows a toast, and before initPay it does nothing.
     */
    public static void queryPurchasesAsync(){
        if(billingClient != null){
            if(!billingClient.isReady()){
                oneSDKLogUtils.d(TAG,"BillingClient is not ready");
                oneSDKToastUtils.show(mContext,oneSDKUtils.getValueFromXML(mContext, R.string.billingClientNoReady));
                return;
            }
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // A failed query or an empty list ends silently; otherwise each purchase
                        // goes through the same consume-then-report path as the billing listener.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && list != null && list.size() > 0){
                            for(Purchase purchase : list){
                                handlePurchase(purchase);
                            }
                        }
                    }
                });
        }
    }

    /**
     * Consumes the purchase first, which lets the same product be bought again, and reports it
     * through acknowledgePurchase only when the consume returns OK; if the consume fails, nothing
     * reaches the server.
     */
    private static void handlePurchase(final Purchase purchase){
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    oneSDKLogUtils.d(TAG,"handlePurchase getPurchaseToken: " + purchase.getPurchaseToken());
                    oneSDKLogUtils.d(TAG,"handlePurchase getSignature: " + purchase.getSignature());
                    acknowledgePurchase(purchase);
                }
            }
        };
        if(billingClient != null){
            billingClient.consumeAsync(consumeParams,listener);
        }
    }

    /**
     * Looks up the store details of payCode as a one-time product and launches the purchase
     * screen. placeOrder calls it from its worker thread once the server order exists, and the
     * outcome later arrives at purchasesUpdatedListener.
     */
    private static void pay(final String payCode) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(payCode)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        if(billingClient != null){
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // The branch depends only on whether any details came back, not on the
                            // response code; only the first entry is used, since one product id
                            // was requested.
                            if(productDetailsList != null && productDetailsList.size() > 0){
                                ProductDetails productDetails = productDetailsList.get(0);
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        new ArrayList<>();
                                productDetailsParamsList.add( BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                                );
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // The cast throws ClassCastException if initPay was given a
                                // non-Activity context.
                                billingClient.launchBillingFlow((Activity) mContext, billingFlowParams);
                            }else{
                                oneSDKToastUtils.show(mContext,oneSDKUtils.getValueFromXML(mContext, R.string.productIDInvalid));
                            }
                        }
                    }
            );
        }
    }

    /**
     * A null context returns at once and keeps any earlier state. Otherwise each call builds a new
     * client and replaces the stored one before connecting it.
     */
    public static void initPay(Context context) {
        if (context == null) {
            return;
        }
        mContext = context;
        curActivity = oneSDKActivityManager.getInstance().getCurrentActivity();
        billingClient = BillingClient.newBuilder(mContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        if(billingClient != null){
            // The connection is asynchronous: until setup finishes with OK, isReady is false and
            // queryPurchasesAsync returns early. Neither callback reconnects, so after a
            // disconnect the client stays unready until initPay runs again.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }
    }

    /**
     * isAPK selects the payment path: "1" opens the web page and "2" starts Google Play, while any
     * other value still creates the server order but starts no payment. If the order address is
     * not yet configured, it requests the interface info and returns, so the caller must place the
     * order again.
     */
    public static void placeOrder(final String isAPK, final String payCode, String oid, String adPayId, final String playerId,
                                  final String playerName, String playerLevel, String playerVipLevel,
                                  final String serverId, final String serverName, double rmb,
                                  double doller, int orderNumber) {

        if (!oneSDKUtils.isConnectNetwork(mContext)) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.nonetwork));
            return;
        }

        if (oneSDKPlayerConfig.getInstance().getpOrderFuncName().equals("")) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return ;
        }

        // Player details travel as one JSON text that is base64-encoded into game_log.
        JSONObject mineNewJson = new JSONObject();
        try {
            mineNewJson.put("uid", playerId);
            mineNewJson.put("nickname", playerName);
            mineNewJson.put("player_level", playerLevel);
            mineNewJson.put("player_vip_level", playerVipLevel);
            mineNewJson.put("server_id", serverId);
            mineNewJson.put("server_name", serverName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Cleared before the request, so a purchase reported while the request is in flight finds
        // no order number and payCallback rejects it.
        oneSDKPayManager.buyStr = "";
        oneSDKPayManager.oneSDKOrder = "";
        oneSDKPayManager.adjustCode = adPayId;

        final JSONObject json = new JSONObject();
        try {
            json.put("APPID", oneSDKPlayerConfig.getInstance().getAppId());
            json.put("CHANNEL_ID", oneSDKPlayerConfig.getInstance().getChannelId());
            json.put("PLATFORM_ID", oneSDKPlayerConfig.getInstance().getPlatformId());
            json.put("user_id", oneSDKPlayerConfig.getInstance().getUid());
            json.put("order_sign", oid);
            json.put("game_log", oneSDKUtils.base64Encode(mineNewJson.toString()));
            json.put("type", String.valueOf(oneSDKPlayerConfig.getInstance().getLoginType()));

            //1是APK
            json.put("order_type", isAPK.equals("1") ? "3" : "1");

            json.put("product_id", oneSDKUtils.base64Encode(payCode));
            json.put("rmb", String.valueOf(rmb));
            json.put("doller", String.valueOf(doller));
            json.put("number", String.valueOf(orderNumber));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //拿到newSign_str拼接上appKey然后转成SHA256这样就可以得到sign了,再将其拼接上
        String newSign_str = oneSDKUtils.getJsonSort(json);
        oneSDKLogUtils.d(TAG, "placeOrder newSign_str is " + newSign_str);
        String newSign = oneSDKUtils.getSHA256(oneSDKPlayerConfig.getInstance().getAppId() + newSign_str + oneSDKPlayerConfig.getInstance().getAppKey());
        oneSDKLogUtils.d(TAG, "placeOrder newSign is " + newSign);
        try {
            json.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //开启线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getpOrderFuncName();
                oneSDKLogUtils.d(TAG, "placeOrder url is " + url);
                String result = oneSDKHttpManager.post(url, json);
                oneSDKLogUtils.d(TAG, "placeOrder result is " + result);

                // A reply that cannot be parsed or lacks the expected keys ends in the catch with
                // only a stack trace, and no payment starts.
                try {
                    final JSONObject mineJson = new JSONObject(result);
                    final int code = mineJson.getInt("code");
                    if (code == 200) {
                        oneSDKLogUtils.d(TAG, "payCode payCode is " + payCode);
                        // Stored before any payment starts so that payCallback can send it as
                        // sdk_order_id once the purchase returns.
                        oneSDKPayManager.oneSDKOrder = mineJson.getString("order_number");
                        if(isAPK.equals("1")){
                            oneSDKPayManager.openH5PayInGame(payCode, playerId, serverId, oneSDKPayManager.oneSDKOrder);
                        } else if (isAPK.equals("2")) {
                            oneSDKPayManager.pay(payCode);
                        }
                    } else {
                        // Any code other than 200 shows the server's msg text, and the order
                        // number stays empty.
                        final String msg = mineJson.getString("msg");
                        oneSDKToastUtils.show(mContext, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens the general web payment page in oneSDKOpenWeb with no order; the only parameter is the
     * SDK user id.
     */
    public static void openH5PayInSuspension() {
        if (!oneSDKUtils.isConnectNetwork(mContext)) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.nonetwork));
            return;
        }

        if (oneSDKPlayerConfig.getInstance().getSuspensionPayAddress().equals("")) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return ;
        }

        // For a configured address P and uid U the page loads P?sdkuid=U.
        String url = oneSDKPlayerConfig.getInstance().getSuspensionPayAddress() +
                "?sdkuid=" + oneSDKPlayerConfig.getInstance().getUid();
        oneSDKLogUtils.d(TAG, "openH5PayInSuspension url is " + url);
        Intent intent = new Intent(mContext, oneSDKOpenWeb.class);
        Bundle bundle = new Bundle();
        bundle.putString("urlPath", url);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Opens the web payment page for one product and order. An empty payCode falls back to
     * openH5PayInSuspension, which runs its own checks again.
     */
    public static void openH5PayInGame(String payCode, String playerId, String serverId, String txtOrderID) {
        if (!oneSDKUtils.isConnectNetwork(mContext)) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.nonetwork));
            return;
        }

        if (oneSDKPlayerConfig.getInstance().getGamePayAddress().equals("")) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return ;
        }

        if (payCode.equals("")) {
            oneSDKPayManager.openH5PayInSuspension();
        } else {
            // The parameters come straight after the configured address with no separator added,
            // so that address has to end where a parameter can begin.
            String url = oneSDKPlayerConfig.getInstance().getGamePayAddress() +
                    "txtGameAccount=" + playerId +
                    "&txtServerID=" + serverId +
                    "&product_id=" + payCode +
                    "&txtOrderID=" + txtOrderID;
            oneSDKLogUtils.d(TAG, "openH5PayInGame url is " + url);
            Intent intent = new Intent(mContext, oneSDKOpenWeb.class);
            Bundle bundle = new Bundle();
            bundle.putString("urlPath", url);
            // The order number also travels as the oid extra alongside the page address.
            bundle.putString("oid", txtOrderID);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }

    /***将Google支付信息打包后回传给支付服务器*/
    private static void acknowledgePurchase(Purchase purchase){
        // Gathers the purchase fields Google returns and passes the whole JSON, base64-encoded, to
        // payCallback, which sends it as pay_log.
        String token = purchase.getPurchaseToken();
        String payload = purchase.getDeveloperPayload();
        String orderId = purchase.getOrderId();
        String originalJson = purchase.getOriginalJson();
        String packageName = purchase.getPackageName();
        JSONObject mineJson = new JSONObject();
        try {
            mineJson.put("googleToken", token);
            mineJson.put("googlePayload", payload);
            mineJson.put("googleOrderId", orderId);
            mineJson.put("googleOriginalJson", originalJson);
            mineJson.put("googlePackageName", packageName);
            mineJson.put("googleBuyStr", buyStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        payCallback(oneSDKUtils.base64Encode(mineJson.toString()));
    }


    /**
     * Reports a consumed purchase to the server. Any of the three checks can stop it, and then the
     * purchase, already consumed, is not reported. Adjust tracking fires once they pass, before
     * the post, so it is sent even if the post later fails.
     */
    private static void payCallback(final String json){
        if (!oneSDKUtils.isConnectNetwork(mContext)) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.nonetwork));
            return;
        }

        if (oneSDKPlayerConfig.getInstance().getPayCallbackFuncName().equals("")) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.interfaceNameFailed));
            return;
        }

        if (oneSDKPayManager.oneSDKOrder.equals("")) {
            oneSDKToastUtils.show(mContext, oneSDKUtils.getValueFromXML(mContext, R.string.googlepayorderfailed));
            return;
        }

        //通过Adjust支付打点,传入adPayId
        oneSDK.sendSDKTrack(adjustCode);

        final JSONObject mineJson = new JSONObject();
        try {
            mineJson.put("APPID", oneSDKPlayerConfig.getInstance().getAppId());
            mineJson.put("CHANNEL_ID", oneSDKPlayerConfig.getInstance().getChannelId());
            mineJson.put("PLATFORM_ID", oneSDKPlayerConfig.getInstance().getPlatformId());
            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().getUid());
            // Here order_sign is the fixed text "android", while placeOrder sends the game's own
            // oid in that field.
            mineJson.put("order_sign", "android");
            mineJson.put("sdk_order_id", oneSDKOrder);
            mineJson.put("pay_log", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //拿到newSign_str拼接上appKey然后转成SHA256这样就可以得到sign了,再将其拼接上
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG, "payCallback newSign_str is "+newSign_str);
        String newSign = oneSDKUtils.getSHA256(oneSDKPlayerConfig.getInstance().getAppId() + newSign_str + oneSDKPlayerConfig.getInstance().getAppKey());
        oneSDKLogUtils.d(TAG, "payCallback newSign is "+newSign);
        try {
            mineJson.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //开启线程
        new Thread(new Runnable(){
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getPayCallbackFuncName();
                oneSDKLogUtils.d(TAG, "payCallback url is " + url);
                String result = oneSDKHttpManager.post(url,mineJson);
                oneSDKLogUtils.d(TAG, "payCallback result is " + result);
                // An empty reply ends quietly; any other reply goes unparsed to the game through
                // sendPay.
                if (result.isEmpty()) {
                    return;
                }
                oneSDKGameJniHelper.sendPay(result);
            }
        }).start();
    }
}
