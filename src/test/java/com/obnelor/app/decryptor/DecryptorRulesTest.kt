/*
 * Checks the decryptor's low-level parts directly. It covers random reads from an EphemeralFile,
 * its 128-bit counter arithmetic, Mp4Exporter's single-segment export with its clean-up on cancel,
 * and DecryptorViewModel.sameDocument. One EphemeralFile in the cache folder holds 150,001 seeded
 * random bytes, and close() releases it after each test. Expected values come from the plaintext
 * array or from BigInteger arithmetic.
 */
package com.obnelor.app.decryptor

import android.net.Uri
import android.provider.DocumentsContract
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.util.Random
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class DecryptorRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.cacheDir, "rules")
    // More than two 64 KiB chunks, and not a multiple of 16.
    private val plain = ByteArray(150_001).also(Random(5)::nextBytes)
    /**
     * create writes the plaintext through the callback, and every readAt is later compared with
     * this array.
     */
    private val file = EphemeralFile.create(dir) { it.write(plain) }

    @After
    fun close() = file.close()

    @Test
    fun readAtReturnsThePlaintextAtUnalignedOffsets() {
        val chunk = 64 * 1024
        // The offsets cover the start, both sides of a 16-byte boundary, a point just before and
        // just after the first 64 KiB chunk, and the last byte.
        for (position in listOf(0, 15, 16, 37, 16 * 100 + 1, chunk - 7, chunk + 3, plain.size - 1)) {
            val buffer = ByteArray(40)
            // Up to 37 bytes are read into offset 3 of a 40-byte buffer, which also checks that
            // the buffer offset is honoured.
            val read = file.readAt(position.toLong(), buffer, 3, 37)
            // Near the end the read is short: at position 150,000 only 1 byte remains.
            val expected = minOf(37, plain.size - position)
            assertEquals("count at $position", expected, read)
            assertArrayEquals("bytes at $position", plain.copyOfRange(position, position + expected), buffer.copyOfRange(3, 3 + read))
        }
        // One call returns at most 64 KiB; past the end there is nothing.
        assertEquals(chunk, file.readAt(1, ByteArray(chunk + 100), 0, chunk + 100))
        assertEquals(-1, file.readAt(plain.size.toLong(), ByteArray(1), 0, 1))
    }

    @Test
    fun counterAtAddsAsOne128BitNumber() {
        // hex turns a hex string into exactly 16 big-endian bytes, padded on the left with zeros.
        // takeLast drops the sign byte BigInteger adds when the top bit is set.
        fun hex(text: String) = BigInteger(text, 16).toByteArray().takeLast(16).toByteArray()
            .let { ByteArray(16 - it.size) + it }
        fun check(initial: String, block: Long) {
            // The expected counter is the initial value plus the block number modulo 2^128, so
            // sixteen ff bytes plus 1 wraps to all zeros.
            val expected = (BigInteger(initial, 16) + BigInteger.valueOf(block)).mod(BigInteger.ONE.shiftLeft(128))
            assertArrayEquals("$initial + $block", hex(expected.toString(16)), EphemeralFile.counterAt(hex(initial), block))
        }
        // The cases carry across one byte, carry into a byte's top bit, add a block number of
        // several bytes, and wrap the full width. The last case adds Long.MAX_VALUE to a low half
        // near its limit, so the carry reaches the upper 64 bits.
        check("12ff", 1)
        check("7affffff", 1)
        check("1f0", 0x1234)
        check("ff".repeat(16), 1)
        check("0123456789abcdef" + "ffffffffffffff80", Long.MAX_VALUE)
    }

    @Test
    fun singleSegmentExportCopiesBytesAndCancelRemovesTarget() {
        val media = PreparedMedia(listOf(file), MediaFormat.V10K, dir)
        val target = Uri.parse("content://exports/clip.mp4")
        val resolver = shadowOf(app.contentResolver)
        val output = ByteArrayOutputStream()
        resolver.registerOutputStream(target, output)
        Mp4Exporter.export(media, app.contentResolver, target)
        assertArrayEquals(plain, output.toByteArray())
        // An export that completes deletes nothing.
        assertTrue(resolver.deletedUris.isEmpty())

        // Cancelled once the first chunk has been written.
        val partial = ByteArrayOutputStream()
        resolver.registerOutputStream(target, partial)
        assertThrows(CancellationException::class.java) {
            // The cancel check turns true once anything has been written. The export then throws
            // CancellationException and deletes the target Uri.
            Mp4Exporter.export(media, app.contentResolver, target) { partial.size() > 0 }
        }
        assertEquals(listOf(target), resolver.deletedUris)
    }

    @Test
    fun sameDocumentComparesDocumentIds() {
        val authority = "com.android.externalstorage.documents"
        val plainUri = DocumentsContract.buildDocumentUri(authority, "primary:Movies/a.mp4")
        val tree = DocumentsContract.buildTreeDocumentUri(authority, "primary:Movies")
        val viaTree = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Movies/a.mp4")
        val other = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Movies/b.mp4")
        val elsewhere = DocumentsContract.buildDocumentUri("other.documents", "primary:Movies/a.mp4")
        assertTrue(DecryptorViewModel.sameDocument(plainUri, plainUri))
        // A plain document Uri and a tree-based Uri match when authority and document id agree.
        // Null, another id or another authority do not match.
        assertTrue(DecryptorViewModel.sameDocument(plainUri, viaTree))
        assertFalse(DecryptorViewModel.sameDocument(null, plainUri))
        assertFalse(DecryptorViewModel.sameDocument(plainUri, other))
        assertFalse(DecryptorViewModel.sameDocument(plainUri, elsewhere))
    }
}
