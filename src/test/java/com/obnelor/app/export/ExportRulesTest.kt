/*
 * Unit tests of the export rules with no Android involved: how UniqueExportNames avoids collisions
 * and unsafe names, how BatchExporter.copy handles failing sources, failing targets and
 * cancellation, and how BatchDeleter.delete handles repeated items. Copies run against in-memory
 * streams. Targets records what each created name received and which names were deleted, and
 * brokenStream fails after its first bulk read.
 */
package com.obnelor.app.export

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ExportRulesTest {
    /**
     * The tests depend on one copy taking more than one read: the broken stream fails on its
     * second read, and cancellation is checked after the first chunk.
     */
    private val data = ByteArray(200_000) { it.toByte() }

    private fun item(id: String) = ExportItem(id, "$id.mp4", "video/mp4")

    /** Records what happens to each target by the name it was created with. */
    private inner class Targets(private val failOpen: Set<String> = emptySet()) {
        val written = linkedMapOf<String, ByteArrayOutputStream>()
        val deleted = mutableListOf<String>()

        // open throws for names in failOpen; otherwise it records a fresh buffer under the name
        // the target was created with, so written keys show which targets were opened.
        fun create(name: String) = object : ExportTarget {
            override fun open(): OutputStream =
                if (name in failOpen) throw IOException("no stream") else ByteArrayOutputStream().also { written[name] = it }

            override fun delete() {
                deleted += name
            }
        }
    }

    /** Gives bytes, then throws once the first chunk has been read. */
    private fun brokenStream(): InputStream = object : InputStream() {
        private val inner = ByteArrayInputStream(data)
        override fun read() = inner.read()
        // The first bulk read sees every byte still available and passes; every later one finds
        // fewer and throws. Single-byte reads never fail.
        override fun read(b: ByteArray, off: Int, len: Int) =
            if (inner.available() < data.size) throw IOException("read failed") else inner.read(b, off, len)
    }

    @Test
    fun uniqueNamesAvoidCollisionsAndUnsafeNames() {
        // The existing "Clip.mp4" makes "clip.mp4" become "clip (1).mp4", so collisions ignore
        // case. The caller's case is kept, and the counter goes on to "(2)" for "CLIP.MP4". Slash,
        // colon, tab and asterisk each become an underscore. ".", ".." and a blank name all fall
        // back to "file", which collides with the existing "file". A name that only starts with a
        // dot has no extension, so its counter is appended after the whole name.
        val names = UniqueExportNames(listOf("Clip.mp4", "file"))
        assertEquals("clip (1).mp4", names.reserve("clip.mp4"))
        assertEquals("CLIP (2).MP4", names.reserve("CLIP.MP4"))
        assertEquals("a_b_c_d_.mp4", names.reserve("a/b:c\td*.mp4"))
        assertEquals("file (1)", names.reserve("."))
        assertEquals("file (2)", names.reserve(".."))
        assertEquals("file (3)", names.reserve("   "))
        assertEquals(".hidden", names.reserve(".hidden"))
        assertEquals(".hidden (1)", names.reserve(".hidden"))
    }

    @Test
    fun failedItemIsRemovedAndTheBatchGoesOn() {
        val targets = Targets(failOpen = setOf("c.mp4"))
        val items = listOf(item("a"), item("b"), item("c"), item("d"))
        // Item a's source breaks mid-copy, c's target cannot open, and d collides with the
        // existing "d.mp4", so it is written as "d (1).mp4". The batch still finishes b and d.
        val result = BatchExporter.copy(
            items = items,
            existingNames = listOf("d.mp4"),
            openSource = { if (it.id == "a") brokenStream() else ByteArrayInputStream(data) },
            createTarget = { _, name -> targets.create(name) },
            cancelled = { false },
            progress = { _, _ -> },
        )
        // The result holds the ids copied, the names that failed, and whether the batch was
        // cancelled.
        assertEquals(ExportResult(listOf("b", "d"), listOf("a.mp4", "c.mp4"), false), result)
        // A stream failing mid-copy and a target failing to open are both removed.
        assertEquals(listOf("a.mp4", "c.mp4"), targets.deleted)
        assertArrayEquals(data, targets.written["b.mp4"]!!.toByteArray())
        assertArrayEquals(data, targets.written["d (1).mp4"]!!.toByteArray())
    }

    @Test
    fun cancelDuringCopyRemovesTargetAndStopsTheBatch() {
        val targets = Targets()
        val reached = mutableListOf<Int>()
        // Cancellation is seen while b is being copied. Progress reaches only indices 0 and 1, c
        // is never created, b's partial target is deleted, and a is kept.
        val result = BatchExporter.copy(
            items = listOf(item("a"), item("b"), item("c")),
            existingNames = emptyList(),
            openSource = { ByteArrayInputStream(data) },
            createTarget = { _, name -> targets.create(name) },
            // Cancelled once the second file has received its first chunk.
            cancelled = { (targets.written["b.mp4"]?.size() ?: 0) > 0 },
            progress = { index, _ -> reached += index },
        )
        assertEquals(ExportResult(listOf("a"), emptyList(), true), result)
        assertEquals(listOf("b.mp4"), targets.deleted)
        assertEquals(listOf(0, 1), reached)
        assertEquals(setOf("a.mp4", "b.mp4"), targets.written.keys)
    }

    @Test
    fun repeatedIdsAreDeletedOnceAndCountedOnce() {
        val asked = mutableListOf<String>()
        val reported = mutableListOf<Pair<Int, String>>()
        val a = item("a")
        // Item a appears twice but is asked for once. Progress indices count distinct items, 0 to
        // 2. Because c's delete returns false, "c.mp4" is reported as failed.
        val result = BatchDeleter.delete(
            items = listOf(a, item("b"), a, item("c")),
            deleteSource = { asked += it.id; it.id != "c" },
            progress = { index, name -> reported += index to name },
        )
        assertEquals(listOf("a", "b", "c"), asked)
        assertEquals(listOf(0 to "a.mp4", 1 to "b.mp4", 2 to "c.mp4"), reported)
        assertEquals(DeleteResult(listOf("a", "b"), listOf("c.mp4"), false), result)
    }
}
