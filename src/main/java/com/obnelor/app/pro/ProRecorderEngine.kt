/*
 * Records video in short plain segments through CameraX and feeds each finished segment to a
 * single-thread executor, which appends it to an encrypted writer and later seals or aborts that
 * writer. startRecording creates the writer on the executor. Once it exists, nextSegment chains
 * segments: each Finalize event queues encryption of its file and starts the next segment, or
 * hands over to maybeFinish. maybeFinish waits until a stop was requested, writer creation is
 * done, no segment is recording and no encryption is pending. It then finishes the file and
 * rebinds or releases the camera. Executor results come back through main.post before they change
 * the session flags and counters.
 */
package com.obnelor.app.pro

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.obnelor.app.CameraSession
import com.obnelor.app.R
import com.obnelor.app.ScreenActivity
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ProRecorderEngine(
    private val context: ScreenActivity,
    preview: PreviewView,
    private val listener: Listener,
) {
    /**
     * Every callback is skipped once stop() has set destroyed.
     */
    interface Listener {
        fun onCameraFacingChanged(isFront: Boolean)
        fun onCameraAvailabilityChanged(ready: Boolean)
        fun onUiStateChanged(isRecording: Boolean, isBusy: Boolean)
        fun onStatusChanged(message: String)
        fun onSessionFinished(file: File)
        fun onSessionError(message: String)
    }

    /**
     * The engine zeroes passwordChars, either when it rejects the request or once writer creation
     * has succeeded or failed.
     */
    class RecordingRequest(val displayName: String, val passwordChars: CharArray, val settings: ProSettings)

    private val main = Handler(context.mainLooper)
    /**
     * A single thread runs writer creation, appends and finish in the order they were queued, so
     * segments are appended in recording order and finish runs after every queued append.
     */
    private val crypto: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The first callback stores the bound VideoCapture and its facing and marks the camera ready.
     * The second clears capture and reports the failure.
     */
    private val camera = CameraSession(
        context,
        preview,
        { video, front ->
            capture = video
            this.front = front
            if (!destroyed) listener.onCameraFacingChanged(front)
            status(R.string.ready_to_record)
            ui()
        },
        {
            capture = null
            reportError(R.string.camera_start_failed)
            ui()
        },
    )

    /**
     * Non-null only while a bind has succeeded and the camera was not released since;
     * startRecording and nextSegment need it.
     */
    private var capture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var writer: ProCrypto.ProEncryptedFileWriter? = null
    private var settings = ProSettings()

    private var front = false
    private var resumed = false
    private var destroyed = false
    /**
     * True from startRecording until the finish result is posted or writer creation fails; while
     * set, start() and toggleCamera() do not rebind the camera.
     */
    private var active = false
    private var initializing = false
    /**
     * Keeps maybeFinish from queuing finish twice while the first finish is still running.
     */
    private var finishing = false
    /**
     * Once set, no new segment is started and the session heads toward maybeFinish.
     */
    private var stopRequested = false
    /**
     * Set when a segment fails to encrypt, so maybeFinish aborts the file instead of saving it.
     */
    private var fatalError = false
    private var nextIndex = 0
    /**
     * Segments queued on the executor whose result has not been posted back yet.
     */
    private var pendingEncryption = 0
    private var encryptedSegments = 0
    private var startedAt = 0L
    private var sessionId = ""

    /**
     * During an active session the camera is not rebound here; maybeFinish or the writer-failure
     * path binds it when the session ends.
     */
    fun start() {
        if (destroyed) return
        resumed = true
        if (!active) {
            capture = null
            camera.bind(front)
        }
        ui()
    }

    fun pause() {
        resumed = false
        if (active) stopRecording()
        // If a segment is still recording, its Finalize handler releases the camera instead.
        if (recording == null) releaseCamera()
    }

    fun stop() {
        destroyed = true
        pause()
        // With a session active, shutdown waits until maybeFinish or the writer-failure path posts
        // its result.
        if (!active) crypto.shutdown()
    }

    fun toggleCamera() {
        if (active || !resumed) return
        front = !front
        capture = null
        camera.bind(front)
        ui()
    }

    /**
     * A rejected request still zeroes the password and reports that the camera is starting.
     */
    fun startRecording(request: RecordingRequest) {
        if (active || capture == null || !resumed || destroyed) {
            request.passwordChars.fill('\u0000')
            reportError(R.string.camera_starting)
            return
        }
        ProStorage.cleanupWorkingFiles(context)
        ProStorage.beginSession()
        active = true
        initializing = true
        finishing = false
        stopRequested = false
        fatalError = false
        nextIndex = 0
        encryptedSegments = 0
        pendingEncryption = 0
        settings = request.settings
        sessionId = ProStorage.generateSessionId()
        // Baseline for each segment's ptsOffset.
        startedAt = SystemClock.elapsedRealtime()
        status(R.string.pro_recording_starting)
        ui()
        crypto.execute {
            val result = runCatching {
                val output = ProStorage.createEncryptedOutput(context, request.displayName)
                try {
                    ProCrypto.createWriter(output, request.passwordChars, settings)
                } catch (error: Exception) {
                    // Removes the partial output before rethrowing, so result becomes a failure.
                    output.partialFile.delete()
                    throw error
                }
            }
            // The password is no longer needed once the writer exists (or failed).
            request.passwordChars.fill('\u0000')
            main.post {
                initializing = false
                result.onSuccess {
                    writer = it
                    // A stop or pause during writer creation skips recording entirely. A pause on
                    // an active session already set stopRequested through stopRecording.
                    if (stopRequested || !resumed) maybeFinish() else nextSegment()
                }
                result.onFailure {
                    // maybeFinish will not run for this session, so the session is closed here.
                    active = false
                    ProStorage.endSession()
                    reportError(R.string.pro_create_recording_failed)
                    // A pause during writer creation released the camera; a resume since then did
                    // not bind it while the session was active.
                    if (resumed && capture == null) camera.bind(front)
                    ui()
                    if (destroyed) crypto.shutdown()
                }
            }
        }
    }

    fun stopRecording() {
        if (!active) return
        stopRequested = true
        status(R.string.pro_finalizing)
        // Stopping the segment leads to its Finalize event, which encrypts it and calls
        // maybeFinish. The direct call covers the case where no segment is recording.
        recording?.stop()
        maybeFinish()
        ui()
    }

    @SuppressLint("MissingPermission")
    private fun nextSegment() {
        // stopRequested is set so that maybeFinish's guard lets the finish go ahead.
        if (!active || stopRequested || !resumed) {
            stopRequested = true
            maybeFinish()
            return
        }
        // Encryption cannot keep up with recording; stop instead of piling up plain segments.
        if (pendingEncryption >= 2) {
            stopRequested = true
            reportError(R.string.pro_device_too_slow)
            maybeFinish()
            return
        }
        val video = capture
        if (video == null) {
            stopRequested = true
            maybeFinish()
            return
        }
        // ptsOffset is the time since session start, e.g. started at 5,000 ms and now 25,400 ms
        // gives 20,400.
        val index = nextIndex++
        val ptsOffset = SystemClock.elapsedRealtime() - startedAt
        val file = ProStorage.createPlainSegmentFile(context, sessionId, index)
        var stopAtLimit = false
        try {
            // The explicit check satisfies the lint suppression; the exception is handled by the
            // catch below.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("Camera and microphone permissions are required")
            }
            recording = video.output.prepareRecording(
                context,
                FileOutputOptions.Builder(file).build(),
            ).withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> {
                            // Stops at once if a stop or pause happened between prepare and Start.
                            if (stopRequested || !resumed) recording?.stop()
                            status(R.string.pro_recording_active, index + 1)
                            ui()
                        }

                        is VideoRecordEvent.Status -> {
                            // End the segment once it reaches the configured length.
                            val nanos = event.recordingStats.recordedDurationNanos
                            // Setting 10 gives 10,000,000,000 ns; a stored 0 is treated as 1 s and
                            // 30 as 20 s.
                            val maxNanos = settings.segmentDurationSeconds.coerceIn(1, 20) * 1_000_000_000L
                            if (
                                !stopAtLimit &&
                                event.recordingStats.numBytesRecorded > 0 &&
                                nanos >= maxNanos
                            ) {
                                // Status events keep arriving until Finalize, so the flag makes
                                // stop() run once per segment.
                                stopAtLimit = true
                                recording?.stop()
                            }
                        }

                        is VideoRecordEvent.Finalize -> {
                            // Cleared first so maybeFinish's recording != null guard can pass.
                            recording = null
                            // ERROR_SOURCE_INACTIVE still counts as a usable segment when bytes
                            // were written.
                            val success = file.length() > 0 &&
                                event.recordingStats.numBytesRecorded > 0 &&
                                (
                                    event.error == VideoRecordEvent.Finalize.ERROR_NONE ||
                                        event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE
                                    )
                            // A stop requested before any data arrived is not reported as an error.
                            val expectedShutdown = stopRequested &&
                                event.error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA
                            if (success) {
                                // The duration is truncated to milliseconds, at least 1:
                                // 9,987,654,321 ns becomes 9987.
                                encryptSegment(
                                    file = file,
                                    index = index,
                                    offset = ptsOffset,
                                    durationMillis = (
                                        event.recordingStats.recordedDurationNanos / 1_000_000L
                                        ).coerceAtLeast(1L).toInt(),
                                )
                            } else {
                                // A failed segment ends the session instead of leaving a gap.
                                file.delete()
                                stopRequested = true
                                if (!expectedShutdown) {
                                    Log.w("ProRecorder", "Segment finalization failed: ${event.error}", event.cause)
                                    reportError(R.string.pro_segment_start_failed)
                                }
                            }
                            // After a pause the camera can only be released once no segment is
                            // recording.
                            if (!resumed) releaseCamera()
                            if (stopRequested || !resumed) maybeFinish() else nextSegment()
                        }
                    }
                }
        } catch (error: Exception) {
            // Any failure to start a segment ends the session like a failed Finalize.
            Log.w("ProRecorder", "Cannot start segment", error)
            file.delete()
            recording = null
            stopRequested = true
            reportError(R.string.pro_segment_start_failed)
            maybeFinish()
        }
    }

    private fun encryptSegment(file: File, index: Int, offset: Long, durationMillis: Int) {
        val activeWriter = writer
        // A segment that finishes after maybeFinish took the writer has nowhere to go and is
        // dropped.
        if (activeWriter == null) {
            file.delete()
            return
        }
        // Counted before queuing, so maybeFinish waits for this append.
        pendingEncryption++
        crypto.execute {
            val result = runCatching {
                activeWriter.appendSegment(
                    sourceFile = file,
                    metadata = ProCrypto.SegmentAppendMetadata(index, offset, durationMillis),
                    strictVerification = settings.strictVerification,
                )
            }
            // The plain file is deleted whether the append succeeded or failed.
            file.delete()
            main.post {
                pendingEncryption--
                result.onSuccess {
                    encryptedSegments++
                    status(R.string.pro_segment_encrypted, index + 1)
                }
                result.onFailure {
                    Log.w("ProRecorder", "Cannot encrypt segment", it)
                    fatalError = true
                    reportError(R.string.pro_segment_encrypt_failed)
                    // Stops the segment being recorded; maybeFinish then aborts because fatalError
                    // is set.
                    stopRecording()
                }
                // Whichever pending append finishes last lets maybeFinish proceed.
                maybeFinish()
                ui()
            }
        }
    }

    private fun maybeFinish() {
        // Proceeds only when a stop was requested and nothing else is running: no writer creation,
        // recording, pending encryption or finish in progress.
        if (!active || !stopRequested || initializing || recording != null || pendingEncryption > 0 || finishing) {
            return
        }
        finishing = true
        val finishWriter = writer
        // Clearing writer makes any later encryptSegment call drop its file.
        writer = null
        // Three encrypted segments and no error gives save = true; zero segments or any encryption
        // failure aborts.
        val save = !fatalError && encryptedSegments > 0
        crypto.execute {
            val result = runCatching {
                if (save) {
                    checkNotNull(finishWriter).finish()
                } else {
                    finishWriter?.abort()
                    // Throwing turns an unsaved session into a failure result, so it is reported
                    // as a finalize error.
                    throw IllegalStateException("No complete recording")
                }
            }
            result.onFailure {
                // A failed finish is also aborted.
                runCatching { finishWriter?.abort() }
            }
            main.post {
                active = false
                finishing = false
                ProStorage.endSession()
                if (!destroyed) {
                    result.onSuccess { listener.onSessionFinished(it) }
                    result.onFailure { reportError(R.string.pro_finalize_failed) }
                }
                // The camera was kept or released during the session; it is rebound only if the
                // screen is still resumed.
                if (resumed && !destroyed) {
                    capture = null
                    camera.bind(front)
                } else {
                    releaseCamera()
                }
                ui()
                if (destroyed) crypto.shutdown()
            }
        }
    }

    private fun releaseCamera() {
        camera.release()
        capture = null
    }

    private fun status(resource: Int, vararg args: Any) {
        if (!destroyed) listener.onStatusChanged(context.getString(resource, *args))
    }

    private fun reportError(resource: Int) {
        if (!destroyed) listener.onSessionError(context.getString(resource))
    }

    private fun ui() {
        if (destroyed) return
        listener.onCameraAvailabilityChanged(resumed && capture != null)
        // isRecording holds only while active, not stopping and not initializing; isBusy covers
        // initializing, finishing and stopping.
        listener.onUiStateChanged(active && !stopRequested && !initializing, initializing || finishing || active && stopRequested)
    }
}
