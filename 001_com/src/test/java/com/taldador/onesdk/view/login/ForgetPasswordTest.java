/*
 * Walks the forgot-password window. It takes the account typed in the ID login window. Its code
 * button counts down even when the request fails, then gives the button back. A mailed code with a
 * new password replaces the old password. The server is stopped and restarted between steps to
 * force failures, and toast counts mark each answer, so the steps must stay in this order.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.taldador.onesdk.R;
import com.taldador.onesdk.view.forget.oneSDKForgetView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: forgot password: a mailed code and a new password, the code button counting down and coming back, or ending after the window. */
public class ForgetPasswordTest extends LoginSteps {

    @Test
    public void theMailedCodeSetsTheNewPassword() throws Exception {
        String uid = server.addAccount("bob@example.com", "oldpass1");
        oneSDKSelfLoginView self = tap(openLogin(), R.id.idBtn, oneSDKSelfLoginView.class);
        type(self, R.id.accountText, "bob@example.com");
        oneSDKForgetView forget = tap(self, R.id.forgetBtn, oneSDKForgetView.class);
        assertEquals("bob@example.com", ((EditText) forget.findViewById(R.id.accountText)).getText().toString());

        String failed = forget.getString(R.string.requestFailed);
        Button getBtn = forget.findViewById(R.id.getBtn);
        server.stop();   // the code request fails: the player is told, the countdown runs
        getBtn.performClick();
        waitFor("the countdown", () -> !getBtn.isEnabled());
        // While counting, the button shows digits followed by S, e.g. 29S.
        assertTrue(getBtn.getText().toString().matches("\\d+S"));
        waitFor("the failed request", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        server.start();
        // A 10 s margin over the 30 s countdown the loop waits out.
        long end = System.currentTimeMillis() + 40000;
        while (!getBtn.isEnabled()) {   // 30 s
            assertTrue("the countdown never gives the button back: " + getBtn.getText(), System.currentTimeMillis() < end);
            Thread.sleep(100);
            idle();
            // The countdown text must never go below zero.
            assertFalse(getBtn.getText().toString().startsWith("-"));
        }
        assertEquals(forget.getString(R.string.getCode), getBtn.getText().toString());

        // Each later toast marks one more answer: the code, the failed submit, then the new
        // password.
        int toasts = ShadowToast.shownToastCount();
        getBtn.performClick();   // a second code, and okBtn within its countdown
        waitFor("the second code", () -> ShadowToast.shownToastCount() > toasts);
        type(forget, R.id.VerificationCode, server.lastCode("bob@example.com"));
        type(forget, R.id.newPasswordText, "newpass2");
        server.stop();
        tap(forget, R.id.okBtn, null);
        waitFor("the failed submit", () -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        server.start();
        tap(forget, R.id.okBtn, null);
        waitFor("the new password", () -> ShadowToast.shownToastCount() > toasts + 2);
        destroy(forget);
        // Waits out the rest of the second countdown after the window is destroyed, so a countdown
        // tick reaching the destroyed window would surface here.
        Thread.sleep(1500);
        idle();   // the countdown's end, the window gone

        // self was never closed, so it takes these logins; the old password must now fail with
        // 403.
        logIn(self, "bob@example.com", "oldpass1");
        assertEquals("403", answer("onFailed").getString("code"));
        logIn(self, "bob@example.com", "newpass2");
        assertEquals(uid, answer("onSuccess").getString("uid"));
    }
}
