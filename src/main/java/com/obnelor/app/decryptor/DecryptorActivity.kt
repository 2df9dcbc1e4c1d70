package com.obnelor.app.decryptor

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.obnelor.app.R
import com.obnelor.app.ScreenActivity
import com.obnelor.app.databinding.ActivityDecryptorBinding

class DecryptorActivity : ScreenActivity() {
    private lateinit var binding: ActivityDecryptorBinding
    private lateinit var viewModel: DecryptorViewModel
    private var warningAccepted = false

    // Both pickers leave the screen, so the pending flag keeps onStop from closing the session.
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        viewModel.externalPickerPending = false
        uri?.let(viewModel::selectSource)
    }
    private val createDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
        viewModel.externalPickerPending = false
        uri?.let(viewModel::exportTo)
    }
    private val exitCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Decrypted video is shown here, so screenshots and recents thumbnails are blocked.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityDecryptorBinding.inflate(layoutInflater)
        setScreenContent(binding.root)
        viewModel = ViewModelProvider(this)[DecryptorViewModel::class.java]
        onBackPressedDispatcher.addCallback(this, exitCallback)

        binding.decryptorChooseButton.setOnClickListener {
            viewModel.externalPickerPending = true
            openDocument.launch(arrayOf("*/*"))
        }
        binding.decryptorOpenButton.setOnClickListener { openSelected() }
        binding.decryptorSaveButton.setOnClickListener { confirmSave() }
        binding.decryptorCancelButton.setOnClickListener { viewModel.closeSession() }
        binding.decryptorCloseButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.decryptor_close_title)
                .setMessage(R.string.decryptor_close_confirm)
                .setNegativeButton(R.string.decryptor_stay, null)
                .setPositiveButton(R.string.decryptor_close) { _, _ -> viewModel.closeSession() }
                .show()
        }
        viewModel.state.observe(this) { render(it) }

        // The warning is shown again after recreation unless it was already accepted.
        warningAccepted = savedInstanceState?.getBoolean("warning_accepted") == true
        if (!warningAccepted) {
            AlertDialog.Builder(this)
                .setTitle(R.string.decryptor_warning_title)
                .setMessage(R.string.decryptor_warning)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_button) { _, _ -> finish() }
                .setPositiveButton(R.string.decryptor_warning_accept) { _, _ -> warningAccepted = true }
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("warning_accepted", warningAccepted)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // A configuration change keeps the view model, so the session and its preview go on.
        if (!isChangingConfigurations && !viewModel.externalPickerPending) viewModel.closeForBackground()
        super.onStop()
    }

    override fun onDestroy() {
        binding.privatePreview.release()
        super.onDestroy()
    }

    private fun render(state: DecryptorState) {
        val busy = viewModel.busy
        val media = viewModel.media
        val sessionOpen = media != null || busy
        binding.decryptorSelectedText.text = if (viewModel.selectedUri == null) {
            getString(R.string.decryptor_no_file)
        } else {
            getString(R.string.decryptor_selected_file, viewModel.selectedName)
        }
        // Progress counts finished segments; before the first one only the message is shown.
        binding.decryptorStatusText.text = when {
            state.phase == DecryptorPhase.PREPARING && state.total > 0 -> getString(R.string.decryptor_progress, state.done, state.total)
            state.message != 0 -> getString(state.message)
            else -> ""
        }
        binding.decryptorProgress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.decryptorProgress.isIndeterminate = state.phase != DecryptorPhase.PREPARING || state.total == 0
        binding.decryptorProgress.max = state.total.coerceAtLeast(1)
        binding.decryptorProgress.progress = state.done
        binding.decryptorChooseButton.isEnabled = !busy
        binding.decryptorOpenButton.isEnabled = viewModel.selectedUri != null && !busy
        binding.decryptorSaveButton.isEnabled = state.phase == DecryptorPhase.READY
        binding.decryptorCancelButton.isEnabled = busy
        binding.decryptorCloseButton.isEnabled = sessionOpen
        exitCallback.isEnabled = sessionOpen
        // The preview follows the session: it starts once media is ready and stops when it closes.
        if (media == null) {
            binding.privatePreview.release()
            binding.decryptorSegmentText.text = ""
        } else if (state.phase == DecryptorPhase.READY && binding.privatePreview.media !== media) {
            binding.privatePreview.start(
                media,
                onSegment = { current, total -> binding.decryptorSegmentText.text = getString(R.string.decryptor_segment, current, total) },
                onError = { binding.decryptorStatusText.text = getString(R.string.decryptor_playback_error) }
            )
        }
    }

    private fun openSelected() {
        val password = editableToCharArray(binding.decryptorPasswordEditText.text)
        if (password.isEmpty()) {
            binding.decryptorPasswordEditText.error = getString(R.string.decrypt_password_required)
            return
        }
        // Empties the field so the typed password does not stay in the view's buffer.
        clearEditable(binding.decryptorPasswordEditText.text)
        // The view model takes over the array and wipes it.
        viewModel.open(password)
    }

    private fun confirmSave() {
        AlertDialog.Builder(this)
            .setTitle(R.string.decryptor_export_confirm_title)
            .setMessage(R.string.decryptor_export_confirm)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.decryptor_save) { _, _ ->
                viewModel.externalPickerPending = true
                createDocument.launch("${viewModel.selectedName.substringBeforeLast('.').ifBlank { "video" }}.mp4")
            }
            .show()
    }

    private fun confirmExit() {
        val message = when {
            viewModel.exportSucceeded -> R.string.decryptor_exit_saved
            viewModel.exportAttempted -> R.string.decryptor_exit_export_started
            else -> R.string.decryptor_exit_unsaved
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.decryptor_close_title)
            .setMessage(message)
            .setNegativeButton(R.string.decryptor_stay, null)
            .setPositiveButton(R.string.decryptor_close) { _, _ ->
                viewModel.closeSession()
                finish()
            }
            .show()
    }

    private fun editableToCharArray(editable: Editable?): CharArray {
        if (editable == null) return charArrayOf()
        // Copies character by character so no String copy of the password is created.
        return CharArray(editable.length) { index -> editable[index] }
    }

    private fun clearEditable(editable: Editable?) {
        editable?.replace(0, editable.length, "")
    }
}
