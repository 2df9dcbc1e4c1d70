/*
 * Runs one decryption session for a picked source document. It looks up a display name, decrypts
 * the stream on a single background thread into prepared media, exports that media to a target
 * document, and tears it all down on close. UI state lives in the LiveData and is written only on
 * the main thread. Background results are posted back and dropped unless the generation captured
 * at start still matches. Screen-off, backgrounding and an overdue external picker all end in
 * closeSession, which bumps the generation, sets the current cancellation flag and hands the
 * stream and media to the cleanup executor.
 */
package com.obnelor.app.decryptor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.obnelor.app.R
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class DecryptorViewModel(app: Application, private val saved: SavedStateHandle) : AndroidViewModel(app) {
    // A leftover "had_session" flag means the process died while a session was open.
    val state = MutableLiveData(DecryptorState(message = if (saved.get<Boolean>("had_session") == true) R.string.decryptor_session_expired else 0))
    /**
     * A single-thread executor runs name lookups, decrypts and exports one at a time, in the order
     * they were submitted.
     */
    private val resolver = app.contentResolver; private val worker = Executors.newSingleThreadExecutor()
    private val cleanup = DecryptorCleanup.executor
    private val main = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is both posted and removed, so removeCallbacks in the picker
     * setter can cancel a pending timeout.
     */
    private val pickerTimeout = Runnable { expireExternalPickerSession() }
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) closeForScreenOff()
        }
    }
    // Bumped on every close so results posted by stale background work are ignored.
    private var cancellation = AtomicBoolean(false); private var generation = 0
    /**
     * Set on the worker and read by closeSession on the main thread, which closes it to end a
     * decrypt that is still running.
     */
    @Volatile private var activeInput: InputStream? = null
    var selectedUri: Uri? = null; private set; var selectedName = ""; private set
    var media: PreparedMedia? = null; private set
    var exportAttempted = false; private set
    var exportSucceeded = false; private set
    var externalPickerPending = false
        set(value) {
            // Any pending timeout is removed before a new one may be posted, so every assignment
            // restarts the timer, and setting false only cancels it.
            field = value; main.removeCallbacks(pickerTimeout)
            // An open session is closed if the external picker does not return within two minutes.
            if (value && (media != null || busy)) main.postDelayed(pickerTimeout, 120_000L)
        }
    fun selectSource(uri: Uri) = run {
        if (busy) return@run
        // The last path segment, capped at 160 characters, is shown until the queried display name
        // arrives.
        closeSession(message = 0); selectedUri = uri; selectedName = uri.lastPathSegment.orEmpty().takeLast(160)
        state.value = DecryptorState(); val expected = generation
        worker.execute {
            val name = runCatching { resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } }.getOrNull()
            main.post {
                // The name is applied only if no close happened and the same URI is still
                // selected. Reassigning the state value re-notifies observers so they can read the
                // new name.
                if (generation == expected && selectedUri == uri && name != null) { selectedName = name.take(240); state.value = state.value }
            }
        }
    }
    fun open(password: CharArray) {
        // The password is zeroed on every early return as well as after the decrypt.
        val source = selectedUri ?: return password.fill('\u0000')
        if (busy) return password.fill('\u0000'); closeSession(message = 0)
        // Each run gets its own flag, so a flag set by an earlier close stays set while the new
        // run starts uncancelled.
        val expected = generation; val cancelled = AtomicBoolean(false); cancellation = cancelled; exportSucceeded = false; exportAttempted = false; saved["had_session"] = true
        state.value = DecryptorState(DecryptorPhase.PREPARING, R.string.decryptor_preparing)
        worker.execute {
            var opened = false
            val result = runCatching {
                val input = resolver.openInputStream(source) ?: error("Cannot open source")
                // Marks whether the failure came from opening the source or from decryption, which
                // selects the error message below.
                opened = true
                activeInput = input
                input.use { stream ->
                    DecryptionEngine.decrypt(stream, password, DecryptorStorage.newSession(getApplication<Application>()), cancelled::get) { done, total ->
                        main.post { if (generation == expected && !cancelled.get()) state.value = DecryptorState(DecryptorPhase.PREPARING, R.string.decryptor_preparing, done, total) }
                    }
                }
            }
            // Zeroed on the worker whether decryption succeeded or threw.
            password.fill('\u0000'); activeInput = null
            main.post {
                // A stale or cancelled run's prepared media is closed on the cleanup executor, not
                // published.
                if (generation == expected && !cancelled.get()) {
                    result.onSuccess { prepared -> media = prepared; state.value = DecryptorState(DecryptorPhase.READY, R.string.decryptor_ready, prepared.segments.size, prepared.segments.size) }
                    result.onFailure { 
                        saved["had_session"] = false
                        state.value = DecryptorState(message = if (opened) R.string.decryptor_error else R.string.decryptor_source_error)
                    }
                } else result.getOrNull()?.let { temporary -> cleanup.execute { temporary.close() } }
            }
        }
    }
    fun exportTo(target: Uri) {
        // Writing onto the source document itself is refused before any work starts.
        if (sameDocument(selectedUri, target)) { state.value = state.value?.copy(message = R.string.decryptor_export_error); return }
        val prepared = media
        if (prepared == null || busy) { state.value = state.value?.copy(message = R.string.decryptor_session_expired); return }
        val expected = generation; val cancelled = AtomicBoolean(false); cancellation = cancelled
        exportAttempted = true
        state.value = DecryptorState(DecryptorPhase.SAVING, R.string.decryptor_exporting)
        worker.execute {
            val result = runCatching { Mp4Exporter.export(prepared, resolver, target, cancelled::get) }
            main.post {
                // Only the generation is checked here. A finished export returns to READY showing
                // the full segment count, for example 12 of 12.
                if (generation == expected) {
                    if (result.isSuccess) exportSucceeded = true
                    state.value = DecryptorState(DecryptorPhase.READY, if (result.isSuccess) R.string.decryptor_saved else R.string.decryptor_export_error, prepared.segments.size, prepared.segments.size)
                }
            }
        }
    }
    fun closeSession(message: Int = R.string.decryptor_closed) {
        externalPickerPending = false
        // The generation is bumped first so results already queued on the main thread are ignored.
        generation++; cancellation.set(true); val input = activeInput; val value = media; media = null; saved["had_session"] = false
        // Closing happens on the cleanup executor, off the main thread. A failure while closing
        // the stream does not stop the media from being closed.
        if (input != null || value != null) cleanup.execute { runCatching { input?.close() }; value?.close() }
        state.value = DecryptorState(DecryptorPhase.CLOSED, message)
    }
    fun closeForBackground() { if (media != null || busy) closeSession(R.string.decryptor_background_closed) }
    internal fun closeForScreenOff() { if (media != null || busy) closeSession(R.string.decryptor_background_closed) }
    internal fun expireExternalPickerSession() {
        if (!externalPickerPending) return
        externalPickerPending = false
        if (media != null || busy) closeSession(R.string.decryptor_session_expired)
    }
    /**
     * Busy means a decrypt or an export owns the worker; every entry point checks it before
     * starting.
     */
    val busy get() = state.value?.phase in setOf(DecryptorPhase.PREPARING, DecryptorPhase.SAVING)
    /**
     * Property initializers run before this block, so state has already read the previous
     * had_session value before it is reset here.
     */
    init { saved["had_session"] = false; ContextCompat.registerReceiver(app, screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED) }
    /**
     * The receiver is unregistered and the session is closed before the worker is shut down.
     */
    override fun onCleared() { runCatching { getApplication<Application>().unregisterReceiver(screenOffReceiver) }; closeSession(); worker.shutdown(); super.onCleared() }
    companion object {
        fun sameDocument(source: Uri?, target: Uri): Boolean {
            if (source == null) return false
            val selected = source.normalizeScheme(); val chosen = target.normalizeScheme()
            if (selected == chosen) return true
            // Two content URIs from one authority whose paths differ can still name the same
            // document, so their document IDs are compared. A URI without a document ID counts as
            // different.
            if (selected.scheme != "content" || chosen.scheme != "content" || selected.authority != chosen.authority) return false
            val selectedId = runCatching { DocumentsContract.getDocumentId(selected) }.getOrNull() ?: return false
            val chosenId = runCatching { DocumentsContract.getDocumentId(chosen) }.getOrNull() ?: return false
            return selectedId == chosenId
        }
    }
}
