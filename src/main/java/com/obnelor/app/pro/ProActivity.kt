/*
 * Runs the encrypted recording screen. It owns a ProRecorderEngine bound to the preview view and
 * handles the engine's callbacks to set button states, show status text and track whether the
 * camera is ready. Camera and microphone permissions must be granted before the engine starts,
 * either from the permission result or on each resume. A start dialog collects a file name and
 * password, passes a copy of the password with the current settings in a RecordingRequest, then
 * wipes its own buffers. Settings are loaded from ProSettingsStore at creation, edited in a
 * dialog, saved back and shown in a summary line.
 */
package com.obnelor.app.pro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.obnelor.app.R
import com.obnelor.app.ScreenActivity
import com.obnelor.app.databinding.ActivityProBinding
import com.obnelor.app.databinding.DialogProSettingsBinding
import com.obnelor.app.databinding.DialogProStartBinding
import com.obnelor.app.decryptor.DecryptorActivity
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale

class ProActivity : ScreenActivity(), ProRecorderEngine.Listener {
    private lateinit var binding: ActivityProBinding
    private lateinit var recorderEngine: ProRecorderEngine

    /**
     * Replaced by the stored settings in onCreate and by the settings dialog. Each recording
     * request takes whatever value is current when Start is pressed.
     */
    private var currentSettings = ProSettings()
    /**
     * Changed only through onCameraAvailabilityChanged. It gates the record and camera-switch
     * buttons, but the change only shows at the next onUiStateChanged call.
     */
    private var cameraReady = false
    /**
     * Registered as a field initializer, because the result API requires registration before the
     * activity is started. The result counts as granted only if every required permission maps to
     * true. A denied or dismissed prompt resets the buttons to the idle state.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = requiredPermissions().all { result[it] == true }
            if (granted) {
                recorderEngine.start()
            } else {
                showToast(getString(R.string.need_permissions))
                onUiStateChanged(isRecording = false, isBusy = false)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blocks screenshots and screen capture of this screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityProBinding.inflate(layoutInflater)
        setScreenContent(binding.root)

        // Loaded before the engine is built and before updateSettingsSummary reads it.
        currentSettings = ProSettingsStore.load(this)
        recorderEngine = ProRecorderEngine(
            context = this,
            preview = binding.proPreviewView,
            listener = this
        )

        binding.proRecordButton.setOnClickListener { showStartDialog() }
        binding.proStopButton.setOnClickListener { recorderEngine.stopRecording() }
        binding.proFilesButton.setOnClickListener {
            startActivity(Intent(this, ProFilesActivity::class.java))
        }
        binding.proSettingsButton.setOnClickListener { showSettingsDialog() }
        binding.proCameraSwitchButton.setOnClickListener { recorderEngine.toggleCamera() }
        binding.proDecryptorButton.setOnClickListener {
            startActivity(Intent(this, DecryptorActivity::class.java))
        }
        binding.regularModeButton.setOnClickListener { finish() }

        updateSettingsSummary()
        // Sets the idle state. Record stays disabled until the engine reports the camera ready and
        // this method runs again.
        onUiStateChanged(isRecording = false, isBusy = false)
        // Permissions are requested only here. Once they exist, onResume starts the engine, so
        // start can be reached both from the permission result and from onResume.
        if (!hasAllPermissions()) {
            permissionLauncher.launch(requiredPermissions())
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasAllPermissions()) {
            recorderEngine.start()
        }
    }

    override fun onStop() {
        // Pauses instead of stopping, so onResume can start the engine again. The full stop
        // happens only in onDestroy.
        recorderEngine.pause()
        super.onStop()
    }

    override fun onDestroy() {
        recorderEngine.stop()
        super.onDestroy()
    }

    override fun onStatusChanged(message: String) {
        binding.proStatusText.text = message
    }

    override fun onUiStateChanged(isRecording: Boolean, isBusy: Boolean) {
        // Record needs a ready camera and neither recording nor busy, while Stop depends only on
        // isRecording. Every other control is locked while recording or busy.
        binding.proRecordButton.isEnabled = cameraReady && !isRecording && !isBusy
        binding.proStopButton.isEnabled = isRecording
        binding.proFilesButton.isEnabled = !isRecording && !isBusy
        binding.proDecryptorButton.isEnabled = !isRecording && !isBusy
        binding.proSettingsButton.isEnabled = !isRecording && !isBusy
        binding.proCameraSwitchButton.isEnabled = cameraReady && !isRecording && !isBusy
        binding.regularModeButton.isEnabled = !isRecording && !isBusy
        // Keeps the display awake only while recording or busy work is under way.
        if (isRecording || isBusy) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onSessionFinished(file: File) {
        binding.proStatusText.text = getString(R.string.pro_recording_finished, file.name)
        showToast(getString(R.string.pro_recording_saved_to_private, file.name))
    }

    override fun onSessionError(message: String) {
        binding.proStatusText.text = message
        showToast(message)
    }

    override fun onCameraFacingChanged(isFront: Boolean) {
        binding.proCameraSwitchButton.text = getString(
            if (isFront) R.string.camera_front_button else R.string.camera_back_button
        )
    }

    override fun onCameraAvailabilityChanged(ready: Boolean) {
        cameraReady = ready
    }

    private fun showStartDialog() {
        val dialogBinding = DialogProStartBinding.inflate(layoutInflater)
        dialogBinding.proFileNameEditText.setText(defaultProFileName())
        dialogBinding.proStartStatsText.text = getString(
            R.string.pro_start_stats,
            currentSettings.segmentDurationSeconds,
            formatBytes(ProStorage.availableStorageBytes(this))
        )
        dialogBinding.proGeneratePasswordButton.setOnClickListener {
            val password = generateStrongPassword()
            // The generated characters go into the field as a String, and then the array is
            // overwritten with zeros.
            dialogBinding.proPasswordEditText.setText(password.concatToString())
            password.fill('\u0000')
        }
        // Local to this dialog instance, so each new dialog opens with the password hidden.
        var isPasswordVisible = false
        dialogBinding.proTogglePasswordButton.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            dialogBinding.proPasswordEditText.inputType = if (isPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Places the cursor at the end of the text after the input type changes.
            dialogBinding.proPasswordEditText.setSelection(
                dialogBinding.proPasswordEditText.text?.length ?: 0
            )
            dialogBinding.proTogglePasswordButton.text = if (isPasswordVisible) {
                getString(R.string.hide_password_button)
            } else {
                getString(R.string.show_password_button)
            }
        }

        // Both buttons get null listeners here. The positive one is replaced in the show listener,
        // so a click with an empty password leaves the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.pro_start_dialog_title))
            .setView(dialogBinding.root)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.pro_start_button), null)
            .create()
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why this is
            // done inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val password = editableToCharArray(dialogBinding.proPasswordEditText.text)
                if (password.isEmpty()) {
                    dialogBinding.proPasswordEditText.error = getString(R.string.password_required)
                    return@setOnClickListener
                }
                // The engine receives its own copy of the password. The local array and the
                // field's text are cleared right after this call returns.
                recorderEngine.startRecording(
                    ProRecorderEngine.RecordingRequest(
                        displayName = dialogBinding.proFileNameEditText.text?.toString().orEmpty(),
                        passwordChars = password.copyOf(),
                        settings = currentSettings
                    )
                )
                clearEditable(dialogBinding.proPasswordEditText.text)
                password.fill('\u0000')
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun showSettingsDialog() {
        val settingsBinding = DialogProSettingsBinding.inflate(layoutInflater)
        settingsBinding.proSegmentLengthEditText.setText(currentSettings.segmentDurationSeconds.toString())
        settingsBinding.proStrictVerificationCheckBox.isChecked = currentSettings.strictVerification
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pro_settings_title))
            .setView(settingsBinding.root)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.pro_save_settings_button)) { _, _ ->
                val segmentDuration = settingsBinding.proSegmentLengthEditText.text
                    ?.toString()
                    ?.toIntOrNull()
                    ?.coerceIn(1, 20) ?: 10
                currentSettings = ProSettings(
                    segmentDurationSeconds = segmentDuration,
                    strictVerification = settingsBinding.proStrictVerificationCheckBox.isChecked
                )
                // Saved at once, so the next onCreate loads the same values.
                ProSettingsStore.save(this, currentSettings)
                updateSettingsSummary()
            }
            .show()
    }

    private fun updateSettingsSummary() {
        binding.proSettingsSummaryText.text = getString(
            R.string.pro_settings_summary,
            currentSettings.segmentDurationSeconds,
            if (currentSettings.strictVerification) {
                getString(R.string.pro_strict_enabled)
            } else {
                getString(R.string.pro_strict_disabled)
            }
        )
    }

    private fun hasAllPermissions(): Boolean {
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requiredPermissions(): Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )

    private fun defaultProFileName(): String {
        // Produces PRO_ followed by year, month and day, an underscore, then a 24-hour time with
        // seconds. The default locale is used for formatting.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        return "PRO_${formatter.format(System.currentTimeMillis())}"
    }

    /**
     * Each character is drawn independently from the alphabet with SecureRandom. The alphabet
     * leaves out I, O, l, 0 and 1.
     */
    private fun generateStrongPassword(length: Int = 24): CharArray {
        val random = SecureRandom()
        return CharArray(length) {
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%^&*()-_=+"
            alphabet[random.nextInt(alphabet.length)]
        }
    }

    /**
     * Copies the characters one by one without calling toString, so the password never becomes a
     * String here. A null field gives an empty array, which the caller treats as no password.
     */
    private fun editableToCharArray(editable: Editable?): CharArray {
        if (editable == null) return charArrayOf()
        return CharArray(editable.length) { index -> editable[index] }
    }

    private fun clearEditable(editable: Editable?) {
        // Replaces the whole range with nothing, which empties the field in place.
        editable?.replace(0, editable.length, "")
    }

    /**
     * Below 1024 the value is printed as whole bytes. Otherwise it is divided by 1024 until it is
     * under 1024 or reaches TB. For example, 1,572,864 gives 1536 KB, then 1.50 MB. Locale.US
     * keeps the decimal separator a period.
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

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
