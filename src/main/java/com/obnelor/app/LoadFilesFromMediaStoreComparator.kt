package com.obnelor.app

import kotlin.comparisons.compareValues

// Newest entries first.
val loadFilesFromMediaStoreComparator = Comparator<FileListActivity.FileEntry> { a, b ->
    compareValues(b.modifiedAt, a.modifiedAt)
}
