/*
 * Shows the horizontal loading layout in every orientation; stopLoading has an empty body, and
 * onDestroy does nothing beyond the base class.
 */
package com.taldador.onesdk.view.loading;

import android.app.Activity;
import android.os.Bundle;

import com.taldador.onesdk.R;

public class oneSDKLoadingView extends Activity {
    public static oneSDKLoadingView app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_sdkloading_view_horizontal);

    }

    public static void stopLoading() {
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
