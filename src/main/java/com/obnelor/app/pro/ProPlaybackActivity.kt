/*
 * Plays a directory of MP4 preview segments one after another in a VideoView and deletes that
 * directory when the screen is finally closed. The caller passes the directory path and a display
 * name as intent extras. onCreate lists and sorts the segment files. The completion listener then
 * advances an index and loads the next file. The segment index, position and play state live in
 * fields, so pause, resume and saved instance state can restore playback across rotation.
 */
package com.obnelor.app.pro

import android.os.Bundle
import android.view.WindowManager
import android.widget.MediaController
import android.widget.Toast
import com.obnelor.app.R
import com.obnelor.app.ScreenActivity
import com.obnelor.app.databinding.ActivityProPlaybackBinding
import java.io.File

class ProPlaybackActivity : ScreenActivity() {
    private lateinit var binding: ActivityProPlaybackBinding
    private var previewDir: File? = null
    private var segmentFiles: List<File> = emptyList()
    private var currentIndex = 0
    private var resumePosition = 0
    private var resumePlaying = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the playing video out of screenshots and screen recordings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityProPlaybackBinding.inflate(layoutInflater)
        setScreenContent(binding.root)

        previewDir = intent.getStringExtra(EXTRA_PREVIEW_DIR)?.let(::File)
        val displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME).orEmpty()
        binding.proPlaybackTitleText.text = getString(R.string.pro_playback_title_named, displayName)

        val dir = previewDir
        if (dir == null || !dir.exists()) {
            showToast(getString(R.string.decryption_failed_safe))
            finish()
            return
        }

        // listFiles can return null, and orEmpty turns that into the empty case handled below.
        // Names are compared as plain strings, so seg10.mp4 plays before seg2.mp4 unless the names
        // are zero-padded.
        segmentFiles = dir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.equals("mp4", ignoreCase = true) }
            .sortedBy { it.name }

        if (segmentFiles.isEmpty()) {
            showToast(getString(R.string.decryption_failed_safe))
            finish()
            return
        }

        val mediaController = MediaController(this)
        mediaController.setAnchorView(binding.proVideoView)
        binding.proVideoView.setMediaController(mediaController)

        // On first launch there is no saved state, so playback starts at segment 0, position 0,
        // playing.
        currentIndex = savedInstanceState?.getInt("segment") ?: 0
        resumePosition = savedInstanceState?.getInt("position") ?: 0
        resumePlaying = savedInstanceState?.getBoolean("playing") ?: true

        // This runs after every setVideoPath, so the restored position applies only to the first
        // segment loaded; completion resets it to 0 before each later one.
        binding.proVideoView.setOnPreparedListener {
            binding.proVideoView.seekTo(resumePosition)
            if (resumePlaying) {
                binding.proVideoView.start()
            }
        }
        // Once the index passes the last file, playCurrentSegment shows the finished text and
        // loads nothing.
        binding.proVideoView.setOnCompletionListener {
            currentIndex += 1
            resumePosition = 0
            resumePlaying = true
            playCurrentSegment()
        }
        playCurrentSegment()
    }

    override fun onDestroy() {
        binding.proVideoView.stopPlayback()
        // Preview segments are removed once the screen is really gone, not on rotation
        if (!isChangingConfigurations) {
            previewDir?.deleteRecursively()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // These are captured before pausing, so onResume and onSaveInstanceState see the state
        // from while the view was still live.
        resumePosition = binding.proVideoView.currentPosition
        resumePlaying = binding.proVideoView.isPlaying
        binding.proVideoView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (resumePlaying) {
            binding.proVideoView.start()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("segment", currentIndex)
        // After stop the view may have released its player, whose position then reads 0.
        outState.putInt("position", resumePosition)
        // The OR keeps playing true if the state is saved while the view is still running, before
        // onPause updates the field.
        outState.putBoolean("playing", resumePlaying || binding.proVideoView.isPlaying)
        super.onSaveInstanceState(outState)
    }

    private fun playCurrentSegment() {
        if (currentIndex >= segmentFiles.size) {
            binding.proPlaybackStatusText.text = getString(R.string.pro_playback_finished)
            return
        }
        val file = segmentFiles[currentIndex]
        binding.proPlaybackStatusText.text = getString(
            R.string.pro_playback_segment_status,
            currentIndex + 1,
            segmentFiles.size
        )
        // setVideoPath prepares asynchronously, and the prepared listener then seeks and starts.
        binding.proVideoView.setVideoPath(file.absolutePath)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_PREVIEW_DIR = "preview_dir"
        const val EXTRA_DISPLAY_NAME = "display_name"
    }
}
