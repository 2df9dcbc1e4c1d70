package com.obnelor.app.decryptor

import com.obnelor.app.FileCrypto
import com.obnelor.app.pro.ProCrypto
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.SequenceInputStream

internal object DecryptionEngine {
    private val FILE_MAGIC = "V10K".toByteArray(Charsets.US_ASCII)
    private val PRO_MAGIC = "V10P".toByteArray(Charsets.US_ASCII)

    /**
     * Decrypted bytes go only into EphemeralFile segments. On any failure, including a cancel,
     * the segments made so far are closed, the session folder is removed and the error is
     * rethrown. The caller keeps and wipes the password.
     */
    fun decrypt(
        input: InputStream,
        password: CharArray,
        sessionDir: File,
        cancelled: () -> Boolean,
        progress: (done: Int, total: Int) -> Unit,
    ): PreparedMedia {
        val segments = ArrayList<EphemeralFile>()
        try {
            val magic = ByteArray(4)
            var read = 0
            while (read < magic.size) {
                val count = input.read(magic, read, magic.size - read)
                if (count < 0) throw IOException("Unknown file format")
                read += count
            }
            // The magic was taken off the stream, so it is put back in front for the readers.
            val whole = SequenceInputStream(ByteArrayInputStream(magic), input)
            val format = when {
                magic.contentEquals(FILE_MAGIC) -> {
                    segments += segment(sessionDir, cancelled) { FileCrypto.decrypt(whole, it, password) }
                    progress(1, 1)
                    MediaFormat.V10K
                }
                magic.contentEquals(PRO_MAGIC) -> {
                    decryptContainer(whole, password, sessionDir, cancelled, segments, progress)
                    MediaFormat.V10P
                }
                else -> throw IOException("Unknown file format")
            }
            EphemeralFile.checkCancelled(cancelled)
            return PreparedMedia(segments.toList(), format, sessionDir)
        } catch (error: Throwable) {
            segments.forEach(EphemeralFile::close)
            sessionDir.deleteRecursively()
            throw error
        }
    }

    /**
     * ProCrypto reads a File, so the still encrypted container is copied into the session folder
     * first and deleted once every segment is decrypted.
     */
    private fun decryptContainer(
        input: InputStream,
        password: CharArray,
        sessionDir: File,
        cancelled: () -> Boolean,
        segments: MutableList<EphemeralFile>,
        progress: (done: Int, total: Int) -> Unit,
    ) {
        val copy = File.createTempFile("source-", ".v10p", sessionDir)
        try {
            copy.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    EphemeralFile.checkCancelled(cancelled)
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
            }
            val container = ProCrypto.open(copy, password)
            // Refused like the Pro file list does: an unfinished or empty container is not shown.
            if (container.parsed.segments.isEmpty() || !container.parsed.hasCleanFooter) {
                throw IOException("Invalid or unfinished container")
            }
            val ordered = container.parsed.segments.sortedBy { it.index }
            ordered.forEach { info ->
                segments += segment(sessionDir, cancelled) { ProCrypto.decryptSegment(copy, info, container.dataKey, it) }
                progress(segments.size, ordered.size)
            }
        } finally {
            copy.delete()
        }
    }

    /**
     * A segment that decrypts to nothing counts as a failure of the whole open.
     */
    private fun segment(
        sessionDir: File,
        cancelled: () -> Boolean,
        write: (OutputStream) -> Unit,
    ): EphemeralFile {
        val file = EphemeralFile.create(sessionDir, cancelled, write)
        if (file.length <= 0L) {
            file.close()
            throw IOException("Empty segment")
        }
        return file
    }
}
