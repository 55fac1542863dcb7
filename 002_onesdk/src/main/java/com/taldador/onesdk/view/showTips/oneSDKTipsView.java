/*
 * Shows a centered tip panel, optionally with the text passed in the "str" intent extra, and its
 * confirm button starts a guest login. After the network and guest-endpoint checks, doGuestLogin
 * signs the inherited base JSON without adding any fields and posts it on a worker thread. A
 * non-empty reply is passed unparsed to oneSDKGameJniHelper.sendLogin. The back button only
 * finishes the activity, and the static app field refers to the live instance between onCreate and
 * onDestroy.
 */
package com.taldador.onesdk.view.showTips;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.oneSDKBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKTipsView extends oneSDKBaseActivity {

    public static oneSDKTipsView app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(oneSDKUtils.isHorizontal(this)){
            setContentView(R.layout.activity_one_sdktips_view_horizontal);
        }else{
            setContentView(R.layout.activity_one_sdktips_view_vertical);
        }
        oneSDKApplication.getInstance().addActivity(this);
        app = this;
        TAG = "oneSDKTipsView";
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        // Without the extra, the tip text keeps whatever the layout defines.
        if (getIntent().hasExtra("str")) {
            ((TextView) findViewById(R.id.tipsText)).setText(getIntent().getStringExtra("str"));
        }
        Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!oneSDKUtils.isConnectNetwork(oneSDKTipsView.app)){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKTipsView.app, R.string.nonetwork));
                    return;
                }
                // With an empty guest endpoint, doSDKInterfaceInfo is called and this tap ends
                // without a request, so the user has to press confirm again.
                if(oneSDKPlayerConfig.getInstance().getGuestFuncName().equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKTipsView.app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                doGuestLogin();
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

    private void doGuestLogin(){
        JSONObject mineJson = this.getBaseJson();
        // Only the base fields are signed: getSHA256 hashes APPID + the getJsonSort string +
        // APPKEY, and SIGN is added afterwards so it is not part of its own input.
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG,"doGuestLogin newSign_str is " + newSign_str);
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"doGuestLogin newSign is " + newSign);
        try {
            mineJson.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request runs on a new thread so the network call stays off the UI thread, and
        // mineJson is complete before the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getGuestFuncName();
                oneSDKLogUtils.d(TAG,"doGuestLogin url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG,"doGuestLogin result is " + result);
                // An empty reply ends silently, and sendLogin receives the full text without any
                // response code being checked.
                if(result.isEmpty())
                    return;
                oneSDKGameJniHelper.sendLogin(result);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static field so it no longer refers to the destroyed activity.
        app = null;
    }
}
