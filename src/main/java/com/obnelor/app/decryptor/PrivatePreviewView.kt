package com.obnelor.app.decryptor

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

/**
 * Plays prepared segments one after another straight from their EphemeralFiles, so no decrypted
 * file is ever written for playback.
 */
class PrivatePreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SurfaceHolder.Callback {
    private val surface = SurfaceView(context)
    private var surfaceReady = false
    private var player: MediaPlayer? = null
    private var source: EphemeralMediaDataSource? = null
    private var segments: List<EphemeralFile> = emptyList()
    private var onSegment: (current: Int, total: Int) -> Unit = { _, _ -> }
    private var onError: () -> Unit = {}
    internal var media: PreparedMedia? = null; private set

    init {
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surface.holder.addCallback(this)
    }

    /**
     * onSegment gets the 1-based number of the segment starting to play and the segment count.
     */
    internal fun start(media: PreparedMedia, onSegment: (current: Int, total: Int) -> Unit, onError: () -> Unit) {
        release()
        this.media = media; segments = media.segments; this.onSegment = onSegment; this.onError = onError
        play(0)
    }

    /**
     * Stops playback and forgets the media; the segments stay open for their owner to close.
     */
    fun release() {
        stop()
        media = null; segments = emptyList()
    }

    private fun stop() {
        player?.release()
        source?.close()
        player = null; source = null
    }

    private fun play(index: Int) {
        stop()
        val reader = EphemeralMediaDataSource(segments[index])
        val next = MediaPlayer()
        player = next; source = reader
        onSegment(index + 1, segments.size)
        try {
            next.setDataSource(reader)
            // Without a surface yet the player starts without video; surfaceCreated attaches it.
            if (surfaceReady) next.setDisplay(surface.holder)
            next.setOnPreparedListener { it.start() }
            // The last segment stays on its final frame.
            next.setOnCompletionListener { if (player === next && index + 1 < segments.size) play(index + 1) }
            next.setOnErrorListener { _, _, _ -> if (player === next) fail(); true }
            next.prepareAsync()
        } catch (_: Exception) {
            fail()
        }
    }

    /**
     * The media is kept after a failure, so the screen does not start the same playback again.
     */
    private fun fail() {
        stop()
        onError()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        player?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        player?.setDisplay(null)
    }
}
