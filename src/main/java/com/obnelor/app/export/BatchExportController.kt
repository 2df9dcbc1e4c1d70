/*
 * Wires the export controls view to a BatchExportViewModel scoped to the activity, turning clicks
 * into selection changes, folder picks, exports and confirmed deletions. Exporting goes through
 * the folder picker: chooseFolder stores the items as pending, and the picker callback hands them
 * to model.export with the chosen tree Uri. The observer on model.state keeps the screen on while
 * work runs, redraws the controls and shows one dialog for a folder error, a finished delete or a
 * finished export. render recomputes every control from the model, and most entry points do
 * nothing while busy is true.
 */
package com.obnelor.app.export

import android.provider.DocumentsContract
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.obnelor.app.R
import com.obnelor.app.databinding.ViewExportControlsBinding

class BatchExportController(
    private val activity: AppCompatActivity,
    private val binding: ViewExportControlsBinding,
    private val filesChanged: () -> Unit,
    private val selectionChanged: () -> Unit,
) {
    /**
     * Scoped to the activity, so the model's selection, pending items and running work outlive
     * recreation of this controller along with the activity.
     */
    private val model = ViewModelProvider(activity)[BatchExportViewModel::class.java]

    private val folderPicker = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        val pending = model.takePending()
        if (uri != null) {
            model.rememberFolder(uri)
            // The choose-folder button passes an empty list, so that path only remembers the
            // folder without starting an export.
            if (pending.isNotEmpty()) model.export(pending, uri)
        }
        render()
    }

    /**
     * Gates selection, export, delete and folder picking while the model reports work running.
     */
    val busy: Boolean get() = model.running

    init {
        // Values of zero or below do not call filesChanged.
        model.fileChanges.observe(activity) { if (it > 0L) filesChanged() }

        binding.selectAllCheckBox.setOnClickListener {
            if (busy) return@setOnClickListener
            // Checked selects every current item id, unchecked clears the selection.
            model.select(if (binding.selectAllCheckBox.isChecked) model.items.map { it.id } else emptyList())
            selectionChanged()
            render()
        }
        binding.chooseExportFolderButton.setOnClickListener { chooseFolder(emptyList()) }
        binding.exportSelectedButton.setOnClickListener {
            export(model.items.filter { it.id in model.selectedIds })
        }
        binding.deleteSelectedButton.setOnClickListener {
            confirmDelete(model.items.filter { it.id in model.selectedIds })
        }
        binding.cancelExportButton.setOnClickListener {
            model.cancel()
            // Disabled at once so repeated taps have no visible effect before the next render,
            // which then follows model.cancelling.
            binding.cancelExportButton.isEnabled = false
        }

        model.state.observe(activity) { state ->
            if (busy) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            render()
            selectionChanged()
            // Outcomes are checked in the order folder error, delete result, export result, and
            // each earlier branch returns so only one dialog is shown per update.
            if (state.folderError) {
                // The stored folder is dropped before offering a new pick, and the retry reuses
                // the current selection.
                model.forgetFolder()
                model.acknowledge()
                AlertDialog.Builder(activity)
                    .setMessage(R.string.export_folder_unavailable)
                    .setPositiveButton(R.string.export_choose_folder) { _, _ ->
                        chooseFolder(model.items.filter { it.id in model.selectedIds })
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
                return@observe
            }
            state.deleteResult?.let { result ->
                val deleted = result.deletedIds.toSet()
                // Deleted ids leave both the selection and the item list while failed items stay
                // selected; e.g. selected {a, b, c} with a and c deleted leaves {b}.
                model.select(model.selectedIds - deleted)
                model.updateItems(model.items.filterNot { it.id in deleted })
                model.acknowledge()
                selectionChanged()
                render()
                filesChanged()
                val summary = activity.getString(
                    if (result.cancelled) R.string.delete_cancelled_summary
                    else R.string.delete_summary,
                    result.deletedIds.size,
                    state.total,
                )
                val failed = if (result.failedNames.isEmpty()) "" else buildString {
                    append("\n\n")
                    append(activity.getString(R.string.delete_failed_files))
                    append('\n')
                    append(describeNames(result.failedNames))
                }
                AlertDialog.Builder(activity)
                    .setTitle(R.string.delete_selected_title)
                    .setMessage(summary + failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@observe
            }
            state.result?.let { result ->
                model.select(model.selectedIds - result.exportedIds.toSet())
                model.acknowledge()
                selectionChanged()
                render()
                val summary = activity.getString(
                    if (result.cancelled) R.string.export_cancelled_summary
                    else R.string.export_summary,
                    result.exportedIds.size,
                    state.total,
                )
                val failed = if (result.failedNames.isEmpty()) "" else buildString {
                    append("\n\n")
                    append(activity.getString(R.string.export_failed_files))
                    append('\n')
                    // Lists at most 20 failed names, without the count of the rest that
                    // describeNames adds for deletions.
                    append(result.failedNames.take(20).joinToString("\n"))
                }
                AlertDialog.Builder(activity)
                    .setTitle(R.string.export_dialog_title)
                    .setMessage(summary + failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    fun updateItems(items: List<ExportItem>) {
        model.updateItems(items)
        render()
    }

    fun beginFileWork(): Boolean = model.beginFileWork()
    fun endFileWork() = model.endFileWork()

    fun selected(id: String): Boolean = id in model.selectedIds

    fun setSelected(id: String, selected: Boolean) {
        if (busy) return
        // Adds or removes a single id from the selected set; ignored while work runs.
        model.select(if (selected) model.selectedIds + id else model.selectedIds - id)
        render()
    }

    fun export(items: List<ExportItem>) {
        // Only opens the folder picker; the export itself starts in the picker callback once a
        // folder is chosen.
        if (busy || items.isEmpty()) return
        chooseFolder(items)
    }

    fun confirmDelete(items: List<ExportItem>) {
        if (busy || items.isEmpty()) return
        // Deduplicated by id so the count, the names and the list passed to model.delete agree.
        val distinct = items.distinctBy { it.id }
        val summary = activity.getString(R.string.delete_selected_message, distinct.size)
        val names = describeNames(distinct.map { it.name })
        AlertDialog.Builder(activity)
            .setTitle(R.string.delete_selected_title)
            .setMessage("$summary\n\n$names")
            .setPositiveButton(R.string.delete_confirm_button) { _, _ ->
                model.delete(distinct)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    /**
     * Shows up to 20 names, one per line, then a line counting the rest; e.g. 23 names give 20
     * lines plus a note for 3 more.
     */
    private fun describeNames(names: List<String>): String =
        names.take(20).joinToString("\n") +
            if (names.size > 20) "\n" + activity.getString(R.string.delete_more_files, names.size - 20)
            else ""

    private fun chooseFolder(pending: List<ExportItem>) {
        if (busy) return
        // Stored before launching so the picker callback can pick the items up.
        model.pending(pending)
        try {
            // model.folder, which may be null, is the picker's starting location.
            folderPicker.launch(model.folder)
        } catch (_: Exception) {
            // If the picker cannot launch, the stored pending items are taken back and the user is
            // told with a toast.
            model.takePending()
            Toast.makeText(activity, R.string.export_picker_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    private fun render() {
        // Falls back to a default ExportState when the state holds no value yet.
        val state = model.state.value ?: ExportState()
        val selected = model.selectedIds.size
        with(binding) {
            selectAllCheckBox.isChecked = model.items.isNotEmpty() && selected == model.items.size
            selectAllCheckBox.isEnabled = !busy && model.items.isNotEmpty()
            selectionCountText.text = activity.getString(
                R.string.export_selected_count,
                selected,
                model.items.size,
            )
            exportSelectedButton.isEnabled = !busy && selected > 0
            deleteSelectedButton.isEnabled = !busy && selected > 0
            chooseExportFolderButton.isEnabled = !busy
            exportFolderText.text = model.folder
                ?.let {
                    activity.getString(
                        R.string.export_folder_value,
                        DocumentsContract.getTreeDocumentId(it),
                    )
                }
                ?: activity.getString(R.string.export_folder_unset)
            exportProgress.visibility = if (state.running) View.VISIBLE else View.GONE
            // Max is at least 1 so a zero total still gives the bar a positive range.
            exportProgress.max = state.total.coerceAtLeast(1)
            exportProgress.progress = state.index
            exportProgressText.visibility = if (state.running) View.VISIBLE else View.GONE
            // state.index counts from zero, so one is added for display and capped at total; e.g.
            // index 4 of total 5 reads 5 of 5, and index 5 also reads 5 of 5.
            exportProgressText.text = activity.getString(
                if (state.operation == FileOperation.DELETE) R.string.delete_progress
                else R.string.export_progress,
                (state.index + 1).coerceAtMost(state.total),
                state.total,
                state.currentName,
            )
            cancelExportButton.visibility = if (state.running) View.VISIBLE else View.GONE
            // Stays disabled while a cancel is pending, matching the immediate disable in the
            // click handler.
            cancelExportButton.isEnabled = !model.cancelling
        }
    }
}
