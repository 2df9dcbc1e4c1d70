/*
 * Password-based AES-GCM encryption of whole streams with a fixed header: magic, version, salt
 * length, salt, IV length, IV, then ciphertext ending in a 128-bit tag. Encryption goes through a
 * JCE CipherOutputStream; decryption parses the header and passes the rest to GcmStreams. Each
 * file gets a random salt, so one password yields a different key for every file.
 */
package com.obnelor.app

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object FileCrypto {
    private val FILE_MAGIC = "V10K".toByteArray(Charsets.US_ASCII)
    private const val FILE_VERSION = 2
    private const val PBKDF2_ITERATIONS = 120_000
    /**
     * 4 magic + 1 version + 1 salt length + 16 salt + 1 IV length + 12 IV = 35 bytes before the
     * ciphertext.
     */
    const val HEADER_SIZE = 4 + 1 + 1 + 16 + 1 + 12
    private const val BUFFER_SIZE = 64 * 1024

    private val secureRandom = SecureRandom()

    fun encrypt(input: InputStream, output: OutputStream, passwordChars: CharArray) {
        // A fresh salt and IV are drawn on every call, keeping each key and IV pair unique.
        val salt = ByteArray(16).also { secureRandom.nextBytes(it) }
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }

        val secretKey = deriveKey(passwordChars, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))

        output.write(FILE_MAGIC)
        // write(Int) emits only the low byte, so the version and both lengths take one byte each.
        output.write(FILE_VERSION)
        output.write(salt.size)
        output.write(salt)
        output.write(iv.size)
        output.write(iv)

        // Closing CipherOutputStream finishes the cipher, appending the tag, and also closes the
        // caller's output.
        CipherOutputStream(output, cipher).use { cipherOutput ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                cipherOutput.write(buffer, 0, read)
            }
            cipherOutput.flush()
        }
    }

    /**
     * Reads the header in the order encrypt writes it; any mismatch throws IllegalStateException
     * before the costly key derivation.
     */
    fun decrypt(input: InputStream, output: OutputStream, passwordChars: CharArray) {
        val magic = ByteArray(FILE_MAGIC.size)
        readFully(input, magic)
        check(magic.contentEquals(FILE_MAGIC)) { "invalid encrypted file" }

        // read returns -1 at end of stream, which fails this check too.
        val version = input.read()
        check(version == FILE_VERSION) { "unsupported encrypted file version" }

        val saltLength = input.read()
        check(saltLength == 16) { "invalid encrypted salt" }
        val salt = ByteArray(saltLength).also { readFully(input, it) }

        val ivLength = input.read()
        check(ivLength == 12) { "invalid encrypted iv" }
        val iv = ByteArray(ivLength).also { readFully(input, it) }

        val secretKey = deriveKey(passwordChars, salt)
        GcmStreams.decrypt(input, output, secretKey, iv)
    }

    /**
     * SecretKeySpec keeps its own copy of the bytes, so wiping keyBytes leaves the returned key
     * usable.
     */
    private fun deriveKey(passwordChars: CharArray, salt: ByteArray): SecretKeySpec {
        val keyBytes = PasswordKdf.derive(passwordChars, salt, PBKDF2_ITERATIONS)
        try {
            return SecretKeySpec(keyBytes, "AES")
        } finally {
            keyBytes.fill(0)
        }
    }

    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        // Loops because read may return fewer bytes than asked; end of stream before the buffer
        // fills raises an error.
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) error("unexpected end of encrypted file")
            offset += read
        }
    }
}
