/*
 * Declares the two formats that PreparedMedia records with its segments.
 */
package com.obnelor.app.decryptor

enum class MediaFormat { V10K, V10P }
