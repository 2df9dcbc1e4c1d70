/*
 * Adapts an EphemeralFile to Android's MediaDataSource, checking ranges itself and turning any
 * failure from the file's readAt into an IOException.
 */
package com.obnelor.app.decryptor

import android.media.MediaDataSource
import java.io.IOException

internal class EphemeralMediaDataSource(
    private val source: EphemeralFile,
) : MediaDataSource() {
    @Volatile private var closed = false

    override fun getSize(): Long {
        checkOpen()
        return source.length
    }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        checkOpen()
        // Checked here so that bad ranges raise IOException rather than the file's
        // IllegalArgumentException.
        if (position < 0L || offset < 0 || size < 0 || offset > buffer.size - size) {
            throw IOException("Invalid media read range")
        }
        return try {
            source.readAt(position, buffer, offset, size)
        } catch (error: Exception) {
            throw IOException("Cannot read preview data", error)
        }
    }

    /**
     * Marks only this adapter as closed; the EphemeralFile stays open until its own owner closes
     * it.
     */
    override fun close() {
        closed = true
    }

    private fun checkOpen() {
        if (closed) throw IOException("Media reader is closed")
    }
}
