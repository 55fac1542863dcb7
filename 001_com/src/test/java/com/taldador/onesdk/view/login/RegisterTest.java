/*
 * Registers an email account. Two different passwords are refused with the noagreementpassword
 * toast, and nothing is sent. Once they match, the new account is logged in as type 2 with its
 * email as unique_id and saved account, and both windows finish.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: register an email account, which is then logged in. */
public class RegisterTest extends LoginSteps {

    @Test
    public void theNewAccountIsLoggedInOnceBothPasswordsAgree() throws Exception {
        oneSDKSelfLoginView self = tap(openLogin(), R.id.idBtn, oneSDKSelfLoginView.class);
        oneSDKSelfRegisterView register = tap(self, R.id.registerBtn, oneSDKSelfRegisterView.class);
        type(register, R.id.accountText, "cat@example.com");
        type(register, R.id.passwordText1, "catpass1");
        type(register, R.id.passwordText2, "catpass2");
        tap(register, R.id.registerBtn, null);
        assertTrue(ShadowToast.showedToast(register.getString(R.string.noagreementpassword)));
        // After the pause the listener must still have no answer.
        pause();
        assertTrue("two different passwords were sent", results.isEmpty());

        // Only the second password changes; the account and the first password stay as typed.
        type(register, R.id.passwordText2, "catpass1");
        tap(register, R.id.registerBtn, null);
        JSONObject ok = answer("onSuccess");
        assertEquals("2", ok.getString("loginType"));
        assertEquals("cat@example.com", ok.getString("unique_id"));
        assertEquals("cat@example.com", saved("onesdk_access_account"));
        assertTrue(register.isFinishing() && self.isFinishing());
    }
}
