/*
 * Writes a list of prepared media segments to a content URI as one MP4. A single segment is copied
 * byte for byte. Several segments are first inspected with MediaExtractor and checked for the same
 * track layout, codec configuration and rotation. They are then remuxed sample by sample into one
 * MediaMuxer, with each segment's timestamps shifted by the total duration of the segments before
 * it. On API 26 and later the muxer writes straight to the destination's file descriptor when one
 * opens; otherwise it writes to a staging file that is copied over, truncated and deleted.
 * Cancellation is polled through a callback plus the thread's interrupt flag, and any throwable
 * cleans up the destination before it is rethrown.
 */
package com.obnelor.app.decryptor

import android.content.ContentResolver
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

internal object Mp4Exporter {
    @Throws(IOException::class)
    fun export(
        media: PreparedMedia,
        resolver: ContentResolver,
        target: Uri,
        cancelled: () -> Boolean = { false }
    ) {
        try {
            checkCancelled(cancelled)
            // An empty list throws IllegalArgumentException here, inside the try, so even this
            // case passes through destination cleanup.
            require(media.segments.isNotEmpty()) { "No media segments" }
            // A lone segment needs no remuxing, so its bytes go out unchanged; mode "wt" truncates
            // whatever the target held.
            if (media.segments.size == 1) {
                resolver.openOutputStream(target, "wt")?.use { output ->
                    media.segments.first().copyTo(output, cancelled)
                    checkCancelled(cancelled)
                } ?: throw IOException("Cannot open destination")
            } else {
                // Every segment is inspected and compared before any muxer is opened, so
                // incompatible input fails before output is produced; each source is read twice in
                // total, here and in concatenate.
                val segments = media.segments.map { inspect(it, cancelled) }
                checkCompatible(segments)
                checkCancelled(cancelled)
                // Null means the direct path is unavailable: API below 26, no descriptor, or an
                // Exception while opening. The staging path is then used instead.
                val direct = openDirectMuxer(resolver, target)
                if (direct != null) {
                    try {
                        concatenate(media.segments, segments, direct.muxer, cancelled)
                    } finally {
                        // The muxer is released before its descriptor is closed, and a release
                        // failure is swallowed so the close still runs.
                        runCatching { direct.muxer.release() }
                        direct.descriptor.close()
                    }
                } else {
                    val staging = File.createTempFile("explicit-export-", ".mp4", media.sessionDir)
                    try {
                        val muxer = MediaMuxer(staging.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                        try {
                            concatenate(media.segments, segments, muxer, cancelled)
                        } finally {
                            runCatching { muxer.release() }
                        }
                        resolver.openOutputStream(target, "wt")?.use { output ->
                            staging.inputStream().use { input -> input.copyWithCancel(output, cancelled) }
                            checkCancelled(cancelled)
                        } ?: throw IOException("Cannot open destination")
                    } finally {
                        // Truncating to zero before deleting drops the muxed bytes even if delete
                        // fails; runCatching keeps a truncate failure from skipping the delete.
                        runCatching { RandomAccessFile(staging, "rw").use { it.setLength(0) } }
                        staging.delete()
                    }
                }
            }
            // A final check, so a cancel that arrives after the last write still fails the export
            // and triggers cleanup.
            checkCancelled(cancelled)
        } catch (error: Throwable) {
            // Throwable covers CancellationException and Errors too; cleanup runs first and the
            // original error then propagates unchanged.
            deletePartialDestination(resolver, target)
            throw error
        }
    }

    /**
     * Copies in 64 KiB chunks and checks cancellation before each read; neither stream is closed
     * here, because callers own them.
     */
    private fun InputStream.copyWithCancel(output: OutputStream, cancelled: () -> Boolean) {
        val buffer = ByteArray(64 * 1024)
        try {
            while (true) {
                checkCancelled(cancelled)
                val read = read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        } finally {
            // Do not leave copied media bytes in memory.
            buffer.fill(0)
        }
    }

    private fun openDirectMuxer(resolver: ContentResolver, target: Uri): DirectMuxer? {
        // The MediaMuxer constructor that takes a FileDescriptor exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        var descriptor: ParcelFileDescriptor? = null
        return try {
            descriptor = resolver.openFileDescriptor(target, "rw") ?: return null
            // Mode "rw" does not truncate, so the offset is reset and the file is cut to zero;
            // otherwise old bytes past the new end would survive.
            Os.lseek(descriptor.fileDescriptor, 0, OsConstants.SEEK_SET)
            Os.ftruncate(descriptor.fileDescriptor, 0)
            DirectMuxer(MediaMuxer(descriptor.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), descriptor)
        } catch (error: Throwable) {
            runCatching { descriptor?.close() }
            // Errors such as OutOfMemoryError propagate; only Exceptions fall back to staging.
            if (error !is Exception) throw error
            null
        }
    }

    private data class DirectMuxer(
        val muxer: MediaMuxer,
        val descriptor: ParcelFileDescriptor
    )

    /**
     * sourceIndex is the track's index inside its own file. integerFields holds width, height,
     * sample rate and channel count in that order, with null where absent. codecData holds copies
     * of csd-0 to csd-2. Both lists exist so that checkCompatible can compare tracks by value.
     */
    internal data class Track(
        val sourceIndex: Int,
        val type: String,
        val format: MediaFormat,
        val mime: String,
        val integerFields: List<Int?>,
        val codecData: List<ByteArray?>
    )

    /**
     * originUs is the smallest sample time over the selected tracks, and durationUs is the span
     * the next segment is shifted by. bufferSize is the sample buffer capacity this segment needs.
     */
    internal data class Segment(
        val tracks: List<Track>,
        val originUs: Long,
        val durationUs: Long,
        val rotation: Int,
        val bufferSize: Int
    )

    private fun inspect(source: EphemeralFile, cancelled: () -> Boolean): Segment {
        val dataSource = EphemeralMediaDataSource(source)
        val extractor = MediaExtractor()
        try {
            checkCancelled(cancelled)
            extractor.setDataSource(dataSource)
            val available = buildList {
                for (index in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(index)
                    // Tracks with no mime, or with a mime that is neither video nor audio, are
                    // skipped rather than rejected.
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    val type = when {
                        mime.startsWith("video/") -> "video"
                        mime.startsWith("audio/") -> "audio"
                        else -> continue
                    }
                    val integers = listOf(
                        MediaFormat.KEY_WIDTH,
                        MediaFormat.KEY_HEIGHT,
                        MediaFormat.KEY_SAMPLE_RATE,
                        MediaFormat.KEY_CHANNEL_COUNT
                    ).map { format.integer(it) }
                    val config = (0..2).map { key ->
                        val buffer = format.getByteBuffer("csd-$key")?.duplicate() ?: return@map null
                        buffer.position(0)
                        ByteArray(buffer.remaining()).also { buffer.get(it) }
                    }
                    add(Track(index, type, format, mime, integers, config))
                }
            }.sortedBy { it.type }
            // Exactly one video track and at most one audio track are accepted.
            if (available.count { it.type == "video" } != 1 || available.count { it.type == "audio" } > 1) {
                throw IOException("Unsupported media track layout")
            }
            available.forEach { extractor.selectTrack(it.sourceIndex) }

            // Maps extractor track index to position in the sorted list: a file with video at 0
            // and audio at 1 gives {1→0, 0→1}.
            val byIndex = available.withIndex().associate { (position, track) -> track.sourceIndex to position }
            val lastTime = LongArray(available.size)
            val hasTime = BooleanArray(available.size)
            val delta = LongArray(available.size)
            var firstTime = Long.MAX_VALUE
            // The floor is the largest KEY_MAX_INPUT_SIZE across the tracks, but never below 1
            // MiB.
            var bufferSize = available.fold(0) { current, track ->
                maxOf(current, track.format.integer(MediaFormat.KEY_MAX_INPUT_SIZE) ?: 0)
            }.coerceAtLeast(1024 * 1024)
            // Sample sizes are only read from API 28 (see below); earlier versions cannot measure
            // them, so the floor rises to 8 MiB instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bufferSize = bufferSize.coerceAtLeast(8 * 1024 * 1024)
            }
            while (extractor.sampleTrackIndex >= 0) {
                checkCancelled(cancelled)
                val position = byIndex[extractor.sampleTrackIndex]
                    ?: throw IOException("Unexpected media track")
                val timestamp = extractor.sampleTime
                // Per-track time may repeat but must never go backwards.
                if (hasTime[position] && timestamp < lastTime[position]) {
                    throw IOException("Unsupported sample timestamps")
                }
                if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                    throw IOException("Unexpected protected media sample")
                }
                // A track's first video sample must be a sync frame so the segment can be decoded
                // when placed after another.
                if (!hasTime[position] && available[position].type == "video" &&
                    (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) == 0
                ) {
                    throw IOException("Video segment does not start with a sync frame")
                }
                // Only positive gaps are kept, and the last one serves as the estimate for the
                // final sample's length.
                if (hasTime[position] && timestamp > lastTime[position]) {
                    delta[position] = timestamp - lastTime[position]
                }
                lastTime[position] = timestamp
                hasTime[position] = true
                firstTime = minOf(firstTime, timestamp)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val sampleSize = extractor.sampleSize
                    if (sampleSize > MAX_SAMPLE_BYTES || sampleSize < 0) {
                        throw IOException("Invalid media sample size")
                    }
                    bufferSize = maxOf(bufferSize, sampleSize.toInt())
                }
                if (!extractor.advance()) break
            }
            // Every selected track must have yielded at least one sample.
            if (hasTime.any { !it } || bufferSize > MAX_SAMPLE_BYTES) {
                throw IOException("Empty or unsupported media track")
            }
            // For each track: last time minus origin plus one sample length, or KEY_DURATION if
            // that is larger; the segment takes the maximum. E.g. a last sample at 9_980_000 with
            // origin 0 and delta 20_000 gives 10_000_000. With no gap, 48000 Hz audio uses
            // 1_024_000_000/48000 = 21_333, and video without a frame rate uses 30, giving 33_333.
            val duration = available.indices.maxOf { index ->
                val track = available[index]
                val sampleRate = track.format.integer(MediaFormat.KEY_SAMPLE_RATE) ?: 0
                val frameRate = track.format.integer(MediaFormat.KEY_FRAME_RATE) ?: 30
                val sampleDuration = when {
                    delta[index] > 0 -> delta[index]
                    sampleRate > 0 -> 1_024_000_000L / sampleRate
                    else -> 1_000_000L / frameRate.coerceAtLeast(1)
                }
                maxOf(lastTime[index] - firstTime + sampleDuration, runCatching { track.format.getLong(MediaFormat.KEY_DURATION) }.getOrDefault(0L))
            }
            // The minimum of 1 keeps every offset step positive.
            return Segment(available, firstTime, duration.coerceAtLeast(1L), rotation(source), bufferSize)
        } finally {
            runCatching { extractor.release() }
            dataSource.close()
        }
    }

    /**
     * Each later segment is compared with the first on rotation, track count, type, mime, the four
     * integers and the codec bytes. A null codec entry matches only null, and other format keys
     * such as frame rate are not compared.
     */
    private fun checkCompatible(segments: List<Segment>) {
        val reference = segments.first()
        segments.drop(1).forEach { candidate ->
            if (candidate.rotation != reference.rotation || candidate.tracks.size != reference.tracks.size) {
                throw IOException("Segments have incompatible orientation or tracks")
            }
            reference.tracks.zip(candidate.tracks).forEach { (left, right) ->
                val sameConfig = left.type == right.type &&
                    left.mime == right.mime &&
                    left.integerFields == right.integerFields &&
                    left.codecData.zip(right.codecData).all { (a, b) ->
                        if (a == null || b == null) a == b else a.contentEquals(b)
                    }
                if (!sameConfig) throw IOException("Segments have incompatible codec settings")
            }
        }
    }

    private fun concatenate(
        sources: List<EphemeralFile>,
        details: List<Segment>,
        muxer: MediaMuxer,
        cancelled: () -> Boolean
    ) {
        val reference = details.first()
        // Tracks come only from the first segment's formats, which relies on checkCompatible
        // having matched the rest.
        val output = reference.tracks.map { muxer.addTrack(it.format) }
        muxer.setOrientationHint(reference.rotation)
        // One direct buffer, sized to the largest segment need, is reused for every sample.
        val buffer = ByteBuffer.allocateDirect(details.maxOf { it.bufferSize })
        val metadata = MediaCodec.BufferInfo()
        // Starting at -1 lets the first sample land at 0.
        val lastTime = LongArray(output.size) { -1L }
        var offset = 0L
        try {
            muxer.start()
            try {
                sources.forEachIndexed { fileIndex, file ->
                    checkCancelled(cancelled)
                    val segment = details[fileIndex]
                    val extractor = MediaExtractor()
                    val dataSource = EphemeralMediaDataSource(file)
                    try {
                        extractor.setDataSource(dataSource)
                        val byIndex = segment.tracks.withIndex().associate { (index, track) -> track.sourceIndex to index }
                        segment.tracks.forEach { extractor.selectTrack(it.sourceIndex) }
                        while (extractor.sampleTrackIndex >= 0) {
                            checkCancelled(cancelled)
                            val trackIndex = byIndex[extractor.sampleTrackIndex]
                                ?: throw IOException("Unexpected media track")
                            buffer.clear()
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) break
                            if (size > buffer.capacity()) throw IOException("Media sample too large")
                            // E.g. offset 10_000_000 and originUs 500 put a sample timed 500 at
                            // 10_000_000; addExact throws ArithmeticException instead of wrapping.
                            val timeUs = Math.addExact(offset, extractor.sampleTime - segment.originUs)
                            // Keeps each track strictly increasing: shifted times 100, 100 become
                            // 100, 101.
                            lastTime[trackIndex] = maxOf(timeUs, lastTime[trackIndex] + 1)
                            val keyFrame = (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            metadata.set(
                                0,
                                size,
                                lastTime[trackIndex],
                                if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                            )
                            muxer.writeSampleData(output[trackIndex], buffer, metadata)
                            if (!extractor.advance()) break
                        }
                    } finally {
                        runCatching { extractor.release() }
                        dataSource.close()
                    }
                    // The offset grows by the inspected duration, not by the last time written.
                    offset = Math.addExact(offset, segment.durationUs)
                }
                checkCancelled(cancelled)
            } catch (error: Throwable) {
                // stop is attempted so the muxer is not left started; its own failure is ignored
                // in favour of the original error.
                runCatching { muxer.stop() }
                throw error
            }
            muxer.stop()
        } finally {
            // Overwrite sample data left in the shared buffer.
            buffer.clear()
            // clear() only resets position and limit, so the whole capacity is overwritten in 4
            // KiB chunks.
            val zero = ByteArray(4096)
            while (buffer.hasRemaining()) buffer.put(zero, 0, minOf(zero.size, buffer.remaining()))
        }
    }

    /**
     * Returns null when the key is absent or when reading it as an Int throws.
     */
    private fun MediaFormat.integer(name: String): Int? {
        if (!containsKey(name)) return null
        return runCatching { getInteger(name) }.getOrNull()
    }

    private fun rotation(source: EphemeralFile): Int {
        val retriever = MediaMetadataRetriever()
        val dataSource = EphemeralMediaDataSource(source)
        return try {
            retriever.setDataSource(dataSource)
            // Only 0, 90, 180 and 270 are kept; a missing, unparsable or other value becomes 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()
                ?.takeIf { it == 0 || it == 90 || it == 180 || it == 270 }
                ?: 0
        } finally {
            runCatching { retriever.release() }
            dataSource.close()
        }
    }

    /**
     * Caps both any single sample and the final buffer size at 32 MiB.
     */
    private const val MAX_SAMPLE_BYTES = 32 * 1024 * 1024

    private fun checkCancelled(cancelled: () -> Boolean) {
        // The interrupt flag is read but not cleared.
        if (cancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("Export cancelled")
        }
    }

    /**
     * Tries ContentResolver.delete, then DocumentsContract.deleteDocument for document URIs, and
     * last truncates the target to empty. Every failure is swallowed, so export still throws its
     * original error.
     */
    private fun deletePartialDestination(resolver: ContentResolver, target: Uri) {
        val deletedDirect = runCatching {
            resolver.delete(target, null, null) > 0
        }.getOrDefault(false)
        if (deletedDirect) return

        if (runCatching { DocumentsContract.getDocumentId(target) }.isSuccess) {
            if (runCatching { DocumentsContract.deleteDocument(resolver, target) }.getOrDefault(false)) return
        }

        runCatching {
            resolver.openOutputStream(target, "wt")?.close()
        }
    }
}
