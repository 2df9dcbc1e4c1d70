package com.obnelor.app

import com.obnelor.app.pro.ProCrypto
import com.obnelor.app.pro.ProEncryptedOutput
import com.obnelor.app.pro.ProSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Random

class CryptoRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    // Larger than one 64 KiB buffer, so the streams loop more than once. java.util.Random, since
    // kotlin.random probes android.os.Build, which outside the Robolectric runner breaks later
    // Robolectric tests in the same JVM.
    private val plain = ByteArray(150_000).also(Random(3)::nextBytes)
    private val parts = listOf(plain.copyOfRange(0, 70_000), plain.copyOfRange(70_000, plain.size))

    private fun aes(password: String = "secret") =
        ByteArrayOutputStream().also { FileCrypto.encrypt(ByteArrayInputStream(plain), it, password.toCharArray()) }.toByteArray()

    private fun aesOpen(bytes: ByteArray, password: String = "secret") =
        ByteArrayOutputStream().also { FileCrypto.decrypt(ByteArrayInputStream(bytes), it, password.toCharArray()) }.toByteArray()

    /** Writes parts as segments numbered by indices; finish adds the footer. */
    private fun container(indices: List<Int> = listOf(0, 1), finish: Boolean = true, strict: Boolean = false): File {
        val output = ProEncryptedOutput(File(tmp.root, "c.v10p"), File(tmp.root, "c.v10p.part"))
        val writer = ProCrypto.createWriter(output, "secret".toCharArray(), ProSettings(strictVerification = strict))
        indices.forEachIndexed { i, index ->
            val source = tmp.newFile().apply { writeBytes(parts[i]) }
            writer.appendSegment(source, ProCrypto.SegmentAppendMetadata(index, i * 1000L, 1000), strict)
        }
        return if (finish) writer.finish() else output.partialFile
    }

    private fun File.patch(at: Long, value: Byte) = writeBytes(readBytes().also { it[at.toInt()] = value })

    /** The failure must be the expected one, named by its type or message. */
    private fun fails(expected: String, block: () -> Unit) {
        val error = assertThrows(Exception::class.java) { block() }
        assertTrue(error.toString(), expected in error.toString())
    }

    private fun segmentBytes(file: File, index: Int): ByteArray {
        val opened = ProCrypto.open(file, "secret".toCharArray())
        return ByteArrayOutputStream().also {
            ProCrypto.decryptSegment(file, opened.parsed.segments[index], opened.dataKey, it)
        }.toByteArray()
    }

    @Test
    fun fileCryptoRoundTrips() {
        val encrypted = aes()
        // Header, ciphertext of the same length, 16-byte tag.
        assertEquals(FileCrypto.HEADER_SIZE + plain.size + 16, encrypted.size)
        assertArrayEquals(plain, aesOpen(encrypted))
    }

    @Test
    fun fileCryptoRejectsWrongPasswordFlippedByteAndTruncation() {
        val encrypted = aes()
        val tagFailure = "Recording authentication failed"
        fails(tagFailure) { aesOpen(encrypted, "wrong") }
        val at = FileCrypto.HEADER_SIZE + 70_000
        fails(tagFailure) { aesOpen(encrypted.copyOf().also { it[at] = (it[at] + 1).toByte() }) }
        fails(tagFailure) { aesOpen(encrypted.copyOf(encrypted.size - 1)) }
        fails("unexpected end of encrypted file") { aesOpen(encrypted.copyOf(20)) }
    }

    @Test
    fun proContainerRoundTripsWithStrictVerification() {
        val file = container(strict = true)
        val parsed = ProCrypto.parse(file)
        assertTrue(parsed.hasCleanFooter)
        assertEquals(listOf(0L, 1000L), parsed.segments.map { it.startOffsetMs })
        // The first ciphertext starts after the 94-byte header and a 38-byte record header.
        assertEquals(132L, parsed.segments[0].ciphertextOffset)
        parts.indices.forEach { assertArrayEquals(parts[it], segmentBytes(file, it)) }
    }

    @Test
    fun proContainerRejectsWrongPasswordFlippedByteAndTruncation() {
        val file = container()
        fails("AEADBadTagException") { ProCrypto.open(file, "wrong".toCharArray()) }
        val second = ProCrypto.parse(file).segments[1]
        val good = file.readBytes()
        file.patch(second.ciphertextOffset + 5, (good[second.ciphertextOffset.toInt() + 5] + 1).toByte())
        fails("Recording authentication failed") { segmentBytes(file, 1) }
        // Cut inside the second record's header.
        file.writeBytes(good.copyOf(second.ciphertextOffset.toInt() - 20))
        fails("unexpected end of file") { ProCrypto.open(file, "secret".toCharArray()) }
    }

    @Test
    fun proParseReadsUnfinishedFileAndRejectsMismatchedFooter() {
        val unfinished = ProCrypto.parse(container(finish = false))
        assertFalse(unfinished.hasCleanFooter)
        assertEquals(2, unfinished.segments.size)

        // Footer: marker 1, count 4, duration 8, flag 1.
        val file = container()
        val good = file.readBytes()
        val size = good.size.toLong()
        file.patch(size - 10, 3)
        fails("invalid pro footer") { ProCrypto.parse(file) }
        file.writeBytes(good)
        file.patch(size - 2, (good[good.size - 2] + 1).toByte())
        fails("invalid pro footer") { ProCrypto.parse(file) }
    }

    @Test
    fun proParseRejectsOutOfOrderIndexAndOverlongSegment() {
        fails("invalid pro segment sequence") { ProCrypto.parse(container(indices = listOf(1, 0))) }

        val file = container()
        // The first record's 8-byte ciphertext length ends right before its ciphertext at 132.
        val bytes = file.readBytes()
        ByteBuffer.wrap(bytes).putLong(124, bytes.size.toLong())
        file.writeBytes(bytes)
        fails("invalid pro segment length") { ProCrypto.parse(file) }
    }
}
