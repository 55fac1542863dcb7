/*
 * Base activity for the SDK's screens. On creation it copies the app, channel and platform ids
 * from the shared player config into static fields. On the first creation while the config flag is
 * unset, it checks the network and sends a signed init request on a background thread. A success
 * response fills the config with endpoint names and button flags, stores the device code and sets
 * the login buttons; a failure clears the flag so a later window asks again. Each instance also
 * registers a close-system-dialogs receiver, which onDestroy removes. It queries purchases on
 * every resume and swallows the back key.
 */
package com.taldador.onesdk.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.taldador.onesdk.R;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.payManager.oneSDKPayManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.login.oneSDKLoginView;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKBaseActivity extends Activity {
    /**
     * Holds the most recently created instance, used as the Context by the static
     * doSDKInterfaceInfo and by its background thread.
     */
    private static oneSDKBaseActivity app;

    /**
     * These statics are shared by every subclass and instance, so each onCreate overwrites them
     * with the current config values.
     */
    protected static String CHANNEL_ID;
    protected static String APPID;
    protected static String PLATFORM_ID;
    protected static String APPKEY;
    /**
     * Set by doSDKInterfaceInfo to the saved device code, or "1" when none is saved; it stays null
     * until that method has run once in the process.
     */
    protected static String macAddress;

    protected static String TAG;

    //InnerReceiver，用于监听home键
    private InnerRecevier innerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APPID = oneSDKPlayerConfig.getInstance().getAppId();
        APPKEY = oneSDKPlayerConfig.getInstance().getAppKey();
        CHANNEL_ID = oneSDKPlayerConfig.getInstance().getChannelId();
        PLATFORM_ID = oneSDKPlayerConfig.getInstance().getPlatformId();
        // Assigned before the network check because doSDKInterfaceInfo and its thread read app.
        app = oneSDKBaseActivity.this;

        // The flag is set to true before the request starts, so a second window created while the
        // first request is still pending sends no second request; the thread clears it on any
        // failure.
        if(!oneSDKPlayerConfig.getInstance().getIsGetSDKInterfaceInfo()) {
            if (!oneSDKUtils.isConnectNetwork(app)) {
                oneSDKToastUtils.show(app,
                        oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                // This early return also skips setFinishOnTouchOutside and the receiver
                // registration, so innerReceiver stays null, which onDestroy checks for.
                return;
            }
            oneSDKPlayerConfig.getInstance().setIsGetSDKInterfaceInfo(true);
            doSDKInterfaceInfo();
        }

        this.setFinishOnTouchOutside(false);

        //开启InnerReceiver，用于监听home键
        innerReceiver = new InnerRecevier();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS when the user presses home or recent apps,
        // and InnerRecevier tells these apart by the "reason" extra.
        registerReceiver(innerReceiver, intentFilter);
    }

    /**
     * Builds the common fields that subclasses send with their requests. Android's JSONObject.put
     * drops the key when the value is null, so phone_md5_code is left out until doSDKInterfaceInfo
     * has run.
     */
    protected JSONObject getBaseJson() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("CHANNEL_ID", CHANNEL_ID);
            resultJson.put("phone_md5_code", macAddress);
            resultJson.put("APPID", APPID);
            resultJson.put("PLATFORM_ID", PLATFORM_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    public static void doSDKInterfaceInfo() {
        //读取已保存的md5 Code，没有则用"1"
        if (oneSDKUtils.permanentLoad(app, "phone_md5_code").equals("")) {
            macAddress = "1";
        } else {
            macAddress = oneSDKUtils.permanentLoad(app, "phone_md5_code");
        }
        String packageType = "";
        // The manifest meta-data isAPK equal to "1" gives "apk"; any other value gives "aab".
        if (oneSDKUtils.getMetaData(app, "isAPK").equals("1")) {
            packageType = "apk";
        } else {
            packageType = "aab";
        }
        //生成签名
        String mineSign_str = "APPID=" + APPID + "&" +
                "CHANNEL_ID=" + CHANNEL_ID + "&" +
                "EqType=" + packageType + "&" +
                "PLATFORM_ID=" + PLATFORM_ID + "&" +
                "phone_md5_code=" + macAddress;
        // The keys are joined in ASCII order, with uppercase before lowercase. For example, APPID
        // 10, CHANNEL_ID 2, apk, PLATFORM_ID 3 and no saved code give
        // "APPID=10&CHANNEL_ID=2&EqType=apk&PLATFORM_ID=3&phone_md5_code=1".
        oneSDKLogUtils.d(TAG, "mineSign_str is " + mineSign_str);

        // The digest input is APPID, then the joined string, then APPKEY, for example
        // "10APPID=10&...&phone_md5_code=1" followed by the key. The JSON body below must carry
        // the same five values, or SIGN will not match them.
        String sign = APPID + mineSign_str + APPKEY;

        sign = oneSDKUtils.getSHA256(sign);
        oneSDKLogUtils.d(TAG, "mineSign is " + sign);

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("APPID", APPID);
            resultJson.put("CHANNEL_ID", CHANNEL_ID);
            resultJson.put("EqType", packageType);
            resultJson.put("PLATFORM_ID", PLATFORM_ID);
            resultJson.put("phone_md5_code", macAddress);
            resultJson.put("SIGN", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request runs off the main thread because Android forbids network calls on it. The
        // thread reads the static app and captures the outer resultJson as the body.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKUtils.getValueFromXML(app, R.string.initialURL);
                oneSDKLogUtils.d(TAG, url);
                String result = oneSDKHttpManager.post(url, resultJson);
                oneSDKLogUtils.d(TAG, result);
                try {
                    // This shadows the outer request body. Unparseable text, or a response without
                    // "code", throws and goes to the catch branch.
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("code");
                    // Any key missing inside this branch also ends in the catch branch, which
                    // clears the flag and shows the failure toast. Config values that
                    // setSDKInterfaceInfo already stored stay in place.
                    if (code == 200 /*SDK初始化成功*/) {
                        oneSDKInternalSingleCase.getInstance().hideLoading();
                        setSDKInterfaceInfo(resultJson);
                        // A saved code always takes priority, so the server's phone_md5_code is
                        // stored only on the first success.
                        if (oneSDKUtils.permanentLoad(app, "phone_md5_code").equals("")) {
                            macAddress = resultJson.getString("phone_md5_code");
                            oneSDKUtils.permanentSave(app, "phone_md5_code", macAddress);
                        } else {
                            macAddress = oneSDKUtils.permanentLoad(app, "phone_md5_code");
                        }
                        // The btn object is read again here to pass the three visibility flags
                        // straight to the static login view, in addition to storing them in the
                        // config.
                        JSONObject btnJson = resultJson.getJSONObject("btn");
                        oneSDKLoginView.setThreeBtnStatus(
                                btnJson.getInt("id_btn") == 1/*是否显示账号登陆按钮*/,
                                btnJson.getInt("facebook_btn") == 1/*是否显示FB登陆按钮*/,
                                btnJson.getInt("google_btn") == 1/*是否显示G登陆按钮*/);
                    } else {
                        // a later window asks again
                        oneSDKPlayerConfig.getInstance().setIsGetSDKInterfaceInfo(false);
                        oneSDKInternalSingleCase.getInstance().hideLoading();
                        oneSDKToastUtils.show(app,
                                oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    oneSDKPlayerConfig.getInstance().setIsGetSDKInterfaceInfo(false);
                    oneSDKInternalSingleCase.getInstance().hideLoading();
                    oneSDKToastUtils.show(app,
                            oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
                }
            }
        }).start();
    }

    /**
     * Copies each endpoint name and switch from the response into the player config, one setter
     * after another. The first missing or mistyped key throws and stops the copy partway. Some
     * response keys differ from the setter names: pOrderCallBackFuncName goes to PayCallback,
     * delUserFuncName to ClearAccount, pH5PayMentFuncName to SuspensionPayAddress and
     * pH5PayMentInGameFuncName to GamePayAddress.
     */
    private static void setSDKInterfaceInfo(JSONObject resultJson) throws JSONException {
        try {
            JSONObject btnJson = resultJson.getJSONObject("btn");
            oneSDKPlayerConfig.getInstance().setLoginFuncName(resultJson.getString("loginFuncName"));
            oneSDKPlayerConfig.getInstance().setLogoutFuncName(resultJson.getString("logoutFuncName"));
            oneSDKPlayerConfig.getInstance().setRegisterFuncName(resultJson.getString("registerFuncName"));
            oneSDKPlayerConfig.getInstance().setGuestFuncName(resultJson.getString("guestFuncName"));
            oneSDKPlayerConfig.getInstance().setFacebookLoginFuncName(resultJson.getString("facebookLoginFuncName"));
            oneSDKPlayerConfig.getInstance().setGoogleLoginFuncName(resultJson.getString("googleLoginFuncName"));
            oneSDKPlayerConfig.getInstance().setForgetPasswordFuncName(resultJson.getString("forgetPasswordFuncName"));
            oneSDKPlayerConfig.getInstance().setModifyPasswordFuncName(resultJson.getString("modifyPasswordFuncName"));
            oneSDKPlayerConfig.getInstance().setBindFuncName(resultJson.getString("bindFuncName"));
            oneSDKPlayerConfig.getInstance().setSubmitForgetPasswordFuncName(resultJson.getString("submitForgetPasswordFuncName"));
            oneSDKPlayerConfig.getInstance().setSubmitModifyPasswordFuncName(resultJson.getString("submitModifyPasswordFuncName"));
            oneSDKPlayerConfig.getInstance().setSubmitBindFuncName(resultJson.getString("submitBindFuncName"));
            oneSDKPlayerConfig.getInstance().setUpdateUserLogsFuncName(resultJson.getString("updateUserLogsFuncName"));
            oneSDKPlayerConfig.getInstance().setRealNameFuncName(resultJson.getString("realNameFuncName"));
            oneSDKPlayerConfig.getInstance().setMd5CodeFuncName(resultJson.getString("md5CodeFuncName"));
            oneSDKPlayerConfig.getInstance().setpOrderFuncName(resultJson.getString("pOrderFuncName"));
            oneSDKPlayerConfig.getInstance().setPayCallbackFuncName(resultJson.getString("pOrderCallBackFuncName"));
            oneSDKPlayerConfig.getInstance().setClearAccountFuncName(resultJson.getString("delUserFuncName"));
            oneSDKPlayerConfig.getInstance().setSuspensionPayAddress(resultJson.getString("pH5PayMentFuncName"));
            oneSDKPlayerConfig.getInstance().setGamePayAddress(resultJson.getString("pH5PayMentInGameFuncName"));
            oneSDKPlayerConfig.getInstance().setPH5CallbackStatusFuncName(resultJson.getString("pH5CallbackStatusFuncName"));
            oneSDKPlayerConfig.getInstance().setUpdateGameInfoFuncName(resultJson.getString("updateGameInfoFuncName"));
            // The button flags are compared as ints equal to 1, while isShowPayBtn and
            // isOpenBlockchain below are compared as the string "1".
            oneSDKPlayerConfig.getInstance().setIdBtnIsCanShow(btnJson.getInt("id_btn") == 1);
            oneSDKPlayerConfig.getInstance().setFbBtnIsCanShow(btnJson.getInt("facebook_btn") == 1);
            oneSDKPlayerConfig.getInstance().setGoogleBtnIsCanShow(btnJson.getInt("google_btn") == 1);
            oneSDKPlayerConfig.getInstance().setAuthloginFuncName(resultJson.getString("authloginFuncName"));
            oneSDKPlayerConfig.getInstance().setIsShowPayBtn(resultJson.getString("isShowPayBtn").equals("1"));
            oneSDKPlayerConfig.getInstance().setIsOpenBlockchain(resultJson.getString("isOpenBlockchain").equals("1"));

            // Reads each value back from the config after every setter has run, so the log shows
            // what was actually stored.
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getLoginFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getLogoutFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getRegisterFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getGuestFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getFacebookLoginFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getGoogleLoginFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getForgetPasswordFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getModifyPasswordFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getBindFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getSubmitForgetPasswordFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getSubmitModifyPasswordFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getSubmitBindFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getUpdateUserLogsFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getRealNameFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getMd5CodeFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getpOrderFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getPayCallbackFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getClearAccountFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getSuspensionPayAddress());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getGamePayAddress());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getPH5CallbackStatusFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getUpdateGameInfoFuncName());
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getIsShowPayBtn() ? "true" : "false");
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getIdBtnIsCanShow() ? "true" : "false");
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getFbBtnIsCanShow() ? "true" : "false");
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getGoogleBtnIsCanShow() ? "true" : "false");
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getIsOpenBlockchain() ? "true" : "false");
            oneSDKLogUtils.d(TAG, oneSDKPlayerConfig.getInstance().getAuthloginFuncName());
        } catch (JSONException e) {
            e.printStackTrace();
            throw e; // the caller tells the failure and lets a later window ask again
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, and
     * onCreate skips registration when there is no network.
     */
    @Override
    protected void onDestroy() {
        //关闭innerReceiver
        if (innerReceiver != null)
            unregisterReceiver(innerReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time any SDK window returns to the foreground, including the first time right
        // after onCreate.
        oneSDKPayManager.queryPurchasesAsync();
    }

    //用于监听home键 innerReceiver
    class InnerRecevier extends BroadcastReceiver{
        /**
         * These are the "reason" extra key and the two values the system puts in
         * close-system-dialogs broadcasts for recent apps and home.
         */
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A close-system-dialogs broadcast can arrive without a reason extra, so null is
                // checked before the comparisons.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        //按Home键操作
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        //按多任务建操作
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            /*
             * 回退键事件处理
             */
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes both the down and the up events of the back key, so they
                // never reach onBackPressed. Every other key goes to the default dispatch.
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
