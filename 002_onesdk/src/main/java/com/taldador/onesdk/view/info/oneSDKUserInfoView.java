/*
 * Shows a centred account panel filled from the player config singleton (account, uid, name) and
 * wires its buttons to actions. Most buttons open other SDK screens through intents. Logout builds
 * a signed JSON body and posts it on a worker thread to the URL stored in config; a 200 code then
 * calls the activity manager's exit. Switch account blanks three saved keys, notifies the SDK and
 * closes the panel. Logout, switch and pay first check the network and show a toast instead when
 * it is down.
 */
package com.taldador.onesdk.view.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.payManager.oneSDKPayManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.realName.oneSDKRealNameView;
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKUserInfoView extends oneSDKBaseActivity {
    /**
     * Static handle to the most recently created instance, assigned in onCreate; click handlers
     * and the logout thread use it as the Context for toasts and string lookups.
     */
    public static oneSDKBaseActivity app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(oneSDKUtils.isHorizontal(this)){
            setContentView(R.layout.activity_one_sdkuser_info_view_horizontal);
        }else{
            setContentView(R.layout.activity_one_sdkuser_info_view_vertical);
        }

        //把当前activity添加到activity管理中
        oneSDKApplication.getInstance().addActivity(this);

        // Assigned before any listener is attached, so every handler below that reads app gets
        // this instance.
        this.app = this;

        this.TAG = "oneSDKUserInfoView";

        // Full width, content height, centred: together these give the activity a dialog-like band
        // across the screen.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);

        //帐号
        TextView accountText = (TextView) this.findViewById(R.id.accountPromptText);
        accountText.setText(oneSDKPlayerConfig.getInstance().getAccount());

        //id
        TextView idPromptText = (TextView) this.findViewById(R.id.idPromptText);
        idPromptText.setText(oneSDKPlayerConfig.getInstance().getUid());

        //姓名
        TextView namePrompttText = (TextView) this.findViewById(R.id.namePrompttText);
        namePrompttText.setText(oneSDKPlayerConfig.getInstance().getName());

        //清除游戏缓存
        final Button clearBtn = (Button) this.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doClear();
            }
        });

        //退出登录
        final Button exitBtn = (Button) this.findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                // An empty logout URL means the interface info has not been fetched yet; this path
                // only shows a toast and starts the fetch, so the user has to tap again to log
                // out.
                if(oneSDKPlayerConfig.getInstance().getLogoutFuncName().equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
                    oneSDKBaseActivity.doSDKInterfaceInfo(); //获取接口初始化
                }else {
                    doLogout();
                }
            }
        });

        //切换账号
        final Button switchBtn = (Button) this.findViewById(R.id.switchBtn);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                doSwitchAccount();
            }
        });

        //修改密码
        final Button modifyBtn = (Button) this.findViewById(R.id.modifyBtn);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doModify();
            }
        });

        //绑定游客账号
        final Button bindBtn = (Button) this.findViewById(R.id.bindBtn);
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBind();
            }
        });

        //支付
        final Button payBtn = (Button) this.findViewById(R.id.payBtn);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                // Reached only when the network check above passes; the pay page itself is opened
                // by the pay manager.
                oneSDKPayManager.openH5PayInSuspension();
            }
        });

        //实名
        final Button realNameBtn = (Button) this.findViewById(R.id.realNameBtn);
        realNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRealName();
            }
        });

        //返回按钮
        final Button backBtn = (Button) this.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭页面
                finish();
            }
        });

        oneSDKLogUtils.d(TAG, "getLoginType is " + oneSDKPlayerConfig.getInstance().getLoginType());

        // Clear, exit and switch are always shown, while pay depends on the config flag and uses
        // INVISIBLE, so its space stays reserved.
        clearBtn.setVisibility(View.VISIBLE);
        exitBtn.setVisibility(View.VISIBLE);
        payBtn.setVisibility(oneSDKPlayerConfig.getInstance().getIsShowPayBtn()?View.VISIBLE:View.INVISIBLE);
        switchBtn.setVisibility(View.VISIBLE);
        // Login type 1 shows only bind and type 2 only modify; any other value leaves both buttons
        // as the layout defines them.
        if (oneSDKPlayerConfig.getInstance().getLoginType() == 1) {
            bindBtn.setVisibility(View.VISIBLE); //修改和绑定互斥
        } else if (oneSDKPlayerConfig.getInstance().getLoginType() == 2) {
            modifyBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only opens the confirmation screen with no extras; nothing is cleared here.
     */
    private void doClear(){
        Intent intent = new Intent(this, oneSDKEliminateTipsView.class);
        this.startActivity(intent);
    }

    /**
     * Builds the request from getBaseJson plus user id, encoded nickname and login time, signs it,
     * then posts it on a worker thread.
     */
    private void doLogout() {
        JSONObject mineJson = getBaseJson();
        try {
            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().getUid());
            // The nickname is Base64-encoded before signing, so the signature covers the encoded
            // text, not the raw name.
            mineJson.put("nickName", oneSDKUtils.base64Encode(oneSDKPlayerConfig.getInstance().getName()));
            mineJson.put("logintime", oneSDKPlayerConfig.getInstance().getLoginTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorting gives the same string for the same fields whatever their insertion order, which
        // keeps the hash reproducible.
        final String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG, "doLogout newSign_str is " + newSign_str);
        // The signature is SHA-256 of APPID, then the sorted field string, then APPKEY,
        // concatenated in that order.
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG, "doLogout newSign is " + newSign);
        try {
            // SIGN is added only after hashing, so it is not part of the signed string.
            mineJson.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Android forbids network calls on the main thread, so the post runs on a new thread.
        new Thread(new Runnable() { //子线程请求退出登录
            @Override
            public void run() {
                final String url = oneSDKPlayerConfig.getInstance().getLogoutFuncName();
                oneSDKLogUtils.d(TAG, "doLogout url is " + url);
                //开始请求
                final String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG, "doLogout result is " + result);

                // A reply that is not JSON, or lacks code or msg, lands in the catch and shows the
                // generic request-failed text.
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if (code == 200) { //服务器返回成功
                        // Only code 200 triggers exit; any other code shows the server's msg text
                        // instead.
                        oneSDKApplication.getInstance().exit();
                    } else {

                        oneSDKToastUtils.show(app, json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    oneSDKToastUtils.show(getApplicationContext(), oneSDKUtils.getValueFromXML(getApplicationContext(), R.string.requestFailed));
                }
            }
        }).start();
    }

    /**
     * Writes empty strings over the saved token, account and login type, then tells the SDK about
     * the switch and closes this panel.
     */
    private void doSwitchAccount() {
        // 清空搜档数据
        oneSDKUtils.permanentSave(app,"onesdk_access_token","");
        oneSDKUtils.permanentSave(app,"onesdk_access_account","");
        oneSDKUtils.permanentSave(app,"onesdk_access_logintype","");

        oneSDK.sendSwitchAccount();

        finish();
    }

    /**
     * Opens the same screen as doBind with an empty email; the two launches differ only in the
     * index extra, "2" here and "3" there.
     */
    private void doModify() {
        Intent intent = new Intent(app, oneSDKForgetView.class);
        final Bundle bundle = new Bundle();
        bundle.putString("index","2");
        bundle.putString("email","");
        intent.putExtras(bundle);
        app.startActivity(intent);
    }

    private void doBind() {
        Intent intent = new Intent(this, oneSDKForgetView.class);
        final Bundle bundle = new Bundle();
        bundle.putString("index","3");
        bundle.putString("email","");
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Opens the real-name screen with no extras.
     */
    private void doRealName(){
        Intent intent = new Intent(this, oneSDKRealNameView.class);
        this.startActivity(intent);
    }
}
