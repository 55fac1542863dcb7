/*
 * Covers the calls a game makes after logging in. These are Adjust tracking, updateGameInfo's
 * field checks and upload, the loading window, and LogHelper's log line. The config is fetched
 * first, through the login window, because the game-info upload needs its URL. A stopped server
 * and a catch-all thread handler show that a failed upload ends quietly.
 */
package com.taldador.onesdk.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.taldador.onesdk.R;
import com.taldador.onesdk.always.always;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.view.loading.oneSDKLoadingView;
import com.taldador.onesdk.view.login.oneSDKLoginView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.LogHelper;

/** The game's other calls: Adjust tracking, game info, the loading window, LogHelper. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    @Test
    public void trackingGameInfoLoadingAndLog() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            ExampleGameActivity game = SdkTestSupport.startGame();
            SdkTestSupport.nextWindow(oneSDKLoginView.class); // the first SDK window fetches the config
            // updateGameInfo uploads to the URL held in the config, so the test waits until that
            // URL is set.
            SdkTestSupport.waitFor("the config", () -> !oneSDKPlayerConfig.getInstance().getUpdateGameInfoFuncName().isEmpty());

            // The token is the adjust token read from the test manifest, which InitSDKTest also
            // checks.
            assertEquals("adjusttoken1", Adjust.getStartedAppToken()); // started by oneSDKApplication
            oneSDK.sendSDKTrack("evt001");
            // The list holds exactly this one event, so nothing was tracked between startup and
            // this call.
            assertEquals(List.of("evt001"), Adjust.getTrackedEvents());

            String[] info = {"r1", "Nick", "10", "z1", "Zone 1", "s1"};
            int[] refusals = {R.string.noroleId, R.string.nonickName, R.string.nogameGrade, R.string.nozoneId,
                    R.string.nozoneName, R.string.nosid};
            // Each pass blanks one field and keeps the rest. For example, i = 2 blanks the grade
            // "10" and expects the nogameGrade text, because refusals follows the field order of
            // info.
            for (int i = 0; i < info.length; i++) {
                String[] one = info.clone();
                one[i] = "";
                oneSDK.updateGameInfo(one[0], one[1], one[2], one[3], one[4], one[5]);
                SdkTestSupport.idle();
                assertEquals(game.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
            }
            // None of the six refused calls reached the server.
            assertTrue(server.gameInfos().isEmpty());
            oneSDK.updateGameInfo(info[0], info[1], info[2], info[3], info[4], info[5]);
            // The upload runs off the main thread, so the test polls while the looper runs instead
            // of checking right away.
            SdkTestSupport.waitFor("the game info", () -> server.gameInfos().size() == 1);
            JSONObject stored = server.gameInfos().get(0);
            assertEquals("r1", stored.getString("role_id"));
            assertEquals("Zone 1", stored.getString("zoneName"));
            server.stop();   // an upload that fails is dropped, with no crash
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            // A default handler catches any exception that would end a thread uncaught, and the
            // one-second sleep gives the upload's thread time to fail.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            oneSDK.updateGameInfo(info[0], info[1], info[2], info[3], info[4], info[5]);
            Thread.sleep(1000);
            assertTrue(crashes.toString(), crashes.isEmpty());

            ShadowChoreographer.setPaused(true); // else idle() draws the loading window's endless spin forever
            always.Companion.showLoading();
            // showLoading only asks Android to start the window, so nextWindow must create it
            // before isLoading can be true.
            oneSDKLoadingView loading = SdkTestSupport.nextWindow(oneSDKLoadingView.class);
            assertTrue(oneSDKLoadingView.Companion.isLoading());
            always.Companion.hideLoading();
            // hideLoading finishes the window and clears the loading flag, and both changes are
            // visible without a looper run.
            assertTrue(loading.isFinishing());
            assertFalse(oneSDKLoadingView.Companion.isLoading());

            // The two parts are joined with no separator, so "level " and "up" become "level up",
            // and the line is logged at DEBUG under the given tag.
            LogHelper.logMessage("level ", "up", oneSDKLogUtils.Companion, "GameTag");
            ShadowLog.LogItem item = ShadowLog.getLogsForTag("GameTag").get(0);
            assertEquals(Log.DEBUG, item.type);
            assertEquals("level up", item.msg);
        } finally {
            // This stops the server whatever assertion failed, even though it was already stopped
            // above.
            server.stop();
        }
    }
}
