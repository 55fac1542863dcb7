package com.taldador.onesdk.view.info;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The player's side of the account and pay tests: the game, logins through the SDK's windows, the floating icon. */
public final class PlayerSupport {
    public static ExampleGameActivity game;

    /** Starts the game; returns its login window once the config is fetched. */
    public static oneSDKLoginView startGame() {
        game = SdkTestSupport.startGame();
        oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
        SdkTestSupport.waitFor("the config", () -> !saved("phone_md5_code").isEmpty());
        return login;
    }

    /** Guest login: ID login window, guest button, the tips window's confirm. */
    public static void guestLogin() {
        click(startGame(), R.id.idBtn);
        click(SdkTestSupport.nextWindow(oneSDKSelfLoginView.class), R.id.guestBtn);
        click(SdkTestSupport.nextWindow(oneSDKTipsView.class), R.id.confirmBtn);
        waitForLogin();
    }

    /** ID login: the login window's ID button, then the ID login window. */
    public static void idLogin(oneSDKLoginView login, String email, String password) {
        click(login, R.id.idBtn);
        oneSDKSelfLoginView self = SdkTestSupport.nextWindow(oneSDKSelfLoginView.class);
        type(self, R.id.accountText, email);
        type(self, R.id.passwordText, password);
        click(self, R.id.loginBtn);
        waitForLogin();
    }

    private static void waitForLogin() {
        SdkTestSupport.waitFor("the login", () -> !oneSDKPlayerConfig.getInstance().getUid().isEmpty());
    }

    /** The floating icon: the TextView the SDK added to the game's window manager, or null. */
    public static View floatIcon() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getClass() == TextView.class) return view;
        }
        return null;
    }

    public static oneSDKUserInfoView openUserInfo() {
        floatIcon().performClick();
        return SdkTestSupport.nextWindow(oneSDKUserInfoView.class);
    }

    public static void click(Activity window, int id) {
        window.findViewById(id).performClick();
        SdkTestSupport.idle();
    }

    public static void type(Activity window, int id, String text) {
        ((TextView) window.findViewById(id)).setText(text);
    }

    public static String text(Activity window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    public static String saved(String key) {
        return oneSDKUtils.permanentLoad(game, key);
    }

    public static void waitForToast(String text) {
        SdkTestSupport.waitFor("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** The game's manifest meta-data, which a test may change. */
    public static Bundle metaData() {
        return shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
    }

    /** The player's tap on a link of a stand-in server page (GET). */
    public static void tap(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.getInputStream().readAllBytes();
        connection.disconnect();
    }
}
