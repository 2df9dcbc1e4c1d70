/*
 * Robolectric tests of encrypted-file listing and playback: the list order, opening a container
 * into a preview folder that ProPlaybackActivity plays segment by segment, restoring the playback
 * position after recreation, and the wrong-password path. Containers are written directly with
 * ProCrypto under the password "secret". The list is measured and laid out by hand so its rows can
 * be clicked. Opening decrypts in the background, so the tests poll by idling the main looper
 * between short sleeps.
 */
package com.obnelor.app.pro

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obnelor.app.R
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProFilesActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Writes a finished container of these segments under password "secret". */
    private fun container(name: String, segments: List<ByteArray>, modified: Long) {
        // Every segment is first written to the same cache file, which is overwritten for each
        // index. It is then appended with that index, a start of index × 1000 and a length of
        // 1000. The modified time set on the finished file is what the list orders by.
        val writer = ProCrypto.createWriter(
            ProStorage.createEncryptedOutput(app, name), "secret".toCharArray(), ProSettings()
        )
        segments.forEachIndexed { index, bytes ->
            val source = File(app.cacheDir, "source").apply { writeBytes(bytes) }
            writer.appendSegment(source, ProCrypto.SegmentAppendMetadata(index, index * 1000L, 1000), false)
        }
        writer.finish().setLastModified(modified)
    }

    /** Starts the list and lays it out so its rows exist. */
    private fun startList(): Pair<ProFilesActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(ProFilesActivity::class.java).setup().get()
        looper.idle()
        val list = activity.requireViewById<RecyclerView>(R.id.proFilesRecyclerView)
        list.measure(
            MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1000, 2000)
        return activity to list
    }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The looper is not idled after confirming; callers poll for the result.
     */
    private fun open(list: RecyclerView, position: Int, password: String) {
        row(list, position).requireViewById<TextView>(R.id.proOpenButton).performClick()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.requireViewById<EditText>(R.id.proOpenPasswordEditText).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun newestFirstThenOpenPlaysTheSegmentsInOrder() {
        val segments = listOf(Random.nextBytes(5000), Random.nextBytes(3000))
        // "newer" has the later modified time, so it is listed first.
        container("older", listOf(Random.nextBytes(100)), 1_000_000_000L)
        container("newer", segments, 2_000_000_000L)
        val (activity, list) = startList()
        val names = (0..1).map { row(list, it).requireViewById<TextView>(R.id.proFileNameText).text.toString() }
        assertEquals(listOf("newer.v10p", "older.v10p"), names)

        open(list, 0, "secret")
        var started: Intent? = null
        // Up to 800 rounds of 25 ms, about twenty seconds, idling the looper each time so the
        // decryption result can start the next activity.
        repeat(800) { if (started == null) { Thread.sleep(25); looper.idle(); started = shadowOf(activity).nextStartedActivity } }
        val intent = checkNotNull(started)
        assertEquals(ProPlaybackActivity::class.java.name, intent.component?.className)
        // The preview folder holds exactly one decrypted file per segment, named by index, with
        // the segment's original bytes.
        val dir = File(checkNotNull(intent.getStringExtra("preview_dir")))
        assertEquals(listOf("segment_00000.mp4", "segment_00001.mp4"), dir.list()?.sorted())
        segments.forEachIndexed { index, bytes -> assertArrayEquals(bytes, File(dir, "segment_0000$index.mp4").readBytes()) }

        // Completion is fired by hand for each segment. The status counts from one ("index + 1 of
        // size") and the view's path moves to the next file, until the finished text shows.
        val playback = Robolectric.buildActivity(ProPlaybackActivity::class.java, intent).setup().get()
        val status = playback.requireViewById<TextView>(R.id.proPlaybackStatusText)
        val video = shadowOf(playback.requireViewById<VideoView>(R.id.proVideoView))
        for (index in segments.indices) {
            assertEquals(app.getString(R.string.pro_playback_segment_status, index + 1, segments.size), status.text.toString())
            assertEquals(File(dir, "segment_0000$index.mp4").absolutePath, video.videoPath)
            video.onCompletionListener.onCompletion(null)
        }
        assertEquals(app.getString(R.string.pro_playback_finished), status.text.toString())
    }

    @Test
    fun recreatedPlaybackResumesAtThePositionOfThePause() {
        val dir = File(app.cacheDir, "segments").apply { mkdirs() }
        File(dir, "segment_00000.mp4").writeBytes(Random.nextBytes(100))
        val intent = Intent(app, ProPlaybackActivity::class.java).putExtra(ProPlaybackActivity.EXTRA_PREVIEW_DIR, dir.path)
        val first = Robolectric.buildActivity(ProPlaybackActivity::class.java, intent).setup()
        val view = first.get().requireViewById<VideoView>(R.id.proVideoView)
        // The position set before pausing is what the recreated activity must restore.
        view.seekTo(1500)
        first.pause()
        // Once stopped, the view has released its player, and its position reads 0.
        view.seekTo(0)
        val saved = Bundle()
        // State is saved after stop, when the view already reads 0, so 1500 can only come from
        // what was kept at pause.
        first.stop().saveInstanceState(saved)

        val second = Robolectric.buildActivity(ProPlaybackActivity::class.java, intent).setup(saved).get()
        val video = second.requireViewById<VideoView>(R.id.proVideoView)
        // Preparation is fired by hand; the saved position is applied once the video is prepared.
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertEquals(1500, video.currentPosition)
    }

    @Test
    fun wrongPasswordShowsTheSafeErrorAndLeavesNoPlaybackFolder() {
        container("only", listOf(Random.nextBytes(1000)), 1_000_000_000L)
        val (activity, list) = startList()

        open(list, 0, "wrong")
        val failed = app.getString(R.string.decryption_failed_safe)
        // Polls the latest toast for up to about twenty seconds, as in the open test.
        repeat(800) { if (ShadowToast.getTextOfLatestToast() != failed) { Thread.sleep(25); looper.idle() } }

        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // A null listing, meaning no playback folder, also passes.
        assertTrue(File(app.cacheDir, "video10k_pro/playback").list().isNullOrEmpty())
    }
}
