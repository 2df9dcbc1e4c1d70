/*
 * Groups encrypted segments with their format and session directory; close closes every segment,
 * deletes any files left in the directory, then removes the directory.
 */
package com.obnelor.app.decryptor

import java.io.Closeable
import java.io.File

internal data class PreparedMedia(
    val segments: List<EphemeralFile>,
    val format: MediaFormat,
    val sessionDir: File,
) : Closeable {
    override fun close() {
        segments.forEach(EphemeralFile::close)
        sessionDir.listFiles()
            ?.filter(File::isFile)
            ?.forEach(File::delete)
        // Fails without any error if the directory still holds subdirectories.
        sessionDir.delete()
    }
}
