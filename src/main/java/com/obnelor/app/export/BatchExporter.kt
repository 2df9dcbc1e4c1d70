/*
 * Copies each item's source stream into a newly named target in order, checking the cancel
 * callback before each item and before every buffer read. Names come from UniqueExportNames seeded
 * with the existing names. An item that throws has its target deleted and is listed as failed,
 * while cancellation deletes the current target and returns at once.
 */
package com.obnelor.app.export

import java.io.InputStream
import java.util.concurrent.CancellationException

object BatchExporter {
    private const val FILE_COPY_BUFFER_BYTES = 65536

    fun copy(
        items: List<ExportItem>,
        existingNames: Collection<String>,
        openSource: (ExportItem) -> InputStream,
        createTarget: (ExportItem, String) -> ExportTarget,
        cancelled: () -> Boolean,
        progress: (Int, String) -> Unit,
    ): ExportResult {
        val names = UniqueExportNames(existingNames)
        val exported = ArrayList<String>()
        val failed = ArrayList<String>()
        items.forEachIndexed { index, item ->
            if (cancelled()) return ExportResult(exported, failed, true)
            progress(index, item.name)
            var finalTarget: ExportTarget? = null
            try {
                openSource(item).use { input ->
                    val target = createTarget(item, names.reserve(item.name))
                    // Set before open() so either catch can delete a target whose stream failed to
                    // open or write.
                    finalTarget = target
                    target.open().use { output ->
                        val buffer = ByteArray(FILE_COPY_BUFFER_BYTES)
                        while (true) {
                            if (cancelled()) throw CancellationException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read > 0) output.write(buffer, 0, read)
                        }
                        // A cancel that arrives after the last read still discards the finished
                        // file instead of counting it as exported.
                        if (cancelled()) throw CancellationException()
                        output.flush()
                    }
                }
                exported += item.id
            } catch (_: CancellationException) {
                // A cancelled copy leaves no partial file behind and ends the whole batch
                runCatching { finalTarget?.delete() }
                return ExportResult(exported, failed, true)
            } catch (_: Exception) {
                // Other failures let the batch continue, and the item's name, not its id, is
                // recorded.
                runCatching { finalTarget?.delete() }
                failed += item.name
            }
        }
        return ExportResult(exported, failed, false)
    }
}
