/*
 * Describes one item to export; path and uri are optional and default to null.
 */
package com.obnelor.app.export

data class ExportItem(
    val id: String,
    val name: String,
    val mimeType: String,
    val path: String? = null,
    val uri: String? = null,
)
