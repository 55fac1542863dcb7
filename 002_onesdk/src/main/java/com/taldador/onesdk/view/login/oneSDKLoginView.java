/*
 * Shows the SDK login window with ID, Facebook and Google buttons, and posts signed account and
 * game data to server endpoints read from oneSDKPlayerConfig. onCreate builds the Google sign-in
 * client from manifest meta-data, registers the Facebook callback and wires the buttons. Provider
 * results come back through onActivityResult: Google goes to handleGoogle, and Facebook goes
 * through callbackManager to faceBookLoginCallback and then handleFacebook. Both handlers build
 * JSON on top of getBaseJson, sign it in tellToHttpAboutGoogle or tellToHttpAboutFacebook, post it
 * on a background thread and pass the raw reply to the game through oneSDKGameJniHelper.sendLogin.
 * The static app pointer and static Google client let the static methods setThreeBtnStatus,
 * googleLogOut, updateUserLogs and updateGameInfo be called from outside this activity.
 */
package com.taldador.onesdk.view.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.taldador.onesdk.R;
import com.taldador.onesdk.activityManager.oneSDKApplication;
import com.taldador.onesdk.gameJniHelper.oneSDKGameJniHelper;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import java.util.ArrayList;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.info.oneSDKUserInfoView;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.oneSDKInternalSingleCase;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKLoginView extends oneSDKBaseActivity {
    /**
     * Static, so it outlives this activity and googleLogOut can still sign out after the window is
     * closed; it is only assigned when the google_client_id meta-data is present, otherwise it
     * keeps whatever value it already had.
     */
    private static GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Request code passed to startActivityForResult for Google sign-in; onActivityResult compares
     * against it to tell a Google result from a Facebook one.
     */
    private int GOOGLE_LOGIN_CODE;
    private String google_client_id;

    /**
     * Receives the Facebook login results forwarded from onActivityResult; it must exist and be
     * registered in faceBookLoginCallback before any Facebook login starts.
     */
    private CallbackManager callbackManager;
    /**
     * The live instance, set in onCreate and cleared in onDestroy; static methods reach the
     * buttons and background image through it and return early when it is null.
     */
    public static oneSDKLoginView app = null;

    private ImageView bg = null;
    private Button idBtn = null;
    private Button facebookBtn = null;
    private Button googleBtn = null;

    /**
     * Buttons that are allowed to show, in top-to-bottom display order; setThreeBtnStatus rebuilds
     * it each time.
     */
    private ArrayList<Button> loginButtons = new ArrayList<Button>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the landscape or portrait layout from the current orientation; both layouts must
        // define loginBg, idBtn, facebookBtn and googleBtn, because findViewById results are used
        // without null checks.
        if (oneSDKUtils.isHorizontal(this)) {
            setContentView(R.layout.activity_one_sdklogin_view_horizontal);
        } else {
            setContentView(R.layout.activity_one_sdklogin_view_vertical);
        }

        // Registers the activity with the application's activity list.
        oneSDKApplication.getInstance().addActivity(this);

        app = this;
        TAG = "oneSDKLoginView";

        bg = (ImageView) findViewById(R.id.loginBg);
        oneSDKLogUtils.e(TAG, "bg is called");

        loginButtons.clear();

        // set window layout
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);

        GOOGLE_LOGIN_CODE = 9001;
        // A missing value is treated the same as an empty string or the literal text "null": the
        // client is not built, and a toast tells the player that Google login is unavailable.
        String googleId = oneSDKUtils.getMetaData(app, "google_client_id");
        if (!googleId.equals("") && !googleId.equals("null")) { // exist
            google_client_id = googleId;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(google_client_id)
                    .requestEmail()
                    .build();

            // Requesting the ID token here is what lets handleGoogle read acct.getIdToken() and
            // send it to the server.
            mGoogleSignInClient = GoogleSignIn.getClient(app, gso);
        } else { // not exist
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nogoogleclientid));
        }

        // Must run before faceBookLoginCallback, which registers the login callback on this
        // manager.
        callbackManager = CallbackManager.Factory.create();
        faceBookLoginCallback();

        googleBtn = (Button) findViewById(R.id.googleBtn);
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check and the endpoint check run before any sign-in UI opens, so a
                // Google or Facebook login never starts without a place to send the result.
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                // An empty Google login endpoint aborts the click; doSDKInterfaceInfo is called,
                // and the player has to click again afterwards.
                if (oneSDKPlayerConfig.getInstance().getGoogleLoginFuncName().equals("")) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app,R.string.interfaceNameFailed));
                    oneSDKBaseActivity.doSDKInterfaceInfo();
                } else {
                    gotoGoogleLogin();
                }
            }
        });

        facebookBtn = (Button) findViewById(R.id.facebookBtn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!oneSDKUtils.isConnectNetwork(app)) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
                    return;
                }
                if (oneSDKPlayerConfig.getInstance().getFacebookLoginFuncName().equals("")) {
                    oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app,R.string.interfaceNameFailed));
                    oneSDKBaseActivity.doSDKInterfaceInfo();
                } else {
                    // Ends any current Facebook session first, so each click runs the full login
                    // flow and reaches onSuccess with a fresh access token.
                    LoginManager.getInstance().logOut();
                    gotoFacebookLogin();
                }
            }
        });

        idBtn = (Button) findViewById(R.id.idBtn);
        idBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, this one does no network or endpoint check; it
                // only opens the account login screen.
                gotoIDLogin();
            }
        });
    }

    // Lay out the login buttons once the window has focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Button positions are computed from bg.getHeight(), which is 0 until the view has been
        // laid out, so the layout waits for focus; it runs again each time focus returns.
        if (hasFocus) {
            setThreeBtnStatus(
                oneSDKPlayerConfig.getInstance().getIdBtnIsCanShow(),
                oneSDKPlayerConfig.getInstance().getFbBtnIsCanShow(),
                oneSDKPlayerConfig.getInstance().getGoogleBtnIsCanShow()
            );
        }
    }

    // Set each buttons status
    public static void setThreeBtnStatus(boolean isCanShowIdBtn, boolean isCanShowFacebookBtn, boolean isCanShowGoogleBtn) {
        // Guards against calls made before onCreate or after onDestroy, when there are no views to
        // change.
        if (app == null || app.loginButtons == null) {
            return;
        }

        // The list is rebuilt on every call in a fixed order of ID, Facebook, Google, and that
        // order decides which button sits highest.
        app.loginButtons.clear();

        if (isCanShowIdBtn) {
            app.loginButtons.add(app.idBtn);
        }
        if (isCanShowFacebookBtn) {
            app.loginButtons.add(app.facebookBtn);
        }
        if (isCanShowGoogleBtn) {
            app.loginButtons.add(app.googleBtn);
        }

        int length = app.loginButtons.size();
        oneSDKLogUtils.e(TAG, "length is " + length);
        if (length > 3) {
            return;
        }
        // The visibility and position changes are posted to the UI thread, so this static method
        // can also be called from a non-UI thread.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide the buttons no longer allowed
                app.idBtn.setVisibility(View.INVISIBLE);
                app.facebookBtn.setVisibility(View.INVISIBLE);
                app.googleBtn.setVisibility(View.INVISIBLE);
                // All three buttons are hidden first, then only the allowed ones are shown, so a
                // button that is turned off does not stay visible.
                for (int i = 1; i<= length; i++) {
                    Button btn = app.loginButtons.get(i-1);
                    btn.setVisibility(View.VISIBLE);
                    // Spreads the buttons over length + 1 equal slots of the background height,
                    // using integer division before the float offset; for example, height 400 with
                    // two buttons gives 400 / 3 = 133, so y is 133 - 23.5 = 109.5 and 266 - 23.5 =
                    // 242.5.
                    float y = (app.bg.getHeight() / (length + 1)) * i - 23.5f;
                    oneSDKLogUtils.e(TAG, "height is " + app.bg.getHeight() + " y is " + y);
                    btn.setY(y);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void disconnectFromFacebook() {
    }

    /**
     * Sends a device and account report to the configured user-logs endpoint; it returns without
     * sending if there is no network, no endpoint or no isAPK meta-data, and it never reports the
     * outcome to the caller.
     */
    public static void updateUserLogs(Context context) {
        if (!oneSDKUtils.isConnectNetwork(context)) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nonetwork));
            return;
        }
        if (oneSDKPlayerConfig.getInstance().getUpdateUserLogsFuncName().equals("")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context,R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return;
        }

        // isAPK is required meta-data; without it no report is sent.
        String isAPK = oneSDKUtils.getMetaData(context, "isAPK");
        if (isAPK.equals("")
                || isAPK.equals("null")) { // not exist
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.noisapk));
            return;
        }

        // "1"->apk, anything else->aab
        String equipmentType = "aab";
        if (isAPK.equals("1")) {
            equipmentType = "apk";
        }

        JSONObject mineJson = new JSONObject();
        // The outer envelope holds the channel, device code, app and platform IDs, which are
        // static fields inherited from the base activity; the detailed data goes inside it as
        // Logs.
        JSONObject json = new JSONObject();
        try {
            json.put("CHANNEL_ID",CHANNEL_ID);
            json.put("phone_md5_code",macAddress);
            json.put("APPID",APPID);
            json.put("PLATFORM_ID",PLATFORM_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mineJson.put("sdk",oneSDKUtils.getSDK());
            mineJson.put("model",oneSDKUtils.getModel());
            mineJson.put("release",oneSDKUtils.getRelease());
            mineJson.put("totalMemory", oneSDKUtils.getTotalMemory(context));
            mineJson.put("availMemory", oneSDKUtils.getAvailMemory(context));
            mineJson.put("totalInternalSize", oneSDKUtils.getTotalInternalSize());
            mineJson.put("availableInternalSize", oneSDKUtils.getAvailableInternalSize());
            mineJson.put("totalSDSize", oneSDKUtils.getTotalSDSize());
            mineJson.put("availableSDSize", oneSDKUtils.getAvailableSDSize());
            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().getUid());
            mineJson.put("account", oneSDKPlayerConfig.getInstance().getAccount());
            mineJson.put("regist_time", oneSDKPlayerConfig.getInstance().getRegisterTime());
            mineJson.put("phone_system","android");
            mineJson.put("equipmentType", equipmentType);
            mineJson.put("type", oneSDKPlayerConfig.getInstance().getLoginType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        oneSDKLogUtils.d(TAG,"updateUserLogs mineJson is " + mineJson);
        try {
            // The whole device report is sent as one base64 string under Logs, and it must be
            // added before the sort below so that it is covered by the signature.
            json.put("Logs",oneSDKUtils.base64Encode(mineJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signature is SHA-256 over APPID, the sorted envelope string and APPKEY, concatenated
        // in that order.
        String newSign_str = oneSDKUtils.getJsonSort(json);
        oneSDKLogUtils.d(TAG,"updateUserLogs newSign_str is " + newSign_str);

        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"updateUserLogs newSign is " + newSign);

        try {
            // SIGN is added only after the sorted string has been built, so the signature never
            // covers itself.
            json.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The HTTP post runs on its own thread because Android does not allow network calls on the
        // main thread; the JSON object is captured and read there after this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getUpdateUserLogsFuncName();
                oneSDKLogUtils.d(TAG,"updateUserLogs url is " + url);
                String result = oneSDKHttpManager.post(url,json);
                oneSDKLogUtils.d(TAG,"updateUserLogs result is " + result);

                try {
                    // A reply that is not JSON or has no code field throws JSONException, which is
                    // only printed; only code 200 is logged as success, and nothing is shown to
                    // the player.
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if (code == 200) {
                        oneSDKLogUtils.d(TAG,"updateUserLogs success");
                    } else {
                        oneSDKLogUtils.d(TAG,"updateUserLogs failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reports the player's role, level and zone to the game-info endpoint, using the same
     * envelope, base64 Logs and SHA-256 signing steps as updateUserLogs; the uid comes from
     * oneSDKPlayerConfig, and the other values are stored exactly as passed in.
     */
    public static void updateGameInfo(Context context, String roleId, String nickName,
                                      String gameGrade, String zoneId, String zoneName, String sid) {
        if (!oneSDKUtils.isConnectNetwork(context)) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nonetwork));
            return;
        }
        if (oneSDKPlayerConfig.getInstance().getUpdateGameInfoFuncName().equals("")) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context,R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return;
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("CHANNEL_ID",CHANNEL_ID);
            json.put("phone_md5_code",macAddress);
            json.put("APPID",APPID);
            json.put("PLATFORM_ID",PLATFORM_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JSONObject mineJson = new JSONObject();
        try {
            mineJson.put("user_id", oneSDKPlayerConfig.getInstance().getUid());
            mineJson.put("role_id", roleId);
            mineJson.put("nickName", nickName);
            mineJson.put("game_grade", gameGrade);
            mineJson.put("zoneId", zoneId);
            mineJson.put("zoneName", zoneName);
            mineJson.put("sid", sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        oneSDKLogUtils.d(TAG,"updateGameInfo mineJson is " + mineJson);
        try {
            // As in updateUserLogs, Logs has to be in the envelope before getJsonSort runs and
            // SIGN has to be added after it.
            json.put("Logs",oneSDKUtils.base64Encode(mineJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String newSign_str = oneSDKUtils.getJsonSort(json);
        oneSDKLogUtils.d(TAG,"updateGameInfo newSign_str is " + newSign_str);

        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"updateGameInfo newSign is " + newSign);

        try {
            json.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getUpdateGameInfoFuncName();
                oneSDKLogUtils.d(TAG,"updateGameInfo url is " + url);
                String result = oneSDKHttpManager.post(url,json);
                oneSDKLogUtils.d(TAG,"updateGameInfo result is " + result);

                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if (code == 200) {
                        oneSDKLogUtils.d(TAG,"updateGameInfo success");
                    } else {
                        oneSDKLogUtils.d(TAG,"updateGameInfo failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // google
    private void gotoGoogleLogin() {
        // The client is null when the google_client_id meta-data was missing when it would have
        // been built, so the toast is repeated here instead of launching sign-in.
        if (mGoogleSignInClient == null) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nogoogleclientid));
            return;
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back in onActivityResult under GOOGLE_LOGIN_CODE.
        startActivityForResult(signInIntent, GOOGLE_LOGIN_CODE);
    }

    // facebook
    private void gotoFacebookLogin() {
        // The email permission is what lets the Graph request in faceBookLoginCallback return an
        // email field.
        Collection<String> permissions = Arrays.asList("public_profile","email");
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    // ID
    private void gotoIDLogin() {
        // Passes the account stored under oneSDKAccount to the self-login screen as the account
        // extra.
        String userInfo = oneSDKUtils.permanentLoad(app, "oneSDKAccount");

        Intent intent = new Intent(this, oneSDKSelfLoginView.class);
        Bundle bundle = new Bundle();
        bundle.putString("account", userInfo);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Google : Get user info
    private void handleGoogle(GoogleSignInAccount acct) {
        // A null account only produces a log line; the server is not called and the player is not
        // notified.
        if (acct != null) {
            String idToken = acct.getIdToken();
            String personName = acct.getDisplayName();
            String personGivenName = acct.getGivenName();
            String personFamilyName = acct.getFamilyName();
            String personEmail = acct.getEmail();
            String personId = acct.getId();
            Uri personPhoto = acct.getPhotoUrl();

            oneSDKLogUtils.d(TAG, "personName is " + personName +
                    " personGivenName is " + personGivenName +
                    " personFamilyName is " + personFamilyName +
                    " personEmail is " + personEmail +
                    " personId is " + personId +
                    " personPhoto is " + personPhoto);

            JSONObject mineJson = getBaseJson();
            try {
                mineJson.put("email", personEmail);
                mineJson.put("id", personId);
                // A missing or empty display name is sent as an empty string, and any other name
                // is base64 encoded; the ID token is always encoded.
                mineJson.put("name", personName == null || personName.isEmpty() ? "" : oneSDKUtils.base64Encode(personName));
                mineJson.put("token", oneSDKUtils.base64Encode(idToken));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Signing and posting are left to tellToHttpAboutGoogle, which adds SIGN to this same
            // object.
            tellToHttpAboutGoogle(mineJson);
        } else {
            oneSDKLogUtils.d(TAG, "getGoogleInfo: err = get info failed");
        }
    }

    // Google : tellToHttp
    private void tellToHttpAboutGoogle(final JSONObject mineJson) {
        // The network and endpoint are checked again because time may have passed since the button
        // click while the Google sign-in UI was open.
        if (!oneSDKUtils.isConnectNetwork(app)) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
            return;
        }
        if (oneSDKPlayerConfig.getInstance().getGoogleLoginFuncName().equals("")) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app,R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return;
        }

        // Only the fields from getBaseJson plus the four Google fields are sorted and hashed, and
        // SIGN is added afterwards.
        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG,"tellToHttpAboutGoogle newSign_str is " + newSign_str);

        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"tellToHttpAboutGoogle newSign is " + newSign);

        try {
            mineJson.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getGoogleLoginFuncName();
                oneSDKLogUtils.d(TAG,"tellToHttpAboutGoogle url is " + url);
                String result = oneSDKHttpManager.post(url,mineJson);
                oneSDKLogUtils.d(TAG,"tellToHttpAboutGoogle result is " + result);
                // An empty reply stops here and the game is not told anything; any other reply,
                // success or error, is passed on unparsed.
                if (result.isEmpty()) {
                    return;
                }
                // The game receives the server reply as-is through the JNI helper and is
                // responsible for reading it.
                oneSDKGameJniHelper.sendLogin(result);
            }
        }).start();
    }

    // Google : log out
    public static void googleLogOut() {
        // the login window may be gone: the game's window tells the player
        final Context context = oneSDKInternalSingleCase.getInstance().getContext();
        // Uses the static client built in onCreate; if it was never built, a toast is shown and
        // the session is left as it is.
        if (mGoogleSignInClient == null) {
            oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.nogoogleclientid));
            return;
        }
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Sign-out finishes asynchronously; only on success are the user-info and login
                // windows closed and the account switch sent.
                if (task.isSuccessful()) {
                    if (oneSDKUserInfoView.app != null) {
                        oneSDKUserInfoView.app.finish();
                    }
                    if (oneSDKLoginView.app != null) {
                        oneSDKLoginView.app.finish();
                    }
                    oneSDKLogUtils.d(TAG, "signOut(): success");
                    // Account switching is signalled to the game only after Google has confirmed
                    // the sign-out.
                    oneSDK.sendSwitchAccount();
                } else {
                    oneSDKLogUtils.d(TAG, "signOut(): failure");
                    oneSDKToastUtils.show(context, oneSDKUtils.getValueFromXML(context, R.string.switchfailed));
                }
            }
        });
    }

    // Facebook : login
    private void faceBookLoginCallback() {
        // Registered once per onCreate on the shared LoginManager; results reach it only through
        // callbackManager.onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                oneSDKLogUtils.d(TAG,"faceBookLoginCallback login success");

                // A successful login only yields an access token, so this second request fetches
                // the profile; a null object is logged and the login then goes no further.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (object != null) {
                                    handleFacebook(loginResult, object);
                                } else {
                                    oneSDKLogUtils.d(TAG,"faceBookLoginCallback object is null");
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the profile reply to the three fields that handleFacebook reads.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.facebooklogincancel));
            }

            @Override
            public void onError(FacebookException error) {
                oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.facebookloginfailed) + ": " + error);
                oneSDKLogUtils.d(TAG,oneSDKUtils.getValueFromXML(app, R.string.facebookloginfailed)+ ": " + error);

                // On an authorization error any current token is cleared, so the next click does
                // not reuse it.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
            }

        });
    }

    // Facebook : Get user info
    private void handleFacebook(LoginResult loginResult, JSONObject object) {
        // optString returns an empty string when a field is missing, for example email when that
        // permission was not granted, so these values are never null.
        String token = loginResult.getAccessToken().getToken();
        String email = object.optString("email");
        String id = object.optString("id");
        String name = object.optString("name");

        oneSDKLogUtils.d(TAG, "email is " + email +
                " id is " + id +
                " name is " + name);

        JSONObject mineJson = getBaseJson();
        try {
            mineJson.put("email", email);
            mineJson.put("id", id);
            // Unlike the Google path, the name is always base64 encoded, even when it is empty.
            mineJson.put("name", oneSDKUtils.base64Encode(name));
            mineJson.put("token", oneSDKUtils.base64Encode(token));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tellToHttpAboutFacebook(mineJson);
    }

    // Facebook : tellToHttp
    private void tellToHttpAboutFacebook(final JSONObject mineJson) {
        if (!oneSDKUtils.isConnectNetwork(app)) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.nonetwork));
            return;
        }
        if (oneSDKPlayerConfig.getInstance().getFacebookLoginFuncName().equals("")) {
            oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app,R.string.interfaceNameFailed));
            oneSDKBaseActivity.doSDKInterfaceInfo();
            return;
        }

        String newSign_str = oneSDKUtils.getJsonSort(mineJson);
        oneSDKLogUtils.d(TAG,"faceBookLoginCallback newSign_str is " + newSign_str);

        String newSign = oneSDKUtils.getSHA256(APPID + newSign_str + APPKEY);
        oneSDKLogUtils.d(TAG,"faceBookLoginCallback newSign is " + newSign);

        try {
            mineJson.put("SIGN",newSign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = oneSDKPlayerConfig.getInstance().getFacebookLoginFuncName();
                oneSDKLogUtils.d(TAG,"faceBookLoginCallback url is " + url);
                String result = oneSDKHttpManager.post(url,mineJson);
                oneSDKLogUtils.d(TAG,"faceBookLoginCallback result is " + result);
                // An empty reply leaves the game without a login event; any other reply is sent to
                // the game unparsed.
                if (result.isEmpty()) {
                    return;
                }
                oneSDKGameJniHelper.sendLogin(result);
            }
        }).start();
    }

    // 在 activity.startActivityForResult(intent) 之后调用这个回调（google/facebook）
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code other than GOOGLE_LOGIN_CODE is assumed to belong to Facebook and is
        // forwarded to callbackManager.
        if (requestCode == GOOGLE_LOGIN_CODE) {
            // Google
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and the
                // toast then shows the failure text followed by the exception.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleGoogle(account);
            } catch (ApiException e) {
                oneSDKToastUtils.show(app, oneSDKUtils.getValueFromXML(app, R.string.googleloginfailed) + e);
            }
        } else {
            // Facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the pointer makes setThreeBtnStatus and the finish calls in googleLogOut skip
        // this destroyed window, while the static Google client is kept.
        app = null;
    }
}
