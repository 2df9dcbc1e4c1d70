package com.obnelor.app

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordKdf {
    private const val KEY_BITS = 256

    /**
     * PBKDF2 with HMAC-SHA256 giving a 32-byte key. The spec's copy of the password is cleared
     * afterwards; the caller still owns and wipes passwordChars and the returned bytes.
     */
    fun derive(passwordChars: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(passwordChars, salt, iterations, KEY_BITS)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
