/*
 * Holds two files for one encrypted output: a final file and a partial file.
 */
package com.obnelor.app.pro

import java.io.File

data class ProEncryptedOutput(
    val finalFile: File,
    val partialFile: File
)
