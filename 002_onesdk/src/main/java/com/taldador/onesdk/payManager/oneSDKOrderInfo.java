/*
 * Plain data holder for one order: product code, order ids, player and server details, two price
 * amounts and a count, with no behaviour of its own.
 */
package com.taldador.onesdk.payManager;

public class oneSDKOrderInfo {
    public String payCode;
    public String oid;
    public String adPayId;//adjust支付打点需要的支付码
    public String playerId;
    public String playerName;
    public String playerLevel;
    public String playerVipLevel;
    public String serverId;
    public String serverName;
    public double rmb;
    public double doller;
    public int orderNumber;
}
