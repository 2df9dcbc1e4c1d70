/*
 * Shows encrypted recordings on a screen that blocks screenshots. From the list the user can pick
 * files for batch export, export or delete one file, or open one with a password. A
 * BatchExportController owns the selection and the busy state, and reloads the list through a
 * callback. The RecyclerView adapter reads selection and busy state through lambdas each time a
 * row is bound. Opening a file runs on one background thread, which opens the container and
 * decrypts each segment into a new playback directory. The UI thread then passes that directory to
 * ProPlaybackActivity. Password characters are overwritten with NUL once they are used.
 */
package com.obnelor.app.pro

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obnelor.app.R
import com.obnelor.app.ScreenActivity
import com.obnelor.app.databinding.ActivityProFilesBinding
import com.obnelor.app.databinding.DialogProOpenBinding
import com.obnelor.app.databinding.ItemProFileEntryBinding
import com.obnelor.app.export.BatchExportController
import com.obnelor.app.export.ExportItem
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProFilesActivity : ScreenActivity() {
    private lateinit var binding: ActivityProFilesBinding
    private lateinit var adapter: ProFileAdapter
    private lateinit var exports: BatchExportController
    private lateinit var workExecutor: ExecutorService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots and out of the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityProFilesBinding.inflate(layoutInflater)
        setScreenContent(binding.root)
        // A single-thread executor runs queued open requests one at a time, in the order they were
        // submitted.
        workExecutor = Executors.newSingleThreadExecutor()
        // The controller is built before the adapter, so the selection callback checks that the
        // lateinit adapter exists; touching it earlier would throw.
        exports = BatchExportController(
            activity = this,
            binding = binding.exportControls,
            filesChanged = { loadFiles() },
            selectionChanged = { if (::adapter.isInitialized) adapter.notifyDataSetChanged() }
        )
        // Working files are cleaned up only when the controller reports it is not busy.
        if (!exports.busy) ProStorage.cleanupWorkingFiles(this)
        adapter = ProFileAdapter(
            onOpen = { showOpenDialog(it) },
            onExport = { exportFile(it) },
            onDelete = { confirmDelete(it) },
            onSelection = { file, selected -> exports.setSelected(file.absolutePath, selected) },
            isSelected = { exports.selected(it.absolutePath) },
            isBusy = { exports.busy }
        )
        binding.proFilesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.proFilesRecyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // This runs again on every resume, for example after returning from playback, before the
        // list is reloaded.
        if (!exports.busy) ProStorage.cleanupWorkingFiles(this)
        loadFiles()
    }

    override fun onDestroy() {
        workExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * The same file list feeds both the controller and the adapter, so the selection keys
     * (absolute paths) line up with the rows. The empty-state text is shown only when there are no
     * files.
     */
    private fun loadFiles() {
        val files = ProStorage.listEncryptedFiles(this)
        exports.updateItems(files.map { it.exportItem() })
        adapter.submit(files)
        binding.proFilesEmptyText.visibility = if (files.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun showOpenDialog(file: File) {
        val dialogBinding = DialogProOpenBinding.inflate(layoutInflater)
        var passwordVisible = false
        dialogBinding.proOpenTogglePasswordButton.setOnClickListener {
            passwordVisible = !passwordVisible
            dialogBinding.proOpenPasswordEditText.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType can move the cursor, so it is put back at the end; null text
            // counts as length 0.
            dialogBinding.proOpenPasswordEditText.setSelection(dialogBinding.proOpenPasswordEditText.text?.length ?: 0)
            dialogBinding.proOpenTogglePasswordButton.text = if (passwordVisible) {
                getString(R.string.hide_password_button)
            } else {
                getString(R.string.show_password_button)
            }
        }
        // The positive button gets a null listener here and is rewired in onShowListener. That way
        // a click with an empty password keeps the dialog open instead of dismissing it. getButton
        // returns the button only once the dialog is showing.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.pro_open_dialog_title, file.name))
            .setView(dialogBinding.root)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.pro_open_button), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The password is read into a CharArray instead of a String so it can be wiped
                // afterwards.
                val password = editableToCharArray(dialogBinding.proOpenPasswordEditText.text)
                if (password.isEmpty()) {
                    dialogBinding.proOpenPasswordEditText.error = getString(R.string.decrypt_password_required)
                    return@setOnClickListener
                }
                // The field is cleared and a copy goes to openEncryptedFile, which then owns it
                // and must wipe it; the local array is wiped right after.
                clearEditable(dialogBinding.proOpenPasswordEditText.text)
                dialog.dismiss()
                openEncryptedFile(file, password.copyOf())
                password.fill('\u0000')
            }
        }
        dialog.show()
    }

    private fun openEncryptedFile(file: File, passwordChars: CharArray) {
        // If the controller refuses to start file work, the request is dropped and the password
        // copy is wiped at once.
        if (!exports.beginFileWork()) {
            passwordChars.fill('\u0000')
            return
        }
        workExecutor.execute {
            val result = runCatching {
                val container = ProCrypto.open(file, passwordChars)
                // A container with no segments or without a clean footer is treated as a failure.
                if (container.parsed.segments.isEmpty() || !container.parsed.hasCleanFooter) {
                    throw IllegalStateException("invalid or unfinished container")
                }
                // The directory name is the file's base name plus the current time in
                // milliseconds, so repeated opens of one file get separate directories.
                val playbackDir = ProStorage.createPlaybackDirectory(this, "${file.nameWithoutExtension}_${System.currentTimeMillis()}")
                try {
                    // Segments are sorted by index and then renamed by position, padded to five
                    // digits. For example, indices 3 and 7 become segment_00000.mp4 and
                    // segment_00001.mp4, so name order matches playback order.
                    container.parsed.segments
                        .sortedBy { it.index }
                        .forEachIndexed { index, segment ->
                            val output = File(playbackDir, "segment_${index.toString().padStart(5, '0')}.mp4")
                            output.outputStream().use { sink -> ProCrypto.decryptSegment(file, segment, container.dataKey, sink) }
                            if (!output.exists() || output.length() <= 0L) throw IllegalStateException("preview segment empty")
                        }
                } catch (error: Exception) {
                    playbackDir.deleteRecursively()
                    throw error
                }
                playbackDir
            }
            // This wipe runs on both success and failure, because runCatching has already caught
            // any error.
            passwordChars.fill('\u0000')

            runOnUiThread {
                // File work is ended before the destroyed check, so the busy state is released
                // even when the screen is gone.
                exports.endFileWork()
                // If the activity was destroyed during decryption, the decrypted directory is
                // deleted rather than left on disk.
                if (isDestroyed) {
                    result.getOrNull()?.deleteRecursively()
                    return@runOnUiThread
                }
                result.onSuccess { playbackDir ->
                    val intent = Intent(this, ProPlaybackActivity::class.java).apply {
                        putExtra(ProPlaybackActivity.EXTRA_PREVIEW_DIR, playbackDir.absolutePath)
                        putExtra(ProPlaybackActivity.EXTRA_DISPLAY_NAME, file.name)
                    }
                    startActivity(intent)
                }
                result.onFailure {
                    // The failure message is the same for a wrong password and a broken file.
                    showToast(getString(R.string.decryption_failed_safe))
                }
            }
        }
    }

    /**
     * id and path are both the absolute path, matching the keys used for selection.
     */
    private fun File.exportItem() = ExportItem(
        id = absolutePath,
        name = name,
        mimeType = "application/octet-stream",
        path = absolutePath
    )

    private fun exportFile(file: File) = exports.export(listOf(file.exportItem()))

    private fun confirmDelete(file: File) = exports.confirmDelete(listOf(file.exportItem()))

    /**
     * The text is copied char by char from the Editable so that no String is created.
     */
    private fun editableToCharArray(editable: Editable?): CharArray {
        if (editable == null) return charArrayOf()
        return CharArray(editable.length) { index -> editable[index] }
    }

    private fun clearEditable(editable: Editable?) {
        editable?.replace(0, editable.length, "")
    }

    private fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Apart from the file list, the adapter holds no state. Selection and busy state are fetched
     * when a row is bound, so notifyDataSetChanged redraws them.
     */
    private class ProFileAdapter(
        private val onOpen: (File) -> Unit,
        private val onExport: (File) -> Unit,
        private val onDelete: (File) -> Unit,
        private val onSelection: (File, Boolean) -> Unit,
        private val isSelected: (File) -> Boolean,
        private val isBusy: () -> Boolean
    ) : RecyclerView.Adapter<ProFileAdapter.ViewHolder>() {

        private val items = ArrayList<File>()

        fun submit(newItems: List<File>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemProFileEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding, onOpen, onExport, onDelete, onSelection)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position], isSelected(items[position]), isBusy())
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(
            private val binding: ItemProFileEntryBinding,
            private val onOpen: (File) -> Unit,
            private val onExport: (File) -> Unit,
            private val onDelete: (File) -> Unit,
            private val onSelection: (File, Boolean) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {
            fun bind(file: File, selected: Boolean, busy: Boolean) {
                // The listener is removed before isChecked is set. Otherwise a recycled row would
                // report the new check state to the previous file's callback.
                binding.proSelectedCheckBox.setOnCheckedChangeListener(null)
                binding.proSelectedCheckBox.isChecked = selected
                // While the controller is busy, every control in the row is disabled.
                binding.proSelectedCheckBox.isEnabled = !busy
                binding.proSelectedCheckBox.contentDescription = binding.root.context.getString(
                    R.string.export_select_file,
                    file.name
                )
                binding.proSelectedCheckBox.setOnCheckedChangeListener { _, checked ->
                    onSelection(file, checked)
                }
                binding.proOpenButton.isEnabled = !busy
                binding.proExportButton.isEnabled = !busy
                binding.proDeleteButton.isEnabled = !busy
                binding.proFileNameText.text = file.name
                // Size is shown in whole KiB using integer division, so 1500 bytes shows as 1 and
                // files under 1024 bytes show as 0.
                binding.proFileInfoText.text = binding.root.context.getString(
                    R.string.file_info_format,
                    DateFormat.getDateTimeInstance().format(Date(file.lastModified())),
                    file.length() / 1024
                )
                binding.proOpenButton.setOnClickListener { onOpen(file) }
                binding.proExportButton.setOnClickListener { onExport(file) }
                binding.proDeleteButton.setOnClickListener { onDelete(file) }
            }
        }
    }
}
