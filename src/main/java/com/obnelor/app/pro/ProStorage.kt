/*
 * Decides where pro recordings live on disk. Finished .v10p files go in an encrypted folder and
 * in-progress ".part" files in a partial folder. Each session also gets plain MP4 segments and a
 * playback folder, the latter under the cache directory. A shared counter, raised by beginSession
 * and lowered by endSession, blocks cleanupWorkingFiles, so callers should pair those calls around
 * work that uses the working folders.
 */
package com.obnelor.app.pro

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object ProStorage {
    private const val BASE_FOLDER = "video10k_pro"
    private const val ENCRYPTED_FOLDER = "encrypted"
    private const val PARTIAL_FOLDER = "partial"
    private const val SEGMENTS_FOLDER = "segments"
    private const val PLAYBACK_FOLDER = "playback"

    /**
     * Updated atomically, so sessions on different threads can begin and end concurrently; cleanup
     * only checks whether it is above zero.
     */
    private val activeSessions = AtomicInteger(0)

    fun beginSession() {
        activeSessions.incrementAndGet()
    }

    fun endSession() {
        activeSessions.decrementAndGet()
    }

    fun createEncryptedOutput(context: Context, requestedName: String): ProEncryptedOutput {
        val fileName = buildEncryptedFileName(requestedName)
        // The partial path is built from the already unique target name, so "clip (1).v10p" gets
        // "clip (1).v10p.part".
        val target = uniqueFile(encryptedDir(context), fileName)
        val partial = File(partialDir(context), "${target.name}.part")
        if (partial.exists()) partial.delete()
        return ProEncryptedOutput(target, partial)
    }

    fun createPlainSegmentFile(context: Context, sessionId: String, segmentIndex: Int): File {
        val sessionDir = ensureDir(File(segmentsDir(context), sessionId))
        // Index 7 gives segment_00007.mp4, so names sort in index order as text up to 99999.
        val fileName = "segment_${segmentIndex.toString().padStart(5, '0')}.mp4"
        return File(sessionDir, fileName)
    }

    fun createPlaybackDirectory(context: Context, sessionId: String): File {
        val dir = File(context.cacheDir, "$BASE_FOLDER/$PLAYBACK_FOLDER/$sessionId")
        // Earlier contents for the same session id are wiped, so playback starts empty.
        if (dir.exists()) dir.deleteRecursively()
        dir.mkdirs()
        return dir
    }

    fun listEncryptedFiles(context: Context): List<File> {
        // A missing or unreadable folder yields an empty list; results are ordered newest first.
        return (encryptedDir(context).listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.equals("v10p", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
    }

    fun availableStorageBytes(context: Context): Long {
        return baseDir(context).usableSpace
    }

    fun cleanupWorkingFiles(context: Context) {
        // Working files may still be in use while a session is running
        if (activeSessions.get() > 0) return
        segmentsDir(context).listFiles()?.forEach { it.deleteRecursively() }
        // Partial holds only files, so only files are removed there.
        partialDir(context).listFiles()?.forEach { if (it.isFile) it.delete() }
        File(context.cacheDir, "$BASE_FOLDER/$PLAYBACK_FOLDER").listFiles()?.forEach { it.deleteRecursively() }
    }

    fun generateSessionId(): String {
        return SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(System.currentTimeMillis())
    }

    private fun buildEncryptedFileName(requestedName: String): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())
        // A blank or whitespace-only name falls back to PRO_ plus the current time to the second.
        val raw = requestedName.trim().ifBlank { "PRO_$stamp" }
        // Replace characters that are not allowed in file names
        val sanitized = raw.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // The suffix check ignores case, so "Clip.V10P" is kept rather than becoming
        // "Clip.V10P.v10p".
        return if (sanitized.endsWith(".v10p", ignoreCase = true)) sanitized else "$sanitized.v10p"
    }

    private fun baseDir(context: Context): File = ensureDir(File(context.noBackupFilesDir, BASE_FOLDER))
    private fun encryptedDir(context: Context): File = ensureDir(File(baseDir(context), ENCRYPTED_FOLDER))
    private fun partialDir(context: Context): File = ensureDir(File(baseDir(context), PARTIAL_FOLDER))
    private fun segmentsDir(context: Context): File = ensureDir(File(baseDir(context), SEGMENTS_FOLDER))

    private fun ensureDir(dir: File): File {
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun uniqueFile(dir: File, fileName: String): File {
        // If clip.v10p and clip (1).v10p exist, the loop returns clip (2).v10p; a name without a
        // dot gets no extension.
        val nameOnly = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', "")
        var candidate = File(dir, fileName)
        var index = 1
        while (candidate.exists()) {
            val alt = if (extension.isBlank()) "$nameOnly ($index)" else "$nameOnly ($index).$extension"
            candidate = File(dir, alt)
            index++
        }
        return candidate
    }
}
