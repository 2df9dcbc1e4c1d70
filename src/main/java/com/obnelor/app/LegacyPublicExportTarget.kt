/*
 * Export target backed by a plain File: output replaces the file's contents, size is 0 when the
 * file is missing, and delete removes it only if present.
 */
package com.obnelor.app

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class LegacyPublicExportTarget(
    private val targetFile: File
) : FileListActivity.PublicExportTarget {
    override fun openOutputStream(): OutputStream {
        return FileOutputStream(targetFile)
    }

    override fun size(): Long = if (targetFile.exists()) targetFile.length() else 0L

    override fun delete() {
        if (targetFile.exists()) {
            targetFile.delete()
        }
    }
}
