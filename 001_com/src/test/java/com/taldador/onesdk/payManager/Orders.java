/*
 * Supplies a valid order and a payment listener that keeps whatever it receives, for the pay
 * tests. Both callbacks add to the same list, so a test checks the code inside an answer to tell
 * success from failure.
 */
package com.taldador.onesdk.payManager;

import com.taldador.onesdk.listener.payListen;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The game's side of a payment: a complete order and a pay listener that keeps what it got. */
final class Orders implements payListen {
    final List<JSONObject> answers = new ArrayList<>();

    static oneSDKOrderInfo order() {
        oneSDKOrderInfo info = new oneSDKOrderInfo();
        info.setPayCode("gem_6");
        info.setOid("game-order-1");
        // The Google pay test expects this id as the Adjust event tracked after a completed
        // purchase.
        info.setAdPayId("pay001");
        info.setPlayerId("role1");
        info.setPlayerName("Hero");
        info.setServerId("s1");
        info.setServerName("Server 1");
        // The amounts and the order number are non-zero, because H5PayTest shows that a zero in
        // any of them is refused.
        info.setRmb(6);
        info.setDoller(0.99);
        info.setOrderNumber(1);
        return info;
    }

    @Override
    public void onSuccess(JSONObject json) {
        answers.add(json);
    }

    @Override
    public void onFailed(JSONObject json) {
        answers.add(json);
    }
}
