/*
 * Shows the account-and-password login dialog with the last saved account filled in, and sends its
 * other buttons to the guest tips, password recovery, registration and saved-account screens. A
 * login tap checks the network, the configured login URL and the typed input, then calls doLogin.
 * doLogin signs the fields onto the base JSON, posts them on a background thread and hands any
 * non-empty reply to the game bridge. The static app field is set in onCreate and cleared in
 * onDestroy, and doLogin reads it, so doLogin needs this screen to be alive.
 */
package com.taldador.onesdk.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.moreAccount.oneSDKMoreAccount;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKSelfLoginView extends oneSDKBaseActivity {

    private String str;
    public static oneSDKSelfLoginView app;
    private EditText nEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each orientation has its own layout, and both must define every view id looked up below.
        if (oneSDKUtils.isHorizontal(this)) {
            setContentView(R.layout.activity_one_sdkself_login_view_horizontal);
        } else {
            setContentView(R.layout.activity_one_sdkself_login_view_vertical);
        }
        oneSDKApplication.getInstance().addActivity(this);
        // The click handlers and the static doLogin use app as their Context, so it must be set
        // before any of them run.
        app = this;
        TAG = "oneSDKSelfLoginView";
        // Full width and content height, centered, so the activity shows as a dialog band across
        // the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        EditText accountText = (EditText) findViewById(R.id.accountText);
        nEmail = accountText;
        EditText passwordText = (EditText) findViewById(R.id.passwordText);
        // Fills in the account stored under "oneSDKAccount" so a returning player only types the
        // password.
        String account = oneSDKUtils.permanentLoad(app, "oneSDKAccount");
        accountText.setText(account);
        Button loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isInternetPingOk = oneSDKUtils.isConnectNetwork(app);
                if (!isInternetPingOk) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                // With no login URL configured, no request can be made, so this calls
                // doSDKInterfaceInfo and returns; the player has to tap again.
                if (oneSDKPlayerConfig.getInstance().getLoginFuncName().equals("")) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                String account = accountText.getText().toString();
                String password = passwordText.getText().toString();
                boolean isVerifiedAccount = oneSDKUtils.verificatAccount(app, account);
                // If either check fails, the click ends here and no request is sent.
                if (!isVerifiedAccount || !oneSDKUtils.verificatPassword(app, password)) {
                    return;
                }
                doLogin(account, password);
            }
        });
        Button guestBtn = (Button) findViewById(R.id.guestBtn);
        guestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGuestLogin();
            }
        });
        //忘记密码按钮;
        Button forgetBtn = (Button) findViewById(R.id.forgetBtn);
        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doForget();
            }
        });
        //注册按钮;
        Button registerBtn = (Button) findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
        //更多账号按钮;
        Button moreAccountBtn = (Button) findViewById(R.id.moreAccountBtn);
        moreAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(app, oneSDKMoreAccount.class));
            }
        });
        //返回按钮;
        Button backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void doLogin(String account, String password) {
        JSONObject mineJson = app.getBaseJson();
        try {
            mineJson.put("account", account);
            mineJson.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signature input is the sorted field string wrapped as APPID + fields + APPKEY,
        // hashed with SHA-256; the server can only match it if the same sort is used.
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG, "doLogin newSign is " + newSign);
        try {
            // SIGN is added only after hashing, so it is never part of its own input.
            mineJson.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The HTTP post blocks, so it runs on a new thread, and sendLogin is also called on that
        // worker thread rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getLoginFuncName();
                oneSDKLogUtils.d(TAG, "doLogin url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG, "doLogin result is " + result);
                // An empty reply ends the attempt and the game receives nothing.
                if (result.isEmpty()) return;
                oneSDKGameJniHelper.sendLogin(result);
            }
        }).start();
    }

    /**
     * 游客登录;
     */
    private void doGuestLogin() {
        // Guest login makes no request here; it only opens the tips screen.
        Intent intent = new Intent(this, oneSDKTipsView.class);
        startActivity(intent);
    }

    /**
     * 忘记密码;
     */
    private void doForget() {
        Intent intent = new Intent(this, oneSDKForgetView.class);
        Bundle bundle = new Bundle();
        // Passes the literal index "1" and whatever is typed in the account field, under the key
        // "email", to the recovery screen.
        bundle.putString("index", "1");
        bundle.putString("email", nEmail.getText().toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 注册;
     */
    private void doRegister() {
        Intent intent = new Intent(this, oneSDKSelfRegisterView.class);
        startActivity(intent);
    }

    private void getInfo() {
        Bundle bundle = this.getIntent().getExtras();
        str = bundle.getString("account");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing app stops static callers from using a destroyed activity.
        app = null;
    }
}
