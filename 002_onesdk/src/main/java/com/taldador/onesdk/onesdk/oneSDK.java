/*
 * Static facade the game calls to log in, switch account, pay, track ad events and report role
 * data. initSDK stores the context and registers mHandler with the JNI helper. Result strings
 * posted by that helper return through mHandler to onLoginCallback, onSwitchAccountCallback or
 * onPayCallback, which update oneSDKPlayerConfig and persisted keys and then notify the listener.
 * sendLogin chooses the manual or the auto login screen from the saved token, account and login
 * type. isOpenLoginView stops the login screen from being launched twice and is cleared by
 * closeView. addListener must be called before any result arrives.
 */
package com.taldador.onesdk.onesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper;
import com.taldador.onesdk.listener.oneSDKListener;
import com.taldador.onesdk.payManager.oneSDKOrderInfo;
import com.taldador.onesdk.payManager.oneSDKPayManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.autoLogin.oneSDKAutoLoginView;
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.info.oneSDKUserInfoView;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;
import com.taldador.onesdk.view.moreAccount.oneSDKMoreAccount;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.oneSDKInternalSingleCase;
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb;
import com.taldador.onesdk.view.realName.oneSDKRealNameView;
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView;
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class oneSDK {
    private static String TAG = "oneSDK";
    private static Context context;
    private static oneSDKListener listen;
    /**
     * True from the moment the login screen is launched until closeView finishes it; sendLogin and
     * the failed-login path both check it before launching, so a second screen is not stacked.
     */
    public static boolean isOpenLoginView;

    /**
     * Only one listener is kept and a later call replaces it; the callbacks dereference it
     * directly, so it must be set before any result is posted.
     */
    public static void addListener(oneSDKListener tListener) {
        listen = tListener;
    }

    /**
     * Runs once: it returns early if a context is already stored or the config flag says init
     * happened, and it sets that flag before doing anything else. tContext must be an Activity,
     * because it is cast and registered with the activity manager below.
     */
    public static void initSDK(Context tContext) {
        if (context != null) {
            return;
        }
        if (oneSDKPlayerConfig.getInstance().getIsInitSDK()) {
            return;
        }
        oneSDKPlayerConfig.getInstance().setIsInitSDK(true);
        context = tContext;
        isOpenLoginView = false;
        oneSDKGameJniHelper.init(mHandler, tContext);
        oneSDKApplication.getInstance().addActivity((Activity) context);
        oneSDKPayManager.initPay(tContext);
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * loads this class. Each message carries its raw result string under "value", and the what
     * code chooses the callback; any other code is only logged.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message info) {
            oneSDKLogUtils.d(TAG, "id: " + info.what);
            switch (info.what) {
                case oneSDKGameJniHelper.LOGIN_REQUEST:
                    String loginResult = info.getData().getString("value");
                    onLoginCallback(loginResult);
                    break;
                case oneSDKGameJniHelper.SWITCH_ACCOUNT_REQUEST:
                    String switchResult = info.getData().getString("value");
                    onSwitchAccountCallback(switchResult);
                    break;
                case oneSDKGameJniHelper.PAY_REQUEST:
                    String payResult = info.getData().getString("value");
                    onPayCallback(payResult);
                    break;
            }
        }
    };

    /**
     * 进入游戏
     */
    public static void sendLogin() {
        // Network and listener are checked before any config is read, so either failure only shows
        // a toast and changes no state.
        if (!oneSDKUtils.isConnectNetwork(context)) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nonetwork));
            return;
        }
        if (listen == null) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.sdkinitfailed));
            return;
        }
        // Manifest meta-data values; each must be non-empty and must not be the literal text
        // "null", which the checks below also treat as missing.
        String APPID = oneSDKUtils.getMetaData(context, "appId");
        String APPKEY = oneSDKUtils.getMetaData(context, "appkey");
        String CHANNEL_ID = oneSDKUtils.getMetaData(context, "channelId");
        String PLATFORM_ID = oneSDKUtils.getMetaData(context, "platformId");

        if (APPID.equals("") || APPID.equals("null")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noappid));
            return;
        }
        if (APPKEY.equals("") || APPKEY.equals("null")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noappkey));
            return;
        }
        if (CHANNEL_ID.equals("") || CHANNEL_ID.equals("null")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nochannelId));
            return;
        }
        if (PLATFORM_ID.equals("") || PLATFORM_ID.equals("null")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noplatformId));
            return;
        }

        // Only after all four checks pass are the values copied into the shared player config.
        oneSDKPlayerConfig.getInstance().setAppId(APPID);
        oneSDKPlayerConfig.getInstance().setAppKey(APPKEY);
        oneSDKPlayerConfig.getInstance().setChannelId(CHANNEL_ID);
        oneSDKPlayerConfig.getInstance().setPlatformId(PLATFORM_ID);

        String access_token = oneSDKUtils.permanentLoad(context, "onesdk_access_token");
        String access = oneSDKUtils.permanentLoad(context, "onesdk_access_account");
        String loginType = oneSDKUtils.permanentLoad(context, "onesdk_access_logintype");
        // Only login types 1 and 2 ever get a token saved (see onLoginCallback), so any other
        // value, including the empty one on first run, goes straight to the manual screen.
        // Example: a stored type "3" opens oneSDKLoginView even if a token is present.
        if (!loginType.equals("1") && !loginType.equals("2")) {
            if (isOpenLoginView) {
                return;
            }
            isOpenLoginView = true;
            Intent intent = new Intent(context, oneSDKLoginView.class);
            oneSDKInternalSingleCase.getInstance().setContext(context);
            context.startActivity(intent);
        } else {
            // Type 1 or 2 with both a token and an account saved goes to auto login; that launch
            // does not check or set isOpenLoginView.
            if (!access_token.equals("") && !access_token.equals("null") && !access.equals("") && !access.equals("null")) {
                Intent intent = new Intent(context, oneSDKAutoLoginView.class);
                oneSDKInternalSingleCase.getInstance().setContext(context);
                context.startActivity(intent);
            } else {
                if (isOpenLoginView) {
                    return;
                }
                isOpenLoginView = true;
                Intent intent = new Intent(context, oneSDKLoginView.class);
                oneSDKInternalSingleCase.getInstance().setContext(context);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 手动打开登录
     */
    public static void openLoginView(int openType) {
        // closeView first finishes any open SDK screens and clears isOpenLoginView, so this always
        // opens a fresh screen. openType 1 opens the manual login screen and marks it open; any
        // other value opens auto login.
        closeView();
        if (openType == 1) {
            isOpenLoginView = true;
            Intent intent = new Intent(context, oneSDKLoginView.class);
            oneSDKInternalSingleCase.getInstance().setContext(context);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, oneSDKAutoLoginView.class);
            oneSDKInternalSingleCase.getInstance().setContext(context);
            context.startActivity(intent);
        }
    }

    /**
     * 切换账号
     */
    public static void sendSwitchAccount() {
        // Posts an empty string, which onSwitchAccountCallback treats as a plain switch rather
        // than an account deletion; the work runs later on mHandler's thread, not inline.
        oneSDKGameJniHelper.sendSwitchAccount("");
    }

    /**
     * 支付
     */
    public static void sendPay(oneSDKOrderInfo orderInfo) {
        if (!oneSDKUtils.isConnectNetwork(context)) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nonetwork));
            return;
        }
        // The isAPK meta-data value is passed to placeOrder unchanged; an empty value or "null"
        // blocks the payment with a toast.
        String isAPK = oneSDKUtils.getMetaData(context, "isAPK");
        if (isAPK.equals("") || isAPK.equals("null")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noisapk));
            return;
        }
        // Fields are read directly, so orderInfo and the four checked strings must be non-null.
        // payCode, oid, playerId and serverId must be non-empty and orderNumber non-zero; each
        // failure shows its own toast and stops. adPayId, names, levels and the two amounts are
        // not checked.
        String payCode = orderInfo.payCode;
        String oid = orderInfo.oid;
        String adPayId = orderInfo.adPayId;
        String playerId = orderInfo.playerId;
        String playerName = orderInfo.playerName;
        String playerLevel = orderInfo.playerLevel;
        String playerVipLevel = orderInfo.playerVipLevel;
        String serverId = orderInfo.serverId;
        String serverName = orderInfo.serverName;
        double rmb = orderInfo.rmb;
        double doller = orderInfo.doller;
        int orderNumber = orderInfo.orderNumber;
        if (payCode.equals("")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nopayCode));
            return;
        }
        if (oid.equals("")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nooid));
            return;
        }
        if (playerId.equals("")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noplayerId));
            return;
        }
        if (serverId.equals("")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noserverId));
            return;
        }
        if (orderNumber == 0) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.orderNumberZero));
            return;
        }

        oneSDKPayManager.placeOrder(isAPK, payCode, oid, adPayId, playerId, playerName, playerLevel, playerVipLevel, serverId, serverName, rmb, doller, orderNumber);
    }

    /**
     * Parses the login result JSON. With code 200 it fills the player config, persists the login
     * type and builds rJson for the game with name, token, uid, loginType, unique_id and code. Any
     * missing field throws JSONException and lands in the catch, so the listener then gets the
     * raw-text failure instead.
     */
    private static void onLoginCallback(String value) {
        oneSDKInternalSingleCase.getInstance().hideLoading();
        // the login response carries the access token, so it is not logged
        oneSDKLogUtils.d(TAG, "loginCallback received");
        try {
            JSONObject rJson = new JSONObject();
            JSONObject json = new JSONObject(value);
            String msg = json.getString("msg");
            int code = json.getInt("code");
            if (code == 200) {
                String pUid = json.getString("user_id");
                String unique_id = json.getString("unique_id");
                String account = json.getString("account");
                String pName = json.getString("name");
                String online = json.getString("online");
                String pToken = json.getString("access_token");
                String registTime = json.getString("regist_time");
                int loginType = json.getInt("type");
                String logintime = json.getString("logintime");
                oneSDKPlayerConfig.getInstance().setName(pName);
                oneSDKPlayerConfig.getInstance().setToken(pToken);
                oneSDKPlayerConfig.getInstance().setUid(pUid);
                oneSDKPlayerConfig.getInstance().setLoginTime(logintime);
                oneSDKPlayerConfig.getInstance().setAccount(account);
                oneSDKPlayerConfig.getInstance().setOverdueTime(online);
                oneSDKPlayerConfig.getInstance().setRegisterTime(registTime);
                oneSDKPlayerConfig.getInstance().setLoginType(loginType);
                // The login type is saved for every successful login; sendLogin reads it next time
                // to choose between auto and manual login.
                oneSDKUtils.permanentSave(context, "onesdk_access_logintype", String.valueOf(loginType));
                rJson.put("name", pName);
                rJson.put("token", pToken);
                rJson.put("uid", pUid);
                rJson.put("loginType", loginType);
                rJson.put("unique_id", unique_id);
                // Only types 1 and 2 add the account to the saved list and store token and account
                // for the next auto login; other types update logs through the login view instead.
                if (loginType == 1 || loginType == 2) {
                    savePlayerInfo();
                    String accesstoken = json.getString("access_token");
                    oneSDKUtils.permanentSave(context, "onesdk_access_token", accesstoken);
                    oneSDKUtils.permanentSave(context, "onesdk_access_account", account);
                } else {
                    oneSDKLoginView.updateUserLogs(context);
                }
                // getString on a numeric field returns its text, so the game receives code as a
                // string, for example "200".
                rJson.put("code", json.getString("code"));
                listen.onLoginResult(rJson);
                // The float view is shown and every SDK screen closed only after the listener has
                // the result.
                oneSDKInternalSingleCase.getInstance().showSyFloatView();
                closeView();
            } else {
                rJson.put("msg", msg);
                // Blanking the saved token and account on any non-200 code makes the next
                // sendLogin fall back to the manual screen; the login screen is also reopened here
                // unless it is already open.
                oneSDKUtils.permanentSave(context, "onesdk_access_token", "");
                oneSDKUtils.permanentSave(context, "onesdk_access_account", "");
                rJson.put("code", json.getString("code"));
                listen.onLoginResult(rJson);
                if (!isOpenLoginView) {
                    isOpenLoginView = true;
                    Intent intent = new Intent(context, oneSDKLoginView.class);
                    oneSDKInternalSingleCase.getInstance().setContext(context);
                    context.startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // an unreadable answer: the game still gets a failed login
            try {
                listen.onLoginResult(new JSONObject().put("code", "").put("msg", value));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * A null or empty value is a plain switch; any other value means the account was deleted, so
     * the saved account and phone code are also blanked and doSDKInterfaceInfo runs. Both paths
     * then hide the float view, blank the stored keys, clear the in-memory config and close every
     * screen before the listener is told.
     */
    private static void onSwitchAccountCallback(String value) {
        if (value == null || value.length() == 0) {
            oneSDKToastUtils.show(context, "Switching succeeded");
        } else {
            oneSDKUtils.permanentSave(context, "oneSDKAccount", "");
            oneSDKUtils.permanentSave(context, "phone_md5_code", "");
            oneSDKToastUtils.show(context, "Account deleted");
            oneSDKBaseActivity.doSDKInterfaceInfo();
        }
        oneSDKInternalSingleCase.getInstance().hideFloatView();
        // Blanking the login type with the token and account means the next sendLogin opens the
        // manual login screen.
        oneSDKUtils.permanentSave(context, "oneSDKinmd", "");
        oneSDKUtils.permanentSave(context, "oneSDKappkey", "");
        oneSDKUtils.permanentSave(context, "oneSDKmaster_id", "");
        oneSDKUtils.permanentSave(context, "oneSDKpartnercode", "");
        oneSDKUtils.permanentSave(context, "onesdk_access_token", "");
        oneSDKUtils.permanentSave(context, "onesdk_access_account", "");
        oneSDKUtils.permanentSave(context, "onesdk_access_logintype", "");
        clearSDKCache();
        closeView();
        oneSDKInternalSingleCase.getInstance().hideLoading();
        listen.onSwitchAccountResult();
    }

    /**
     * The parsed JSON goes to the listener unchanged whatever its code; a non-200 code also shows
     * code and msg in a toast. A non-200 reply without msg throws at getString, so the listener
     * gets the raw-text result from the catch instead.
     */
    private static void onPayCallback(String value) {
        oneSDKInternalSingleCase.getInstance().hideLoading();
        oneSDKLogUtils.d(TAG, "onPayCallback is " + value);
        try {
            JSONObject json = new JSONObject(value);
            int code = json.getInt("code");
            if (code != 200) {
                String msg = json.getString("msg");
                oneSDKToastUtils.show(context, "code is " + code + " msg is " + msg);
            }
            listen.onPayResult(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // an unreadable answer: the game still gets a failed pay result
            try {
                listen.onPayResult(new JSONObject().put("code", "").put("msg", value));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * 广告统计
     */
    public static void sendSDKTrack(String code) {
        // code must be non-null; an empty code is only logged. Any other value is used as the
        // Adjust event token and sent with Adjust.trackEvent.
        oneSDKLogUtils.d(TAG, "advertisementTrack code is " + code);
        if (code.equals("")) {
            oneSDKLogUtils.d("sendSDKTrack", oneSDKUtils.getValueFromXML(context, R.string.adjustcodeisnull));
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(code);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Finishes each SDK activity whose static app field is set; every check stands alone, so any
     * mix of open screens is handled. isOpenLoginView is cleared only when oneSDKLoginView.app is
     * non-null.
     */
    private static void closeView() {
        if (oneSDKLoginView.app != null) {
            isOpenLoginView = false;
            oneSDKLoginView.app.finish();
        }
        if (oneSDKSelfLoginView.app != null) {
            oneSDKSelfLoginView.app.finish();
        }
        if (oneSDKAutoLoginView.app != null) {
            oneSDKAutoLoginView.app.finish();
        }

        if (oneSDKSelfRegisterView.app != null) {
            oneSDKSelfRegisterView.app.finish();
        }
        if (oneSDKForgetView.app != null) {
            oneSDKForgetView.app.finish();
        }
        if (oneSDKMoreAccount.app != null) {
            oneSDKMoreAccount.app.finish();
        }
        if (oneSDKRealNameView.app != null) {
            oneSDKRealNameView.app.finish();
        }
        if (oneSDKOpenWeb.app != null) {
            oneSDKOpenWeb.app.finish();
        }
        if (oneSDKTipsView.app != null) {
            oneSDKTipsView.app.finish();
        }
        if (oneSDKEliminateTipsView.app != null) {
            oneSDKEliminateTipsView.app.finish();
        }

        if (oneSDKUserInfoView.app != null) {
            oneSDKUserInfoView.app.finish();
        }
    }

    /**
     * Keeps a JSON array of account and online pairs under oneSDKPlayerAccountAndOnline with one
     * entry per account: any entry for the current account is dropped and a fresh one is appended
     * at the end. Example: saved [a, b] with current account a becomes [b, a]. An empty saved
     * string counts as an empty array; unreadable JSON leaves the list unchanged, though
     * oneSDKAccount is already saved.
     */
    private static void savePlayerInfo() {
        oneSDKUtils.permanentSave(context, "oneSDKAccount", oneSDKPlayerConfig.getInstance().getAccount());
        String account = oneSDKPlayerConfig.getInstance().getAccount();
        String saved = oneSDKUtils.permanentLoad(context, "oneSDKPlayerAccountAndOnline");
        try {
            JSONArray accounts = new JSONArray();
            JSONArray old = new JSONArray(saved.equals("") ? "[]" : saved);
            for (int i = 0; i < old.length(); i++) {
                if (!old.getJSONObject(i).getString("account").equals(account)) {
                    accounts.put(old.getJSONObject(i));
                }
            }
            accounts.put(new JSONObject().put("account", account).put("online", oneSDKPlayerConfig.getInstance().getOverdueTime()));
            oneSDKUtils.permanentSave(context, "oneSDKPlayerAccountAndOnline", accounts.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除内存的缓存数据
     */
    private static void clearSDKCache() {
        // Resets every player-config field that a successful login fills, back to empty strings
        // and login type 0.
        oneSDKPlayerConfig.getInstance().setName("");
        oneSDKPlayerConfig.getInstance().setUid("");
        oneSDKPlayerConfig.getInstance().setToken("");
        oneSDKPlayerConfig.getInstance().setAccount("");
        oneSDKPlayerConfig.getInstance().setLoginTime("");
        oneSDKPlayerConfig.getInstance().setOverdueTime("");
        oneSDKPlayerConfig.getInstance().setRegisterTime("");
        oneSDKPlayerConfig.getInstance().setLoginType(0);
    }

    /**
     * 获取渠道状态
     */
    public static String getAPKState() {
        // Same check as sendPay: an empty value or "null" shows a toast and returns an empty
        // string; otherwise the raw isAPK value is returned.
        String isAPK = oneSDKUtils.getMetaData(context, "isAPK");
        if (isAPK.equals("") || isAPK.equals("null")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noisapk));
            return "";
        }
        return isAPK;
    }

    /**
     * 获取区块链开关
     */
    public static boolean getBlockchainState() {
        // Reads a flag from the shared config; nothing in this class sets it.
        return oneSDKPlayerConfig.getInstance().getIsOpenBlockchain();
    }


    /**
     * 上传游戏角色信息
     *
     * @param roleId    角色id
     * @param nickName  角色昵称
     * @param gameGrade 等级
     * @param zoneId    所在区id
     * @param zoneName  角色所在区名称
     * @param sid       渠道id
     */
    public static void updateGameInfo(String roleId, String nickName, String gameGrade, String zoneId, String zoneName, String sid) {
        // Every argument must be non-null, as isEmpty would throw; zoneName is the only one not
        // checked for emptiness. The first empty value shows a toast naming it and stops the
        // upload.
        if (roleId.isEmpty()) {
            oneSDKToastUtils.show(context, "roleId is null");
            return;
        }
        if (nickName.isEmpty()) {
            oneSDKToastUtils.show(context, "nickName is null");
            return;
        }
        if (gameGrade.isEmpty()) {
            oneSDKToastUtils.show(context, "gameGrade is null");
            return;
        }
        if (zoneId.isEmpty()) {
            oneSDKToastUtils.show(context, "zoneId is null");
            return;
        }
        if (sid.isEmpty()) {
            oneSDKToastUtils.show(context, "sid is null");
            return;
        }
        oneSDKLoginView.updateGameInfo(context, roleId, nickName, gameGrade, zoneId, zoneName, sid);
    }
}
