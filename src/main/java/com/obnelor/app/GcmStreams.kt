/*
 * Decrypts an AES-GCM stream with Bouncy Castle, feeding 64 KiB chunks and writing output as it is
 * produced. The tag is checked in doFinal, and a mismatch surfaces as GeneralSecurityException.
 * Thread interruption is polled per chunk for cancellation, and the finally block wipes key
 * arrays, nonce copy and buffers and resets the cipher on every exit.
 */
package com.obnelor.app

import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

object GcmStreams {
    fun decrypt(
        input: InputStream,
        output: OutputStream,
        key: SecretKeySpec,
        nonce: ByteArray
    ) {
        val encoded = key.encoded
        val keyParameter = KeyParameter(encoded)
        // Copied so wiping it in finally leaves the caller's nonce intact.
        val iv = nonce.copyOf()
        val inputBuffer = ByteArray(64 * 1024)
        // May contain plaintext before the authentication tag is verified.
        val outputBuffer = ByteArray(inputBuffer.size + 16)
        val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())

        try {
            cipher.init(false, AEADParameters(keyParameter, 128, iv))

            while (true) {
                if (Thread.currentThread().isInterrupted) {
                    throw CancellationException("Decryption cancelled")
                }

                val read = input.read(inputBuffer)
                if (read < 0) break
                // A zero-byte read is retried rather than treated as end of stream.
                if (read == 0) continue

                // GCM decryption holds back the last 16 bytes as a possible tag, so one call can
                // release earlier buffered bytes plus this chunk; the buffer's extra 16 bytes
                // cover that.
                val written = cipher.processBytes(inputBuffer, 0, read, outputBuffer, 0)
                if (written > 0) {
                    output.write(outputBuffer, 0, written)
                    outputBuffer.fill(0, 0, written)
                }
            }

            // doFinal checks the tag and throws InvalidCipherTextException on a wrong key or
            // altered data.
            val finalWritten = cipher.doFinal(outputBuffer, 0)
            if (finalWritten > 0) output.write(outputBuffer, 0, finalWritten)
            output.flush()
        } catch (error: InvalidCipherTextException) {
            throw GeneralSecurityException("Recording authentication failed", error)
        } finally {
            encoded.fill(0)
            keyParameter.key.fill(0)
            iv.fill(0)
            inputBuffer.fill(0)
            outputBuffer.fill(0)
            cipher.reset()
        }
    }
}
