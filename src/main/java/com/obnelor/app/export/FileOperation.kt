/*
 * Selects which batch operation an ExportState describes: export or delete.
 */
package com.obnelor.app.export

enum class FileOperation {
    EXPORT,
    DELETE,
}
