/*
 * Records video from the device camera into a plain file, then offers a dialog to preview, rename,
 * discard or password-encrypt that recording. Once both permissions are granted, startCamera binds
 * a CameraSession, whose ready callback supplies the VideoCapture that recording needs.
 * startRecording prepares a file-backed recording, and the Finalize event decides whether it
 * counts as saved; a saved one becomes lastSavedVideo and raises pendingOptions, so the options
 * dialog opens at once if resumed, or on the next onResume. Encryption runs on a single background
 * thread: it encrypts into a temp file, copies that to the encrypted target, then may delete the
 * original. The fields activeRecording, videoCapture, resumed and busyWork together decide which
 * buttons are enabled and whether the camera may be rebound.
 */
package com.obnelor.app

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import com.obnelor.app.databinding.ActivityMainBinding
import com.obnelor.app.databinding.DialogRecordingOptionsBinding
import com.obnelor.app.decryptor.DecryptorActivity
import com.obnelor.app.pro.ProActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns the camera lifecycle, the recording state and the post-recording workflow, and keeps views
 * in step through updateUi.
 */
class MainActivity : ScreenActivity() {
    companion object {
        /**
         * Shared by every instance and used only by generateStrongPassword.
         */
        private val secureRandom = SecureRandom()
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var cameraSession: CameraSession
    /**
     * Null means the camera is not bound or not ready yet. It is cleared before each rebind, on
     * failure and on release, and startRecording refuses to start while it is null.
     */
    private var videoCapture: VideoCapture<Recorder>? = null

    /**
     * Non-null from the start of recording until its Finalize event. While it is set, camera
     * rebinding and camera switching are skipped.
     */
    private var activeRecording: Recording? = null

    private lateinit var cameraExecutor: ExecutorService

    /**
     * The file target of the recording in progress. resolveSavedTarget reads it once and clears
     * it.
     */
    private var pendingVideoTarget: SavedVideoTarget? = null

    /**
     * The recording that the options dialog acts on. It is cleared after a discard, an unencrypted
     * save or a successful encryption.
     */
    private var lastSavedVideo: SavedVideoTarget? = null

    /**
     * Set when a recording finalizes successfully. Whoever shows the options dialog first, the
     * Finalize handler or onResume, clears it so the dialog opens only once.
     */
    private var pendingOptions = false

    /**
     * True between onResume and onStop. startCamera does nothing while it is false, and the record
     * button stays disabled.
     */
    private var resumed = false

    /**
     * Holds the last isBusy passed to updateUi. Callbacks pass it back in so that a running
     * encryption keeps the buttons locked.
     */
    private var busyWork = false

    private var isFrontCamera = false

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allGranted = requiredPermissions().all { result[it] == true }
        // Both CAMERA and RECORD_AUDIO must be granted. If the activity is not resumed yet,
        // startCamera returns early and onResume binds the camera later.
        if (allGranted) {
            startCamera()
        } else {
            showToast(getString(R.string.need_permissions))
            updateUi(isRecording = false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setScreenContent(binding.root)
        // Runs before this instance creates any temp file in encryptAndReplaceOriginal.
        AppStorage.cleanupTempFiles(this)
        // Restores the chosen lens after recreation; onSaveInstanceState writes the same "front"
        // key.
        isFrontCamera = savedInstanceState?.getBoolean("front") ?: false
        // The ready callback leaves the status text alone while busyWork is set, so an encryption
        // message is not overwritten by "ready".
        cameraSession = CameraSession(
            activity = this,
            view = binding.previewView,
            ready = { capture, front ->
                videoCapture = capture
                isFrontCamera = front
                updateCameraButtonLabel()
                if (!busyWork) binding.statusText.text = getString(R.string.ready_to_record)
                updateUi(isRecording = activeRecording != null, isBusy = busyWork)
            },
            failed = {
                videoCapture = null
                binding.statusText.text = getString(R.string.camera_error)
                updateUi(isRecording = false, isBusy = busyWork)
            }
        )
        // A single thread, so encryption jobs run one at a time and off the main thread. It is the
        // only background work submitted here.
        cameraExecutor = Executors.newSingleThreadExecutor()

        binding.recordButton.setOnClickListener { startRecording() }
        binding.stopButton.setOnClickListener { stopRecording() }
        binding.filesButton.setOnClickListener {
            startActivity(Intent(this, FileListActivity::class.java))
        }
        binding.proButton.setOnClickListener {
            startActivity(Intent(this, ProActivity::class.java))
        }
        binding.decryptorButton.setOnClickListener {
            startActivity(Intent(this, DecryptorActivity::class.java))
        }
        binding.languageButton.setOnClickListener { showLanguageDialog() }
        binding.cameraSwitchButton.setOnClickListener { toggleCamera() }
        updateUi(isRecording = false)
        updateCameraButtonLabel()

        // When permissions are already granted, no request is made; onResume performs the first
        // bind.
        if (!hasAllPermissions()) {
            permissionLauncher.launch(requiredPermissions())
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Skipped while recording, because onStop lets a running recording finish instead of
        // releasing the camera.
        if (hasAllPermissions() && activeRecording == null) {
            startCamera()
        }
        // Shows a dialog deferred by a Finalize event that arrived while the activity was stopped,
        // unless encryption is still running.
        if (pendingOptions && !busyWork) {
            pendingOptions = false
            showRecordingOptionsDialog()
        }
    }

    /**
     * A running recording is only stopped here. Its Finalize handler then sees resumed == false
     * and releases the camera itself, so releasing here would cut the recording off mid-finalize.
     */
    override fun onStop() {
        resumed = false
        val recording = activeRecording
        if (recording != null) {
            recording.stop()
        } else {
            cameraSession.release()
            videoCapture = null
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("front", isFrontCamera)
        super.onSaveInstanceState(outState)
    }

    /**
     * close() ends any recording still attached; the executor is shut down without waiting, so a
     * queued encryption job may still finish.
     */
    override fun onDestroy() {
        activeRecording?.close()
        cameraSession.release()
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Clearing videoCapture before bind keeps the record button disabled until CameraSession's
     * ready callback supplies a new capture.
     */
    private fun startCamera() {
        if (!resumed) return
        if (activeRecording == null && hasAllPermissions()) {
            videoCapture = null
            updateUi(isRecording = false, isBusy = busyWork)
            cameraSession.bind(isFrontCamera)
        }
    }

    /**
     * Switches the UI to recording before setup, so a failure in the try block must reset the UI
     * and rebind the camera.
     */
    private fun startRecording() {
        if (videoCapture == null) {
            showToast(getString(R.string.camera_starting))
            return
        }
        if (!hasAllPermissions()) {
            permissionLauncher.launch(requiredPermissions())
            return
        }
        binding.statusText.text = getString(R.string.recording_in_progress)
        updateUi(isRecording = true)
        // Locale.US keeps the digits ASCII, and the millisecond field makes two recordings in the
        // same second get different names.
        val timeStamp = SimpleDateFormat(
            "yyyyMMdd_HHmmss_SSS",
            Locale.US
        ).format(System.currentTimeMillis())
        val displayName = "VID_$timeStamp.mp4"
        // Any exception lands here, including the SecurityException from createPendingRecording.
        // pendingVideoTarget may still be null if setup failed before it was assigned.
        try {
            val setup = createPendingRecording(videoCapture!!, displayName)
            pendingVideoTarget = setup.target
            activeRecording = beginRecording(setup.pendingRecording)
        } catch (_: Exception) {
            pendingVideoTarget?.file?.delete()
            pendingVideoTarget = null
            activeRecording = null
            showToast(getString(R.string.recording_not_saved))
            updateUi(isRecording = false)
            startCamera()
        }
    }

    /**
     * Events are delivered on the main executor, so the callback can touch views and fields
     * directly.
     */
    private fun beginRecording(pendingRecording: PendingRecording): Recording {
        return pendingRecording.start(
            ContextCompat.getMainExecutor(this)
        ) { recordEvent ->
            when (recordEvent) {
                is VideoRecordEvent.Start -> {
                    binding.statusText.text = getString(R.string.recording_in_progress)
                }

                is VideoRecordEvent.Finalize -> {
                    // Cleared first, so the startCamera call below is not blocked by the finished
                    // recording.
                    activeRecording = null
                    // Success needs a target, a non-empty file, a non-zero recorded byte count and
                    // one of the four listed error codes.
                    val saved = resolveSavedTarget(recordEvent)
                    // These finalize errors still leave a usable recording behind
                    val success = saved != null &&
                        size(saved) > 0L &&
                        recordEvent.recordingStats.numBytesRecorded > 0L &&
                        (
                            recordEvent.error == VideoRecordEvent.Finalize.ERROR_NONE ||
                                recordEvent.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE ||
                                recordEvent.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED ||
                                recordEvent.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                        )
                    if (success) {
                        lastSavedVideo = saved
                        pendingOptions = true
                    } else if (saved != null && size(saved) == 0L) {
                        saved.file?.delete()
                    }

                    // After onDestroy the views and camera session are released, so only the
                    // bookkeeping above is kept.
                    if (isDestroyed) return@start

                    updateUi(isRecording = false, isBusy = busyWork)
                    binding.statusText.text = getString(
                        if (success) R.string.recording_saved else R.string.recording_error
                    )

                    // When stopped, the camera left bound by onStop is released here, and the
                    // dialog waits for onResume through pendingOptions.
                    if (resumed) {
                        startCamera()
                        if (pendingOptions) {
                            pendingOptions = false
                            showRecordingOptionsDialog()
                        }
                    } else {
                        cameraSession.release()
                        videoCapture = null
                    }
                }
            }
        }
    }

    /**
     * Always consumes pendingVideoTarget. The output URI is used only when there is no file
     * target, and the name falls back from the pending target, to a MediaStore query, to
     * "recording.mp4".
     */
    private fun resolveSavedTarget(recordEvent: VideoRecordEvent.Finalize): SavedVideoTarget? {
        var saved = pendingVideoTarget
        pendingVideoTarget = null
        if (saved?.file == null && recordEvent.outputResults.outputUri != android.net.Uri.EMPTY) {
            val outputUri = recordEvent.outputResults.outputUri
            val displayName = saved?.displayName
                ?: queryDisplayName(outputUri)
                ?: "recording.mp4"
            saved = SavedVideoTarget(
                uri = outputUri,
                file = null,
                displayName = displayName,
                mimeType = "video/mp4"
            )
        }
        return saved
    }

    /**
     * Disabling the stop button at once prevents repeated stop calls. The cleanup itself happens
     * in the Finalize event.
     */
    private fun stopRecording() {
        val recording = activeRecording
        if (recording == null) {
            showToast(getString(R.string.no_active_recording))
            return
        }
        binding.statusText.text = getString(R.string.finishing_recording)
        binding.stopButton.isEnabled = false
        recording.stop()
    }

    /**
     * Ignored while recording. Otherwise the lens flips and the camera is rebound, and the ready
     * callback confirms the actual lens.
     */
    private fun toggleCamera() {
        if (activeRecording != null) return
        isFrontCamera = !isFrontCamera
        updateCameraButtonLabel()
        startCamera()
    }

    /**
     * Permissions are checked again because withAudioEnabled needs RECORD_AUDIO. The exception is
     * caught by startRecording.
     */
    private fun createPendingRecording(
        currentVideoCapture: VideoCapture<Recorder>,
        displayName: String
    ): RecordingSetup {
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Camera and microphone permissions are required")
        }

        val file = AppStorage.createPlainRecordingFile(this, displayName)
        val outputOptions = FileOutputOptions.Builder(file).build()
        val pendingRecording = currentVideoCapture.output
            .prepareRecording(this, outputOptions)
            .withAudioEnabled()

        return RecordingSetup(
            pendingRecording = pendingRecording,
            target = SavedVideoTarget(
                uri = null,
                file = file,
                displayName = displayName,
                mimeType = "video/mp4"
            )
        )
    }

    /**
     * Works on lastSavedVideo as it was when the dialog opened. Every button handler uses this
     * captured source.
     */
    private fun showRecordingOptionsDialog() {
        val source = lastSavedVideo
        if (source == null) {
            showToast(getString(R.string.missing_last_recording))
            return
        }

        val dialogBinding = DialogRecordingOptionsBinding.inflate(layoutInflater)
        // substringBeforeLast drops only the last extension, for example "VID_x.mp4" becomes
        // "VID_x"; a name without a dot is kept whole.
        dialogBinding.fileNameEditText.setText(
            source.displayName.substringBeforeLast('.', source.displayName)
        )
        dialogBinding.recordingStatsText.text = getString(
            R.string.recording_stats,
            formatBytes(size(source)),
            formatBytes(getAvailableStorageBytes())
        )
        // The dialog opens with "delete original" checked, and that choice is passed to the
        // encryption job.
        dialogBinding.deleteOriginalCheckBox.isChecked = true

        // Local to this dialog, so each dialog starts with the password hidden.
        var passwordVisible = false
        dialogBinding.generatePasswordButton.setOnClickListener {
            dialogBinding.passwordEditText.setText(generateStrongPassword())
        }
        dialogBinding.togglePasswordButton.setOnClickListener {
            passwordVisible = !passwordVisible
            // Changing inputType moves the cursor, so the selection is set back to the end of the
            // text.
            dialogBinding.passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or
                if (passwordVisible) {
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            dialogBinding.passwordEditText.setSelection(
                dialogBinding.passwordEditText.text?.length ?: 0
            )
            dialogBinding.togglePasswordButton.setText(
                if (passwordVisible) {
                    R.string.hide_password_button
                } else {
                    R.string.show_password_button
                }
            )
        }

        // The buttons are created with null listeners and wired in setOnShowListener, so a click
        // does not auto-dismiss; that lets validation keep the dialog open. Because it is not
        // cancelable, the user must pick an action.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.recording_options_title))
            .setView(dialogBinding.root)
            .setNeutralButton(getString(R.string.preview_button), null)
            .setNegativeButton(getString(R.string.dont_encrypt_button), null)
            .setPositiveButton(getString(R.string.encrypt_button), null)
            .setCancelable(false)
            .create()

        // The dialog closes only after a successful delete, so a failed discard leaves every
        // option available.
        dialogBinding.discardRecordingButton.setOnClickListener {
            val deleted = deleteTarget(source)
            if (deleted) {
                lastSavedVideo = null
                binding.statusText.text = getString(R.string.recording_discarded)
                showToast(getString(R.string.recording_discarded))
                dialog.dismiss()
            } else {
                showToast(getString(R.string.recording_discard_failed))
            }
        }

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                openVideoPreview(source)
            }

            // The unencrypted path only renames. renameSavedTarget returns the source unchanged
            // when the name already matches.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                val finalName = dialogBinding.fileNameEditText.text?.toString().orEmpty()
                val renamed = renameSavedTarget(source, finalName, "mp4")
                if (renamed == null) {
                    showToast(getString(R.string.rename_failed))
                } else {
                    lastSavedVideo = null
                    binding.statusText.text = getString(R.string.file_saved_without_encryption)
                    showToast(getString(R.string.file_saved_without_encryption))
                    dialog.dismiss()
                }
            }

            // An empty password keeps the dialog open with a field error. The background job gets
            // a copy, which it zeroes after encrypting, while this copy is zeroed here right away.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val finalName = dialogBinding.fileNameEditText.text?.toString().orEmpty()
                val passwordChars = dialogBinding.passwordEditText.text?.toString().orEmpty().toCharArray()

                if (passwordChars.isEmpty()) {
                    dialogBinding.passwordEditText.error = getString(R.string.password_required)
                    return@setOnClickListener
                }
                val passwordCopy = passwordChars.copyOf()
                encryptLatestRecording(
                    source = source,
                    requestedName = finalName,
                    passwordChars = passwordCopy,
                    deleteOriginal = dialogBinding.deleteOriginalCheckBox.isChecked
                )
                dialogBinding.passwordEditText.setText("")
                passwordChars.fill('\u0000')
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * Only MP4 is previewed. A file target is shared through the app's FileProvider authority,
     * with a one-off read grant for the viewer.
     */
    private fun openVideoPreview(target: SavedVideoTarget) {
        if (target.mimeType != "video/mp4") {
            showToast(getString(R.string.preview_only_mp4))
            return
        }

        val shareUri = target.uri ?: target.file?.let { file ->
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        }
        if (shareUri == null) {
            showToast(getString(R.string.preview_file_missing))
            return
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(shareUri, "video/mp4")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Catches the case where no installed app handles video/mp4 viewing.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            showToast(getString(R.string.preview_app_missing))
        }
    }

    /**
     * For example "my clip" becomes "my clip.mp4", and "a/b" becomes "a_b.mp4". A name equal to
     * the current one, ignoring case, returns the source unchanged, and null means the rename
     * failed.
     */
    private fun renameSavedTarget(
        source: SavedVideoTarget,
        requestedName: String,
        extension: String
    ): SavedVideoTarget? {
        val sanitized = sanitizeFileName(requestedName)
        val finalName = if (!sanitized.endsWith(".$extension", ignoreCase = true)) {
            "$sanitized.$extension"
        } else {
            sanitized
        }

        if (finalName.equals(source.displayName, ignoreCase = true)) {
            return source
        }

        // A URI target on API 29+ is renamed through MediaStore's DISPLAY_NAME. Any other target
        // needs a file, and an existing file with the new name is never overwritten.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && source.uri != null) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
            }
            val rows = contentResolver.update(source.uri, values, null, null)
            if (rows > 0) source.copy(displayName = finalName) else null
        } else {
            val file = source.file ?: return null
            val renamed = File(file.parentFile, finalName)
            if (renamed.exists()) null else if (file.renameTo(renamed)) {
                source.copy(file = renamed, displayName = finalName)
            } else {
                null
            }
        }
    }

    /**
     * The busy state disables every button and keeps the screen on until the result is posted back
     * on the main thread.
     */
    private fun encryptLatestRecording(
        source: SavedVideoTarget,
        requestedName: String,
        passwordChars: CharArray,
        deleteOriginal: Boolean
    ) {
        binding.statusText.text = getString(R.string.encrypting_file)
        updateUi(isRecording = false, isBusy = true)

        cameraExecutor.execute {
            val result = runCatching {
                encryptAndReplaceOriginal(
                    source = source,
                    requestedName = requestedName,
                    passwordChars = passwordChars,
                    deleteOriginal = deleteOriginal
                )
            }

            // Zeroed whether encryption succeeded or threw, because runCatching captures the
            // failure.
            passwordChars.fill('\u0000')

            runOnUiThread {
                updateUi(isRecording = false, isBusy = false)
                result.onSuccess { encryptionResult ->
                    binding.statusText.text = getString(
                        R.string.encryption_complete,
                        encryptionResult.encryptedName
                    )
                    showToast(
                        if (encryptionResult.deletedOriginal) {
                            getString(R.string.encrypted_and_deleted)
                        } else {
                            getString(R.string.encrypted_without_deleting_original)
                        }
                    )
                    // Cleared only on success. On failure the source stays in place and the dialog
                    // is already gone.
                    lastSavedVideo = null
                }.onFailure { error ->
                    binding.statusText.text = getString(R.string.encryption_error)
                    showToast(buildSafeEncryptionMessage(error))
                }
            }
        }
    }

    /**
     * Order matters: encrypt into a temp file, verify it, copy it to the real target, verify
     * again, and only then delete the original. A failure at any step therefore leaves the
     * original untouched.
     */
    private fun encryptAndReplaceOriginal(
        source: SavedVideoTarget,
        requestedName: String,
        passwordChars: CharArray,
        deleteOriginal: Boolean
    ): EncryptionResult {
        val encryptedName = buildEncryptedFileName(requestedName)
        val tempFile = AppStorage.createTempFile(this)
        try {
            openInputStreamForTarget(source).use { input ->
                FileOutputStream(tempFile).use { output ->
                    encryptStream(input, output, passwordChars)
                }
            }

            // Output no larger than FileCrypto.HEADER_SIZE has no payload beyond the header, so it
            // is treated as empty.
            if (tempFile.length() <= FileCrypto.HEADER_SIZE) {
                throw IllegalStateException(getString(R.string.encrypted_file_empty))
            }

            val target = createEncryptedTarget(encryptedName)
            try {
                FileInputStream(tempFile).use { encryptedInput ->
                    openOutputStreamForTarget(target).use { output ->
                        encryptedInput.copyTo(output)
                    }
                }

                if (size(target) <= FileCrypto.HEADER_SIZE) {
                    throw IllegalStateException(getString(R.string.encrypted_file_empty))
                }
            } catch (e: Exception) {
                // Do not leave a partial encrypted copy behind
                deleteTarget(target)
                throw e
            }

            // The encrypted copy already exists at this point, so a failed delete reports an error
            // while keeping both files.
            if (deleteOriginal && !deleteTarget(source)) {
                throw IllegalStateException(getString(R.string.original_delete_failed))
            }

            return EncryptionResult(
                encryptedName = encryptedName,
                deletedOriginal = deleteOriginal
            )
        } finally {
            // The temp file holds encrypted data only, and it is removed on every path, whether
            // the job succeeded or threw.
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    private fun encryptStream(input: InputStream, output: OutputStream, passwordChars: CharArray) {
        FileCrypto.encrypt(input, output, passwordChars)
    }

    /**
     * For example "clip" becomes "clip.aes", while "clip.AES" is kept as it is.
     */
    private fun buildEncryptedFileName(requestedName: String): String {
        val sanitized = sanitizeFileName(requestedName)
        return if (sanitized.endsWith(".aes", ignoreCase = true)) {
            sanitized
        } else {
            "$sanitized.aes"
        }
    }

    /**
     * A blank or whitespace-only name becomes VID_ plus a timestamp. Each of \ / : * ? " < > |
     * becomes "_", for example "a:b?c" becomes "a_b_c".
     */
    private fun sanitizeFileName(requestedName: String): String {
        val fallback = "VID_${
            SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(System.currentTimeMillis())
        }"
        val safeName = requestedName.trim().ifBlank { fallback }
        return safeName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    /**
     * Draws each character independently and uniformly with SecureRandom.nextInt from a
     * 70-character alphabet that leaves out I, O, l, 0 and 1.
     */
    private fun generateStrongPassword(length: Int = 22): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%^&*()-_=+"
        val builder = StringBuilder(length)
        for (index in 0 until length) {
            builder.append(alphabet[secureRandom.nextInt(alphabet.length)])
        }
        return builder.toString()
    }

    /**
     * Encrypted output is always a file target with a generic binary MIME type.
     */
    private fun createEncryptedTarget(displayName: String): SavedVideoTarget {
        val file = AppStorage.createEncryptedFile(this, displayName)
        return SavedVideoTarget(
            uri = null,
            file = file,
            displayName = displayName,
            mimeType = "application/octet-stream"
        )
    }

    /**
     * A file target wins. Otherwise a file: URI is opened by its path, and any other URI goes
     * through the ContentResolver.
     */
    private fun openInputStreamForTarget(target: SavedVideoTarget): InputStream {
        target.file?.let { return FileInputStream(it) }
        val uri = target.uri ?: throw IllegalStateException(getString(R.string.missing_source))
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val file = uri.path?.let(::File)
                ?: throw IllegalStateException(getString(R.string.source_open_failed))
            return FileInputStream(file)
        }
        return contentResolver.openInputStream(uri)
            ?: throw IllegalStateException(getString(R.string.source_open_failed))
    }

    /**
     * Resolves the target in the same order as openInputStreamForTarget, and opens a content URI
     * in "w" mode.
     */
    private fun openOutputStreamForTarget(target: SavedVideoTarget): OutputStream {
        target.file?.let { return FileOutputStream(it) }
        val uri = target.uri ?: throw IllegalStateException(getString(R.string.missing_target))
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val file = uri.path?.let(::File)
                ?: throw IllegalStateException(getString(R.string.target_open_failed))
            return FileOutputStream(file)
        }
        return contentResolver.openOutputStream(uri, "w")
            ?: throw IllegalStateException(getString(R.string.target_open_failed))
    }

    /**
     * A file that is already missing counts as deleted. A content URI counts as deleted only if at
     * least one row was removed.
     */
    private fun deleteTarget(target: SavedVideoTarget): Boolean {
        target.file?.let { file ->
            return !file.exists() || file.delete()
        }
        val uri = target.uri ?: return false
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val file = uri.path?.let(::File) ?: return false
            return !file.exists() || file.delete()
        }
        return contentResolver.delete(uri, null, null) > 0
    }

    /**
     * File URIs use their last path segment. Content URIs are queried for DISPLAY_NAME, and null
     * means no row or no such column.
     */
    private fun queryDisplayName(uri: android.net.Uri): String? {
        if (uri.scheme.equals("file", ignoreCase = true)) {
            return uri.lastPathSegment?.substringAfterLast('/')
        }
        val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        contentResolver.query(uri, projection, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                if (nameIndex >= 0) return cursor.getString(nameIndex)
            }
        }
        return null
    }

    /**
     * Returns 0 for a missing file, a missing URI or an unknown descriptor length (negative), so
     * callers can test "> 0" without special cases.
     */
    private fun size(target: SavedVideoTarget): Long {
        target.file?.let { file ->
            return if (file.exists()) file.length() else 0L
        }
        val uri = target.uri ?: return 0L
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val file = uri.path?.let(::File) ?: return 0L
            return if (file.exists()) file.length() else 0L
        }
        val descriptor = contentResolver.openAssetFileDescriptor(uri, "r") ?: return 0L
        return descriptor.use {
            if (it.length >= 0L) it.length else 0L
        }
    }

    private fun getAvailableStorageBytes(): Long {
        return AppStorage.availableStorageBytes(this)
    }

    /**
     * Divides by 1024 at least once and stops at TB, for example 1536 gives "1.50 KB" and 1023
     * gives "1023 B".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unitIndex = -1
        do {
            value /= 1024.0
            unitIndex++
        } while (value >= 1024.0 && unitIndex < units.lastIndex)
        return String.format(Locale.US, "%.2f %s", value, units[unitIndex])
    }

    /**
     * Also records isBusy in busyWork. Recording requires the activity to be resumed, the capture
     * to be ready, and no recording or busy work in progress.
     */
    private fun updateUi(isRecording: Boolean, isBusy: Boolean = false) {
        busyWork = isBusy
        binding.recordButton.isEnabled = resumed && videoCapture != null && !isRecording && !isBusy
        binding.stopButton.isEnabled = isRecording && !isBusy
        binding.filesButton.isEnabled = !isRecording && !isBusy
        binding.decryptorButton.isEnabled = !isRecording && !isBusy
        binding.proButton.isEnabled = !isRecording && !isBusy
        binding.languageButton.isEnabled = !isRecording && !isBusy
        binding.cameraSwitchButton.isEnabled = !isRecording && !isBusy
        if (isRecording || isBusy) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun updateCameraButtonLabel() {
        binding.cameraSwitchButton.text = if (isFrontCamera) {
            getString(R.string.camera_front_button)
        } else {
            getString(R.string.camera_back_button)
        }
    }

    private fun hasAllPermissions(): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requiredPermissions(): Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    /**
     * codes and labels are parallel arrays, so they must keep the same order.
     */
    private fun showLanguageDialog() {
        val codes = arrayOf("pl", "en", "de", "fr", "zh-CN", "ru")
        val labels = arrayOf(
            "Polski",
            "English",
            "Deutsch",
            "Français",
            "中文",
            "Русский"
        )
        // An empty app-locale list means no per-app locale has been set, so the system default is
        // matched instead.
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifBlank {
            Locale.getDefault().toLanguageTag()
        }
        // Matches exactly or by language prefix in either direction, for example "en-US" selects
        // "en" and "zh" selects "zh-CN". With no match, the first entry is checked.
        val checked = codes.indexOfFirst { code ->
            code.equals(current, ignoreCase = true) ||
                current.startsWith(code.substringBefore('-') + "-", ignoreCase = true) ||
                code.startsWith(current.substringBefore('-') + "-", ignoreCase = true)
        }.takeIf { it >= 0 } ?: 0

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.language_dialog_title))
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(codes[which])
                )
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel_button), null)
            .show()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The message is the same for every error, so no exception text reaches the toast.
     */
    private fun buildSafeEncryptionMessage(error: Throwable): String {
        return getString(R.string.encryption_failed_safe)
    }

    /**
     * Holds either a URI or a file. Wherever both could apply, the helpers here check the file
     * first.
     */
    data class SavedVideoTarget(
        val uri: android.net.Uri?,
        val file: File?,
        val displayName: String,
        val mimeType: String
    )

    /**
     * Tells the UI the final encrypted name and which toast to show.
     */
    private data class EncryptionResult(
        val encryptedName: String,
        val deletedOriginal: Boolean
    )

    /**
     * Pairs the prepared recording with the file it will write, so startRecording can track and
     * clean up that file.
     */
    private data class RecordingSetup(
        val pendingRecording: PendingRecording,
        val target: SavedVideoTarget
    )
}
