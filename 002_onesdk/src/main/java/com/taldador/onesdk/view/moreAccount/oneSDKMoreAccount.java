/*
 * Lists the accounts saved under "oneSDKPlayerAccountAndOnline" and logs in with the one the
 * player taps. The saved value is a JSON array of objects, each with an "account" string. A tap
 * sends that account with an empty password through the login screen's static doLogin, so that
 * screen's instance must still be alive.
 */
package com.taldador.onesdk.view.moreAccount;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.utils.oneSDKLogUtils;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;
import com.taldador.onesdk.view.oneSDKBaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class oneSDKMoreAccount extends oneSDKBaseActivity {

    public static oneSDKMoreAccount app;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen always uses the horizontal layout, whatever the orientation.
        setContentView(R.layout.activity_one_sdkmore_account_horizontal);
        app = this;
        TAG = "oneSDKMoreAccount";
        lv = (ListView) findViewById(R.id.lv);
        String userInfo = oneSDKUtils.permanentLoad(app, "oneSDKPlayerAccountAndOnline");
        ArrayList<String> strArray = new ArrayList<String>();
        try {
            // Invalid JSON, or an entry without "account", stops parsing; the list keeps only the
            // accounts read before that point, which may be none.
            JSONArray jsonArray = new JSONArray(userInfo);
            int len = jsonArray.length();
            JSONObject obj = null;
            for (int i = 0; i < len; i++) {
                obj = jsonArray.getJSONObject(i);
                String account = obj.getString("account");
                oneSDKLogUtils.d(TAG, "account is " + account);
                strArray.add(account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.activity_one_sdkmore_account_item, strArray);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The account is read back from the row's mineListViewText view, so the item
                // layout must contain that id.
                TextView tv = (TextView) view.findViewById(R.id.mineListViewText);
                String account = tv.getText().toString();
                // The empty password is passed through as it is, and the reply reaches the game
                // bridge the same way as a normal login.
                oneSDKSelfLoginView.doLogin(account, "");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app = null;
    }
}
