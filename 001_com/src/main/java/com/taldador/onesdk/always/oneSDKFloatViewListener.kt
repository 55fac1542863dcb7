/*
 * Opens the user info screen when the floating layer is clicked; closing the layer does nothing.
 */
package com.taldador.onesdk.always

import android.content.Intent
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.suspensionWindow.oneSDKSyFloatView

class oneSDKFloatViewListener: oneSDKSyFloatView.FloatingLayerListener {
    override fun onClose() {

    }

    override fun onClick() {
        var intent = Intent(always.mContext, oneSDKUserInfoView::class.java)
        // Throws if always.mContext is still null at click time.
        always.mContext!!.startActivity(intent)
    }
}
