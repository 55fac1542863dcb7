/*
 * Drives one dialog screen used for three flows chosen by the index extra: 1 forgets a password, 2
 * changes it, 3 binds an email. Each flow uses an account field, a numeric code field and a
 * new-password field. The Get button checks the account and asks the flow's endpoint for a code,
 * while a background thread counts 30 seconds down on the button. The OK button checks all fields
 * and posts them to the matching submit endpoint; both requests are signed with SHA-256 and run on
 * their own threads. The countdown state lives in static fields, so a newly created screen shows a
 * countdown that is still running.
 */
package com.taldador.onesdk.view.forget;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.info.oneSDKUserInfoView;
import com.taldador.onesdk.view.oneSDKBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKForgetView extends oneSDKBaseActivity {
    /**
     * Static handle to the current instance; the click handlers and request threads use it as
     * their context, and onDestroy sets it back to null.
     */
    public static oneSDKForgetView app;

    /**
     * index picks the flow ("1", "2" or "3") and nEmail prefills the account for flow 1; both are
     * read from the intent extras by getInfo.
     */
    private String index;
    private String nEmail;

    /**
     * Static so the static MyCountDownTimer can reach it; onCreate rebinds it to the new view each
     * time the screen is created.
     */
    private static Button getBtn;
    /**
     * Seconds left on the Get button: starts at 30, is decremented by the countdown thread, and is
     * reset to 30 when the countdown ends or a submit succeeds.
     */
    private static volatile int countDown = 30;
    /**
     * Created on the UI thread in onCreate; the countdown thread posts every button change through
     * it, and each new screen replaces it.
     */
    private static volatile Handler mHandler;
    /**
     * True from doGetVerificationCode until the countdown ends or a submit succeeds; onCreate
     * reads it to restore the locked button, and setting it false makes the countdown loop stop.
     */
    private static volatile boolean isRunHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化旋转布局
        if (oneSDKUtils.isHorizontal(this)) {
            setContentView(R.layout.activity_one_sdkforget_view_horizontal);
        } else {
            setContentView(R.layout.activity_one_sdkforget_view_vertical);
        }
        // 添加ForgetActivity到堆栈
        oneSDKApplication.getInstance().addActivity(this);
        app = this;

        TAG = "oneSDKForgetView";
        mHandler = new Handler();
        //设置旋转布局大小
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        //设置旋转布局位置
        getWindow().setGravity(Gravity.CENTER);
        // getInfo must run first because index is read just below and by every click handler.
        getInfo();
        final EditText accountText = (EditText) findViewById(R.id.accountText);
        final EditText verificationCode = (EditText) findViewById(R.id.VerificationCode);
        verificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText passwordText = (EditText) findViewById(R.id.newPasswordText);
        //标题
        TextView title = (TextView) findViewById(R.id.titleText);
        // Index 1 prefills the email passed in, index 2 prefills the account saved under
        // oneSDKAccount, and index 3 leaves the field empty; any other value leaves title and
        // field untouched.
        if (index.equals("1")) {
            title.setText("Forget");
            accountText.setText(nEmail);
        } else if (index.equals("2")) {
            title.setText("Modify");
            String savedAccount = oneSDKUtils.permanentLoad(app, "oneSDKAccount");
            accountText.setText(savedAccount);
        } else if (index.equals("3")) {
            title.setText("Bind");
        }
        getBtn = (Button) findViewById(R.id.getBtn);
        getBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String nAccount = accountText.getText().toString();
                //判断网络
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                //验证邮箱
                if (!oneSDKUtils.verificatAccount(app, nAccount)) {
                    return;
                }
                //修改密码时只能修改当前登录的账号
                if (index.equals("2")) {
                    if (!nAccount.equals(oneSDKPlayerConfig.getInstance().getAccount())) {
                        oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.noagreementaccount));
                        return;
                    }
                }
                // All six endpoint names must be present, though each flow uses only one pair; if
                // any is empty the user is told and doSDKInterfaceInfo is called instead of
                // sending.
                if (oneSDKPlayerConfig.getInstance().getForgetPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getModifyPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getBindFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getSubmitForgetPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getSubmitModifyPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getSubmitBindFuncName().equals("")) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                //调用接口
                doGetVerificationCode(nAccount);
            }
        });
        //倒计时进行中则保持按钮状态
        if (isRunHandle) {
            // The button text shows the shared countDown value, so a reopened screen continues
            // from the running count, for example 17S.
            getBtn.setEnabled(false);
            getBtn.setText(countDown + "S");
        }

        Button okBtn = (Button) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //判断网络
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                //验证所有输入框
                String nAccount = accountText.getText().toString();
                String nVerificationCode = verificationCode.getText().toString();
                String nPasswordText = passwordText.getText().toString();
                // A false result from checkVerificationCode stops the submit before the endpoint
                // names are checked.
                boolean result = checkVerificationCode(nAccount, nVerificationCode, nPasswordText);
                if (!result) return;
                //修改密码时只能修改当前登录的账号
                if (index.equals("2")) {
                    if (!accountText.getText().toString().equals(oneSDKPlayerConfig.getInstance().getAccount())) {
                        oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.noagreementaccount));
                        return;
                    }
                }
                if (oneSDKPlayerConfig.getInstance().getForgetPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getModifyPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getBindFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getSubmitForgetPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getSubmitModifyPasswordFuncName().equals("") ||
                        oneSDKPlayerConfig.getInstance().getSubmitBindFuncName().equals("")) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.interfaceNameFailed));
                    doSDKInterfaceInfo();
                    return;
                }
                //调用接口
                doOkForget(nAccount, nVerificationCode, nPasswordText);
            }
        });

        Button backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Closes only this screen; the countdown thread and its static state keep running,
                // so reopening the screen shows the remaining count.
                if (app != null)
                    finish();
            }
        });
    }

    /**
     * 获取上一页面的数据
     */
    private void getInfo() {
        Bundle bundle = getIntent().getExtras();
        // index decides the title, the prefill, the account match rule and which endpoints are
        // called.
        index = bundle.getString("index");
        nEmail = bundle.getString("email");
    }

    /**
     * 获取验证码
     *
     * @param account 账号
     */
    private void doGetVerificationCode(String account) {
        //开启30s倒计时
        isRunHandle = true;
        // The countdown starts when the request is built, before any answer, so the button is
        // locked for the full count even if the request fails.
        Thread countDownThread = new Thread(new MyCountDownTimer());
        countDownThread.start();

        final JSONObject mineJson = getBaseJson();
        try {
            mineJson.put("account", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG, "doGetVerificationCode newSign_str is " + newSign_str);
        // The signature is SHA-256 over APPID, the sorted JSON text and APPKEY; SIGN is put
        // afterwards so it is not hashed.
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG, "doGetVerificationCode newSign is " + newSign);
        try {
            mineJson.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                //接口
                String url = "";
                // Index 1, 2 and 3 map to the forget, modify and bind code endpoints.
                if (index.equals("1")) {
                    url = oneSDKPlayerConfig.getInstance().getForgetPasswordFuncName();
                } else if (index.equals("2")) {
                    url = oneSDKPlayerConfig.getInstance().getModifyPasswordFuncName();
                } else if (index.equals("3")) {
                    url = oneSDKPlayerConfig.getInstance().getBindFuncName();
                }
                oneSDKLogUtils.d(TAG, "doGetVerificationCode url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG, "doGetVerificationCode result is " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    // getInt makes a response without a numeric code fall into the catch, which
                    // shows the generic request-failed toast; otherwise the server's msg is shown,
                    // whatever the code.
                    json.getInt("code");
                    oneSDKToastUtils.show(app, json.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    oneSDKToastUtils.show(getApplicationContext(), oneSDKUtils.getValueFromXML(getApplicationContext(), R.string.requestFailed));
                }
            }
        }).start();
    }

    /**
     * 执行完成操作
     *
     * @param nAccount      账号
     * @param vCode         验证码
     * @param nPasswordText 密码
     */
    private void doOkForget(String nAccount, String vCode, String nPasswordText) {
        //接口
        final JSONObject mineJson = getBaseJson();
        try {
            // Account, new password and code are put before signing so all three are covered by
            // SIGN.
            mineJson.put("account", nAccount);
            mineJson.put("password", nPasswordText);
            mineJson.put("code", vCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG, "doOkForget newSign is " + newSign);
        try {
            mineJson.put("SIGN", newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                //接口
                String url = "";
                // Same index mapping as the code request, but to the three submit endpoints.
                if (index.equals("1")) {
                    url = oneSDKPlayerConfig.getInstance().getSubmitForgetPasswordFuncName();
                } else if (index.equals("2")) {
                    url = oneSDKPlayerConfig.getInstance().getSubmitModifyPasswordFuncName();
                } else if (index.equals("3")) {
                    url = oneSDKPlayerConfig.getInstance().getSubmitBindFuncName();
                }
                oneSDKLogUtils.d(TAG, "doOkForget url is " + url);
                String result = oneSDKHttpManager.post(url, mineJson);
                oneSDKLogUtils.d(TAG, "doOkForget result is " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if (code == 200) {
                        //修改密码、绑定邮箱、找回密码成功后,重置倒计时并关闭用户信息页
                        isRunHandle = false;
                        countDown = 30;
                        if (oneSDKUserInfoView.app != null) {
                            oneSDKUserInfoView.app.finish();
                        }
                        //如果是绑定邮箱则处理换绑
                        if (index.equals("3")) {
                            // After binding, login type becomes 2 and the account is the one
                            // returned by the server; the saved token and account are cleared and
                            // the new account is saved under oneSDKAccount, so later loads see it.
                            oneSDKPlayerConfig.getInstance().setLoginType(2);
                            oneSDKPlayerConfig.getInstance().setAccount(json.getString("account"));
                            //清空节点值
                            oneSDKUtils.permanentSave(app, "onesdk_access_token", "");
                            oneSDKUtils.permanentSave(app, "onesdk_access_account", "");
                            oneSDKUtils.permanentSave(app, "oneSDKAccount", oneSDKPlayerConfig.getInstance().getAccount());
                        }
                        finish();
                    }
                    // The server's msg is shown for every parsed response, success or not; on
                    // success finish has already been called.
                    oneSDKToastUtils.show(app, json.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    oneSDKToastUtils.show(getApplicationContext(), oneSDKUtils.getValueFromXML(getApplicationContext(), R.string.requestFailed));
                }
            }
        }).start();
    }

    /**
     * 数据验证
     *
     * @param account   账号
     * @param vCode     验证码
     * @param nPassword 密码
     * @return 验证是否通过
     */
    private boolean checkVerificationCode(String account, String vCode, String nPassword) {
        //验证邮箱
        if (!oneSDKUtils.verificatAccount(app, account)) {
            return false;
        }
        //如果是修改密码，判断要修改的账号和当前登录账号是否一致
        if (index.equals("2")) {
            if (!account.equals(oneSDKPlayerConfig.getInstance().getAccount())) {
                oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(this, R.string.noagreementaccount));
                return false;
            }
        }
        //验证验证码
        if (!oneSDKUtils.verificatCode(app, vCode)) {
            return false;
        }
        //验证密码
        if (!oneSDKUtils.verificatPassword(app, nPassword)) {
            return false;
        }
        return true;
    }

    /**
     * 倒计时
     */
    static class MyCountDownTimer implements Runnable {
        @Override
        public void run() {
            // Each pass shows the current count, sleeps a second and then decrements: from 30 the
            // button shows 30S down to 1S, and the loop ends once countDown reaches 0 or
            // isRunHandle turns false.
            while (true) {
                if (isRunHandle && countDown > 0) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            getBtn.setEnabled(false);
                            getBtn.setText(countDown + "S");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the sleep short; the count still drops by one on
                        // this pass.
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
                countDown--;
            }
            // When the loop ends, the button is re-enabled and isRunHandle cleared on the UI
            // thread, while countDown is reset to 30 here on the counting thread.
            mHandler.post(new Runnable() {
                public void run() {
                    isRunHandle = false;
                    getBtn.setEnabled(true);
                    getBtn.setText("Get Code");
                }
            });
            countDown = 30;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the static app handle is cleared; the countdown fields, button and handler stay as
        // they are.
        app = null;
    }
}
