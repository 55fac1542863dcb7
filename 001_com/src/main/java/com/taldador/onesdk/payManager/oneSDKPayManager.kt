/*
 * Runs the in-app purchase flow. placeOrder posts a signed order request on a background thread,
 * and the returned order number leads either to a web pay page or to a BillingClient product query
 * that launches the Google Play billing flow. Purchases from the purchases-updated listener or
 * from queryPurchasesAsync are consumed first. Each is then packed with its Google purchase data
 * into a base64 pay log, which payCallback signs, posts, and passes on as the server reply to
 * oneSDKGameJniHelper.sendPay. All state lives in the companion object: the context and billing
 * client are set by initPay, which must run before the other calls do anything, and the order
 * number, buy string and tracking code are set for each order.
 */
package com.taldador.onesdk.payManager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.taldador.onesdk.R
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper
import com.taldador.onesdk.http.oneSDKHttpManager
import com.taldador.onesdk.onesdk.oneSDK
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig
import com.taldador.onesdk.utils.oneSDKLogUtils
import com.taldador.onesdk.utils.oneSDKToastUtils
import com.taldador.onesdk.utils.oneSDKUtils
import com.taldador.onesdk.view.oneSDKBaseActivity
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; every member sits in the companion object, so the whole process shares
 * one billing client and one current order.
 */
class oneSDKPayManager {
    companion object {
        private val TAG: String = "oneSDKPayManager"

        /**
         * Created in initPay and null before it; pay and handlePurchase then skip their billing
         * calls through the safe calls, and queryPurchasesAsync does nothing.
         */
        private var billingClient: BillingClient? = null

        /**
         * Set by the first initPay and never replaced; every public method returns early while it
         * is null, and pay casts it to Activity to launch billing.
         */
        private var mContext: Context? = null

        /**
         * Sent as googleBuyStr in the pay log; placeOrder resets it to empty and nothing in this
         * class assigns another value.
         */
        private var buyStr: String = ""

        /**
         * Order number from the order server's "200" reply; it is cleared at the start of each
         * placeOrder, so payCallback rejects purchases until that new order succeeds, and any
         * consumed purchase is reported against whichever order is current.
         */
        private var oneSDKOrder: String = ""

        /**
         * The adPayId of the latest placeOrder, handed to oneSDK.sendSDKTrack once payCallback
         * passes its checks.
         */
        private var adjustCode: String = ""

        /**
         * Registered on the billing client in initPay, so it receives the outcome of every
         * launchBillingFlow.
         */
        private val purchasesUpdatedListener: PurchasesUpdatedListener =
            object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>?
                ) {
                    // Only an OK result with a non-null list proceeds, and each purchase in the
                    // batch is consumed separately; ITEM_ALREADY_OWNED and every other code are
                    // ignored, leaving owned purchases for queryPurchasesAsync to pick up.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (purchase: Purchase in purchases) {
                            oneSDKLogUtils.d(
                                TAG,
                                "purchasesUpdatedListener getPurchaseToken: " + purchase.getPurchaseToken()
                            )
                            oneSDKLogUtils.d(
                                TAG,
                                "purchasesUpdatedListener getSignature: " + purchase.getSignature()
                            )
                            handlePurchase(purchase)
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    } else {
                    }
                }
            }

        /**
         * 消耗已购买的商品，消耗成功后上报支付结果。
         *
         * @param purchase Google返回的购买记录
         */
        private fun handlePurchase(purchase: Purchase) {
            // Consuming by token lets the same product be bought again; reporting starts only
            // inside the consume callback, so a failed consume reports nothing and the purchase
            // stays owned for a later query.
            val consumeParams: ConsumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build()

            val listener: ConsumeResponseListener =
                ConsumeResponseListener { billingResult, purchaseToken ->
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        oneSDKLogUtils.d(
                            TAG,
                            "handlePurchase getPurchaseToken: " + purchase.getPurchaseToken()
                        )
                        oneSDKLogUtils.d(TAG, "handlePurchase getSignature: " + purchase.getSignature())
                        acknowledgePurchase(purchase)
                    }
                }
            // With no billing client the consume is skipped and nothing is reported.
            billingClient?.consumeAsync(consumeParams, listener)
        }

        /**
         * Makes no billing call; it only gathers the consumed purchase's fields and buyStr into
         * one JSON object, base64 encodes its string through oneSDKUtils and hands that to
         * payCallback.
         */
        private fun acknowledgePurchase(purchase: Purchase) {
            //google消耗的凭证
            val token: String = purchase.getPurchaseToken()
            //开发者附加信息
            val payload: String = purchase.getDeveloperPayload()
            //google的订单号
            val orderId: String? = purchase.getOrderId()
            //购买记录的原始JSON
            val originalJson: String = purchase.getOriginalJson()
            //当前包的包名
            val packageName: String = purchase.getPackageName()

            //整理参数
            val mineJson: JSONObject = JSONObject()
            mineJson.put("googleToken", token)
            mineJson.put("googlePayload", payload)
            // orderId can be null, and org.json removes a key put with a null value, so the pay
            // log then has no googleOrderId field.
            mineJson.put("googleOrderId", orderId)
            mineJson.put("googleOriginalJson", originalJson)
            mineJson.put("googlePackageName", packageName)
            mineJson.put("googleBuyStr", buyStr)
            val payLog: String = mineJson.toString()
            payCallback(oneSDKUtils.base64Encode(payLog))
        }

        /**
         * Checks run in a fixed order (context, network, callback address, order number); each
         * failure shows a toast and drops the pay log, and nothing in this class retries it.
         */
        private fun payCallback(payLog: String) {
            if (mContext == null) {
                return
            }

            if (!oneSDKUtils.isConnectNetwork(mContext!!)) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }

            if (oneSDKPlayerConfig.getInstance().payCallbackFuncName.length == 0) {
                oneSDKToastUtils.show(
                    mContext!!,
                    oneSDKUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed)
                )
                return
            }
            // An empty order number means no placeOrder has succeeded since the last reset.
            if (oneSDKOrder.length == 0) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.googlepayorderfailed))
                return
            }

            //支付成功统计
            oneSDK.sendSDKTrack(adjustCode)

            // The success track above fires before the server is called. The body repeats
            // placeOrder's identity fields, with order_sign fixed to "android" and sdk_order_id
            // tying the pay log to the order.
            val mineJson: JSONObject = JSONObject()
            mineJson.put("APPID", oneSDKPlayerConfig.getInstance().appId)
            mineJson.put("CHANNEL_ID", oneSDKPlayerConfig.getInstance().channelId)
            mineJson.put("PLATFORM_ID", oneSDKPlayerConfig.getInstance().platformId)
            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().uid)
            mineJson.put("order_sign", "android")
            mineJson.put("sdk_order_id", oneSDKOrder)
            mineJson.put("pay_log", payLog)

            //计算签名
            val newSign: String? = oneSDKUtils.sortAndSHA256(mineJson)
            oneSDKLogUtils.d(TAG, "payCallback newSign is $newSign")
            // SIGN is added after signing, so the signature covers the seven fields above but not
            // itself.
            mineJson.put("SIGN", newSign)

            // The post runs on a new thread to keep network work off the caller's thread; the
            // reply string is forwarded to the game unchanged.
            Thread(Runnable {
                //请求地址
                val url: String = oneSDKPlayerConfig.getInstance().payCallbackFuncName
                oneSDKLogUtils.d(TAG, "payCallback url is $url")

                val result: String? = oneSDKHttpManager.post(url, mineJson)
                oneSDKLogUtils.d(TAG, "payCallback result is $result")
                // An empty reply is not forwarded.
                if (result!!.length == 0) {
                    return@Runnable
                }

                oneSDKGameJniHelper.sendPay(result)
            }).start()
        }

        /**
         * Opens the floating pay page; it needs context, network and suspensionPayAddress, and it
         * is also the target of openH5PayInGame when no product code is given.
         */
        fun openH5PayInSuspension() {
            if (mContext == null) {
                return
            }

            if (!oneSDKUtils.isConnectNetwork(mContext!!)) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }
            if (oneSDKPlayerConfig.getInstance().suspensionPayAddress.length == 0) {
                oneSDKToastUtils.show(
                    mContext!!,
                    oneSDKUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed)
                )
                // A missing address shows a toast and then calls doSDKInterfaceInfo, the same
                // pattern placeOrder and openH5PayInGame use.
                oneSDKBaseActivity.doSDKInterfaceInfo()
                return
            }
            // The uid is appended behind a literal "?", so an address A and uid 42 give
            // A?sdkuid=42; the address must therefore carry no query of its own.
            val url: String =
                oneSDKPlayerConfig.getInstance().suspensionPayAddress + "?sdkuid=" + oneSDKPlayerConfig.getInstance()
                    .uid
            oneSDKLogUtils.d(TAG, "openH5PayInSuspension url is $url")

            // oneSDKOpenWeb receives the page address under the bundle key urlPath.
            val intent: Intent = Intent(mContext, oneSDKOpenWeb::class.java)
            val bundle: Bundle = Bundle()
            bundle.putString("urlPath", url)
            intent.putExtras(bundle)
            mContext!!.startActivity(intent)
        }

        /**
         * Queries a single INAPP product; the listener launches billing with the first entry
         * returned, and an empty list shows productIDInvalid without a separate check of the
         * response code.
         */
        private fun pay(payCode: String) {
            if (mContext == null) {
                return
            }

            val productList: MutableList<QueryProductDetailsParams.Product> =
                ArrayList<QueryProductDetailsParams.Product>()
            productList.add(
                QueryProductDetailsParams.Product.newBuilder().setProductId(payCode)
                    .setProductType(BillingClient.ProductType.INAPP).build()
            )

            //构造QueryProductDetailsParams
            val queryProductDetailsParams: QueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build()

            //拉起google服务弹框
            billingClient?.queryProductDetailsAsync(
                queryProductDetailsParams,
                object : ProductDetailsResponseListener {
                    override fun onProductDetailsResponse(
                        billingResult: BillingResult,
                        productDetailsList: MutableList<ProductDetails>
                    ) {
                        if (productDetailsList.size > 0) {
                            val productDetails: ProductDetails = productDetailsList.get(0)

                            val productDetailsParamsList: MutableList<BillingFlowParams.ProductDetailsParams> =
                                ArrayList<BillingFlowParams.ProductDetailsParams>()
                            productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                            )

                            val billingFlowParams: BillingFlowParams =
                                BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build()

                            // The billing sheet is launched on mContext as an Activity; its result
                            // comes back through purchasesUpdatedListener, not here.
                            billingClient!!.launchBillingFlow(mContext as Activity, billingFlowParams)
                        } else {
                            oneSDKToastUtils.show(
                                mContext!!,
                                oneSDKUtils.getValueFromXML(mContext!!, R.string.productIDInvalid)
                            )
                        }
                    }
                })
        }

        /**
         * Only the first call has effect; later calls, even with another context, return at once,
         * so the first context stays in use.
         */
        fun initPay(context: Context) {
            if (mContext != null) {
                return
            }

            mContext = context

            // The client reports purchases to purchasesUpdatedListener and allows pending
            // purchases. The connection is started asynchronously, so calls made right after may
            // find the client not ready.
            billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build()
            //连接Google Play结算服务
            billingClient!!.startConnection(oneSDKBillingStateListener())
        }

        /**
         * Does nothing before initPay has run, and shows billingClientNoReady while the connection
         * is not ready.
         */
        fun queryPurchasesAsync() {
            if (billingClient != null) {
                if (!billingClient!!.isReady) {
                    oneSDKLogUtils.d(TAG, "BillingClient is not ready")
                    oneSDKToastUtils.show(
                        mContext!!,
                        oneSDKUtils.getValueFromXML(mContext!!, R.string.billingClientNoReady)
                    )
                    return
                }
                billingClient!!.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                    object : PurchasesResponseListener {
                        override fun onQueryPurchasesResponse(
                            billingResult: BillingResult,
                            purchases: MutableList<Purchase>
                        ) {
                            // Each owned INAPP purchase takes the same consume-then-report path as
                            // a fresh one, so reporting retries without a new purchase.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases.size > 0) {
                                for (purchase: Purchase in purchases) {
                                    handlePurchase(purchase)
                                }
                            }
                        }
                    })
            }
        }

        /**
         * 游戏内订单生成接口，最终生成为游戏后台订单号
         */
        fun placeOrder(
            payCode: String,
            oid: String,
            adPayId: String,
            playerId: String,
            playerName: String,
            playerLevel: String,
            playerVipLevel: String,
            serverId: String,
            serverName: String,
            rmb: Double,
            doller: Double,
            orderNumber: Int
        ) {
            // Requires context, network and pOrderFuncName; the signed request then runs on a
            // background thread, and its reply decides the next pay step.
            if (mContext == null) {
                return
            }

            if (!oneSDKUtils.isConnectNetwork(mContext!!)) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }

            if (oneSDKPlayerConfig.getInstance().pOrderFuncName.length == 0) {
                oneSDKToastUtils.show(
                    mContext!!,
                    oneSDKUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed)
                )
                oneSDKBaseActivity.doSDKInterfaceInfo()
                return
            }

            // Player and server fields do not go into the request as top-level fields; they are
            // sent inside game_log as base64 encoded JSON.
            val emineJson: JSONObject = JSONObject()
            emineJson.put("uid", playerId)
            emineJson.put("nickname", playerName)
            emineJson.put("player_level", playerLevel)
            emineJson.put("player_vip_level", playerVipLevel)
            emineJson.put("server_id", serverId)
            emineJson.put("server_name", serverName)

            // Per-order state is reset before the request, so a failed request leaves oneSDKOrder
            // empty and payCallback will reject reports for it.
            buyStr = ""
            oneSDKOrder = ""
            adjustCode = adPayId

            //构造请求参数
            val json: JSONObject = JSONObject()
            json.put("APPID", oneSDKPlayerConfig.getInstance().appId)
            json.put("CHANNEL_ID", oneSDKPlayerConfig.getInstance().channelId)
            json.put("PLATFORM_ID", oneSDKPlayerConfig.getInstance().platformId)
            json.put("user_id", oneSDKPlayerConfig.getInstance().uid)
            json.put("order_sign", oid)

            json.put("game_log", oneSDKUtils.base64Encode(emineJson.toString()))
            json.put("type", oneSDKPlayerConfig.getInstance().loginType)
            // isAPK "1" sends order_type "3"; any other value, such as "2", sends "1".
            json.put("order_type", if (oneSDKPlayerConfig.getInstance().isAPK == "1") "3" else "1")

            // The product code is base64 encoded and the numbers are sent as strings: rmb 6.0
            // becomes "6.0" and orderNumber 1 becomes "1".
            json.put("product_id", oneSDKUtils.base64Encode(payCode))
            json.put("rmb", rmb.toString())
            json.put("doller", doller.toString())
            json.put("number", orderNumber.toString())

            //计算签名
            val newSign: String? = oneSDKUtils.sortAndSHA256(json)
            oneSDKLogUtils.d(TAG, "placeOrder newSign is $newSign")
            // As in payCallback, SIGN is computed before it is added, so it covers every other
            // field.
            json.put("SIGN", newSign)

            Thread(Runnable {
                //请求地址
                val url: String = oneSDKPlayerConfig.getInstance().pOrderFuncName
                oneSDKLogUtils.d(TAG, "placeOrder url is $url")

                val result: String? = oneSDKHttpManager.post(url, json)
                oneSDKLogUtils.d(TAG, "placeOrder result is $result")

                // A reply that does not parse as JSON shows requestFailed and ends the thread.
                val jobj: JSONObject = try { JSONObject(result) } catch (e: JSONException) {
                    oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.requestFailed))
                    return@Runnable
                }
                val code: String = jobj.getString("code")
                // getString coerces a numeric code, so both 200 and "200" take the success branch.
                if (code == "200") {
                    oneSDKLogUtils.d(TAG, "payCode payCode is $payCode")
                    // The order number is stored before branching. isAPK "1" opens the web page,
                    // "2" starts Google billing, and any other value stores the order but starts
                    // no payment.
                    oneSDKOrder = jobj.getString("order_number")

                    //isAPK为1时，打开H5支付页面
                    if (oneSDKPlayerConfig.getInstance().isAPK == "1") {
                        openH5PayInGame(payCode, playerId, serverId, oneSDKOrder)
                    } else if (oneSDKPlayerConfig.getInstance().isAPK == "2") {
                        //isAPK为2时，直接走google支付
                        pay(payCode)
                    }
                } else {
                    // On any other code the server's msg is shown as the toast text.
                    val msg: String = jobj.getString("msg")
                    oneSDKToastUtils.show(mContext!!, msg)
                }
            }).start()
        }

        /**
         * Requires context, network and gamePayAddress; the address is checked even for an empty
         * payCode, so the floating page needs both addresses set.
         */
        fun openH5PayInGame(payCode: String, playerId: String, serverId: String, txtOrderID: String) {
            if (mContext == null) {
                return
            }

            if (!oneSDKUtils.isConnectNetwork(mContext!!)) {
                oneSDKToastUtils.show(mContext!!, oneSDKUtils.getValueFromXML(mContext!!, R.string.nonetwork))
                return
            }
            if (oneSDKPlayerConfig.getInstance().gamePayAddress.length == 0) {
                oneSDKToastUtils.show(
                    mContext!!,
                    oneSDKUtils.getValueFromXML(mContext!!, R.string.interfaceNameFailed)
                )
                oneSDKBaseActivity.doSDKInterfaceInfo()
                return
            }

            // An empty product code opens the floating page instead, which repeats its own
            // context, network and address checks.
            if (payCode.length == 0) {                //打开悬浮支付面板
                openH5PayInSuspension()
            } else {                    //打开游戏支付面板
                // The pairs are appended directly with no leading separator, so an address A
                // ending in "?", player 7, server 3, product p1 and order 99 give
                // A?txtGameAccount=7&txtServerID=3&product_id=p1&txtOrderID=99.
                val url: String =
                    oneSDKPlayerConfig.getInstance().gamePayAddress + "txtGameAccount=" + playerId + "&txtServerID=" + serverId + "&product_id=" +
                            payCode + "&txtOrderID=" + txtOrderID

                oneSDKLogUtils.d(TAG, "openH5PayInGame url is $url")
                val intent: Intent = Intent(mContext, oneSDKOpenWeb::class.java)
                val bundle: Bundle = Bundle()
                bundle.putString("urlPath", url)
                // The order number also goes to oneSDKOpenWeb on its own, under the key oid.
                bundle.putString("oid", txtOrderID)
                intent.putExtras(bundle)
                mContext!!.startActivity(intent)
            }
        }
    }
}
