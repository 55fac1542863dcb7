/*
 * Shows a web page in a WebView and, when the app's "isAPK" meta-data is "1", polls a payment
 * status endpoint in the background until it reports success. onCreate stores the page in the
 * static app field and the order id in oid, which getBaseJson and getPayState then read.
 * getPayState builds a signed request and starts a thread that posts it once a second. Polling
 * ends when the server answers code 200, which finishes the page, or when app no longer refers to
 * the page that started it. A receiver finishes the page when the home or recent-apps key closes
 * system dialogs.
 */
package com.taldador.onesdk.view.openWeb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldador.onesdk.R;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.oneSDKBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKOpenWeb extends Activity {

    /**
     * Static handle to the page being shown; getPayState uses it as its Context, and its polling
     * thread compares against it to know when to stop.
     */
    public static volatile oneSDKOpenWeb app;
    private static String TAG;
    private openWebRecevier openWebReceiver;
    /**
     * Order id from the launching intent, sent as order_id in every status request and cleared in
     * onDestroy.
     */
    private static String oid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (oneSDKUtils.isHorizontal(this)) {
            setContentView(R.layout.activity_one_sdkopen_web_horizontal);
        } else {
            setContentView(R.layout.activity_one_sdkopen_web_vertical);
        }
        // app must be set before getPayState runs below, since getBaseJson and getPayState read
        // it.
        app = this;
        TAG = "oneSDKOpenWeb";

        // 注册广播
        openWebReceiver = new openWebRecevier();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS when the home or recent-apps key is
        // pressed, and the receiver reads its reason extra to decide whether to close.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(openWebReceiver, intentFilter);

        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("urlPath");
        oid = bundle.getString("oid");
        WebView webView = (WebView) findViewById(R.id.webView);
        //设置WebView可以使用localStorage;
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置WebView启动方式;
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);// 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，则返回true,否则返回false使用当前WebView加载
                return true;
            }
        });
        webView.loadUrl(url);
        oneSDKLogUtils.d(TAG, url);
        String isAPK = oneSDKUtils.getMetaData(app, "isAPK");
        // An empty value or the text "null" means the meta-data is not set, so a toast is shown
        // and no polling starts; "2" only loads the page, without polling.
        if (isAPK.equals("") || isAPK.equals("null")) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.noisapk));
            return;
        } else if (isAPK.equals("1")) {
            getPayState();
        } else if (isAPK.equals("2")) {
        }
    }

    /**
     * Builds the fields shared by every status request from the player config, the stored
     * phone_md5_code and the current oid; getPayState signs and posts this object.
     */
    private static JSONObject getBaseJson() {
        String APPID = oneSDKPlayerConfig.getInstance().getAppId();
        String CHANNEL_ID = oneSDKPlayerConfig.getInstance().getChannelId();
        String PLATFORM_ID = oneSDKPlayerConfig.getInstance().getPlatformId();
        String macAddress = oneSDKUtils.permanentLoad(app, "phone_md5_code");
        JSONObject json = new JSONObject();
        try {
            json.put("CHANNEL_ID", CHANNEL_ID);
            json.put("phone_md5_code", macAddress);
            json.put("APPID", APPID);
            json.put("order_id", oid);
            json.put("PLATFORM_ID", PLATFORM_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 查询支付结果;
     */
    public static void getPayState() {
        boolean isInternetPingOk = oneSDKUtils.isConnectNetwork(app);
        if (!isInternetPingOk) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
            return;
        }
        // With no status URL there is nothing to poll, so it shows an error and calls
        // oneSDKBaseActivity.doSDKInterfaceInfo instead of starting the thread.
        if (oneSDKPlayerConfig.getInstance().getPH5CallbackStatusFuncName().equals("")) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return;
        }
        JSONObject json = getBaseJson();
        String newSign_str = oneSDKUtils.getJsonSort(json);
        oneSDKLogUtils.d(TAG, "getPayState newSign_str is " + newSign_str);

        // The signature is the SHA-256 of appId + sorted JSON string + appKey. It is computed
        // before SIGN is put, so SIGN itself is not part of the signed text.
        String newSign = oneSDKUtils.getSHA256(oneSDKPlayerConfig.getInstance().getAppId() + newSign_str +
                oneSDKPlayerConfig.getInstance().getAppKey());
        oneSDKLogUtils.d(TAG, "getPayState newSign is " + newSign);
        try {
            json.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Captures the page that started polling. The loop runs only while app still refers to it,
        // so onDestroy setting app to null, or a newly opened page replacing it, stops this thread
        // at its next check.
        final oneSDKOpenWeb page = app;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // polls until paid, or until the player leaves the page
                while (page == app) {
                    try {
                        Thread.sleep(1000);
                        // The URL is read again on every round, so a config change takes effect on
                        // the next post.
                        String url = oneSDKPlayerConfig.getInstance().getPH5CallbackStatusFuncName();
                        oneSDKLogUtils.d(TAG, "getPayState url is " + url);
                        String result = oneSDKHttpManager.post(url, json);
                        oneSDKLogUtils.d(TAG, "getPayState result is " + result);
                        JSONObject rJson = new JSONObject(result);
                        int code = rJson.getInt("code");
                        // Any other code, or a reply that fails to parse, leaves the loop running,
                        // and it retries after the next one-second sleep.
                        if (code == 200) {
                            oneSDKToastUtils.show(page, "请求结束, 关闭界面");
                            page.finish();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        oid = "";
        if (openWebReceiver != null) {
            unregisterReceiver(openWebReceiver);
        }
        super.onDestroy();
        // Setting app to null here makes page == app false, which ends the polling thread.
        app = null;
    }

    class openWebRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    // Both the home and recent-apps reasons finish the page, which leads to
                    // onDestroy and stops any polling; other reasons are ignored.
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        oneSDKOpenWeb.this.finish();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        oneSDKOpenWeb.this.finish();
                    }
                }
            }
        }
    }
}
