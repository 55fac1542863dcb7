/*
 * Shows a centered real-name verification panel that takes a name and an identity number, checks
 * them locally and sends them to the configured real-name endpoint. The confirm handler runs its
 * checks in a fixed order: network, endpoint configuration, then the inputs. Only when all of them
 * pass does doRealName build a signed JSON request from the inherited base fields and post it on a
 * worker thread. The code field in the reply chooses between a success toast and a failure toast.
 * The static app field holds the live instance from onCreate until onDestroy and is the context
 * used for toasts and string lookups.
 */
package com.taldador.onesdk.view.realName;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.oneSDKBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKRealNameView extends oneSDKBaseActivity {
    public static oneSDKRealNameView app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_sdkreal_name_view_horizontal);
        oneSDKApplication.getInstance().addActivity(this);
        app = this;
        TAG = "oneSDKRealNameView";
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        final EditText  nameText = (EditText)findViewById(R.id.nameText);
        final EditText  idText = (EditText)findViewById(R.id.idText);
        idText.setInputType(InputType.TYPE_CLASS_NUMBER);//纯数字键盘
        Button loginBtn = (Button) findViewById(R.id.confirmBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!oneSDKUtils.isConnectNetwork(oneSDKRealNameView.app)){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.nonetwork));
                    return;
                }
                // With no real-name endpoint configured, nothing can be sent, so the tap ends
                // after calling doSDKInterfaceInfo and the user has to press confirm again.
                if(oneSDKPlayerConfig.getInstance().getRealNameFuncName().equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                String name = nameText.getText().toString();
                String idNum = idText.getText().toString();
                if(name.length()==0 || name.equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.realName));
                }else if(idNum.length()==0 || idNum.equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.idFailed));
                }else {
                    // An empty identity number and a malformed one both show the same idFailed
                    // message, and only non-empty input reaches isIdentityId.
                    if(!oneSDKUtils.isIdentityId(idNum)){
                        oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.idFailed));
                        return;
                    }
                    // Only the name is Base64-encoded, and the identity number goes out as typed;
                    // the encoded name is what gets signed.
                    name = oneSDKUtils.base64Encode(name);
                    doRealName(name,idNum);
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

    /**
     * If a JSONException occurs while fields are added, it is only printed, so the request still
     * goes out with the fields added before the failure.
     */
    private void doRealName(String name, String idNum){
        JSONObject mineJson = this.getBaseJson();
        try {
            mineJson.put("actuallName",name);
            mineJson.put("IDcard",idNum);
            mineJson.put("account",oneSDKPlayerConfig.getInstance().getAccount());
            mineJson.put("phone_md5_code",oneSDKUtils.permanentLoad(this,"phone_md5_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signed text is APPID, then the string getJsonSort derives from the fields, then
        // APPKEY; for a derived string s, getSHA256 hashes APPID + s + APPKEY. SIGN is added
        // afterwards, so it is not part of its own input.
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG,"doRealName newSign_str is " + newSign_str);
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"doRealName newSign is " + newSign);
        try {
            mineJson.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The POST runs on a new thread so the network call stays off the UI thread; mineJson is
        // fully built before start and is only read here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getRealNameFuncName();
                oneSDKLogUtils.d(TAG,"doRealName url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG,"doRealName result is " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Only code 200 counts as success and any other code shows the failure toast;
                    // a reply that is not valid JSON, or has no code, shows no toast.
                    int code = json.getInt("code");
                    if(code==200){
                        oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.realNameSuccess));
                    }else {
                        oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKRealNameView.app, R.string.realNameFailed));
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
        // Clearing the static field means it no longer refers to the destroyed activity.
        app = null;
    }
}
