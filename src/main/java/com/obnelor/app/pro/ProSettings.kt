/*
 * Per-session options: segment length in seconds and strict segment verification.
 */
package com.obnelor.app.pro

data class ProSettings(
    val segmentDurationSeconds: Int = 10,
    val strictVerification: Boolean = false,
)
