/*
 * Shows a centered email registration form, choosing a landscape or portrait layout from
 * isHorizontal, and registers the account with the configured register endpoint. The register
 * handler checks, in this order, the network, the email format, each password entry, the endpoint
 * configuration, and finally that the two passwords match. Only then does doRegister sign the
 * request and post it on a worker thread. A reply with code 200 is passed as raw text to
 * oneSDKGameJniHelper.sendLogin, and other codes show the server's msg. The static app field
 * points at the live instance between onCreate and onDestroy.
 */
package com.taldador.onesdk.view.register;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.oneSDKInternalSingleCase;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKSelfRegisterView extends oneSDKBaseActivity {
    public static oneSDKSelfRegisterView app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(oneSDKUtils.isHorizontal(this)){
            setContentView(R.layout.activity_one_sdkself_register_view_horizontal);
        }else{
            setContentView(R.layout.activity_one_sdkself_register_view_vertical);
        }
        oneSDKApplication.getInstance().addActivity(this);
        app = this;
        TAG = "oneSDKSelfRegisterView";
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        final EditText accountText = (EditText) findViewById(R.id.accountText);
        final EditText passwordText1 = (EditText) findViewById(R.id.passwordText1);
        final EditText passwordText2 = (EditText) findViewById(R.id.passwordText2);
        Button registerBtn = (Button) findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!oneSDKUtils.isConnectNetwork(oneSDKSelfRegisterView.app)){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKSelfRegisterView.app, R.string.nonetwork));
                    return;
                }
                String account = accountText.getText().toString();
                String password1 = passwordText1.getText().toString();
                String password2 = passwordText2.getText().toString();
                if(!oneSDKUtils.isEmail(account)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKSelfRegisterView.app, R.string.mustemail));
                    return ;
                }
                // Each entry is checked on its own with verificatPassword before the two are
                // compared; on failure this handler returns without showing a toast of its own.
                if(!oneSDKUtils.verificatPassword(app,password1) || !oneSDKUtils.verificatPassword(app,password2)) {
                    return ;
                }
                // The endpoint check comes after input validation, so bad input is still reported
                // while no register endpoint is configured. When the endpoint is empty,
                // doSDKInterfaceInfo is called and the user has to tap again.
                if(oneSDKPlayerConfig.getInstance().getRegisterFuncName().equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKSelfRegisterView.app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                // Equality is tested only after both entries pass verificatPassword, so the
                // mismatch toast always concerns two passwords that are each acceptable.
                if(password1.equals(password2)){
                    doRegister(account,password1);
                }else {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKSelfRegisterView.this, R.string.noagreementpassword));
                }
            }
        });
        Button backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void doRegister(String account,String password){
        JSONObject mineJson = this.getBaseJson();
        try {
            mineJson.put("account",account);
            mineJson.put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        // The hash input is APPID + the getJsonSort string + APPKEY, and SIGN is added after
        // hashing so the signature does not cover itself.
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"doRegister newSign is " + newSign);
        try {
            mineJson.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
               String url = oneSDKPlayerConfig.getInstance().getRegisterFuncName();
                oneSDKLogUtils.d(TAG,"doRegister url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG,"doRegister result is " + result);
                // hideLoading runs before the empty check, so the loading indicator is dismissed
                // whether or not a reply arrived.
                oneSDKInternalSingleCase.getInstance().hideLoading();
                // An empty reply ends the request silently, with no toast.
                if(result.isEmpty())
                    return;
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if(code==200){
                        // The whole response string, not a single field, is passed to sendLogin.
                        oneSDKGameJniHelper.sendLogin(result);
                    }else {
                        // Any code other than 200 shows the server's msg text; a reply without
                        // code or msg falls into the catch and is only printed.
                        oneSDKToastUtils.show(app, json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app = null;
    }
}
