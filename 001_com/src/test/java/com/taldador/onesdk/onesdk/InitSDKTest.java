/*
 * initSDK copies the game's manifest metadata into the shared player config. The expected values
 * are the ones in the test manifest. This includes isAPK "1", which the H5 pay flow runs under.
 */
package com.taldador.onesdk.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitSDKTest {

    @Test
    public void initReadsTheGamesManifest() {
        Activity game = Robolectric.setupActivity(Activity.class);
        oneSDK.initSDK(game);
        oneSDKPlayerConfig config = oneSDKPlayerConfig.getInstance();
        // This flag is true only when no required entry is missing, as the missing-appId test
        // shows from the other side.
        assertTrue(config.getIsAllAllocationInManifest());
        assertEquals("a1001", config.getAppId());
        assertEquals("k-secret-1001", config.getAppKey());
        assertEquals("c1", config.getChannelId());
        assertEquals("p1", config.getPlatformId());
        assertEquals("adjusttoken1", config.getAdjustToken());
        assertEquals("1", config.getAdjustState());
        assertEquals("google-client.apps", config.getGoogleID());
        assertEquals("1", config.getIsAPK());
        // getAPKState reports the same manifest value, which GooglePayTest changes to "2".
        assertEquals("1", oneSDK.getAPKState());
    }
}
