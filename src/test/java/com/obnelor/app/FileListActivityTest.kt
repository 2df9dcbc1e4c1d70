package com.obnelor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileListActivityTest {
    /** Stands in for MediaStore: rows in memory, each row's data in a file of the test's own. */
    class FakeMediaStore : ContentProvider() {
        val rows = LinkedHashMap<Long, ContentValues>()
        fun data(id: Long) = File(context!!.filesDir, "media_$id")
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = rows.size + 1L
            rows[id] = ContentValues(values)
            return ContentUris.withAppendedId(uri, id)
        }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
            return 1
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            data(ContentUris.parseId(uri)).delete()
            return if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
        }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                rows.filterValues { it.getAsInteger(MediaColumns.IS_PENDING) != 1 }.forEach { (id, row) ->
                    addRow(projection!!.map { if (it == MediaColumns._ID) id else if (it == MediaColumns.SIZE) data(id).length() else row.get(it) })
                }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(data(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    private val app = RuntimeEnvironment.getApplication()
    private val base = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "RMOVIE_APP")
    private val plain = File(base, "plain")
    private val encrypted = File(base, "encrypted")
    private val video = ByteArray(5000) { it.toByte() }
    private lateinit var media: FakeMediaStore

    @Before
    fun setUp() {
        // FileProvider keeps its roots per process, and each test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        plain.mkdirs()
        encrypted.mkdirs()
        media = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()
    }

    private fun plainFile(name: String, modifiedAt: Long = System.currentTimeMillis()) =
        File(plain, name).apply { writeBytes(video); setLastModified(modifiedAt) }

    private fun encryptedFile(name: String, password: String) = File(encrypted, name).apply {
        outputStream().use { FileCrypto.encrypt(video.inputStream(), it, password.toCharArray()) }
    }

    private fun decrypt(file: File, password: String) =
        ByteArrayOutputStream().also { FileCrypto.decrypt(file.inputStream(), it, password.toCharArray()) }.toByteArray()

    private fun launch() = Robolectric.buildActivity(FileListActivity::class.java).setup()

    private fun rows(activity: Activity): List<View> {
        val list = activity.requireViewById<RecyclerView>(R.id.filesRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun click(view: View, id: Int) = assertTrue(view.requireViewById<View>(id).performClick())

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Dialogs show and answer their buttons through the main looper. */
    private fun press(button: Int) {
        idle()
        dialog().getButton(button).performClick()
        idle()
    }

    private fun waitFor(check: () -> Boolean) {
        repeat(1000) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun toast(id: Int, vararg args: Any) = app.getString(id, *args) == ShadowToast.getTextOfLatestToast()

    @Test
    fun listsPrivateAndPublicFilesNewestFirstAndReloadsOnResume() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.emptyText).visibility)

        val now = System.currentTimeMillis()
        plainFile("old.mp4", now - 20_000)
        encryptedFile("secret.aes", "pw").setLastModified(now - 10_000)
        media.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, "public.mp4")
            put(MediaColumns.DATE_MODIFIED, now / 1000)
        })
        controller.pause().resume()

        val rows = rows(activity)
        assertEquals(listOf("public.mp4", "secret.aes  " + app.getString(R.string.encrypted_badge), "old.mp4"), rows.map { it.text(R.id.fileNameText) })
        assertEquals(app.getString(R.string.decrypt_existing_button), rows[1].text(R.id.encryptButton))
        assertTrue(rows[2].text(R.id.fileInfoText).endsWith(" · 4 KB"))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.emptyText).visibility)
    }

    @Test
    fun opensPlainVideoInPlayerApp() {
        val file = plainFile("clip.mp4")
        val activity = launch().get()
        val row = rows(activity)[0]
        click(row, R.id.openButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.obnelor.app.fileprovider", intent.data!!.authority)
        assertEquals("video/mp4", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        shadowOf(app).checkActivities(true)
        click(row, R.id.openButton)
        assertTrue(toast(R.string.playback_app_missing))
        file.delete()
        click(row, R.id.openButton)
        assertTrue(toast(R.string.file_missing))
    }

    @Test
    fun encryptsExistingFileAndDeletesOriginal() {
        val original = plainFile("clip.mp4")
        val activity = launch().get()
        click(rows(activity)[0], R.id.encryptButton)
        val dialog = dialog()
        val password = dialog.requireViewById<EditText>(R.id.passwordEditText)
        assertEquals("clip_encrypted", dialog.requireViewById<EditText>(R.id.fileNameEditText).text.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.password_required), password.error)
        assertTrue(dialog.isShowing)

        dialog.requireViewById<View>(R.id.generatePasswordButton).performClick()
        dialog.requireViewById<View>(R.id.togglePasswordButton).performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        val generated = password.text.toString()
        assertEquals(22, generated.length)
        dialog.requireViewById<CheckBox>(R.id.deleteOriginalCheckBox).isChecked = true
        press(AlertDialog.BUTTON_POSITIVE)

        val target = File(encrypted, "clip_encrypted.aes")
        waitFor { toast(R.string.encrypted_and_deleted) }
        assertFalse(original.exists())
        assertArrayEquals(video, decrypt(target, generated))
        assertEquals("clip_encrypted.aes  " + app.getString(R.string.encrypted_badge), rows(activity)[0].text(R.id.fileNameText))
    }

    @Test
    fun decryptsOnlyWithRightPasswordAndExportsToChosenPlace() {
        encryptedFile("movie.aes", "right")
        val activity = launch().get()
        val tempDir = File(app.cacheDir, "encrypt_tmp")
        fun open(password: String): EditText {
            click(rows(activity)[0], R.id.encryptButton)
            return dialog().requireViewById<EditText>(R.id.decryptPasswordEditText).apply { setText(password) }
        }
        val field = open("")
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(app.getString(R.string.decrypt_password_required), field.error)

        field.setText("wrong")
        press(AlertDialog.BUTTON_NEUTRAL)
        waitFor { toast(R.string.decryption_failed_safe) }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(tempDir.listFiles().orEmpty().isEmpty())

        open("right")
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_NEUTRAL) // choose a place
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("movie.mp4", request.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = Uri.parse("content://picker/movie.mp4")
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(chosen, it) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(chosen))
        waitFor { toast(R.string.decryption_exported, "movie.mp4") }
        assertArrayEquals(video, saved.toByteArray())
        assertTrue(tempDir.listFiles().orEmpty().isEmpty())
    }

    @Test
    fun decryptedExportToChosenPlaceSurvivesRecreation() {
        encryptedFile("movie.aes", "right")
        val controller = launch()
        click(rows(controller.get())[0], R.id.encryptButton)
        dialog().requireViewById<EditText>(R.id.decryptPasswordEditText).setText("right")
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_NEUTRAL) // choose a place
        waitFor { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // The screen is recreated while the picker is open; the new one receives the document.
        val activity = controller.recreate().get()
        val chosen = Uri.parse("content://picker/movie.mp4")
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(chosen, it) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(chosen))
        waitFor { toast(R.string.decryption_exported, "movie.mp4") }
        assertArrayEquals(video, saved.toByteArray())
        assertTrue(File(app.cacheDir, "encrypt_tmp").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun quickExportSavesFileToPublicMovies() {
        plainFile("clip.mp4")
        val activity = launch().get()
        click(rows(activity)[0], R.id.exportButton)
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { toast(R.string.file_exported, "clip.mp4") }
        val row = media.rows.getValue(1L)
        assertEquals("clip.mp4", row.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("Movies/", row.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(video, media.data(1L).readBytes())
        assertEquals(2, rows(activity).size)
    }

    @Test
    fun deletesFileAfterConfirming() {
        val file = plainFile("clip.mp4")
        val activity = launch().get()
        click(rows(activity)[0], R.id.deleteButton)
        assertTrue("clip.mp4" in dialog().requireViewById<TextView>(android.R.id.message).text)
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertTrue(toast(R.string.file_deleted, "clip.mp4"))
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.emptyText).visibility)
    }

    @Test
    fun deletesSelectedFilesInBatch() {
        val files = listOf(plainFile("a.mp4"), plainFile("b.mp4"))
        plainFile("kept.mp4", 0L)
        val activity = launch().get()
        rows(activity).take(2).forEach { it.requireViewById<CheckBox>(R.id.fileSelectedCheckBox).isChecked = true }
        activity.requireViewById<View>(R.id.deleteSelectedButton).performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { rows(activity).size == 1 }
        assertTrue(files.none { it.exists() })
        assertEquals("kept.mp4", rows(activity)[0].text(R.id.fileNameText))
    }
}
