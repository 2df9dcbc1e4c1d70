/*
 * Writes caller-supplied plaintext through AES-CTR into a temporary file, using a fresh random
 * 256-bit key and 16-byte IV kept in memory, then returns plaintext from any offset on request.
 * create runs the writer; on any failure or cancellation it zeroes the key and IV and deletes the
 * file. readAt seeks to the start of the 16-byte block that holds the position, derives that
 * block's counter with counterAt, and decrypts only the span asked for. copyTo streams the whole
 * plaintext through readAt, and close shares readAt's lock so that key material is never zeroed
 * during a decrypt.
 */
package com.obnelor.app.decryptor

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Encrypted temporary file that can be read at arbitrary offsets. */
internal class EphemeralFile private constructor(
    val file: File,
    val length: Long,
    private val key: ByteArray,
    private val iv: ByteArray,
) : Closeable {
    /**
     * Guards both readAt and close, so a read sees either a fully open object or the closed flag.
     */
    private val lock = Any()
    private var closed = false

    /**
     * Reads at most 64 KiB per pass, checks cancellation before each chunk and before the flush,
     * and leaves the output open for the caller to close.
     */
    fun copyTo(output: OutputStream, cancelled: () -> Boolean = { false }) {
        val buffer = ByteArray(BUFFER_SIZE)
        var position = 0L
        try {
            while (position < length) {
                checkCancelled(cancelled)
                val read = readAt(position, buffer, 0, buffer.size)
                if (read < 0) throw IOException("Preview ended unexpectedly")
                output.write(buffer, 0, read)
                position += read.toLong()
            }
            checkCancelled(cancelled)
            output.flush()
        } finally {
            // Zeroes the plaintext buffer even when a read or cancellation throws.
            buffer.fill(0)
        }
    }

    fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        synchronized(lock) {
            check(!closed) { "Preview has been closed" }
            require(position >= 0L) { "Negative position" }
            require(offset >= 0 && size >= 0 && offset <= buffer.size - size) {
                "Invalid buffer bounds"
            }
            // A zero-size request returns 0 even at or past the end, because this check runs
            // before the end-of-data check that returns -1.
            if (size == 0) return 0
            if (position >= length) return -1

            // For example, a 100,000-byte request at position 0 of a 200,000-byte file yields
            // 65,536 bytes, so callers must loop.
            val count = minOf(size.toLong(), length - position, BUFFER_SIZE.toLong()).toInt()
            // For position 37, padding is 5, so the read starts at byte 32, decrypts count+5 bytes
            // from block 2's counter, and skips the first 5 plaintext bytes.
            val padding = (position % BLOCK_SIZE).toInt()
            val encrypted = ByteArray(count + padding)
            val blockCounter = counterAt(iv, position / BLOCK_SIZE)
            try {
                RandomAccessFile(file, "r").use { random ->
                    random.seek(position - padding)
                    random.readFully(encrypted)
                }
                // A new cipher for each call keeps concurrent state out of the object; CTR has no
                // padding, so ciphertext of any length decrypts to the same length.
                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    IvParameterSpec(blockCounter),
                )
                val plaintext = cipher.doFinal(encrypted)
                try {
                    System.arraycopy(plaintext, padding, buffer, offset, count)
                } finally {
                    plaintext.fill(0)
                }
            } finally {
                blockCounter.fill(0)
                encrypted.fill(0)
            }
            return count
        }
    }

    override fun close() {
        synchronized(lock) {
            // Repeated calls do nothing, so the key and IV are zeroed and the file deleted at most
            // once.
            if (closed) return
            closed = true
            key.fill(0)
            iv.fill(0)
            file.delete()
        }
    }

    companion object {
        private const val BLOCK_SIZE = 16L
        private const val BUFFER_SIZE = 64 * 1024
        private val random = SecureRandom()

        fun create(
            directory: File,
            cancelled: () -> Boolean = { false },
            writePlaintext: (OutputStream) -> Unit,
        ): EphemeralFile {
            checkCancelled(cancelled)
            // The directory is created on demand; if it still is not a directory, creation stops
            // before any key exists.
            if (!directory.isDirectory && !directory.mkdirs()) {
                error("Cannot create preview directory")
            }
            val file = File.createTempFile("preview-", ".enc", directory)
            val key = ByteArray(32)
            val iv = ByteArray(16)
            random.nextBytes(key)
            random.nextBytes(iv)
            try {
                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    IvParameterSpec(iv),
                )
                FileOutputStream(file).use { disk ->
                    // Encrypts in chunks and finishes the cipher on close without closing the disk stream.
                    val encryptedOutput = object : OutputStream() {
                        private var finished = false

                        override fun write(value: Int) {
                            write(byteArrayOf(value.toByte()), 0, 1)
                        }

                        override fun write(bytes: ByteArray, offset: Int, size: Int) {
                            check(!finished) { "Preview output has been closed" }
                            require(offset >= 0 && size >= 0 && offset <= bytes.size - size)
                            var written = 0
                            while (written < size) {
                                checkCancelled(cancelled)
                                val chunk = minOf(BUFFER_SIZE, size - written)
                                // update can return null when it produces no output, so only
                                // non-null results are written.
                                cipher.update(bytes, offset + written, chunk)?.let { disk.write(it) }
                                written += chunk
                            }
                        }

                        override fun flush() {
                            disk.flush()
                        }

                        override fun close() {
                            if (finished) return
                            finished = true
                            checkCancelled(cancelled)
                            // doFinal emits any bytes the cipher still holds, so the file ends
                            // with the complete ciphertext.
                            disk.write(cipher.doFinal())
                            disk.flush()
                        }
                    }
                    // use closes the wrapper even if writePlaintext throws, finishing the cipher
                    // before the disk stream closes.
                    encryptedOutput.use { encrypted ->
                        writePlaintext(encrypted)
                    }
                }
                checkCancelled(cancelled)
                // In CTR mode the ciphertext is as long as the plaintext, so the file size is the
                // plaintext length.
                return EphemeralFile(file, file.length(), key, iv)
            } catch (throwable: Throwable) {
                key.fill(0)
                iv.fill(0)
                file.delete()
                throw throwable
            }
        }

        /** Returns the CTR counter block advanced by [block] blocks from [initial]. */
        internal fun counterAt(initial: ByteArray, block: Long): ByteArray {
            require(initial.size == 16 && block >= 0L)
            val result = initial.copyOf()
            var carry = block
            // Adds block to the counter as a 128-bit big-endian integer and drops any carry past
            // the first byte; for example, a last byte of 0xFF plus 1 becomes 0x00 and carries 1
            // into the byte before it.
            for (index in result.lastIndex downTo 0) {
                val sum = (result[index].toInt() and 0xFF) + (carry and 0xFF).toInt()
                result[index] = sum.toByte()
                carry = (carry ushr 8) + (sum ushr 8)
            }
            return result
        }

        internal fun checkCancelled(cancelled: () -> Boolean) {
            // Thread interruption also counts as cancellation; the interrupt flag is read here but
            // not cleared.
            if (cancelled() || Thread.currentThread().isInterrupted) {
                throw CancellationException("Preview operation cancelled")
            }
        }
    }
}
