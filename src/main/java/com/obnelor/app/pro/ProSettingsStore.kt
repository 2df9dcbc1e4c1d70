/*
 * Stores ProSettings in private shared preferences and clamps the segment length to 1–20 seconds
 * on both load and save, so a loaded value never falls outside that range.
 */
package com.obnelor.app.pro

import android.content.Context

internal object ProSettingsStore {
    private const val PREFS_NAME = "video10k_pro_settings"
    private const val KEY_SEGMENT_DURATION = "segment_duration_seconds"
    private const val KEY_STRICT_VERIFICATION = "strict_verification"

    fun load(context: Context): ProSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Missing keys fall back to 10 s and false, matching the ProSettings defaults; a stored 45
        // loads as 20.
        return ProSettings(
            segmentDurationSeconds = prefs.getInt(KEY_SEGMENT_DURATION, 10).coerceIn(1, 20),
            strictVerification = prefs.getBoolean(KEY_STRICT_VERIFICATION, false),
        )
    }

    fun save(context: Context, settings: ProSettings) {
        // apply() commits the edit in memory and writes it to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SEGMENT_DURATION, settings.segmentDurationSeconds.coerceIn(1, 20))
            .putBoolean(KEY_STRICT_VERIFICATION, settings.strictVerification)
            .apply()
    }
}
