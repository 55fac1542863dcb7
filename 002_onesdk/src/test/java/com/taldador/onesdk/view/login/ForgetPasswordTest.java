/*
 * Runs the password reset from the ID login window. The account typed there carries over into the
 * forget window. Its get button has the server mail a code and then disables itself, and the code
 * plus a new password closes the window. Afterwards the old password is refused with 403 and the
 * new one logs in. The listener results count up: the first is the refusal, the second is the
 * login.
 */
package com.taldador.onesdk.view.login;

import static com.taldador.onesdk.view.login.IDLoginTest.click;
import static com.taldador.onesdk.view.login.IDLoginTest.loggedIn;
import static com.taldador.onesdk.view.login.IDLoginTest.loginResult;
import static com.taldador.onesdk.view.login.IDLoginTest.server;
import static com.taldador.onesdk.view.login.IDLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.view.forget.oneSDKForgetView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theMailedCodeSetsANewPasswordAndOnlyThatOneLogsIn() throws Exception {
        oneSDKLoginView login = IDLoginTest.start("1", "0", "0");
        // Added only after start, because start is what creates the server.
        server.addAccount("dora@mail.com", "oldpass1");
        oneSDKSelfLoginView self = click(login, R.id.idBtn, oneSDKSelfLoginView.class);
        type(self, R.id.accountText, "dora@mail.com");
        oneSDKForgetView forget = click(self, R.id.forgetBtn, oneSDKForgetView.class);
        assertEquals("dora@mail.com", ((TextView) forget.findViewById(R.id.accountText)).getText().toString());
        // The click opens no window here; the server's reply is handled later, hence the wait
        // below.
        click(forget, R.id.getBtn, null);
        // Both the server's recorded code and the confirming toast are required, so the code can
        // be read and typed before the form is sent.
        SdkTestSupport.waitFor("the mailed code", () -> server.lastCode("dora@mail.com") != null
                && ShadowToast.showedToast("the verification code was sent to dora@mail.com"));
        // The get button must still be disabled once the code has been sent.
        assertFalse(forget.findViewById(R.id.getBtn).isEnabled());
        type(forget, R.id.VerificationCode, server.lastCode("dora@mail.com"));
        type(forget, R.id.newPasswordText, "newpass1");
        click(forget, R.id.okBtn, null);
        SdkTestSupport.waitFor("the forget window to close", forget::isFinishing);

        type(self, R.id.passwordText, "oldpass1");
        click(self, R.id.loginBtn, null);
        // The refused attempt is the first listener result; the window stays open for the retry.
        assertEquals("403", loginResult(1).getString("code"));
        type(self, R.id.passwordText, "newpass1");
        click(self, R.id.loginBtn, null);
        // The second result must be an ID login (loginType 2), and both the login and ID windows
        // must be finishing.
        loggedIn(2, 2, login, self);
    }
}
