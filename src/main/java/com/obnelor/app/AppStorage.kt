/*
 * Resolves the app's storage folders and hands out file paths in them. The base folder sits under
 * the external Movies files directory, or under internal files when that is unavailable, and holds
 * a plain and an encrypted subfolder. A temp folder lives under the cache directory. Every
 * accessor re-resolves its folder and creates it when missing, except the temp folder, which is
 * made only by createTempFile.
 */
package com.obnelor.app

import android.content.Context
import android.os.Environment
import java.io.File

object AppStorage {
    private const val APP_FOLDER = "RMOVIE_APP"
    private const val PLAIN_FOLDER = "plain"
    private const val ENCRYPTED_FOLDER = "encrypted"
    private const val TEMP_FOLDER = "encrypt_tmp"

    fun createPlainRecordingFile(context: Context, displayName: String): File =
        createUniqueFile(plainDir(context), displayName)

    fun createEncryptedFile(context: Context, displayName: String): File =
        createUniqueFile(encryptedDir(context), displayName)

    /**
     * Returns regular files from the plain folder first, then the encrypted one, unsorted; a null
     * listing becomes empty and subfolders are skipped.
     */
    fun listPrivateFiles(context: Context): List<File> {
        return buildList {
            addAll(plainDir(context).listFiles().orEmpty().filter { it.isFile })
            addAll(encryptedDir(context).listFiles().orEmpty().filter { it.isFile })
        }
    }

    /**
     * The folder is created here because tempDir does not create it; createTempFile adds a random
     * part between prefix and suffix, so repeated calls do not collide.
     */
    fun createTempFile(context: Context, suffix: String = ".tmp"): File {
        val directory = tempDir(context).apply { if (!exists()) mkdirs() }
        return File.createTempFile("video10k_tmp_", suffix, directory)
    }

    /**
     * A missing folder lists as null, so nothing happens.
     */
    fun cleanupTempFiles(context: Context) {
        tempDir(context).listFiles()?.filter { it.isFile }?.forEach { it.delete() }
    }

    /**
     * Measured on the base folder's volume, so it reflects external storage whenever that is the
     * base.
     */
    fun availableStorageBytes(context: Context): Long = baseDir(context).usableSpace

    private fun plainDir(context: Context): File = ensureDir(File(baseDir(context), PLAIN_FOLDER))
    private fun encryptedDir(context: Context): File = ensureDir(File(baseDir(context), ENCRYPTED_FOLDER))
    private fun tempDir(context: Context): File = File(context.cacheDir, TEMP_FOLDER)

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and the base then falls
     * back to internal filesDir.
     */
    private fun baseDir(context: Context): File {
        val movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return ensureDir(movies?.let { File(it, APP_FOLDER) } ?: File(context.filesDir, APP_FOLDER))
    }

    private fun ensureDir(directory: File): File {
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    /**
     * Picks a free name without creating the file: if "clip.mp4" exists it tries "clip (1).mp4",
     * then "clip (2).mp4"; a blank name becomes "file", and ".hidden" has no extension because its
     * dot is at index 0.
     */
    private fun createUniqueFile(directory: File, displayName: String): File {
        val cleanName = displayName.trim().ifBlank { "file" }
        val dotIndex = cleanName.lastIndexOf('.')
        val base = if (dotIndex > 0) cleanName.substring(0, dotIndex) else cleanName
        val ext = if (dotIndex > 0) cleanName.substring(dotIndex) else ""

        var candidate = File(directory, cleanName)
        var index = 1
        while (candidate.exists()) {
            candidate = File(directory, "$base ($index)$ext")
            index++
        }
        return candidate
    }
}
