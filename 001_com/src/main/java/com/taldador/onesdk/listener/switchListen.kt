/*
 * Callback invoked when an account switch finishes, without result data.
 */
package com.taldador.onesdk.listener

interface switchListen {
    fun onSwitchAccountResult()
}
