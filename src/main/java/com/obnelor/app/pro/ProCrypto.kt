/*
 * Builds, parses and decrypts a container holding one header, a run of encrypted segment records
 * and an optional footer. createWriter wraps a random data key under a password-derived key and
 * writes the header to the partial file. appendSegment then encrypts each source file under that
 * data key with a fresh nonce, and finish writes the footer and renames the partial file to the
 * final one. open parses the file into a header and segment index with byte offsets, then unwraps
 * the data key; decryptSegment uses both to stream one segment's plaintext. Writer and parser use
 * the same big-endian byte layout, so their offset arithmetic must agree.
 */
package com.obnelor.app.pro

import com.obnelor.app.GcmStreams
import com.obnelor.app.PasswordKdf
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object ProCrypto {
    private const val FORMAT_VERSION = 1
    private const val DEK_LENGTH_BYTES = 32
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val GCM_NONCE_LENGTH = 12
    private const val KDF_PBKDF2_SHA256 = 1
    private const val WRAP_AES_GCM = 1
    private const val DATA_AES_GCM = 1
    private const val RECORD_SEGMENT = 1
    private const val RECORD_FOOTER = 2
    /**
     * Used both as the stream buffer size and as the read buffer size for copying and hashing.
     */
    private const val BUFFER_SIZE = 64 * 1024
    private const val DEFAULT_PBKDF2_ITERATIONS = 210_000

    /**
     * Four ASCII bytes at offset zero; parse rejects any file whose first bytes differ.
     */
    private val MAGIC = "V10P".toByteArray(Charsets.US_ASCII)
    private val secureRandom = SecureRandom()

    /**
     * The decoded fixed-size header; the wrapped key is 48 bytes, the 32-byte data key plus a
     * 16-byte GCM tag.
     */
    data class ContainerHeader(
        val version: Int,
        val kdfIterations: Int,
        val salt: ByteArray,
        val wrapNonce: ByteArray,
        val wrappedDek: ByteArray,
        val defaultSegmentSeconds: Int,
        val strictVerificationDefault: Boolean,
    )

    /**
     * One segment record as indexed by parse; ciphertextOffset is the absolute file position of
     * the first encrypted byte, and ciphertextLength includes the 16-byte tag.
     */
    data class SegmentInfo(
        val index: Int,
        val startOffsetMs: Long,
        val durationMs: Int,
        val nonce: ByteArray,
        val ciphertextLength: Long,
        val ciphertextOffset: Long,
    )

    /**
     * hasCleanFooter is true only when a footer with flag 1 ends the file; a file that simply
     * stops after its last segment parses with false.
     */
    data class ParsedContainer(
        val header: ContainerHeader,
        val segments: List<SegmentInfo>,
        val hasCleanFooter: Boolean,
    )

    /**
     * Appends segments to partialFile under a single lock, so records from concurrent callers
     * never interleave; every call throws once finish or abort has run.
     */
    class ProEncryptedFileWriter internal constructor(
        private val partialFile: File,
        private val finalFile: File,
        private val dataKey: SecretKeySpec,
    ) : Closeable {
        private val lock = Any()
        private var closed = false
        // Running maximum of start plus duration, written to the footer; parse recomputes the same
        // maximum and rejects a footer that differs.
        private var highestEndMs: Long = 0L
        private var segmentCount: Int = 0
        // Shared across calls but only touched inside the lock, so one buffer serves every append.
        private val sharedBuffer = ByteArray(BUFFER_SIZE)

        fun appendSegment(
            sourceFile: File,
            metadata: SegmentAppendMetadata,
            strictVerification: Boolean,
        ) {
            val plaintextLength = sourceFile.length()
            // A zero-length source is refused before anything is written, so each record carries
            // at least one plaintext byte.
            check(plaintextLength > 0L) { "empty segment" }
            val nonce = ByteArray(GCM_NONCE_LENGTH).also(secureRandom::nextBytes)
            // GCM appends a 16-byte tag, so a 1000-byte source becomes 1016 bytes of ciphertext.
            val ciphertextLength = plaintextLength + (GCM_TAG_LENGTH_BITS / 8).toLong()
            val ciphertextOffset = synchronized(lock) {
                ensureOpen()
                // The record prefix is 38 bytes (marker 1, index 4, start 8, duration 4, nonce
                // length 1, nonce 12, length 8). With the 94-byte header alone on disk, the first
                // segment's ciphertext starts at 132, the same value parse computes.
                val offset = partialFile.length() + 1 + Int.SIZE_BYTES + Long.SIZE_BYTES +
                    Int.SIZE_BYTES + 1 + nonce.size + Long.SIZE_BYTES
                FileOutputStream(partialFile, true).use { raw ->
                    val output = BufferedOutputStream(raw, BUFFER_SIZE)
                    writeByte(output, RECORD_SEGMENT)
                    writeInt(output, metadata.index)
                    writeLong(output, metadata.startOffsetMs)
                    writeInt(output, metadata.durationMs)
                    writeByte(output, nonce.size)
                    writeBytes(output, nonce)
                    writeLong(output, ciphertextLength)
                    // The plain record prefix is flushed before the cipher stream wraps the same
                    // buffered output, so the prefix bytes precede the ciphertext.
                    output.flush()
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.ENCRYPT_MODE,
                        dataKey,
                        GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce),
                    )
                    // Closing the cipher stream finishes the cipher, which emits the tag, and
                    // closes the buffered output beneath it so every byte reaches the file before
                    // the counters move.
                    CipherOutputStream(output, cipher).use { encryptedOutput ->
                        FileInputStream(sourceFile).use { input ->
                            while (true) {
                                val read = input.read(sharedBuffer)
                                if (read <= 0) {
                                    break
                                }
                                encryptedOutput.write(sharedBuffer, 0, read)
                            }
                            encryptedOutput.flush()
                        }
                    }
                }
                // Counters advance only after the record has been fully written and closed.
                segmentCount += 1
                highestEndMs = maxOf(highestEndMs, metadata.startOffsetMs + metadata.durationMs)
                offset
            }
            // Runs after the lock is released and reads back only the byte range this call just
            // wrote, comparing its decrypted SHA-256 with the source's.
            if (strictVerification) {
                verifySegmentRoundTrip(
                    file = partialFile,
                    segment = SegmentInfo(
                        index = metadata.index,
                        startOffsetMs = metadata.startOffsetMs,
                        durationMs = metadata.durationMs,
                        nonce = nonce,
                        ciphertextLength = ciphertextLength,
                        ciphertextOffset = ciphertextOffset,
                    ),
                    dataKey = dataKey,
                    sourceFile = sourceFile,
                )
            }
        }

        // Writes a 14-byte footer (marker, count, end time, flag 1), marks the writer closed, then
        // replaces any existing final file with the partial one.
        fun finish(): File {
            synchronized(lock) {
                ensureOpen()
                FileOutputStream(partialFile, true).use { raw ->
                    val output = BufferedOutputStream(raw, BUFFER_SIZE)
                    writeByte(output, RECORD_FOOTER)
                    writeInt(output, segmentCount)
                    writeLong(output, highestEndMs)
                    writeByte(output, 1)
                    output.flush()
                }
                closed = true
            }
            if (finalFile.exists()) {
                finalFile.delete()
            }
            // If the rename fails the partial file is left in place and this throws.
            check(partialFile.renameTo(finalFile)) {
                "could not finalize pro recording"
            }
            return finalFile
        }

        // Marks the writer closed and deletes the partial file; after a successful finish the
        // partial file no longer exists, so nothing is deleted.
        fun abort() {
            synchronized(lock) {
                closed = true
            }
            if (partialFile.exists()) {
                partialFile.delete()
            }
        }

        // Closing without finish discards the recording, so callers must call finish before close
        // to keep it.
        override fun close() = abort()

        private fun ensureOpen() {
            check(!closed) { "writer already closed" }
        }
    }

    data class SegmentAppendMetadata(
        val index: Int,
        val startOffsetMs: Long,
        val durationMs: Int,
    )

    data class OpenedContainer(
        val parsed: ParsedContainer,
        val dataKey: SecretKeySpec,
    )

    /**
     * Each new container gets its own random 16-byte salt, wrapping nonce and 32-byte data key;
     * the header is written with a truncating stream, so any older partial file is replaced.
     */
    fun createWriter(
        output: ProEncryptedOutput,
        passwordChars: CharArray,
        settings: ProSettings,
    ): ProEncryptedFileWriter {
        val salt = ByteArray(16).also(secureRandom::nextBytes)
        val wrapNonce = ByteArray(GCM_NONCE_LENGTH).also(secureRandom::nextBytes)
        val dekBytes = ByteArray(DEK_LENGTH_BYTES).also(secureRandom::nextBytes)
        val dek = SecretKeySpec(dekBytes, "AES")
        /**
         * The password key, derived with the default 210,000 iterations, only wraps the data key;
         * segment data is encrypted under the data key itself.
         */
        val wrappedDek = encryptSmallBlock(
            plaintext = dekBytes,
            key = deriveKey(passwordChars, salt, DEFAULT_PBKDF2_ITERATIONS),
            nonce = wrapNonce,
        )
        /**
         * The raw key bytes are cleared once both the wrapped copy and the key spec exist.
         */
        dekBytes.fill(0)
        FileOutputStream(output.partialFile, false).use { raw ->
            val stream = BufferedOutputStream(raw, BUFFER_SIZE)
            writeBytes(stream, MAGIC)
            writeByte(stream, FORMAT_VERSION)
            writeByte(stream, KDF_PBKDF2_SHA256)
            writeByte(stream, WRAP_AES_GCM)
            writeByte(stream, DATA_AES_GCM)
            // Clamped to 1..20 because parse rejects any other value; for example 30 is stored as
            // 20.
            writeByte(stream, settings.segmentDurationSeconds.coerceIn(1, 20))
            writeByte(stream, if (settings.strictVerification) 1 else 0)
            writeByte(stream, salt.size)
            writeBytes(stream, salt)
            writeInt(stream, DEFAULT_PBKDF2_ITERATIONS)
            writeByte(stream, wrapNonce.size)
            writeBytes(stream, wrapNonce)
            writeShort(stream, wrappedDek.size)
            writeBytes(stream, wrappedDek)
            stream.flush()
        }
        return ProEncryptedFileWriter(output.partialFile, output.finalFile, dek)
    }

    /**
     * A wrong password or altered header bytes make the GCM unwrap fail, so no key is returned.
     */
    fun open(file: File, passwordChars: CharArray): OpenedContainer {
        val parsed = parse(file)
        val dekBytes = decryptSmallBlock(
            ciphertext = parsed.header.wrappedDek,
            key = deriveKey(passwordChars, parsed.header.salt, parsed.header.kdfIterations),
            nonce = parsed.header.wrapNonce,
        )
        // Guards the unwrapped length before the bytes are used as an AES key.
        check(dekBytes.size == DEK_LENGTH_BYTES) { "invalid pro data key" }
        val dataKey = SecretKeySpec(dekBytes, "AES")
        dekBytes.fill(0)
        return OpenedContainer(parsed, dataKey)
    }

    /**
     * Reads the whole file sequentially, validating each header field and every record and
     * rejecting the file at the first mismatch, and returns the segment index without decrypting
     * anything.
     */
    fun parse(file: File): ParsedContainer {
        val fileLength = file.length()
        FileInputStream(file).use { raw ->
            val input = BufferedInputStream(raw, BUFFER_SIZE)
            // Byte position counted by hand, because the buffered stream gives no offset; it must
            // reach 94 by the end of the header.
            var read = 0L
            val magic = ByteArray(MAGIC.size)
            input.readFully(magic)
            read += magic.size
            check(magic.contentEquals(MAGIC)) { "invalid pro container" }
            val version = input.readUnsignedByte().also {
                read += 1
            }
            check(version == FORMAT_VERSION) { "unsupported pro container version" }
            val kdfAlgorithm = input.readUnsignedByte()
            val wrapAlgorithm = input.readUnsignedByte()
            val dataAlgorithm = input.readUnsignedByte()
            read += 3
            check(
                kdfAlgorithm == KDF_PBKDF2_SHA256 &&
                    wrapAlgorithm == WRAP_AES_GCM &&
                    dataAlgorithm == DATA_AES_GCM,
            ) { "unsupported pro crypto algorithms" }
            val segmentDurationSeconds = input.readUnsignedByte()
            val strictFlag = input.readUnsignedByte()
            check(segmentDurationSeconds in 1..20 && strictFlag in 0..1) {
                "invalid pro settings"
            }
            val strictVerificationDefault = strictFlag == 1
            read += 2
            val saltLength = input.readUnsignedByte()
            check(saltLength == 16) { "invalid pro salt" }
            val salt = ByteArray(saltLength)
            input.readFully(salt)
            read += 1 + saltLength
            val iterations = input.readInt()
            // The stored cost is limited to 10,000..1,000,000, which bounds how much work a single
            // open can demand.
            check(iterations in 10_000..1_000_000) { "unsupported pro key derivation cost" }
            read += Int.SIZE_BYTES
            val wrapNonceLength = input.readUnsignedByte()
            check(wrapNonceLength == GCM_NONCE_LENGTH) { "invalid pro wrapping nonce" }
            val wrapNonce = ByteArray(wrapNonceLength)
            input.readFully(wrapNonce)
            read += 1 + wrapNonceLength
            val wrappedDekLength = input.readUnsignedShort()
            // Must be exactly 48, a 32-byte key plus a 16-byte tag.
            check(wrappedDekLength == DEK_LENGTH_BYTES + GCM_TAG_LENGTH_BITS / 8) {
                "invalid pro wrapped key length"
            }
            val wrappedDek = ByteArray(wrappedDekLength)
            input.readFully(wrappedDek)
            read += 2 + wrappedDekLength
            val header = ContainerHeader(
                version = version,
                kdfIterations = iterations,
                salt = salt,
                wrapNonce = wrapNonce,
                wrappedDek = wrappedDek,
                defaultSegmentSeconds = segmentDurationSeconds,
                strictVerificationDefault = strictVerificationDefault,
            )
            val segments = ArrayList<SegmentInfo>()
            // Running maximum end time, checked against the footer's stored duration.
            var expectedEndMs = 0L
            var previousStartMs = -1L
            while (true) {
                // A single marker byte selects the record type; end of file at this point is a
                // valid stop without a footer.
                val marker = input.read()
                when (marker) {
                    -1 -> {
                        return ParsedContainer(header, segments, false)
                    }

                    RECORD_SEGMENT -> {
                        val index = input.readInt()
                        val startOffsetMs = input.readLong()
                        val durationMs = input.readInt()
                        val nonceLength = input.readUnsignedByte()
                        // Caps the index size at 100,000 records.
                        check(segments.size < 100_000) { "too many pro segments" }
                        // Indexes must run 0, 1, 2 in file order with no gaps or repeats.
                        check(index == segments.size) { "invalid pro segment sequence" }
                        // Starts may not decrease, and the last clause keeps start plus duration
                        // from overflowing a Long when the end time is computed.
                        check(
                            startOffsetMs >= 0 &&
                                startOffsetMs >= previousStartMs &&
                                durationMs > 0 &&
                                startOffsetMs <= Long.MAX_VALUE - durationMs,
                        ) { "invalid pro segment timing" }
                        check(nonceLength == GCM_NONCE_LENGTH) { "invalid pro segment nonce" }
                        val nonce = ByteArray(nonceLength)
                        input.readFully(nonce)
                        val ciphertextLength = input.readLong()
                        // The same 38-byte prefix arithmetic as appendSegment, computed from the
                        // tracked position rather than the file length.
                        val ciphertextOffset = read + 1 + Int.SIZE_BYTES + Long.SIZE_BYTES +
                            Int.SIZE_BYTES + 1 + nonceLength + Long.SIZE_BYTES
                        // The stated length must cover at least the tag and fit inside the
                        // remaining file, so skipping it cannot run past the end.
                        check(
                            ciphertextLength >= GCM_TAG_LENGTH_BITS / 8 &&
                                ciphertextOffset <= fileLength &&
                                ciphertextLength <= fileLength - ciphertextOffset,
                        ) { "invalid pro segment length" }
                        input.skipFully(ciphertextLength)
                        // Resyncs the tracked position to the end of this segment's ciphertext.
                        read = ciphertextOffset + ciphertextLength
                        segments.add(
                            SegmentInfo(
                                index = index,
                                startOffsetMs = startOffsetMs,
                                durationMs = durationMs,
                                nonce = nonce,
                                ciphertextLength = ciphertextLength,
                                ciphertextOffset = ciphertextOffset,
                            ),
                        )
                        // For segments (0 ms, 5000 ms) and (5000 ms, 5000 ms) this reaches 10000,
                        // the value finish writes.
                        expectedEndMs = maxOf(expectedEndMs, startOffsetMs + durationMs)
                        previousStartMs = startOffsetMs
                    }

                    RECORD_FOOTER -> {
                        val footerSegmentCount = input.readInt()
                        val footerDurationMs = input.readLong()
                        val footerFlag = input.readUnsignedByte()
                        check(
                            footerSegmentCount == segments.size &&
                                footerDurationMs == expectedEndMs &&
                                footerFlag in 0..1,
                        ) {
                            "invalid pro footer"
                        }
                        // The footer must be the last byte of the file.
                        check(input.read() == -1) { "unexpected data after pro footer" }
                        return ParsedContainer(header, segments, footerFlag == 1)
                    }

                    else -> throw IllegalStateException("unknown pro container record")
                }
            }
        }
    }

    fun decryptSegment(
        file: File,
        segment: SegmentInfo,
        dataKey: SecretKeySpec,
        output: OutputStream,
    ) {
        // Seeks to the segment by skipping bytes, then limits the stream to exactly its ciphertext
        // so decryption sees only this segment's bytes and tag.
        FileInputStream(file).use { raw ->
            raw.skipFully(segment.ciphertextOffset)
            LimitedInputStream(raw, segment.ciphertextLength).use { input ->
                GcmStreams.decrypt(input, output, dataKey, segment.nonce)
            }
        }
    }

    /**
     * Hashes the source and the decrypted segment separately and throws if the digests differ.
     */
    internal fun verifySegmentRoundTrip(
        file: File,
        segment: SegmentInfo,
        dataKey: SecretKeySpec,
        sourceFile: File,
    ) {
        val expectedSha256 = sha256OfFile(sourceFile)
        val decryptedDigest = MessageDigest.getInstance("SHA-256")
        decryptSegment(file, segment, dataKey, DigestOutputStream(decryptedDigest))
        check(expectedSha256.contentEquals(decryptedDigest.digest())) {
            "strict verification failed"
        }
    }

    /**
     * The derived key bytes are cleared in finally, after the spec is built, even if construction
     * throws.
     */
    private fun deriveKey(
        passwordChars: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): SecretKeySpec {
        val keyBytes = PasswordKdf.derive(passwordChars, salt, iterations)
        try {
            return SecretKeySpec(keyBytes, "AES")
        } finally {
            keyBytes.fill(0)
        }
    }

    /**
     * Used only to wrap the 32-byte data key; the output is the ciphertext followed by the 16-byte
     * tag.
     */
    private fun encryptSmallBlock(
        plaintext: ByteArray,
        key: SecretKeySpec,
        nonce: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key,
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce),
        )
        return cipher.doFinal(plaintext)
    }

    /**
     * doFinal checks the tag and throws on mismatch instead of returning bytes.
     */
    private fun decryptSmallBlock(
        ciphertext: ByteArray,
        key: SecretKeySpec,
        nonce: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce),
        )
        return cipher.doFinal(ciphertext)
    }

    private fun sha256OfFile(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    /**
     * Writes only the low 8 bits, so callers can pass wider values after shifting.
     */
    private fun writeByte(output: OutputStream, value: Int) {
        output.write(value and 0xFF)
    }

    /**
     * Keeps only the low 16 bits, high byte first.
     */
    private fun writeShort(output: OutputStream, value: Int) {
        writeByte(output, value ushr 8)
        writeByte(output, value)
    }

    private fun writeInt(output: OutputStream, value: Int) {
        writeByte(output, value ushr 24)
        writeByte(output, value ushr 16)
        writeByte(output, value ushr 8)
        writeByte(output, value)
    }

    /**
     * Eight bytes, most significant first, matching readLong.
     */
    private fun writeLong(output: OutputStream, value: Long) {
        for (shift in 56 downTo 0 step 8) {
            writeByte(output, (value ushr shift).toInt())
        }
    }

    private fun writeBytes(output: OutputStream, bytes: ByteArray) {
        output.write(bytes)
    }

    /**
     * Unlike InputStream.read, reaching end of file here throws, so header and record fields
     * cannot come up short.
     */
    private fun InputStream.readUnsignedByte(): Int =
        read().also { value ->
            if (value < 0) {
                throw IllegalStateException("unexpected end of file")
            }
        }

    private fun InputStream.readUnsignedShort(): Int =
        (readUnsignedByte() shl 8) or readUnsignedByte()

    /**
     * Shifting into bit 31 restores the sign, so bytes FF FF FF FF read back as -1.
     */
    private fun InputStream.readInt(): Int =
        (readUnsignedByte() shl 24) or
            (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 8) or
            readUnsignedByte()

    private fun InputStream.readLong(): Long {
        var value = 0L
        repeat(8) {
            value = (value shl 8) or readUnsignedByte().toLong()
        }
        return value
    }

    /**
     * Loops because read may return fewer bytes than asked.
     */
    private fun InputStream.readFully(buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                throw IllegalStateException("unexpected end of file")
            }
            offset += read
        }
    }

    /**
     * skip may return 0 before end of file, so a single-byte read tells a stall apart from true
     * end of file.
     */
    private fun InputStream.skipFully(count: Long) {
        var remaining = count
        while (remaining > 0) {
            val skipped = skip(remaining)
            if (skipped <= 0) {
                if (read() < 0) {
                    throw IllegalStateException("unexpected end of file")
                }
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
    }

    /**
     * Reports end of stream once the limit is used up, even if the delegate still has bytes.
     */
    private class LimitedInputStream(
        private val delegate: InputStream,
        private var remaining: Long,
    ) : InputStream() {
        override fun read(): Int {
            if (remaining <= 0L) {
                return -1
            }
            val value = delegate.read()
            if (value >= 0) {
                remaining -= 1
            }
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0L) {
                return -1
            }
            // Never asks the delegate for more than remains, so the read cannot cross into the
            // next record.
            val requested = minOf(len.toLong(), remaining).toInt()
            val read = delegate.read(b, off, requested)
            if (read > 0) {
                remaining -= read
            }
            return read
        }
    }

    /**
     * Discards written bytes and only feeds them to the digest, so a decrypted segment can be
     * hashed without storing it.
     */
    private class DigestOutputStream(
        private val digest: MessageDigest,
    ) : OutputStream() {
        override fun write(b: Int) {
            digest.update(b.toByte())
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            digest.update(b, off, len)
        }
    }
}
