/*
 * Drives the SDK calls a game makes, in one Robolectric test against a stub server that has
 * blockchain open set to "1": event tracking, the APK and blockchain state, the game-info upload
 * and the tips window. The steps share one started game, the app metadata and one server, so each
 * check sees the state left by the step before it. The finally block stops the server even when an
 * assertion fails.
 */
package com.taldador.onesdk.onesdk;

import static com.taldador.onesdk.view.info.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adjust.sdk.Adjust;
import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.oneSDKInternalSingleCase;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The game's calls: Adjust tracking, APK and blockchain state, game info, the tips window. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    @Test
    public void theGamesCallsReachAdjustTheServerAndTheTipsWindow() throws Exception {
        // setOpenBlockchain returns the server itself, so it chains onto startServer; this "1" is
        // the value getBlockchainState is expected to report as true below.
        oneSDKStubServer server = SdkTestSupport.startServer().setOpenBlockchain("1");
        try {
            startGame();
            assertEquals("adjusttoken1", Adjust.getStartedAppToken());
            // The empty event code is dropped: only "evt001" reaches Adjust, and the SDK logs the
            // adjustcodeisnull message under the tag sendSDKTrack instead.
            oneSDK.sendSDKTrack("evt001");
            oneSDK.sendSDKTrack("");
            assertEquals(List.of("evt001"), Adjust.getTrackedEvents());
            assertEquals(game.getString(R.string.adjustcodeisnull), ShadowLog.getLogsForTag("sendSDKTrack").get(0).msg);

            // With isAPK in the metadata the state is "1". Once the key is removed the state comes
            // back empty and the noisapk toast is posted to the main looper, so idle() has to run
            // before the toast check.
            assertEquals("1", oneSDK.getAPKState());
            assertTrue(oneSDK.getBlockchainState());
            metaData().remove("isAPK");
            assertEquals("", oneSDK.getAPKState());
            SdkTestSupport.idle();
            assertTrue(ShadowToast.showedToast(game.getString(R.string.noisapk)));

            // The empty entry at index 4 stands for zoneName, which the loop skips, so a blank
            // zone name is never checked for a toast. For i = 2 the call sends gameGrade "" and
            // expects the toast "gameGrade is null".
            String[] names = {"roleId", "nickName", "gameGrade", "zoneId", "", "sid"};
            for (int i = 0; i < names.length; i++) {
                // v is rebuilt on every pass, so only one field is blank in each call.
                String[] v = {"r1", "Hero", "10", "z1", "Zone 1", "s1"};
                if (names[i].isEmpty()) continue;
                v[i] = "";
                oneSDK.updateGameInfo(v[0], v[1], v[2], v[3], v[4], v[5]);
                SdkTestSupport.idle();
                assertTrue(ShadowToast.showedToast(names[i] + " is null"));
            }
            // None of the rejected calls may have reached the server.
            assertTrue(server.gameInfos().isEmpty());
            oneSDK.updateGameInfo("r1", "Hero", "10", "z1", "Zone 1", "s1");
            // The upload is asynchronous, so the test polls until the stub holds one record. The
            // six server fields, such as role_id and game_grade, are joined with spaces so one
            // assertion covers all of them.
            SdkTestSupport.waitFor("the game info", () -> server.gameInfos().size() == 1);
            JSONObject info = server.gameInfos().get(0);
            assertEquals("r1 Hero 10 z1 Zone 1 s1", info.getString("role_id") + " " + info.getString("nickName") + " "
                    + info.getString("game_grade") + " " + info.getString("zoneId") + " " + info.getString("zoneName")
                    + " " + info.getString("sid"));

            // 76 characters is over the limit: the text is refused with a toast that reports the
            // length, and no window starts. The 75-character text on the next call is accepted.
            String tooLong = "x".repeat(76);
            oneSDKInternalSingleCase.getInstance().showTips(1, tooLong);
            SdkTestSupport.idle();
            assertTrue(ShadowToast.showedToast("传递的文本过长, len is 76"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            oneSDKInternalSingleCase.getInstance().showTips(2, "x".repeat(75));
            oneSDKTipsView tips = SdkTestSupport.nextWindow(oneSDKTipsView.class);
            // The tips window receives the type and the text as the intent extras "type" and
            // "str".
            assertEquals("2 " + "x".repeat(75), tips.getIntent().getStringExtra("type") + " " + tips.getIntent().getStringExtra("str"));
            oneSDKInternalSingleCase.getInstance().showTips(1, "Server maintenance at 02:00");
            // A third tips window shows the given text in its tipsText view.
            assertEquals("Server maintenance at 02:00", text(SdkTestSupport.nextWindow(oneSDKTipsView.class), R.id.tipsText));
        } finally {
            server.stop();
        }
    }
}
