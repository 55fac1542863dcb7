/*
 * Removes appId from the app's manifest metadata and checks that initSDK marks the manifest config
 * as incomplete and shows the noappid message.
 */
package com.taldador.onesdk.onesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taldador.onesdk.R;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitSDKMissingEntryTest {

    @Test
    public void initRefusesAMissingEntry() {
        Activity game = Robolectric.setupActivity(Activity.class);
        // The metadata is edited on the package manager's copy before initSDK runs, because
        // initSDK reads it from there.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.remove("appId");
        oneSDK.initSDK(game);
        // The message is posted to the main looper, so the looper must run before the toast can be
        // seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(oneSDKPlayerConfig.getInstance().getIsAllAllocationInManifest());
        assertTrue(ShadowToast.showedToast(game.getString(R.string.noappid)));
    }
}
