/*
 * Runs registration from the ID login window. The register button first checks that the two
 * password fields match and toasts on a mismatch without reaching the game listener. Once they
 * match, the new account logs in as an ID login, and all three windows must close. The server must
 * store the typed email as the user's account.
 */
package com.taldador.onesdk.view.login;

import static com.taldador.onesdk.view.login.IDLoginTest.click;
import static com.taldador.onesdk.view.login.IDLoginTest.loggedIn;
import static com.taldador.onesdk.view.login.IDLoginTest.server;
import static com.taldador.onesdk.view.login.IDLoginTest.toasted;
import static com.taldador.onesdk.view.login.IDLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void twoDifferentPasswordsAreRefusedThenTheNewAccountLogsIn() throws Exception {
        oneSDKLoginView login = IDLoginTest.start("1", "0", "0");
        oneSDKSelfLoginView self = click(login, R.id.idBtn, oneSDKSelfLoginView.class);
        oneSDKSelfRegisterView register = click(self, R.id.registerBtn, oneSDKSelfRegisterView.class);
        type(register, R.id.accountText, "cleo@mail.com");
        type(register, R.id.passwordText1, "secret1");
        type(register, R.id.passwordText2, "secret2");
        // Mismatched passwords are caught in the window: a toast appears and no listener result is
        // produced.
        click(register, R.id.registerBtn, null);
        assertTrue(toasted(R.string.noagreementpassword));
        assertTrue(ExampleGameActivity.results.isEmpty());

        type(register, R.id.passwordText2, "secret1");
        click(register, R.id.registerBtn, null);
        // A new registration logs in as loginType 2, the same as an ID login.
        String uid = loggedIn(1, 2, login, self, register).getString("uid");
        assertEquals("cleo@mail.com", server.user(uid).getString("account"));
    }
}
