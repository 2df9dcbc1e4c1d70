/*
 * Outcome of a delete batch: removed ids, failed names and a cancellation flag.
 */
package com.obnelor.app.export

data class DeleteResult(
    val deletedIds: List<String>,
    val failedNames: List<String>,
    val cancelled: Boolean,
)
