/*
 * Returned by BatchExporter.copy: ids copied, names that failed and a cancelled flag.
 */
package com.obnelor.app.export

data class ExportResult(
    val exportedIds: List<String>,
    val failedNames: List<String>,
    val cancelled: Boolean,
)
