/*
 * Thin static wrappers over the basic java.util.Base64 encoder and decoder; decode throws
 * IllegalArgumentException on input that is not valid Base64.
 */
package com.taldador.onesdk.utils

import java.util.Base64

class oneSDKBase64Utils {
    companion object {
        @JvmStatic
        fun encode(bytes: ByteArray): String {
            return Base64.getEncoder().encodeToString(bytes)
        }

        @JvmStatic
        fun decode(str: String): ByteArray {
            return Base64.getDecoder().decode(str)
        }
    }
}
