package com.taldador.onesdk.view.info;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What a player does in the SDK's windows: log in as a guest, tap the floating icon, fill a field. */
public final class Player {
    private Player() {
    }

    /**
     * From the login window the game opened: ID login, guest, confirm; returns when the game's listener got
     * the answer and the windows the SDK finished are destroyed, as Android does after finish().
     */
    public static void loginAsGuest() {
        int before = ExampleGameActivity.loginResults.size();
        Activity login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
        SdkTestSupport.waitFor("the config", () -> !oneSDKPlayerConfig.getInstance().getGuestFuncName().isEmpty());
        login.findViewById(R.id.idBtn).performClick();
        Activity self = SdkTestSupport.nextWindow(oneSDKSelfLoginView.class);
        self.findViewById(R.id.guestBtn).performClick();
        Activity tips = SdkTestSupport.nextWindow(oneSDKTipsView.class);
        tips.findViewById(R.id.confirmBtn).performClick();
        SdkTestSupport.waitFor("the guest login", () -> ExampleGameActivity.loginResults.size() > before);
        for (Activity window : new Activity[] {login, self, tips}) {
            if (window.isFinishing()) ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(window);
        }
    }

    /** The floating icon the SDK added to the game's window, or null. */
    public static View floatIcon(Activity game) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (view.getClass() == TextView.class) return view;
        }
        return null;
    }

    public static oneSDKUserInfoView openUserInfo(Activity game) {
        View icon = floatIcon(game);
        assertNotNull("no floating icon", icon);
        icon.performClick();
        return SdkTestSupport.nextWindow(oneSDKUserInfoView.class);
    }

    /** The window the SDK starts from a worker thread once the server has answered. */
    public static <T extends Activity> T awaitWindow(Class<T> window) {
        SdkTestSupport.waitFor(window.getSimpleName(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return SdkTestSupport.nextWindow(window);
    }

    public static void type(Activity window, int id, String text) {
        ((EditText) window.findViewById(id)).setText(text);
    }
}
