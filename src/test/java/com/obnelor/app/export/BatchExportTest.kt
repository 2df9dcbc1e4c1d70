/*
 * Drives ProFilesActivity under Robolectric through whole batch operations: select every encrypted
 * file, tap export or delete, answer the system folder picker with a tree URI, then run the main
 * looper until the summary dialog appears. Exports land in a folder served by TreeProvider, which
 * maps document ids to paths under a cache folder, so the results can be checked as plain files.
 * Every test starts with two source files in no-backup storage and a fresh activity. The
 * provider's static base and gate are reset before each test because they outlive any one
 * instance.
 */
package com.obnelor.app.export

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obnelor.app.R
import com.obnelor.app.pro.ProFilesActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BatchExportTest {
    /**
     * Serves a document tree on a folder through the queries and calls DocumentsContract makes
     * (its "android:..." methods carry the document in the "uri" extra). Document ids are paths
     * below [base]; the tree's root is "tree". A new document's stream is registered with the
     * resolver's shadow, as Robolectric's file descriptors need java.io opened to it.
     */
    class TreeProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers two kinds of query. When the URI's last segment is "children", each entry of the
         * folder becomes a row with id "parent/name"; otherwise the query returns one row for the
         * document itself. When the file is missing it returns null instead of a cursor, so
         * deleting the tree folder makes the whole tree unreachable. Folders report that they
         * support creating documents, and files report that they support deletion.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? {
            val id = DocumentsContract.getDocumentId(uri)
            val file = File(base, id).takeIf { it.exists() } ?: return null
            val ids = if (uri.lastPathSegment == "children") file.list()!!.map { "$id/$it" } else listOf(id)
            return MatrixCursor(projection).apply {
                ids.map { File(base, it) }.forEach { row ->
                    newRow()
                        .add(Document.COLUMN_DISPLAY_NAME, row.name)
                        .add(Document.COLUMN_MIME_TYPE, if (row.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                        .add(Document.COLUMN_FLAGS, if (row.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_DELETE)
                }
            }
        }
        /**
         * deleteDocument removes the file and returns an empty bundle. createDocument makes an
         * empty file below the parent id, named exactly by the display-name extra, and returns its
         * document URI within the same tree. Any other method gets an empty bundle. The requested
         * MIME type is never read, so no extension is added to the name.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val uri = extras!!.getParcelable<Uri>("uri")!!
            val id = DocumentsContract.getDocumentId(uri)
            if (method == "android:deleteDocument") File(base, id).delete()
            if (method != "android:createDocument") return Bundle()
            val child = "$id/${extras.getString(Document.COLUMN_DISPLAY_NAME)}"
            val file = File(base, child).apply { createNewFile() }
            val document = DocumentsContract.buildDocumentUriUsingTree(uri, child)
            // The supplier runs when the app opens the new document for writing. If a gate is set,
            // it first waits for the gate, for at most five seconds, so a test can tap Cancel
            // while the copy is stalled opening its first target.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(document) {
                gate?.await(5, TimeUnit.SECONDS)
                FileOutputStream(file)
            }
            return Bundle().apply { putParcelable("uri", document) }
        }
        /**
         * Only query and call are used by DocumentsContract here; the plain CRUD operations answer
         * null or zero.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static because Robolectric creates the provider instance itself; setUp assigns it
             * before registering the provider.
             */
            lateinit var base: File
            /** When set, opening a document's stream waits for it, so a test can act while a copy runs. */
            var gate: CountDownLatch? = null
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Its root id "tree" resolves to base/tree inside the provider, which is the folder held in
     * [tree].
     */
    private val treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "tree")
    private lateinit var tree: File
    private lateinit var sources: List<File>
    private lateinit var controller: ActivityController<ProFilesActivity>

    @Before
    fun setUp() {
        TreeProvider.base = File(context.cacheDir, "documents")
        // Clears a latch left behind by the cancel test, so later exports never wait.
        TreeProvider.gate = null
        tree = File(TreeProvider.base, "tree").apply { mkdirs() }
        Robolectric.setupContentProvider(TreeProvider::class.java, AUTHORITY)
        // The ".v10p" sources are what the activity lists; with both selected, every summary
        // counts two items.
        val encrypted = File(context.noBackupFilesDir, "video10k_pro/encrypted").apply { mkdirs() }
        sources = listOf("first", "second").map { name ->
            File(encrypted, "$name.v10p").apply { writeText("$name contents") }
        }
        // Built after the sources exist, so the list already holds both files.
        controller = Robolectric.buildActivity(ProFilesActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun exportsSelectedFilesIntoChosenFolder() {
        selectAllAndTap(R.id.exportSelectedButton)
        pickFolder()
        // "2, 2" fills the summary's done and total counts; each exported file keeps its source's
        // name and bytes.
        awaitMessage(context.getString(R.string.export_summary, 2, 2))
        sources.forEach { assertArrayEquals(it.readBytes(), File(tree, it.name).readBytes()) }
    }

    @Test
    fun deletesSelectedFilesAfterConfirming() {
        selectAllAndTap(R.id.deleteSelectedButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMessage(context.getString(R.string.delete_summary, 2, 2))
        assertTrue(sources.none { it.exists() })
        // Once every file is gone, the empty-list text shows.
        assertEquals(View.VISIBLE, view<TextView>(R.id.proFilesEmptyText).visibility)
    }

    @Test
    fun cancelStopsExportAndLeavesNoPartialFile() {
        // Set before the export starts, so opening the first target's stream blocks until the
        // latch is released.
        TreeProvider.gate = CountDownLatch(1)
        selectAllAndTap(R.id.exportSelectedButton)
        pickFolder()
        val cancel = view<View>(R.id.cancelExportButton)
        assertEquals(View.VISIBLE, cancel.visibility)
        cancel.performClick()
        // Releasing after the tap lets the stalled copy continue. The test then expects the
        // cancelled summary with zero of two done, no file left in the tree even though one
        // document was created, and both sources still present.
        TreeProvider.gate?.countDown()
        awaitMessage(context.getString(R.string.export_cancelled_summary, 0, 2))
        assertEquals(0, tree.list()!!.size)
        assertTrue(sources.all { it.exists() })
    }

    @Test
    fun unreachableFolderAsksForAnotherOne() {
        // With the folder gone, the provider's queries return null, and the activity also clears
        // the chosen folder's label.
        tree.deleteRecursively()
        selectAllAndTap(R.id.exportSelectedButton)
        pickFolder()
        awaitMessage(context.getString(R.string.export_folder_unavailable))
        assertEquals(context.getString(R.string.export_folder_unset), view<TextView>(R.id.exportFolderText).text.toString())
    }

    /**
     * The !! fails the test at once if the view id is not in the current layout.
     */
    private fun <T : View> view(id: Int): T = controller.get().findViewById<T>(id)!!

    private fun selectAllAndTap(button: Int) {
        view<View>(R.id.selectAllCheckBox).performClick()
        view<View>(button).performClick()
        // Idling runs the work the taps posted, so the picker request or the confirmation dialog
        // exists before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the folder picker the way the system does, with the chosen tree. */
    private fun pickFolder() {
        val shadow = shadowOf(controller.get())
        // Takes the request the activity started, checks that it is the tree picker, and returns
        // RESULT_OK with the tree URI to that same request.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri))
    }

    /** Runs the main looper until the batch's dialog shows [expected], for at most twenty seconds. */
    private fun awaitMessage(expected: String) {
        // 2000 rounds of a 10 ms sleep give about twenty seconds. Each round first idles the main
        // looper, so results posted from background work reach the dialog before it is checked.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shownMessage() == expected) return
            Thread.sleep(10)
        }
        // The message names the text last seen, or null when no dialog is showing.
        throw AssertionError("expected a dialog saying \"$expected\", saw \"${shownMessage()}\"")
    }

    /**
     * Returns null when no dialog has been shown or the latest one is dismissed; AlertDialog puts
     * its message in the android.R.id.message view.
     */
    private fun shownMessage() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private companion object {
        // Must match both the provider's registration in setUp and the authority in treeUri.
        const val AUTHORITY = "com.obnelor.app.test.documents"
    }
}
