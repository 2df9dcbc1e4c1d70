package com.obnelor.app.export

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BatchExportTest {
    /** Backs a document tree on a folder: ids are paths below [base], the tree's root is "tree". */
    class TreeProvider : DocumentsProvider() {
        override fun onCreate() = true
        override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection)
        override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
            MatrixCursor(projection).also { row(it, documentId) }
        override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).also { cursor -> File(base, parentId).list()?.forEach { row(cursor, "$parentId/$it") } }
        override fun isChildDocument(parentId: String, documentId: String) = documentId.startsWith("$parentId/")
        override fun createDocument(parentId: String, mimeType: String, displayName: String): String =
            "$parentId/$displayName".also { File(base, it).createNewFile() }
        override fun deleteDocument(documentId: String) {
            File(base, documentId).delete()
        }
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
            gate?.await(5, TimeUnit.SECONDS)
            return ParcelFileDescriptor.open(File(base, documentId), ParcelFileDescriptor.parseMode(mode))
        }

        private fun row(cursor: MatrixCursor, id: String) {
            val file = File(base, id)
            if (!file.exists()) throw java.io.FileNotFoundException(id)
            cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, file.name)
                .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_FLAGS, if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_DELETE)
        }

        companion object {
            lateinit var base: File
            /** When set, opening a document waits for it, so a test can act while a copy runs. */
            var gate: CountDownLatch? = null
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "tree")
    private lateinit var tree: File
    private lateinit var sources: List<File>
    private lateinit var controller: ActivityController<ProFilesActivity>

    @Before
    fun setUp() {
        TreeProvider.base = File(context.cacheDir, "documents")
        TreeProvider.gate = null
        tree = File(TreeProvider.base, "tree").apply { mkdirs() }
        val info = ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(TreeProvider::class.java).create(info)
        val encrypted = File(context.noBackupFilesDir, "video10k_pro/encrypted").apply { mkdirs() }
        sources = listOf("first", "second").map { name ->
            File(encrypted, "$name.v10p").apply { writeText("$name contents") }
        }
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
        awaitMessage(context.getString(R.string.export_summary, 2, 2))
        sources.forEach { assertArrayEquals(it.readBytes(), File(tree, it.name).readBytes()) }
    }

    @Test
    fun deletesSelectedFilesAfterConfirming() {
        selectAllAndTap(R.id.deleteSelectedButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMessage(context.getString(R.string.delete_summary, 2, 2))
        assertTrue(sources.none { it.exists() })
        assertEquals(View.VISIBLE, view<TextView>(R.id.proFilesEmptyText).visibility)
    }

    @Test
    fun cancelStopsExportAndLeavesNoPartialFile() {
        TreeProvider.gate = CountDownLatch(1)
        selectAllAndTap(R.id.exportSelectedButton)
        pickFolder()
        val cancel = view<View>(R.id.cancelExportButton)
        assertEquals(View.VISIBLE, cancel.visibility)
        cancel.performClick()
        TreeProvider.gate?.countDown()
        awaitMessage(context.getString(R.string.export_cancelled_summary, 0, 2))
        assertEquals(0, tree.list()!!.size)
        assertTrue(sources.all { it.exists() })
    }

    @Test
    fun unreachableFolderAsksForAnotherOne() {
        tree.deleteRecursively()
        selectAllAndTap(R.id.exportSelectedButton)
        pickFolder()
        awaitMessage(context.getString(R.string.export_folder_unavailable))
        assertEquals(context.getString(R.string.export_folder_unset), view<TextView>(R.id.exportFolderText).text.toString())
    }

    private fun <T : View> view(id: Int): T = controller.get().findViewById<T>(id)!!

    private fun selectAllAndTap(button: Int) {
        view<View>(R.id.selectAllCheckBox).performClick()
        view<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the folder picker the way the system does, with the chosen tree. */
    private fun pickFolder() {
        val shadow = shadowOf(controller.get())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri))
    }

    /** Runs the main looper until the batch's dialog shows [expected], for at most five seconds. */
    private fun awaitMessage(expected: String) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true && dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() == expected) return
            Thread.sleep(10)
        }
        throw AssertionError("no dialog saying: $expected")
    }

    private companion object {
        const val AUTHORITY = "com.obnelor.app.test.documents"
    }
}
