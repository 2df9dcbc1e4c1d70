/*
 * Lists the app's private files together with its videos in the public Movies folder, and lets the
 * user play, encrypt, decrypt, export or delete each one. Public videos come from the app's own
 * MediaStore rows from Q on and are read straight from the folder before that. Every slow job
 * starts only when exports.beginFileWork() agrees, runs on one worker thread, and then returns to
 * the UI thread. There it calls endFileWork, stops if the screen is gone, shows a toast and
 * usually reloads the list. A copy to a place the user picks is held in pendingExport while the
 * document picker is open, and is saved in the instance state. Passwords are read into char
 * arrays, and each worker clears its array when it ends.
 */
package com.obnelor.app

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.text.InputType
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obnelor.app.databinding.ActivityFileListBinding
import com.obnelor.app.databinding.DialogDecryptOptionsBinding
import com.obnelor.app.databinding.DialogRecordingOptionsBinding
import com.obnelor.app.databinding.ItemFileEntryBinding
import com.obnelor.app.export.BatchExportController
import com.obnelor.app.export.ExportItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FileListActivity : ScreenActivity() {
    companion object {
        /**
         * One shared generator serves every call to generateStrongPassword.
         */
        private val secureRandom = SecureRandom()
    }

    /**
     * A new file in the public Movies folder. delete() removes whatever was written.
     */
    interface PublicExportTarget {
        /**
         * Callers close this stream before they call size(). For a MediaStore row, closing it also
         * makes the video visible.
         */
        fun openOutputStream(): OutputStream
        /**
         * Read after writing. A result of 0 makes exportToPublic treat the export as failed and
         * delete the target.
         */
        fun size(): Long
        fun delete()
    }

    /**
     * A private or legacy public file has file set; a MediaStore row has uri set.
     */
    data class FileEntry(
        val name: String,
        val modifiedAt: Long,
        val size: Long,
        val file: File? = null,
        val uri: Uri? = null
    ) {
        /**
         * Serves as the selection key passed to the export controller, so it must stay the same
         * for one file across reloads.
         */
        val id: String get() = file?.absolutePath ?: uri.toString()
        /**
         * Only the name decides this, and case is ignored: "clip.AES" counts as encrypted.
         */
        val encrypted: Boolean get() = name.endsWith(".aes", ignoreCase = true)
        /**
         * Given to ExportItem, and it matches the type the document launcher picks for the same
         * name.
         */
        val mimeType: String get() = if (encrypted) "application/octet-stream" else "video/mp4"
    }

    /**
     * PREVIEW plays the decrypted temp file, QUICK saves it to public Movies, and CHOOSE hands it
     * to the document picker.
     */
    private enum class DecryptAction { PREVIEW, QUICK, CHOOSE }

    /**
     * A copy waiting for the document picker. A decrypted source is a temp file that is deleted
     * once the copy ends or the picker is cancelled.
     */
    private data class PendingExport(val source: FileEntry, val decrypted: Boolean)

    private lateinit var binding: ActivityFileListBinding
    private lateinit var adapter: FileAdapter
    private lateinit var exports: BatchExportController
    /**
     * Created in onCreate and shut down in onDestroy.
     */
    private lateinit var workExecutor: ExecutorService

    /**
     * Set by chooseDocument and cleared by onDocumentChosen, so at most one picker copy waits at a
     * time.
     */
    private var pendingExport: PendingExport? = null

    // The document type follows the proposed name, so one launcher serves .mp4 and .aes copies.
    private val documentLauncher = registerForActivityResult(
        object : ActivityResultContracts.CreateDocument("video/mp4") {
            // For example, "clip.aes" asks for application/octet-stream and "clip.mp4" asks for
            // video/mp4.
            override fun createIntent(context: Context, input: String): Intent =
                super.createIntent(context, input).setType(
                    if (input.endsWith(".aes", ignoreCase = true)) "application/octet-stream" else "video/mp4"
                )
        }
    ) { uri -> onDocumentChosen(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFileListBinding.inflate(layoutInflater)
        setScreenContent(binding.root)
        // One thread, so encryptions, decryptions and copies run one at a time.
        workExecutor = Executors.newSingleThreadExecutor()
        // The controller is built before the adapter, so selectionChanged checks that the adapter
        // exists before it refreshes the rows.
        exports = BatchExportController(
            activity = this,
            binding = binding.exportControls,
            filesChanged = { loadFiles() },
            selectionChanged = { if (::adapter.isInitialized) adapter.notifyDataSetChanged() }
        )
        adapter = FileAdapter()
        binding.filesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.filesRecyclerView.adapter = adapter
        // A copy that was waiting for the document picker when the screen was recreated.
        pendingExport = savedInstanceState?.getString("pending_name")?.let { name ->
            val file = savedInstanceState.getString("pending_file")?.let(::File)
            val uri = savedInstanceState.getString("pending_uri")?.let(Uri::parse)
            PendingExport(FileEntry(name, 0L, 0L, file, uri), savedInstanceState.getBoolean("pending_decrypted"))
        }
    }

    /**
     * These keys must match the ones read in onCreate. Nothing is written when no copy is pending.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pendingExport?.let {
            outState.putString("pending_name", it.source.name)
            outState.putString("pending_file", it.source.file?.path)
            outState.putString("pending_uri", it.source.uri?.toString())
            outState.putBoolean("pending_decrypted", it.decrypted)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up files changed while the screen was hidden, for
        // example after the player returns.
        loadFiles()
    }

    override fun onDestroy() {
        // Jobs already queued still run. Their UI callbacks check isDestroyed before they touch
        // the screen.
        workExecutor.shutdown()
        super.onDestroy()
    }

    private fun loadFiles() {
        // Private files are sorted on their own, then merged with public ones and sorted again as
        // a whole list.
        val privateFiles = AppStorage.listPrivateFiles(this).sortedWith(loadPrivateFilesComparator)
        val entries = (privateFiles.map(::fileEntry) + loadPublicFiles()).sortedWith(loadFilesComparator)
        // The export controller and the adapter get the same entries, in the same order, from one
        // load.
        exports.updateItems(entries.map { ExportItem(it.id, it.name, it.mimeType, it.file?.absolutePath, it.uri?.toString()) })
        adapter.submit(entries)
        // The empty message shows only when neither source has any file.
        binding.emptyText.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun fileEntry(file: File) = FileEntry(file.name, file.lastModified(), file.length(), file = file)

    /**
     * From Q on only the app's own MediaStore rows are listed; before Q the public Movies folder
     * is read directly.
     */
    @Suppress("DEPRECATION")
    private fun loadPublicFiles(): List<FileEntry> {
        // Before Q, a missing or unreadable folder gives a null listing, which becomes an empty
        // list. Subfolders are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .listFiles().orEmpty().filter { it.isFile }
                .sortedWith(loadFilesFromDirectoryComparator).map(::fileEntry)
        }
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.DATE_MODIFIED, MediaColumns.SIZE)
        val entries = ArrayList<FileEntry>()
        // Only rows this package owns are listed. A null cursor yields an empty list.
        contentResolver.query(
            collection, projection, "${MediaColumns.OWNER_PACKAGE_NAME} = ?", arrayOf(packageName), null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // DATE_MODIFIED is in seconds.
                entries += FileEntry(
                    name = cursor.getString(1),
                    modifiedAt = cursor.getLong(2) * 1000L,
                    size = cursor.getLong(3),
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
                )
            }
        }
        return entries.sortedWith(loadFilesFromMediaStoreComparator)
    }

    private fun openEntry(entry: FileEntry) {
        // Only file entries are checked for existence. A missing file gets a toast and a reload so
        // the stale row goes away.
        if (entry.file != null && !entry.file.exists()) {
            showToast(getString(R.string.file_missing))
            loadFiles()
            return
        }
        // A MediaStore uri can be passed as it is. A file is wrapped in a FileProvider uri so that
        // the viewer can read it through the read grant.
        playVideo(entry.uri ?: FileProvider.getUriForFile(this, "$packageName.fileprovider", entry.file!!))
    }

    private fun playVideo(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/mp4")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // Any exception from startActivity, such as no player being installed, ends in the
            // same toast.
            startActivity(intent)
        } catch (_: Exception) {
            showToast(getString(R.string.playback_app_missing))
        }
    }

    /**
     * The recording options layout is reused; its discard button has no use here.
     */
    private fun showEncryptDialog(entry: FileEntry) {
        val dialogBinding = DialogRecordingOptionsBinding.inflate(layoutInflater)
        dialogBinding.discardRecordingButton.visibility = View.GONE
        // "clip.mp4" offers "clip" to the encrypted name format. buildEncryptedFileName later adds
        // ".aes" if it is missing.
        dialogBinding.fileNameEditText.setText(getString(R.string.encrypted_name_format, entry.name.substringBeforeLast('.')))
        dialogBinding.recordingStatsText.text = statsText(entry)
        dialogBinding.deleteOriginalCheckBox.setText(R.string.delete_original_after_encrypt)
        dialogBinding.generatePasswordButton.setOnClickListener {
            dialogBinding.passwordEditText.setText(generateStrongPassword())
        }
        bindPasswordToggle(dialogBinding.passwordEditText, dialogBinding.togglePasswordButton)
        val dialog = AlertDialog.Builder(this)
            .setTitle(entry.name)
            .setView(dialogBinding.root)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.encrypt_button), null)
            .create()
        dialog.setOnShowListener {
            // Set after show so an empty password keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Read as a char array, so the password never becomes a String. An empty array
                // means no password.
                val password = passwordOf(dialogBinding.passwordEditText)
                if (password.isEmpty()) {
                    dialogBinding.passwordEditText.error = getString(R.string.password_required)
                    return@setOnClickListener
                }
                // The field is cleared once its characters are copied. encryptEntry then owns the
                // array and must clear it.
                dialogBinding.passwordEditText.text?.clear()
                dialog.dismiss()
                encryptEntry(
                    entry,
                    dialogBinding.fileNameEditText.text?.toString().orEmpty(),
                    password,
                    dialogBinding.deleteOriginalCheckBox.isChecked
                )
            }
        }
        dialog.show()
    }

    /**
     * As for a new recording: encrypt into a temp file, copy it to the encrypted folder, check it,
     * and only then delete the original. Any failure keeps the original and removes the partial
     * copy. The worker wipes the password on every path.
     */
    private fun encryptEntry(entry: FileEntry, requestedName: String, passwordChars: CharArray, deleteOriginal: Boolean) {
        // When file work is refused, nothing is queued and the password is still cleared.
        if (!exports.beginFileWork()) {
            passwordChars.fill('\u0000')
            return
        }
        workExecutor.execute {
            val result = runCatching {
                val tempFile = AppStorage.createTempFile(this)
                try {
                    // The source can be a file or a MediaStore row, since openInput takes either.
                    openInput(entry).use { input ->
                        FileOutputStream(tempFile).use { FileCrypto.encrypt(input, it, passwordChars) }
                    }
                    // 35 bytes is the header alone.
                    check(tempFile.length() > FileCrypto.HEADER_SIZE)
                    // The final name comes from the user's text, cleaned, with ".aes" added once.
                    val target = AppStorage.createEncryptedFile(this, buildEncryptedFileName(requestedName))
                    try {
                        // overwrite lets copyTo write into the target even if it already exists.
                        tempFile.copyTo(target, overwrite = true)
                        // A length mismatch counts as a failed copy, so the target is deleted in
                        // the catch.
                        check(target.length() == tempFile.length())
                    } catch (e: Exception) {
                        target.delete()
                        throw e
                    }
                    // A delete that fails throws inside runCatching. The result is then a failure
                    // and the failure message is shown.
                    if (deleteOriginal) check(deleteEntry(entry))
                } finally {
                    // The temp file is removed whether encryption succeeded or not.
                    tempFile.delete()
                }
            }
            // Cleared after runCatching, so this runs on success and on failure alike.
            passwordChars.fill('\u0000')
            runOnUiThread {
                // Called before the isDestroyed check, so the busy state always ends, even when
                // the screen is gone.
                exports.endFileWork()
                if (isDestroyed) return@runOnUiThread
                showToast(
                    getString(
                        when {
                            // Failure is checked first. deleteOriginal picks the message only
                            // after a success.
                            result.isFailure -> R.string.encryption_failed_safe
                            deleteOriginal -> R.string.encrypted_and_deleted
                            else -> R.string.encrypted_without_deleting_original
                        }
                    )
                )
                loadFiles()
            }
        }
    }

    private fun showDecryptDialog(entry: FileEntry) {
        val dialogBinding = DialogDecryptOptionsBinding.inflate(layoutInflater)
        // The suffix is dropped here, and start adds ".mp4" back.
        dialogBinding.decryptFileNameEditText.setText(entry.name.substringBeforeLast('.'))
        dialogBinding.decryptInfoText.setText(R.string.decrypt_info_message)
        dialogBinding.decryptStatsText.text = statsText(entry)
        bindPasswordToggle(dialogBinding.decryptPasswordEditText, dialogBinding.decryptTogglePasswordButton)
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.decrypt_options_title))
            .setView(dialogBinding.root)
            .setNeutralButton(getString(R.string.decrypt_preview_button), null)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.decrypt_export_button), null)
            .create()
        // The password is read only when an action starts; an empty one keeps the dialog open.
        fun start(action: DecryptAction) {
            // The password is read only when an action starts. An empty one keeps the dialog open.
            val password = passwordOf(dialogBinding.decryptPasswordEditText)
            if (password.isEmpty()) {
                dialogBinding.decryptPasswordEditText.error = getString(R.string.decrypt_password_required)
                return
            }
            dialogBinding.decryptPasswordEditText.text?.clear()
            dialog.dismiss()
            val name = sanitizeFileName(dialogBinding.decryptFileNameEditText.text?.toString().orEmpty())
            // "clip" becomes "clip.mp4", "clip.MP4" stays as it is, and a blank name becomes the
            // VID_ fallback plus ".mp4".
            decryptEntry(entry, if (name.endsWith(".mp4", ignoreCase = true)) name else "$name.mp4", password, action)
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { start(DecryptAction.PREVIEW) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The field is checked before the place question, so no choice is asked for when
                // no password was typed. start reads the field again after the choice.
                if (dialogBinding.decryptPasswordEditText.text.isNullOrEmpty()) {
                    dialogBinding.decryptPasswordEditText.error = getString(R.string.decrypt_password_required)
                    return@setOnClickListener
                }
                // true lets the decrypted video go to Movies quickly, since it is now an mp4.
                askExportPlace(R.string.decrypt_export_dialog_message, R.string.decrypt_export_quick_button, true) { quick ->
                    start(if (quick) DecryptAction.QUICK else DecryptAction.CHOOSE)
                }
            }
        }
        dialog.show()
    }

    /**
     * Decryption always goes into a temp file first, so a wrong password or a damaged file leaves
     * no output anywhere; the temp file is deleted on failure. Only then is it previewed, saved to
     * Movies or handed to the document picker.
     */
    private fun decryptEntry(entry: FileEntry, outputName: String, passwordChars: CharArray, action: DecryptAction) {
        // Same refusal path as encryptEntry: the password is cleared and nothing runs.
        if (!exports.beginFileWork()) {
            passwordChars.fill('\u0000')
            return
        }
        workExecutor.execute {
            val result = runCatching {
                // The ".mp4" suffix lets a player recognise the preview file.
                val tempFile = AppStorage.createTempFile(this, ".mp4")
                try {
                    openInput(entry).use { input ->
                        FileOutputStream(tempFile).use { FileCrypto.decrypt(input, it, passwordChars) }
                    }
                    // Empty output counts as a failed decryption.
                    check(tempFile.length() > 0L)
                    if (action == DecryptAction.QUICK) {
                        // QUICK copies straight to public Movies on the worker and then deletes
                        // the temp file. The returned file is no longer used after that.
                        exportToPublic(fileEntry(tempFile), outputName)
                        tempFile.delete()
                    }
                } catch (e: Exception) {
                    // Any failure, including a failed quick export, removes the partial plaintext
                    // before the error moves on.
                    tempFile.delete()
                    throw e
                }
                // On success, the result carries the temp file for the UI step.
                tempFile
            }
            passwordChars.fill('\u0000')
            runOnUiThread {
                exports.endFileWork()
                if (isDestroyed) {
                    // When the screen is gone, the decrypted temp file is deleted so no plaintext
                    // is left behind. For QUICK it is already gone.
                    result.getOrNull()?.delete()
                    return@runOnUiThread
                }
                val tempFile = result.getOrElse {
                    // The toast does not say whether the password or the file was at fault.
                    showToast(getString(R.string.decryption_failed_safe))
                    return@runOnUiThread
                }
                when (action) {
                    DecryptAction.PREVIEW -> {
                        showToast(getString(R.string.decryption_preview_ready))
                        // The preview plays from the temp file through FileProvider. This branch
                        // does not delete it.
                        playVideo(FileProvider.getUriForFile(this, "$packageName.fileprovider", tempFile))
                    }
                    DecryptAction.QUICK -> {
                        showToast(getString(R.string.decrypted_export_quick_success, outputName))
                        loadFiles()
                    }
                    // decrypted = true makes onDocumentChosen delete the temp file after the copy
                    // or after a cancel.
                    DecryptAction.CHOOSE -> chooseDocument(
                        PendingExport(FileEntry(outputName, tempFile.lastModified(), tempFile.length(), file = tempFile), true)
                    )
                }
            }
        }
    }

    private fun showExportDialog(entry: FileEntry) {
        // The public Movies folder takes videos only, so an .aes file can only go to a chosen place.
        askExportPlace(R.string.export_dialog_message, R.string.export_quick_button, !entry.encrypted) { quick ->
            if (quick) quickExport(entry) else chooseDocument(PendingExport(entry, false))
        }
    }

    /**
     * onChoice gets true for the quick button and false for choosing a place. Cancel calls
     * nothing. Without quickAllowed, only choose and cancel are shown.
     */
    private fun askExportPlace(message: Int, quickLabel: Int, quickAllowed: Boolean, onChoice: (Boolean) -> Unit) {
        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.export_choose_place_button) { _, _ -> onChoice(false) }
        if (quickAllowed) builder.setPositiveButton(quickLabel) { _, _ -> onChoice(true) }
        builder.show()
    }

    private fun quickExport(entry: FileEntry) {
        // When work is refused, nothing happens at all, without a toast.
        if (!exports.beginFileWork()) return
        workExecutor.execute {
            // Any exception, including a failed check in exportToPublic, turns into the failure
            // toast.
            val result = runCatching { exportToPublic(entry, entry.name) }
            runOnUiThread {
                exports.endFileWork()
                if (isDestroyed) return@runOnUiThread
                showToast(
                    if (result.isSuccess) getString(R.string.file_exported, entry.name)
                    else getString(R.string.file_export_failed)
                )
                loadFiles()
            }
        }
    }

    /**
     * Runs on the worker. A failed or short write deletes the target again.
     */
    private fun exportToPublic(source: FileEntry, name: String) {
        // On Q and later the MediaStore row is inserted at this point, so later failures must
        // delete it.
        val target = createPublicTarget(name)
        try {
            // use closes the output before size() runs. For a MediaStore target, closing also
            // clears IS_PENDING.
            openInput(source).use { input -> target.openOutputStream().use { input.copyTo(it) } }
            check(target.size() > 0L)
        } catch (e: Exception) {
            target.delete()
            throw e
        }
    }

    @Suppress("DEPRECATION")
    private fun createPublicTarget(name: String): PublicExportTarget {
        // From Q on, a MediaStore row is used. Before Q, a plain file in the Movies folder is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return MediaStoreExportTarget(contentResolver, name)
        // mkdirs makes sure the Movies folder exists before a file is placed in it.
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).apply { mkdirs() }
        // An existing file is never overwritten: "clip.mp4" becomes "clip (1).mp4".
        val base = name.substringBeforeLast('.')
        var file = File(directory, name)
        var index = 1
        // The suffix is the name minus its base: "clip.mp4" gives ".mp4", so "clip (1).mp4" comes
        // next, then "clip (2).mp4". A name with no dot has an empty suffix and becomes "clip
        // (1)".
        while (file.exists()) file = File(directory, "$base (${index++})${name.removePrefix(base)}")
        return LegacyPublicExportTarget(file)
    }

    private fun chooseDocument(pending: PendingExport) {
        // Set before launch, so the result callback can find it even after the screen is
        // recreated.
        pendingExport = pending
        try {
            documentLauncher.launch(pending.source.name)
        } catch (_: Exception) {
            // A launch that fails goes through the cancel path, which clears pendingExport and
            // deletes a decrypted temp file.
            onDocumentChosen(null)
            showToast(getString(R.string.export_picker_unavailable))
        }
    }

    private fun onDocumentChosen(uri: Uri?) {
        // Reading and clearing first means a second callback does nothing.
        val pending = pendingExport ?: return
        pendingExport = null
        // A cancel or refused work copies nothing, but a decrypted temp file is still deleted.
        if (uri == null || !exports.beginFileWork()) {
            if (pending.decrypted) pending.source.file?.delete()
            return
        }
        workExecutor.execute {
            val result = runCatching {
                try {
                    // Mode "w" opens the document the picker just created for writing.
                    openInput(pending.source).use { input ->
                        (contentResolver.openOutputStream(uri, "w") ?: error("no output")).use { input.copyTo(it) }
                    }
                } catch (e: Exception) {
                    // The document created by the picker is removed again so no partial copy stays.
                    runCatching { DocumentsContract.deleteDocument(contentResolver, uri) }
                    // The original error is rethrown, so the result is a failure even when
                    // deleting the document also fails.
                    throw e
                }
            }
            // Runs on the worker after both success and failure, so the decrypted plaintext never
            // outlives the copy.
            if (pending.decrypted) pending.source.file?.delete()
            runOnUiThread {
                exports.endFileWork()
                if (isDestroyed) return@runOnUiThread
                showToast(
                    when {
                        // Failure is checked first, then the decrypted flag picks the wording.
                        result.isFailure -> getString(R.string.file_export_failed)
                        pending.decrypted -> getString(R.string.decryption_exported, pending.source.name)
                        else -> getString(R.string.file_exported, pending.source.name)
                    }
                )
            }
        }
    }

    private fun confirmDelete(entry: FileEntry) {
        // Deletion runs on the UI thread, and the list reloads whatever the outcome.
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_file_title)
            .setMessage(getString(R.string.delete_file_message, entry.name))
            .setPositiveButton(R.string.delete_file_button) { _, _ ->
                showToast(
                    if (deleteEntry(entry)) getString(R.string.file_deleted, entry.name)
                    else getString(R.string.file_delete_failed)
                )
                loadFiles()
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    /**
     * An entry needs a file or a uri. A resolver that returns no stream throws instead of
     * returning null.
     */
    private fun openInput(entry: FileEntry): InputStream =
        entry.file?.let(::FileInputStream)
            ?: contentResolver.openInputStream(entry.uri!!)
            ?: throw IllegalStateException("source unavailable")

    /**
     * A file that is already gone counts as deleted; a row only when one was removed.
     */
    private fun deleteEntry(entry: FileEntry): Boolean =
        entry.file?.let { !it.exists() || it.delete() } ?: (contentResolver.delete(entry.uri!!, null, null) > 0)

    /**
     * Shows the entry's size next to the free storage, both as readable sizes.
     */
    private fun statsText(entry: FileEntry): String =
        getString(
            R.string.recording_stats,
            Formatter.formatFileSize(this, entry.size),
            Formatter.formatFileSize(this, AppStorage.availableStorageBytes(this))
        )

    private fun bindPasswordToggle(editText: EditText, button: TextView) {
        // Each field gets its own flag, held by its click listener.
        var passwordVisible = false
        button.setOnClickListener {
            passwordVisible = !passwordVisible
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                if (passwordVisible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            // The cursor goes back to the end, since changing the input type can move it.
            editText.setSelection(editText.text?.length ?: 0)
            button.setText(if (passwordVisible) R.string.hide_password_button else R.string.show_password_button)
        }
    }

    private fun passwordOf(editText: EditText): CharArray {
        val editable = editText.text ?: return charArrayOf()
        // Characters are copied one by one from the Editable, so no String of the password is
        // made.
        return CharArray(editable.length) { index -> editable[index] }
    }

    /**
     * The ".aes" suffix is added once, as for a new recording.
     */
    private fun buildEncryptedFileName(requestedName: String): String {
        val sanitized = sanitizeFileName(requestedName)
        // "clip" becomes "clip.aes", while "clip.AES" stays as it is.
        return if (sanitized.endsWith(".aes", ignoreCase = true)) sanitized else "$sanitized.aes"
    }

    /**
     * The characters \ / : * ? " < > | each become "_". A blank name falls back to VID_ plus a
     * millisecond timestamp.
     */
    private fun sanitizeFileName(requestedName: String): String {
        // Built on every call, but used only when the trimmed name is blank.
        val fallback = "VID_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(System.currentTimeMillis())}"
        // "a/b:c" becomes "a_b_c". The name is trimmed before the blank check, so "   " falls
        // back.
        return requestedName.trim().ifBlank { fallback }.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    /**
     * 22 characters from a 70-character alphabet without I, O, l, 0 and 1.
     */
    private fun generateStrongPassword(length: Int = 22): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%^&*()-_=+"
        // Each character is drawn on its own, evenly, from secureRandom.nextInt over the whole
        // alphabet.
        return buildString(length) { repeat(length) { append(alphabet[secureRandom.nextInt(alphabet.length)]) } }
    }

    private fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * The row stays pending, hidden from other apps, until the stream is closed.
     */
    private class MediaStoreExportTarget(
        private val resolver: ContentResolver,
        displayName: String
    ) : PublicExportTarget {
        // Inserting happens in the constructor, so every target has a row. A null insert throws
        // before a target exists.
        private val uri: Uri = resolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaColumns.DISPLAY_NAME, displayName)
                put(MediaColumns.MIME_TYPE, "video/mp4")
                // RELATIVE_PATH puts the row in the public Movies folder.
                put(MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/")
                put(MediaColumns.IS_PENDING, 1)
            }
        ) ?: throw IllegalStateException("insert failed")

        override fun openOutputStream(): OutputStream {
            val output = resolver.openOutputStream(uri, "w") ?: throw IllegalStateException("no output")
            return object : FilterOutputStream(output) {
                // Passes whole buffers to the real stream. FilterOutputStream's default would
                // write one byte at a time.
                override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

                override fun close() {
                    // super.close flushes and closes the stream before the row is marked finished.
                    super.close()
                    resolver.update(uri, ContentValues().apply { put(MediaColumns.IS_PENDING, 0) }, null, null)
                }
            }
        }

        override fun size(): Long =
            resolver.openAssetFileDescriptor(uri, "r")?.use { if (it.length >= 0L) it.length else 0L } ?: 0L

        override fun delete() {
            // Removes the row and whatever was written to it.
            resolver.delete(uri, null, null)
        }
    }

    private inner class FileAdapter : RecyclerView.Adapter<FileAdapter.ViewHolder>() {
        private val items = ArrayList<FileEntry>()

        fun submit(newItems: List<FileEntry>) {
            // The whole list is replaced on each load and every row is rebound.
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemFileEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(private val row: ItemFileEntryBinding) : RecyclerView.ViewHolder(row.root) {
            fun bind(entry: FileEntry) {
                // While file work runs, the row's checkbox and buttons are disabled. Rebinding
                // after selectionChanged updates them.
                val busy = exports.busy
                // The old listener goes first so a recycled row does not report its previous file.
                row.fileSelectedCheckBox.setOnCheckedChangeListener(null)
                // Checked state comes from the controller, not from the view, so recycled rows
                // show the right state.
                row.fileSelectedCheckBox.isChecked = exports.selected(entry.id)
                row.fileSelectedCheckBox.isEnabled = !busy
                row.fileSelectedCheckBox.contentDescription = getString(R.string.export_select_file, entry.name)
                row.fileSelectedCheckBox.setOnCheckedChangeListener { _, checked -> exports.setSelected(entry.id, checked) }
                // An encrypted file keeps its full name, with a badge added after it.
                row.fileNameText.text = if (entry.encrypted) "${entry.name}  ${getString(R.string.encrypted_badge)}" else entry.name
                row.fileInfoText.text = getString(
                    R.string.file_info_format,
                    DateFormat.getDateTimeInstance().format(Date(entry.modifiedAt)),
                    entry.size / 1024
                )
                // An encrypted file is opened through its decrypt preview.
                row.openButton.visibility = if (entry.encrypted) View.GONE else View.VISIBLE
                // One button encrypts a plain file and decrypts an encrypted one. The click
                // handler picks the dialog.
                row.encryptButton.setText(if (entry.encrypted) R.string.decrypt_existing_button else R.string.encrypt_existing_button)
                listOf(row.openButton, row.encryptButton, row.exportButton, row.deleteButton).forEach { it.isEnabled = !busy }
                row.openButton.setOnClickListener { openEntry(entry) }
                row.encryptButton.setOnClickListener {
                    if (entry.encrypted) showDecryptDialog(entry) else showEncryptDialog(entry)
                }
                row.exportButton.setOnClickListener { showExportDialog(entry) }
                row.deleteButton.setOnClickListener { confirmDelete(entry) }
            }
        }
    }
}
