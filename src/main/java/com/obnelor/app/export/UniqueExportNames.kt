/*
 * Turns requested names into file-safe names that are unique, ignoring case, among existing and
 * already reserved names.
 */
package com.obnelor.app.export

class UniqueExportNames(existing: Collection<String>) {
    private val used = existing.mapTo(mutableSetOf(), String::lowercase)

    fun reserve(requested: String): String {
        // Reserved and control characters become underscores, and a blank, "." or ".." name
        // becomes "file".
        val safe = requested.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim()
            .ifEmpty { "file" }
            .let { if (it == "." || it == "..") "file" else it }
        val dot = safe.lastIndexOf('.')
        val base = if (dot > 0) safe.substring(0, dot) else safe
        val extension = if (dot > 0) safe.substring(dot) else ""
        var candidate = safe
        var index = 1
        while (true) {
            if (used.add(candidate.lowercase())) return candidate
            // For example, reserving report.pdf three times yields report.pdf, then report
            // (1).pdf, then report (2).pdf.
            candidate = "$base ($index)$extension"
            index++
        }
    }
}
