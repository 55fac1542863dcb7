/*
 * Process-wide holder for a Context that opens the SDK's screens: the floating window, the user
 * info screen when that window is clicked, and the tips screen. setContext must be called before
 * the show and hide methods, because each of them uses the stored context.
 */
package com.taldador.onesdk.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldador.onesdk.utils.oneSDKToastUtils;
import com.taldador.onesdk.view.info.oneSDKUserInfoView;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;
import com.taldador.onesdk.view.suspensionWindow.oneSDKSyFloatView;

public class oneSDKInternalSingleCase {

    private Context context;

    /**
     * The field is volatile so that the double-checked creation in getInstance publishes a fully
     * built instance to other threads.
     */
    private static volatile oneSDKInternalSingleCase instance;

    /**
     * Creates the instance lazily, checking again under the class lock so that two threads racing
     * here still end up with one instance.
     */
    public static oneSDKInternalSingleCase getInstance() {
        try {
            if (null == instance) {
                Thread.sleep(1000);
                synchronized (oneSDKInternalSingleCase.class) {
                    if (null == instance)
                        instance = new oneSDKInternalSingleCase();
                }
            }
        } catch (InterruptedException e) {
            // interrupted in the wait: still make the instance, and keep the interrupt
            Thread.currentThread().interrupt();
            synchronized (oneSDKInternalSingleCase.class) {
                if (null == instance)
                    instance = new oneSDKInternalSingleCase();
            }
        }

        return instance;
    }

    private oneSDKInternalSingleCase() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        if (context == null)
            return null;
        return this.context;
    }

    public void showLoading() {

    }

    public void hideLoading() {

    }

    /**
     * Each click on the floating window starts the user info activity from the stored context.
     */
    public void showSyFloatView() {
        oneSDKSyFloatView.getInstance(context).show();
        oneSDKSyFloatView.getInstance(context).setListener(new oneSDKSyFloatView.FloatingLayerListener() {
            @Override
            public void onClick() {
                Intent startIntent = new Intent(context,
                        oneSDKUserInfoView.class);
                context.startActivity(startIntent);
            }

            @Override
            public void onClose() {

            }
        });
    }

    public void hideFloatView() {
        oneSDKSyFloatView.getInstance(context).close();
    }

    public void showTips(int type, String text) {
        // Text longer than 75 characters opens no screen and only shows its length in a toast; for
        // example, 80 characters gives "len is 80".
        if (text.length() > 75) {
            oneSDKToastUtils.show(context, "传递的文本过长, len is " + text.length());
            return;
        }
        Intent intent = new Intent(context, oneSDKTipsView.class);
        Bundle bundle = new Bundle();
        // The type is passed as a string under "type", and the text under "str".
        bundle.putString("type",String.valueOf(type));
        bundle.putString("str",text);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }
}
