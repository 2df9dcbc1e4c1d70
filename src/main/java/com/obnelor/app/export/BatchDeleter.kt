/*
 * Deletes a batch of export items one at a time through a caller-supplied callback, skipping
 * repeated ids, reporting progress before each item and stopping early when cancellation is
 * requested.
 */
package com.obnelor.app.export

object BatchDeleter {
    fun delete(
        items: List<ExportItem>,
        deleteSource: (ExportItem) -> Boolean,
        cancelled: () -> Boolean = { false },
        progress: (Int, String) -> Unit = { _, _ -> },
    ): DeleteResult {
        val deleted = mutableListOf<String>()
        val failed = mutableListOf<String>()
        items.distinctBy { it.id }.forEachIndexed { index, item ->
            if (cancelled()) return DeleteResult(deleted, failed, cancelled = true)
            progress(index, item.name)
            try {
                // Successes are recorded by id, while failures, whether returned false or thrown,
                // are recorded by name.
                if (deleteSource(item)) deleted += item.id else failed += item.name
            } catch (_: Exception) {
                failed += item.name
            }
        }
        return DeleteResult(deleted, failed, cancelled = false)
    }
}
