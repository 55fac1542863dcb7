/*
 * Hashes the UTF-8 bytes of a string and returns lowercase hex, two digits per byte, so MD5 gives
 * 32 characters and SHA-256 gives 64.
 */
package com.taldador.onesdk.utils

import java.security.MessageDigest

class oneSDKEncryptionUtils {
    companion object {
        private fun digest(algorithm: String, str: String): String {
            val bytes = MessageDigest.getInstance(algorithm).digest(str.toByteArray(Charsets.UTF_8))
            // A negative byte is formatted as its unsigned value, e.g. -1 gives "ff", and %02 pads
            // 10 to "0a".
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * MD5, 十六进制小写
         */
        @JvmStatic
        fun getMD5Str(str: String): String {
            return digest("MD5", str)
        }

        /**
         * SHA-256, 十六进制小写
         */
        @JvmStatic
        fun getSHA256Str(str: String): String {
            return digest("SHA-256", str)
        }
    }
}
