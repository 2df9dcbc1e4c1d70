/*
 * Immutable snapshot of a file operation's progress and outcome, which defaults to an idle export
 * with no result.
 */
package com.obnelor.app.export

data class ExportState(
    val running: Boolean = false,
    val total: Int = 0,
    val index: Int = 0,
    val currentName: String = "",
    val result: ExportResult? = null,
    val folderError: Boolean = false,
    val operation: FileOperation = FileOperation.EXPORT,
    val deleteResult: DeleteResult? = null,
)
