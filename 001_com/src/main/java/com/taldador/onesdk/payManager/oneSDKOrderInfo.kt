/*
 * Mutable holder of one order's data; all string fields start null, and both amounts and the order
 * number start at zero.
 */
package com.taldador.onesdk.payManager

class oneSDKOrderInfo {
    var payCode: String? = null
    var oid: String? = null
    var adPayId: String? = null
    var playerId: String? = null
    var playerName: String? = null
    var playerLevel: String? = null
    var playerVipLevel: String? = null
    var serverId: String? = null
    var serverName: String? = null
    var rmb: Double = 0.0
    var doller: Double = 0.0
    var orderNumber: Int = 0
}
