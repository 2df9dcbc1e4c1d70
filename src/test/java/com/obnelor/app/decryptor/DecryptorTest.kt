/*
 * Drives DecryptorActivity under Robolectric from start to finish. A test accepts the warning
 * dialog, picks a file through the document picker, types a password and opens the file, then
 * saves, recreates, closes or fails. answerPicker() answers the started picker with a Uri.
 * waitFor() polls the main looper, since opening and saving finish off the main thread. sessions
 * lists the session folders under noBackupFilesDir/decryptor, which a closed or failed session
 * must leave empty. Inputs are built with FileCrypto as a single .aes file or with ProCrypto as a
 * container of two segments.
 */
package com.obnelor.app.decryptor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.obnelor.app.FileCrypto
import com.obnelor.app.R
import com.obnelor.app.pro.ProCrypto
import com.obnelor.app.pro.ProSettings
import com.obnelor.app.pro.ProStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DecryptorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plain = Random(7).nextBytes(150_000)
    private lateinit var controller: ActivityController<DecryptorActivity>
    private lateinit var activity: DecryptorActivity
    /**
     * This is a getter because recreation replaces activity, and the view model must be looked up
     * from the current one.
     */
    private val model get() = ViewModelProvider(activity)[DecryptorViewModel::class.java]
    /**
     * orEmpty makes a missing decryptor folder count as no sessions.
     */
    private val sessions get() = File(app.noBackupFilesDir, "decryptor").listFiles().orEmpty()

    @Before
    fun mediaInfo() {
        // The shadow player needs media info for a data source; every segment "lasts" one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun opensAesFile() {
        open(aesFile(), "secret")
        assertEquals(DecryptorPhase.READY, model.state.value?.phase)
        // An .aes file opens as a single segment in V10K format.
        assertEquals(MediaFormat.V10K, model.media?.format)
        assertEquals(app.getString(R.string.decryptor_ready), text(R.id.decryptorStatusText))
        assertEquals(app.getString(R.string.decryptor_selected_file, "clip.aes"), text(R.id.decryptorSelectedText))
        assertEquals(app.getString(R.string.decryptor_segment, 1, 1), text(R.id.decryptorSegmentText))
    }

    @Test
    fun opensProContainerWithTwoSegments() {
        val output = ProStorage.createEncryptedOutput(app, "trip")
        // The plaintext is split into parts of 70,000 and 80,000 bytes, and each part becomes its
        // own segment, written from a separate temporary mp4.
        val parts = listOf(plain.copyOfRange(0, 70_000), plain.copyOfRange(70_000, plain.size))
        val container = ProCrypto.createWriter(output, "secret".toCharArray(), ProSettings()).run {
            parts.forEachIndexed { index, bytes ->
                val source = File(app.cacheDir, "part$index.mp4").apply { writeBytes(bytes) }
                appendSegment(source, ProCrypto.SegmentAppendMetadata(index, index * 1000L, 1000), false)
            }
            // The run block's result is the value of finish(), which is the container opened
            // below.
            finish()
        }
        open(container, "secret")
        assertEquals(DecryptorState(DecryptorPhase.READY, R.string.decryptor_ready, 2, 2), model.state.value)
        val media = model.media!!
        assertEquals(MediaFormat.V10P, media.format)
        media.segments.forEachIndexed { index, segment ->
            assertArrayEquals(parts[index], ByteArrayOutputStream().also(segment::copyTo).toByteArray())
        }
        // Only the two encrypted segments stay; the copied container is gone.
        assertEquals(2, sessions.single().listFiles()!!.size)
        assertEquals(app.getString(R.string.decryptor_segment, 1, 2), text(R.id.decryptorSegmentText))
        // Each segment reports one second, so after 1.5 s of looper time playback must have moved
        // on to the second segment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(app.getString(R.string.decryptor_segment, 2, 2), text(R.id.decryptorSegmentText))
    }

    @Test
    fun savesSingleSegmentAsMp4() {
        open(aesFile(), "secret")
        activity.requireViewById<TextView>(R.id.decryptorSaveButton).performClick()
        accept()
        // The picker's document is a content Uri whose stream the test holds.
        val target = Uri.parse("content://decryptor.test/out.mp4")
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(target, it) }
        val request = answerPicker(target)
        // The save picker suggests the input's name with .mp4 in place of .aes.
        assertEquals("clip.mp4", request.getStringExtra(Intent.EXTRA_TITLE))
        waitFor { model.state.value?.phase == DecryptorPhase.READY }
        assertEquals(R.string.decryptor_saved, model.state.value?.message)
        assertTrue(model.exportSucceeded)
        // The saved document must hold exactly the plaintext.
        assertArrayEquals(plain, saved.toByteArray())
    }

    @Test
    fun recreationKeepsSessionButLeavingClosesIt() {
        open(aesFile(), "secret")
        // The view model survives recreation, so the state and the segment display are expected
        // unchanged.
        activity = controller.recreate().get()
        idle()
        assertEquals(DecryptorState(DecryptorPhase.READY, R.string.decryptor_ready, 1, 1), model.state.value)
        assertEquals(app.getString(R.string.decryptor_segment, 1, 1), text(R.id.decryptorSegmentText))
        // Going to the background closes the session with the background message, and its folder
        // is deleted later, so the test waits for it.
        controller.pause().stop()
        assertEquals(DecryptorState(DecryptorPhase.CLOSED, R.string.decryptor_background_closed), model.state.value)
        waitFor { sessions.isEmpty() }
    }

    @Test
    fun wrongPasswordLeavesNothing() {
        open(aesFile(), "wrong")
        // A wrong password leaves the default phase with the error message, no media and no
        // session folder.
        assertEquals(DecryptorState(message = R.string.decryptor_error), model.state.value)
        assertNull(model.media)
        assertEquals(0, sessions.size)
    }

    @Test
    fun closeRemovesSession() {
        open(aesFile(), "secret")
        assertEquals(1, sessions.size)
        activity.requireViewById<TextView>(R.id.decryptorCloseButton).performClick()
        accept()
        assertEquals(DecryptorState(DecryptorPhase.CLOSED, R.string.decryptor_closed), model.state.value)
        // Closing also clears the segment text.
        assertEquals("", text(R.id.decryptorSegmentText))
        waitFor { sessions.isEmpty() }
    }

    private fun aesFile() = File(app.filesDir, "clip.aes").apply {
        // The file is encrypted with "secret", so opening it with any other password must fail.
        outputStream().use { FileCrypto.encrypt(plain.inputStream(), it, "secret".toCharArray()) }
    }

    /** Starts the screen, accepts the warning, picks [file], types [password] and opens it. */
    private fun open(file: File, password: String) {
        controller = Robolectric.buildActivity(DecryptorActivity::class.java).setup()
        activity = controller.get()
        accept()
        activity.requireViewById<TextView>(R.id.decryptorChooseButton).performClick()
        answerPicker(Uri.fromFile(file))
        activity.requireViewById<EditText>(R.id.decryptorPasswordEditText).setText(password)
        activity.requireViewById<TextView>(R.id.decryptorOpenButton).performClick()
        // The password field must be cleared as soon as open is tapped.
        assertEquals("", text(R.id.decryptorPasswordEditText))
        // This waits until preparation ends, whether it succeeds or fails.
        waitFor { model.state.value?.phase != DecryptorPhase.PREPARING }
    }

    private fun accept() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Answers the document picker the screen started with [uri] and returns its request. */
    private fun answerPicker(uri: Uri): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The view model must mark a picker as pending while its result is still outstanding.
        assertTrue(model.externalPickerPending)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return request
    }

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        // Up to 1000 tries at 20 ms each, about 20 s, before the test fails.
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for the decryptor")
    }
}
