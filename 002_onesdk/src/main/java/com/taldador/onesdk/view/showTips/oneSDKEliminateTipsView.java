/*
 * Shows a centered account-deletion confirmation whose Delete button stays disabled and dimmed
 * during a 15-second countdown. When the button is pressed, the handler checks the network and the
 * clear-account endpoint. doClearAccount then signs a request carrying the player's uid and login
 * type and posts it on a worker thread. Any non-empty reply is passed to
 * oneSDKGameJniHelper.sendSwitchAccount. The cancel and back buttons both just finish the
 * activity. The timer is started in onCreate and cancelled in onDestroy.
 */
package com.taldador.onesdk.view.showTips;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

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

public class oneSDKEliminateTipsView extends oneSDKBaseActivity {

    public static oneSDKEliminateTipsView app;
    private  CountDownTimer timer;
    private Button confirmBtn;
    /**
     * This field is static, so every instance of the class shares it; onCreate resets it to 15 so
     * each opening starts the count from the beginning.
     */
    private static int countDown ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(oneSDKUtils.isHorizontal(this)){
            setContentView(R.layout.activity_one_sdkeliminate_tips_view_horizontal);
        }else{
            setContentView(R.layout.activity_one_sdkeliminate_tips_view_vertical);
        }
        oneSDKApplication.getInstance().addActivity(this);
        app = this;
        TAG = "oneSDKEliminateTipsView";
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        countDown = 15;
        confirmBtn = (Button) findViewById(R.id.confirmBtn);
        // The button starts out disabled and at half opacity; only onFinish enables it.
        confirmBtn.setEnabled(false);
        confirmBtn.setAlpha(0.5f);
        confirmBtn.setText("Delete(" + countDown+ "S)");
        timer = new CountDownTimer(15000, 1000) {// 15 s countdown, ticking every second
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick shows the current value and then decrements it, so the label counts
                // down 15, 14, 13 and so on, one step per second. The text set before start covers
                // the moment before the first tick.
                confirmBtn.setText("Delete(" + countDown + "S)");
                confirmBtn.setAlpha(0.5f);
                countDown--;
            }

            @Override
            public void onFinish() {
                // Resetting the count to 15, restoring full opacity and enabling the button all
                // happen only here, so Delete can be pressed only after the timer completes.
                countDown = 15;
                confirmBtn.setAlpha(1.0f);
                confirmBtn.setEnabled(true);
                confirmBtn.setText("Delete");
            }
        };
        timer.start();

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!oneSDKUtils.isConnectNetwork(oneSDKEliminateTipsView.app)){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKEliminateTipsView.app, R.string.nonetwork));
                    return;
                }
                // With an empty clear-account endpoint, doSDKInterfaceInfo is called and the tap
                // ends, so the user has to press Delete again.
                if(oneSDKPlayerConfig.getInstance().getClearAccountFuncName().equals("")){
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(oneSDKEliminateTipsView.app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                doClearAccount();
            }
        });
        Button cancleBtn = (Button) findViewById(R.id.cancleBtn);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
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

    private void doClearAccount(){
        JSONObject mineJson = this.getBaseJson();
        try {
            mineJson.put("user_id",oneSDKPlayerConfig.getInstance().getUid());
            mineJson.put("loginType",oneSDKPlayerConfig.getInstance().getLoginType());
            // The token field is always the literal "1", not a stored value.
            mineJson.put("token","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signed text is APPID + the getJsonSort string + APPKEY, and SIGN is added only after
        // hashing.
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG,"doClearAccount newSign_str is " + newSign_str);
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"doClearAccount newSign is " + newSign);
        try {
            mineJson.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getClearAccountFuncName();
                oneSDKLogUtils.d(TAG,"doClearAccount url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG,"doClearAccount result is " + result);
                // An empty reply returns with no message; otherwise the raw reply goes to
                // sendSwitchAccount, and no response code is checked here.
                if(result.isEmpty())
                    return;
                oneSDKGameJniHelper.sendSwitchAccount(result);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks and onFinish from changing the button after the activity
        // is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        app = null;
    }
}
