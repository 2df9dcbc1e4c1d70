/*
 * Destination that BatchExporter opens for writing and deletes when a copy fails or is cancelled.
 */
package com.obnelor.app.export

import java.io.FileNotFoundException
import java.io.OutputStream

interface ExportTarget {
    @Throws(FileNotFoundException::class)
    fun open(): OutputStream

    @Throws(FileNotFoundException::class)
    fun delete()
}
