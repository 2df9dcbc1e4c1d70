package com.obnelor.app

import android.Manifest
import android.app.Dialog
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun recordThenStopOffersTheRecordingByName() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idle()
        val record = activity.requireViewById<Button>(R.id.recordButton)
        assertTrue(record.isEnabled)

        record.performClick()
        looper.idleFor(Duration.ofSeconds(2))
        activity.requireViewById<Button>(R.id.stopButton).performClick()
        looper.idle()

        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(dialog.isShowing)
        val name = dialog.requireViewById<EditText>(R.id.fileNameEditText).text.toString()
        assertTrue(name.startsWith("VID_"))
        val plain = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "RMOVIE_APP/plain/$name.mp4")
        assertTrue(plain.length() > 0)
    }
}
