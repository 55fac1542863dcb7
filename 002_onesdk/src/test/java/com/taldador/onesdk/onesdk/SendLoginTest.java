/*
 * Checks that sendLogin opens the login window only after a listener is added and the app metadata
 * holds an appId. With no listener it toasts sdkinitfailed, with no appId it toasts noappid, and
 * in both cases no activity starts. Once both are present, the login window is the next activity
 * started from the game.
 */
package com.taldador.onesdk.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.taldador.onesdk.R;
import com.taldador.onesdk.listener.oneSDKListener;
import com.taldador.onesdk.view.login.oneSDKLoginView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendLoginTest {

    @Test
    public void sendLoginOpensTheLoginWindowOnlyWhenTheGameIsReady() {
        Activity game = Robolectric.setupActivity(Activity.class);
        // initSDK alone does not make the game ready, because no listener has been added yet.
        oneSDK.initSDK(game);

        oneSDK.sendLogin();
        // The toast is posted to the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(game.getString(R.string.sdkinitfailed)));
        assertNull(shadowOf(game).getNextStartedActivity());

        oneSDK.addListener(new oneSDKListener() {
            public void onLoginResult(JSONObject data) {}
            public void onSwitchAccountResult() {}
            public void onPayResult(JSONObject data) {}
        });
        // The metadata is edited in place through the shadow package manager, so the SDK's next
        // read sees the change.
        Bundle metaData = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        metaData.remove("appId");
        oneSDK.sendLogin();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(game.getString(R.string.noappid)));
        assertNull(shadowOf(game).getNextStartedActivity());

        metaData.putString("appId", "a2002");
        oneSDK.sendLogin();
        assertEquals(oneSDKLoginView.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // a Google logout with no login window (so no Google client): told on the game's window
        oneSDKLoginView.googleLogOut();
        // The toast is posted rather than shown at once, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(game.getString(R.string.nogoogleclientid)));
    }
}
