/*
 * Logs in as a guest through the ID window's guest button and the tips window's confirm. It then
 * checks login type 1, the saved phone_md5_code as unique_id, the saved token, and that both
 * windows finish.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 2: guest login through the tips window. */
public class GuestLoginTest extends LoginSteps {

    @Test
    public void theGuestIsLoggedInAfterTheTips() throws Exception {
        oneSDKSelfLoginView self = tap(openLogin(), R.id.idBtn, oneSDKSelfLoginView.class);
        oneSDKTipsView tips = tap(self, R.id.guestBtn, oneSDKTipsView.class);
        tap(tips, R.id.confirmBtn, null);
        JSONObject ok = answer("onSuccess");
        assertEquals("1", ok.getString("loginType"));
        // The guest's unique id is the device code that openLogin waits to see saved once the
        // config is fetched.
        assertEquals(saved("phone_md5_code"), ok.getString("unique_id"));
        assertEquals(ok.getString("token"), saved("onesdk_access_token"));
        assertTrue(tips.isFinishing() && self.isFinishing());
    }
}
