/*
 * Runs MainActivity's record, stop, encrypt, preview, keep, discard, camera-switch and permission
 * flows under Robolectric. Each test builds a fresh activity through start(), which first empties
 * FileProvider's process-wide root cache. It also grants camera and microphone permissions unless
 * it is told not to. record() taps record, moves the main looper two seconds on and taps stop. It
 * returns the options dialog and the plain file that dialog names. The tests then use the dialog's
 * buttons and fields and check the status text, the files in the app folder and any intents
 * started.
 */
package com.obnelor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are getters rather than stored values, so each read uses the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val folder get() = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "RMOVIE_APP")

    private fun start(grant: Boolean = true): MainActivity {
        // FileProvider keeps its roots per process, and each test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Idling runs the work the activity posted during setup before a test touches its buttons.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { looper.idle() }
    }

    /** Records for 2 s, stops, and returns the options dialog with the plain file it offers. */
    private fun record(activity: MainActivity): Pair<AlertDialog, File> {
        activity.requireViewById<Button>(R.id.recordButton).performClick()
        // idleFor moves the looper clock on, so timed main-thread callbacks inside those two
        // seconds run and the recording gets that length.
        looper.idleFor(Duration.ofSeconds(2))
        activity.requireViewById<Button>(R.id.stopButton).performClick()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.requireViewById<EditText>(R.id.fileNameEditText).text.toString()
        // The name field holds the recording's name without extension, and the plain file is
        // expected at plain/<name>.mp4 under the folder.
        return dialog to File(folder, "plain/$name.mp4")
    }

    @Test
    fun recordThenStopOffersTheRecordingByName() {
        val activity = start()
        assertTrue(activity.requireViewById<Button>(R.id.recordButton).isEnabled)

        val (dialog, plain) = record(activity)

        assertTrue(dialog.isShowing)
        assertTrue(plain.name.startsWith("VID_"))
        assertTrue(plain.length() > 0)
    }

    @Test
    fun encryptNeedsAPasswordAndDeletesTheOriginalOnlyWhenAsked() {
        val activity = start()
        val status = activity.requireViewById<TextView>(R.id.statusText)
        // The same activity runs the whole flow twice, once deleting the original and once keeping
        // it, with a different output name each time.
        for (deleteOriginal in listOf(true, false)) {
            val (dialog, plain) = record(activity)
            val bytes = plain.readBytes()
            val password = dialog.requireViewById<EditText>(R.id.passwordEditText)
            val encrypt = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            encrypt.performClick()
            assertTrue(dialog.isShowing)
            // The first click has an empty password, so the dialog must stay open and show the
            // password_required error on the field.
            assertEquals(app.getString(R.string.password_required), password.error?.toString())

            dialog.requireViewById<EditText>(R.id.fileNameEditText).setText("clip_$deleteOriginal")
            password.setText("secret")
            dialog.requireViewById<CheckBox>(R.id.deleteOriginalCheckBox).isChecked = deleteOriginal
            encrypt.performClick()
            val done = app.getString(R.string.encryption_complete, "clip_$deleteOriginal.aes")
            // Encryption ends off the main thread. The loop polls up to 800 times at 25 ms, about
            // 20 s, idling the looper each time so the status update posted back to it can run. A
            // timeout shows up as the assertion below failing.
            repeat(800) { if (status.text.toString() != done) { Thread.sleep(25); looper.idle() } }

            assertEquals(done, status.text.toString())
            val decrypted = ByteArrayOutputStream()
            File(folder, "encrypted/clip_$deleteOriginal.aes").inputStream().use {
                FileCrypto.decrypt(it, decrypted, "secret".toCharArray())
            }
            // Decrypting with the same password must give back exactly the bytes that were
            // recorded.
            assertArrayEquals(bytes, decrypted.toByteArray())
            // The plain file must still exist only when the checkbox was cleared.
            assertEquals(!deleteOriginal, plain.exists())
        }
    }

    @Test
    fun previewThenKeepUnderANewNameOrDiscard() {
        val activity = start()
        val (dialog, plain) = record(activity)
        val size = plain.length()

        // The neutral button previews the file. It must start ACTION_VIEW on a content Uri from
        // the app's FileProvider authority that ends in the file name and grants read access.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data?.scheme)
        assertEquals("com.obnelor.app.fileprovider", view.data?.authority)
        assertEquals(plain.name, view.data?.lastPathSegment)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        dialog.requireViewById<EditText>(R.id.fileNameEditText).setText("kept")
        // The negative button keeps the recording under the typed name. The dialog closes, the old
        // file is gone and kept.mp4 has the same size.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(plain.exists())
        assertEquals(size, File(folder, "plain/kept.mp4").length())

        val (second, discarded) = record(activity)
        // The discard button closes the dialog and deletes the plain file.
        second.requireViewById<Button>(R.id.discardRecordingButton).performClick()
        assertFalse(second.isShowing)
        assertFalse(discarded.exists())
    }

    @Test
    fun cameraSwitchRelabelsAndRebinds() {
        val activity = start()
        val switch = activity.requireViewById<Button>(R.id.cameraSwitchButton)
        val record = activity.requireViewById<Button>(R.id.recordButton)
        assertEquals(app.getString(R.string.camera_back_button), switch.text.toString())

        switch.performClick()
        assertEquals(app.getString(R.string.camera_front_button), switch.text.toString())
        // The label changes at once, but record stays disabled until the queued main-thread work
        // has run.
        assertFalse(record.isEnabled)
        looper.idle()
        assertTrue(record.isEnabled)
    }

    @Test
    fun refusedPermissionsLeaveRecordOff() {
        val activity = start(grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is denied, and the answer uses the activity's own request
        // code and permission list.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        looper.idle()

        assertEquals(app.getString(R.string.need_permissions), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.requireViewById<Button>(R.id.recordButton).isEnabled)
    }
}
