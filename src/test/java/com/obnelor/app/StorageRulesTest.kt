/*
 * Checks the naming and settings rules of AppStorage, ProStorage and ProSettingsStore against
 * Robolectric's app storage. A name already taken gets " (n)" before the extension, and a blank
 * name becomes "file". Pro outputs carry the .v10p extension once, with a .part file beside the
 * final file. Segment duration is clamped when saved and again when loaded: 0 comes back as 1, and
 * 99 or 30 come back as 20.
 */
package com.obnelor.app

import android.content.Context
import com.obnelor.app.pro.ProSettings
import com.obnelor.app.pro.ProSettingsStore
import com.obnelor.app.pro.ProStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStorageNumbersTakenNamesAndNamesBlankOnes() {
        AppStorage.createPlainRecordingFile(app, "clip.mp4").writeText("x")
        // Surrounding spaces are trimmed, and since clip.mp4 already exists the next name is clip
        // (1).mp4.
        assertEquals("clip (1).mp4", AppStorage.createPlainRecordingFile(app, " clip.mp4 ").name)
        AppStorage.createEncryptedFile(app, "clip.mp4").writeText("x")
        AppStorage.createEncryptedFile(app, "clip (1).mp4").writeText("x")
        // With clip.mp4 and clip (1).mp4 both present, the count goes on to (2).
        assertEquals("clip (2).mp4", AppStorage.createEncryptedFile(app, "clip.mp4").name)
        assertEquals("file", AppStorage.createEncryptedFile(app, "  ").name)
    }

    @Test
    fun proStorageAddsExtensionOnceAndNumbersTakenNames() {
        val first = ProStorage.createEncryptedOutput(app, "trip")
        assertEquals("trip.v10p", first.finalFile.name)
        assertEquals("trip.v10p.part", first.partialFile.name)
        first.finalFile.writeText("x")
        val second = ProStorage.createEncryptedOutput(app, "trip.v10p")
        // The extension given in the name is not doubled, and the number goes before it.
        assertEquals("trip (1).v10p", second.finalFile.name)
        assertEquals("trip (1).v10p.part", second.partialFile.name)
        // An extension in another case is kept as typed and not added again.
        assertEquals("A.V10P", ProStorage.createEncryptedOutput(app, "A.V10P").finalFile.name)
        // Each of slash, colon and question mark becomes an underscore.
        assertEquals("a_b_c_.v10p", ProStorage.createEncryptedOutput(app, "a/b:c?").finalFile.name)
    }

    @Test
    fun proSettingsAreClampedOnSaveAndLoad() {
        ProSettingsStore.save(app, ProSettings(segmentDurationSeconds = 0))
        assertEquals(1, ProSettingsStore.load(app).segmentDurationSeconds)
        ProSettingsStore.save(app, ProSettings(segmentDurationSeconds = 99, strictVerification = true))
        assertEquals(ProSettings(20, true), ProSettingsStore.load(app))
        // A value stored out of range by other means is clamped when read.
        app.getSharedPreferences("video10k_pro_settings", Context.MODE_PRIVATE).edit()
            .putInt("segment_duration_seconds", 30).commit()
        assertEquals(20, ProSettingsStore.load(app).segmentDurationSeconds)
    }
}
