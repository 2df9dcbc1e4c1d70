package com.obnelor.app

import java.io.File
import kotlin.comparisons.compareValues

// Newest files first.
val loadPrivateFilesComparator = Comparator<File> { a, b ->
    compareValues(b.lastModified(), a.lastModified())
}
