/*
 * Runs an automatic login screen that waits until the login endpoint is known and then signs in
 * with the token and account saved on the device. onCreate loads the saved token and account and
 * then starts a timer task. The task polls once a second until oneSDKPlayerConfig has a non-empty
 * auth-login URL. It then stops the timer and either calls doAutoLogin, or, when getIdBtnIsCanShow
 * is false, clears the saved login keys and opens the regular login view. A code-200 login
 * response fills the shared player config and then calls updateUserLogs, which uploads device and
 * account details.
 */
package com.taldador.onesdk.view.autoLogin;

import android.os.Bundle;

import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.oneSDKBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKAutoLoginView extends oneSDKBaseActivity {

    ///////////////////////// 定时器//////////////////////////
    private Timer mTimer = null;
    /**
     * volatile because the polling task reads it on the timer thread while stopTimer can clear it
     * from onDestroy on the main thread; the task treats any change of this field as its signal to
     * quit.
     */
    private volatile TimerTask mTimerTask = null;
    /**
     * Passed to Timer.schedule: the first run starts after 1000 ms with a 1000 ms period, and the
     * task's own loop also sleeps 1000 ms per pass.
     */
    private static int delay = 1000;// 1秒
    private static int period = 1 * 1000;
    ///////////////////////// 定时器//////////////////////////

    public static oneSDKAutoLoginView app;
    /**
     * Both start empty and are replaced in onCreate with the values stored under the saved token
     * and account keys; the timer task later passes them to doAutoLogin.
     */
    private String access_token = "";
    private String access = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化旋转布局
        setContentView(R.layout.activity_one_sdkauto_login_view_horizontal);
        // 添加AutoLoginActivity到堆栈
        oneSDKApplication.getInstance().addActivity(this);
        // Static handle to the live instance, cleared in onDestroy; it is also the context given
        // to permanentLoad just below, so it must be set first.
        app = this;

        TAG = "oneSDKAutoLoginView";

        // 获取token
        access_token = oneSDKUtils.permanentLoad(app, "onesdk_access_token");
        access = oneSDKUtils.permanentLoad(app, "onesdk_access_account");

        // 定时器,等待接口获取后再登录
        startTimer();
    }

    // 做自动登录
    private void doAutoLogin(String access_token, String account) {
        oneSDKLogUtils.d(TAG, this.toString());
        // With no network this only shows a toast and returns; the timer is already stopped when
        // this is called, so nothing here tries again.
        if (!oneSDKUtils.isConnectNetwork(this)) {
            oneSDKToastUtils.show(this, oneSDKUtils.getValueFromXML(this, R.string.nonetwork));
            return;
        }
        final JSONObject mineJson = getBaseJson();
        try {
            mineJson.put("access_token", access_token);
            mineJson.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        // The signature is SHA-256 over APPID, then the sorted JSON text, then APPKEY; SIGN is put
        // only after hashing, so it is not part of its own input.
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG, "doAutoLogin newSign is " + newSign);
        try {
            mineJson.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 接口
                String url = oneSDKPlayerConfig.getInstance().getAuthloginFuncName();
                oneSDKLogUtils.d(TAG, "doAutoLogin url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG, "doAutoLogin result is " + result);
                // An empty response ends the thread with nothing sent to the game and no player
                // fields changed.
                if (result.isEmpty()) {
                    return;
                }
                // Every non-empty response is forwarded to the game before its code is checked, so
                // responses with other codes reach the game as well.
                oneSDKGameJniHelper.sendLogin(result);
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    // Only code 200 updates the player config; if user_id, account, regist_time or
                    // type is missing, the get call throws JSONException and the log upload is
                    // skipped.
                    if (code == 200) {
                        String pUid = json.getString("user_id");
                        String account = json.getString("account");
                        String registTime = json.getString("regist_time");
                        int loginType = json.getInt("type");
                        oneSDKPlayerConfig.getInstance().setUid(pUid);
                        oneSDKPlayerConfig.getInstance().setAccount(account);
                        oneSDKPlayerConfig.getInstance().setRegisterTime(registTime);
                        oneSDKPlayerConfig.getInstance().setLoginType(loginType);

                        // updateUserLogs reads the values just stored in oneSDKPlayerConfig, so it
                        // must run after the four setters.
                        updateUserLogs();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 定时器
    private void startTimer() {
        // stopTimer nulls mTimer, so a later call would build a fresh Timer here.
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            // The task runs one long loop rather than returning each period: it sleeps a second,
            // then checks whether the auth-login URL has arrived, and compares mTimerTask with
            // itself to learn whether stopTimer has run.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // the wait ends when the window is destroyed (stopTimer)
                    while (mTimerTask == this) {
                        try {
                            Thread.sleep(1000);
                            // Re-checks mTimerTask after the sleep so a window destroyed during
                            // the sleep does not go on to log in; an empty function name means the
                            // endpoint list is not loaded yet, so the loop keeps waiting.
                            if (mTimerTask == this && !oneSDKPlayerConfig.getInstance().getAuthloginFuncName().equals("")) {
                                // stopTimer runs before the login work and nulls mTimerTask, which
                                // also ends the while condition.
                                stopTimer();
                                // 做自动登录
                                if (oneSDKPlayerConfig.getInstance().getIdBtnIsCanShow()) {
                                    doAutoLogin(access_token, access);
                                } else {
                                    // 清空节点值
                                    oneSDKUtils.permanentSave(oneSDKAutoLoginView.this, "onesdk_access_token", "");
                                    oneSDKUtils.permanentSave(oneSDKAutoLoginView.this, "onesdk_access_account", "");
                                    oneSDKUtils.permanentSave(oneSDKAutoLoginView.this, "onesdk_access_logintype", "");
                                    oneSDK.isOpenLoginView = false;
                                    oneSDK.openLoginView(1);
                                }
                                break;
                            }
                        } catch (InterruptedException e) {
                            // An interrupted sleep just restarts the loop; the only ways out stay
                            // the same: mTimerTask changing, or the URL arriving.
                            continue;
                        }
                    }
                }
            };
        }

        if (mTimer != null && mTimerTask != null) {
            // Because the task's loop does not return until it is done, Timer's single thread
            // never starts a second run alongside it.
            mTimer.schedule(mTimerTask, delay, period);
        }
    }

    // 停止定时器
    private synchronized void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping here makes a loop still waiting for the URL exit at its next check, so a closed
        // window does not log in.
        stopTimer();
        app = null;
    }

    //登录成功后，上传登录日志
    private void updateUserLogs() {
        if (!oneSDKUtils.isConnectNetwork(this)) {
            oneSDKToastUtils.show(this, oneSDKUtils.getValueFromXML(this, R.string.nonetwork));
            return;
        }
        // An empty update-logs function name means the endpoint list is missing: the user is told
        // and doSDKInterfaceInfo is called, and this upload is not tried again here.
        if (oneSDKPlayerConfig.getInstance().getUpdateUserLogsFuncName().equals("")) {
            oneSDKToastUtils.show(this, oneSDKUtils.getValueFromXML(this, R.string.interfaceNameFailed));
            doSDKInterfaceInfo();
            return;
        }
        // The isAPK meta-data value picks the package type: "1" gives apk, and any other value
        // except an empty string or the text null gives aab; empty or null stops the upload.
        String isAPK = oneSDKUtils.getMetaData(this, "isAPK");
        if (isAPK.equals("") || isAPK.equals("null")) {
            oneSDKToastUtils.show(this, oneSDKUtils.getValueFromXML(this, R.string.noisapk));
            return;
        }
        String equipmentType;
        if (isAPK.equals("1")) {
            equipmentType = "apk";
        } else {
            equipmentType = "aab";
        }
        // mineJson holds the device and account details and is not posted directly; its text is
        // Base64-encoded into the Logs field of json, the object that is signed and posted.
        final JSONObject mineJson = new JSONObject();
        final JSONObject json = getBaseJson();
        try {
            mineJson.put("sdk", oneSDKUtils.getSDK());
            mineJson.put("model", oneSDKUtils.getModel());
            mineJson.put("release", oneSDKUtils.getRelease());

            mineJson.put("totalMemory", oneSDKUtils.getTotalMemory(this));
            mineJson.put("availMemory", oneSDKUtils.getAvailMemory(this));

            mineJson.put("totalInternalSize", oneSDKUtils.getTotalInternalSize());
            mineJson.put("availableInternalSize", oneSDKUtils.getAvailableInternalSize());
            mineJson.put("totalSDSize", oneSDKUtils.getTotalSDSize());
            mineJson.put("availableSDSize", oneSDKUtils.getAvailableSDSize());

            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().getUid());
            mineJson.put("account", oneSDKPlayerConfig.getInstance().getAccount());
            mineJson.put("regist_time", oneSDKPlayerConfig.getInstance().getRegisterTime());
            mineJson.put("phone_system", "android");
            mineJson.put("equipmentType", equipmentType);
            mineJson.put("type", oneSDKPlayerConfig.getInstance().getLoginType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("Logs", oneSDKUtils.base64Encode(mineJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signature covers Logs, so it must be computed after Logs is put and before SIGN is
        // put.
        String newSign_str = oneSDKUtils.getJsonSort(json);
        oneSDKLogUtils.d(TAG, "updateUserLogs newSign_str is " + newSign_str);
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG, "updateUserLogs newSign is " + newSign);
        try {
            json.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                //接口
                String url = oneSDKPlayerConfig.getInstance().getUpdateUserLogsFuncName();
                oneSDKLogUtils.d(TAG, "updateUserLogs url is " + url);
                String result = oneSDKHttpManager.post(url, json);
                oneSDKLogUtils.d(TAG, "updateUserLogs result is " + result);
                try {
                    // This local json hides the request object; the result only decides which log
                    // line is written, and a response that cannot be parsed ends in the printed
                    // exception.
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if (code == 200) {
                        oneSDKLogUtils.d(TAG, "updateUserLogs success");
                    } else {
                        oneSDKLogUtils.d(TAG, "updateUserLogs failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
