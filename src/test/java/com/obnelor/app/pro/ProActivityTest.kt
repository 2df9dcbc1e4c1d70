/*
 * Robolectric tests of ProActivity. One checks how the settings dialog clamps and saves its
 * values, and the other records two sessions and checks that each ends in one encrypted container
 * whose segments decrypt to the plain segment files seen on disk. Camera and audio permissions are
 * granted before every start. Helpers open a dialog from a button, fill it in and confirm it,
 * idling the main looper after each step so the posted work runs.
 */
package com.obnelor.app.pro

import android.Manifest
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obnelor.app.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun start(): ProActivity {
        // Granted before setup, so the activity's permission checks pass when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(ProActivity::class.java).setup().get().also { looper.idle() }
    }

    private fun dialogAfter(activity: ProActivity, button: Int): AlertDialog {
        activity.requireViewById<Button>(button).performClick()
        looper.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun saveSettings(activity: ProActivity, seconds: String, strict: Boolean) {
        val dialog = dialogAfter(activity, R.id.proSettingsButton)
        dialog.requireViewById<EditText>(R.id.proSegmentLengthEditText).setText(seconds)
        dialog.requireViewById<CheckBox>(R.id.proStrictVerificationCheckBox).isChecked = strict
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
    }

    private fun summary(activity: ProActivity) =
        activity.requireViewById<TextView>(R.id.proSettingsSummaryText).text.toString()

    @Test
    fun settingsAreClampedSavedAndShown() {
        val activity = start()
        // A length of "0" is clamped up to 1 second, and "99" is clamped down to 20.
        saveSettings(activity, "0", strict = false)
        val off = app.getString(R.string.pro_strict_disabled)
        assertEquals(app.getString(R.string.pro_settings_summary, 1, off), summary(activity))

        saveSettings(activity, "99", strict = true)
        val saved = app.getString(R.string.pro_settings_summary, 20, app.getString(R.string.pro_strict_enabled))
        assertEquals(saved, summary(activity))
        // A newly started activity shows the same summary, so the values outlive the activity that
        // saved them.
        assertEquals(saved, summary(start()))
    }

    @Test
    fun recordingEncryptsEachSegmentInOrderIntoOneContainer() {
        val activity = start()
        val status = activity.requireViewById<TextView>(R.id.proStatusText)
        val segments = File(app.noBackupFilesDir, "video10k_pro/segments")
        // Both sessions run in one activity, first without and then with strict verification; the
        // session index gives the expected container count, 1 and then 2.
        for ((session, strict) in listOf(false, true).withIndex()) {
            saveSettings(activity, "1", strict)
            val dialog = dialogAfter(activity, R.id.proRecordButton)
            dialog.requireViewById<EditText>(R.id.proFileNameEditText).setText("s_$strict")
            dialog.requireViewById<EditText>(R.id.proPasswordEditText).setText("secret")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            // The main looper runs one task at a time, so every plain segment is read after its
            // last chunk and before its Finalize hands it to the crypto thread, which deletes it.
            val plain = sortedMapOf<String, ByteArray>()
            // Up to 5000 rounds of 5 ms. Each round runs at most one queued main-looper task, then
            // copies every readable file under segments into plain, so each name keeps its last
            // complete contents. runCatching skips a file deleted while it is being read.
            fun stepUntil(done: () -> Boolean) {
                repeat(5000) {
                    if (done()) return
                    Thread.sleep(5)
                    if (looper.nextScheduledTaskTime > Duration.ZERO) looper.runOneTask()
                    segments.walk().filter { it.isFile }.forEach { file ->
                        runCatching { file.readBytes() }.onSuccess { plain[file.name] = it }
                    }
                }
            }
            // The file for index 2 appears only once segments 0 and 1 are done; stopping then ends
            // that third segment, which is why exactly three are expected.
            stepUntil { "segment_00002.mp4" in plain }
            activity.requireViewById<Button>(R.id.proStopButton).performClick()
            val finished = app.getString(R.string.pro_recording_finished, "s_$strict.v10p")
            stepUntil { status.text.toString() == finished }

            assertEquals(finished, status.text.toString())
            val files = ProStorage.listEncryptedFiles(app)
            assertEquals(session + 1, files.size)
            val file = files.single { it.name == "s_$strict.v10p" }
            // The password yields the parsed segment list and the data key. The "segment_0000"
            // lookup only matches single-digit indices, which covers 0 to 2.
            val opened = ProCrypto.open(file, "secret".toCharArray())
            assertEquals(listOf(0, 1, 2), opened.parsed.segments.map { it.index })
            for (segment in opened.parsed.segments) {
                val out = ByteArrayOutputStream()
                ProCrypto.decryptSegment(file, segment, opened.dataKey, out)
                assertArrayEquals(plain["segment_0000${segment.index}.mp4"], out.toByteArray())
            }
            // After finishing, no plain segment remains on disk.
            assertTrue(segments.walk().none { it.isFile })
        }
    }
}
